package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 3.6: key 5, the <r>wait bar (it holds later lines), a cut-scene ending in 'storyend <name>', <pisa>N. */
public class WorldStoryTest {

    @Test
    public void keyFiveWaitBarAndCutScene() throws Exception {
        Emu.enterWorld();
        Emu.press('5');
        Emu.sent("5");
        Emu.page(Dialog.class);
        Emu.press('5');

        // The test below waits for "rest done", which the client sends when the bar ends.
        Emu.push("<r>wait 2,rest done,Resting * s");
        Emu.push("<r>monster 5");                             // the map's own lines wait for the bar
        Emu.waitFor("the wait bar", new Emu.Cond() {
            public boolean ok() {
                return ImageCodec.waitCount > 0;
            }
        }, 5000);
        // The bar locks input while it runs.
        assertTrue(GameMain.inputLocked);
        Emu.sleep(300);
        // The held <r>monster 5 is not applied during the bar, so monsterId is still 0.
        assertEquals(0, ((ImageCodec) GameMain.activeScreen).monsterId);
        Emu.sent("rest done");
        Emu.waitFor("the held line", new Emu.Cond() {
            public boolean ok() {
                // The held line applies only after the bar, together with the unlock.
                return ((ImageCodec) GameMain.activeScreen).monsterId == 5 && !GameMain.inputLocked;
            }
        }, 5000);
        Emu.page(Dialog.class);                               // the server's answer to "rest done"
        Emu.press('5');

        // the Elder's story option: a cut-scene of <a> steps, then storyend with its name
        Emu.push("<r>monster 0");                             // no encounter on the way
        // Same path as the NPC test: two steps up, then left into the Elder at (5,8).
        int up = GameMain.instance.getKeyCode(Canvas.UP), left = GameMain.instance.getKeyCode(Canvas.LEFT);
        Emu.press(up);
        Emu.press(up);
        Emu.press(left);
        Emu.press(left);
        // Option b of the Elder's menu starts the cut-scene.
        Emu.choose("npc 2001 b");
        Emu.sent("storyend elder");
        java.util.Vector actors = ((ImageCodec) GameMain.activeScreen).actors;
        for (int i = 0; i < actors.size(); i++) {
            // Actor 901 joins during the cut-scene and must be gone once storyend is sent.
            assertTrue("the guide came and went", ((ButtonFactory) actors.elementAt(i)).npcId != 901);
        }

        Emu.push("<pisa>3");                                  // speech bubbles: at most 3 shown
        Emu.waitFor("the bubble limit", new Emu.Cond() {
            public boolean ok() {
                return ImageCodec.maxVisibleBubbles == 3 && "3".equals(GameMain.getSetting("pisa"));
            }
        }, 5000);

        // a cut-scene actor whose id carries colour bits 8 or higher (0x9385: colour 9, id 901) is coloured
        Emu.push("<a>c Imp 610 0 " + 0x9385 + " 7 9");
        Emu.waitFor("the coloured actor", new Emu.Cond() {
            public boolean ok() {
                java.util.Vector a = ((ImageCodec) GameMain.activeScreen).actors;
                for (int i = 0; i < a.size(); i++) {
                    ButtonFactory b = (ButtonFactory) a.elementAt(i);
                    if (b.npcId == 901 && b.lineColors[0] == 0xFFFF00) {
                        return true;
                    }
                }
                return false;
            }
        }, 5000);
    }
}
