package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Around a fight: the opening wipe of type 6, a frame script's first step, a line naming an unknown unit, and the
 *  map coming back (<r>walk) before its records. */
public class BattleEventsTest {

    /**
     * The alpha byte is masked off, so black reads as 0.
     */
    static int rgb(int x, int y) {
        int[] p = new int[1];
        GameMain.buffer.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    @Test
    public void events() throws Exception {
        Emu.enterWorld();

        // the closing wipe is 7, so the opening one is 6: its upper bands cover the top of the screen too
        java.util.Random random = GameMain.random;
        // Every nextInt() returns 2, so the random pick is fixed for this run; the old generator
        // is put back after the loop.
        GameMain.random = new java.util.Random() {
            public int nextInt() {
                return 2;
            }
        };
        Emu.push("<r>monster 1");
        Emu.push("<r>killcycle 0");
        // A fixed sleep lets both lines apply before the step, with no condition to wait on.
        Emu.sleep(500);
        Emu.press(Battle.key(Canvas.DOWN));
        java.util.Vector pages = GameMain.controller.pageStack;
        int seen = 0, last = -1;
        long end = System.currentTimeMillis() + 20000;
        // Polls until frame 4 has been checked or 20 s have passed.
        while (last < 4 && System.currentTimeMillis() < end) {
            Object top;
            synchronized (pages) {
                // The game thread pushes and pops pages while this runs.
                top = pages.size() > 0 ? pages.lastElement() : null;
            }
            if (top instanceof SceneTransition && ((SceneTransition) top).type == 6
                    && ((SceneTransition) top).frame - 1 != last) {
                last = ((SceneTransition) top).frame - 1;          // that frame is in the buffer now
                if (rgb(120, 110) == 0) {                          // a band both ways: the read fell between frames
                    seen++;
                    // A pixel near the top edge must be black in every checked frame.
                    assertEquals("the top strip at frame " + last, 0, rgb(220, 2));
                }
            }
            // A 1 ms poll, so that no wipe frame is missed.
            Thread.sleep(1);
        }
        GameMain.random = random;
        assertTrue("frames of the wipe seen", seen > 0);
        Emu.waitFor("the CombatView", new Emu.Cond() {
            public boolean ok() {
                return GameMain.activeScreen instanceof CombatView;
            }
        }, 20000);
        CombatView v = (CombatView) GameMain.activeScreen;
        Battle.turn(v);

        // a frame script's first step plays at tick 0: its '%' hides the wolf for that frame
        ButtonFactory wolf = Battle.unit(v, Battle.WOLF);
        Emu.push("<r>act2 0," + Battle.WOLF + ",hide\u0015%$$$$$$$$,,,,100");
        boolean hidden = false;
        end = System.currentTimeMillis() + 5000;
        // The wolf is hidden for a single frame, so the check polls instead of waiting once.
        while (!hidden && System.currentTimeMillis() < end) {
            hidden = !wolf.active;
            Thread.sleep(1);
        }
        assertTrue("the script's first step ran", hidden);

        // a step for a unit not in the fight moves no one (the last unit, the bat, stepped)
        final CombatView c = v;
        // The script must finish first, or its own steps could move units during the next check.
        Emu.waitFor("the script's end", new Emu.Cond() {
            public boolean ok() {
                return c.actions.size() == 0;
            }
        }, 5000);
        ButtonFactory bat = Battle.unit(v, Battle.BAT);
        Emu.push("<r>step 9999");
        // Lines are applied in order, so once the wolf shows 77, the 9999 step has been handled.
        Emu.push("<r>lm " + Battle.WOLF + ",77,0");
        final ButtonFactory w = wolf;
        Emu.waitFor("the lines", new Emu.Cond() {
            public boolean ok() {
                return w.targetHp == 77;
            }
        }, 5000);
        // The bat is still at its base position: the unknown id moved nothing.
        assertEquals(bat.baseX, bat.x);

        // <r>walk before the map's records: a direction key or a tap on the empty map is not a crash
        Emu.push("<r>walk " + Battle.HERO);
        Emu.waitFor("the map", new Emu.Cond() {
            public boolean ok() {
                return GameMain.activeScreen instanceof ImageCodec;
            }
        }, 5000);
        Emu.press(Battle.key(Canvas.DOWN));
        Emu.tap(120, 100);
        Emu.sleep(500);
        // The client sent no "crash" line.
        assertEquals(0, Battle.count("crash"));
        assertTrue(GameMain.activeScreen instanceof ImageCodec);
    }
}
