package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 3.2: a door fires 't l <code>' on a step or a double tap, fades out and loads the next map; <r>noenter refuses. */
public class WorldDoorTest {

    /**
     * Throws ClassCastException if the active screen is not the map scene.
     */
    static ImageCodec map() {
        return (ImageCodec) GameMain.activeScreen;
    }

    /**
     * True while any SceneTransition is on the page stack, of any type.
     */
    static boolean fading() {
        for (int i = 0; i < GameMain.controller.pageStack.size(); i++) {
            if (GameMain.controller.pageStack.elementAt(i) instanceof SceneTransition) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void doorsLoadTheNextMapOrRefuse() throws Exception {
        Emu.enterWorld();
        int up = GameMain.instance.getKeyCode(Canvas.UP);
        Emu.press(up);
        Emu.press(up);
        Emu.press(up);                                        // on the door cell (7,7)
        assertFalse("landing on the door fires nothing yet", Emu.received().contains("t l 2011"));
        Emu.press(up);                                        // stepping on: the event fires
        Emu.sent("t l 2011");
        // Either phase passes: the fade is on the stack with input locked, or loading has already
        // begun.
        assertTrue("the fade-out runs", GameMain.inputLocked && fading() || GameMain.loadingProgress > 0);
        Emu.sent("#map 60 fieldsj");
        Emu.waitFor("the field", new Emu.Cond() {
            public boolean ok() {
                return "Field".equals(GameMain.controller.title) && map().player != null && map().player.rowIndex == 17
                        && !GameMain.inputLocked && GameMain.controller.pageStack.size() == 0;
            }
        }, 10000);

        Emu.push("<r>monster 0");                             // no encounter in the way
        // a double tap on the locked shed two cells to the right: refused, the map stays
        ImageCodec m = map();
        // Screen point of cell column 9: 16-pixel cells, shifted by the map offset and camera,
        // plus 8 for the centre. Row 17 works the same way.
        int x = 9 * 16 + m.offsetX - m.cameraX + 8;
        int y = 17 * 16 + m.offsetY - m.cameraY + 8;
        // Two taps on one cell make the double tap. The first tap alone walks one cell toward it.
        Emu.tap(x, y);
        Emu.tap(x, y);
        Emu.sent("t l 2311");
        Emu.waitFor("the refusal to unlock input", new Emu.Cond() {
            public boolean ok() {
                // A negative loadingProgress means no load is running.
                return !GameMain.inputLocked && GameMain.loadingProgress < 0 && !fadingOut();
            }
        }, 10000);
        assertEquals("Field", GameMain.controller.title);
        assertEquals(17, map().player.rowIndex);
        assertEquals(8, map().player.columnIndex);             // the first tap walked one cell toward it
    }

    /**
     * Unlike fading(), this ignores transitions of type 0, so one of that type left on the stack
     * does not hold the wait.
     */
    static boolean fadingOut() {
        for (int i = 0; i < GameMain.controller.pageStack.size(); i++) {
            Object p = GameMain.controller.pageStack.elementAt(i);
            if (p instanceof SceneTransition && ((SceneTransition) p).type != 0) {
                return true;
            }
        }
        return false;
    }
}
