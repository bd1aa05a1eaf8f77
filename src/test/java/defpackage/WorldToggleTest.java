package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3.8: a short * cycles the name labels (<setStarKey>N modes), a long * hides the other players. */
public class WorldToggleTest {

    @Test
    public void starKeyToggles() throws Exception {
        Emu.enterWorld();
        // Reset so the cycle starts from a known mode.
        GameMain.viewState = 0;
        Emu.press('*');
        // With two modes a press goes from 0 straight to 2, skipping 1.
        assertEquals(2, GameMain.viewState);                  // two modes: labels off / on
        Emu.press('*');
        assertEquals(0, GameMain.viewState);
        Emu.push("<setStarKey>3");
        Emu.waitFor("three modes", new Emu.Cond() {
            public boolean ok() {
                return "3".equals(GameMain.getSetting("setStarKey"));
            }
        }, 5000);
        Emu.press('*');
        // With three modes the cycle is 0, 1, 2, 0.
        assertEquals(1, GameMain.viewState);
        Emu.press('*');
        assertEquals(2, GameMain.viewState);
        Emu.press('*');
        assertEquals(0, GameMain.viewState);

        // The hold toggles the flag rather than setting it, so the test compares against the value
        // before.
        boolean locked = ImageCodec.othersHidden;
        Emu.hold('*', 2000);                                  // held: the other players hidden
        assertTrue(ImageCodec.othersHidden != locked);
        // A long press leaves the label mode alone.
        assertEquals(0, GameMain.viewState);
    }
}
