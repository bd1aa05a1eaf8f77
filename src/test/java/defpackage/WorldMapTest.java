package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 3.9: the <mp> tag opens the world map; the pilot menu moves ('map move <map> <node>'); an unknown key asks 'mps e'. */
public class WorldMapTest {

    /**
     * Key 1 opens the shortcut menu, whose "map" entry opens the MapScreen.
     */
    static void openWorldMap() throws Exception {
        Emu.press('1');
        Emu.choose("map");
        Emu.page(MapScreen.class);
    }

    /**
     * True if any received line starts with prefix. The list is read under its lock.
     */
    static boolean anySent(String prefix) throws Exception {
        java.util.List r = Emu.received();
        synchronized (r) {
            for (int i = 0; i < r.size(); i++) {
                if (((String) r.get(i)).startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void travelOnTheWorldMap() throws Exception {
        Emu.enterWorld();
        openWorldMap();
        MapScreen map = (MapScreen) GameMain.controller.pageStack.lastElement();
        assertEquals(0, map.currentNode);                     // starts on the town
        Emu.press(GameMain.instance.getKeyCode(Canvas.RIGHT));
        assertEquals(1, map.currentNode);
        Emu.press(GameMain.instance.getKeyCode(Canvas.FIRE));
        Emu.choose("move");
        Emu.sent("map move area 2");
        Emu.waitFor("the field", new Emu.Cond() {
            public boolean ok() {
                return "Field".equals(GameMain.controller.title) && GameMain.controller.pilotPage == null
                        && GameMain.controller.pageStack.size() == 0;
            }
        }, 10000);

        // the cave is not explored yet: a local notice, nothing sent
        Emu.push("<r>monster 0");
        openWorldMap();
        Emu.press(GameMain.instance.getKeyCode(Canvas.RIGHT));   // from the field to the cave
        Emu.press(GameMain.instance.getKeyCode(Canvas.FIRE));
        Emu.choose("move");
        // The refusal is a local Dialog. 227 then checks no move was sent.
        Emu.page(Dialog.class);
        assertFalse(anySent("map move area 3"));
        Emu.press('5');
        // After the notice closes, the right soft key leaves the map.
        Emu.press(-7);

        // an unknown map key is asked for
        Emu.push("<mp>atlas\u0016" + "1|65535|area");
        Emu.sent("mps e atlas");

        // a map without item markers is drawn (MapScreen.paint read the missing marker list)
        Emu.page(MapScreen.class);
        // This map has names and nodes but no marker list, so markers stays null.
        Emu.push("<mp>\u0015Plain|2,22000001Here,82300002There|22828286\u0016" + "1|65535|world");
        Emu.page(MapScreen.class);
        // Several frames must paint with a null marker list without a crash being reported.
        Emu.sleep(600);                                       // a few painted frames
        assertFalse(anySent("crash"));
        assertEquals(null, ((MapScreen) GameMain.controller.pageStack.lastElement()).markers);
    }
}
