package defpackage;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 4.4: quick slots 1, 3, 7, 0 fetch FS f<n>: 'cache f<n>' on a miss, the stored line after. */
public class BattleQuickSlotTest {

    @Test
    public void quickSlot() throws Exception {
        Emu.enterWorld();
        CombatView v = Battle.encounter();
        Emu.press('1');                                         // miss: the server sends <r>select1 skill 1
        // Nothing is stored yet, so the client asks for f1.
        assertEquals("cache f1", Emu.sent("cache f"));
        Emu.waitFor("the target", new Emu.Cond() {
            public boolean ok() {
                CombatView c = (CombatView) GameMain.activeScreen;
                return c.targetMode == 1;
            }
        }, 10000);
        // Back clears targeting (-1) and returns to entry 0.
        Emu.press(-7);                                          // back: the turn menu again
        assertEquals(0, v.menuIndex);
        assertEquals(-1, v.targetMode);

        Emu.press('1');                                         // now stored: nothing asked, the same skill
        Emu.waitFor("the target", new Emu.Cond() {
            public boolean ok() {
                CombatView c = (CombatView) GameMain.activeScreen;
                return c.targetMode == 1;
            }
        }, 10000);
        Emu.press(Battle.key(Canvas.FIRE));                     // the turn menu must not take this confirm
        // The first living enemy, the wolf, is the default target.
        assertEquals("skill 1 3001", Emu.sent("skill 1"));
        // Still one: the second press used the stored line.
        assertEquals(1, Battle.count("cache f"));
    }
}
