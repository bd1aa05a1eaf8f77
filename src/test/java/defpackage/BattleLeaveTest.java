/*
 * Ends a fight by choosing escape, then checks that the map replaces the fight and accepts a step.
 */
package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 4.6: the fight ends (<r>endfight, the last batch, eft), <r>walk brings back the map, and the player walks. */
public class BattleLeaveTest {

    @Test
    public void leave() throws Exception {
        Emu.enterWorld();
        final CombatView v = Battle.encounter();
        Battle.press(Canvas.LEFT, 1);                           // escape
        Emu.press(Battle.key(Canvas.FIRE));
        assertEquals("escape", Emu.sent("escape"));
        Emu.sent("eft");
        Emu.waitFor("the map", new Emu.Cond() {
            public boolean ok() {
                // A non-null player means the map's records have arrived, not just the screen.
                return GameMain.activeScreen instanceof ImageCodec && ((ImageCodec) GameMain.activeScreen).player != null;
            }
        }, 20000);
        assertTrue(v.fightEnded);
        ImageCodec map = (ImageCodec) GameMain.activeScreen;
        assertEquals(101, map.playerId);
        // Counts the "#2" lines sent so far, so the DOWN press must add at least one more.
        int steps = Battle.count("#2");
        Emu.press(Battle.key(Canvas.DOWN));
        Battle.sentTimes("#2", steps + 1);
    }
}
