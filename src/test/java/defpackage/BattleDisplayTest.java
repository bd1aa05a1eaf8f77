package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 4.5: '*' opens the fight display menu (FS fModeSet); a toggle is stored; a long '*' flips fireMode. */
public class BattleDisplayTest {

    @Test
    public void displayOptions() throws Exception {
        Emu.enterWorld();
        Battle.encounter();
        // Index 0 is the display menu's first row.
        assertFalse("names start hidden", GameMain.modeEnabled[0]);
        Emu.press('*');
        Object menu = Battle.page();
        assertTrue(menu instanceof MenuPage);
        assertEquals(3, ((MenuPage) menu).entries.size());
        Emu.press(Battle.key(Canvas.FIRE));                     // row 0: its on/off choice
        Emu.press(Battle.key(Canvas.FIRE));                     // on → local fmode01
        Emu.waitFor("fmode01", new Emu.Cond() {
            public boolean ok() {
                return GameMain.modeEnabled[0];
            }
        }, 10000);
        // The toggle is stored as a setting, not only in modeEnabled.
        assertEquals("1", GameMain.getSetting("fModeOpen0"));
        // -7 backs out one page at a time; every page must be closed so the held '*' reaches the
        // fight.
        while (GameMain.controller.pageStack.size() > 0) {
            Emu.press(-7);
        }

        // Calling keyPressed and keyReleased directly keeps 42 ('*') held for the whole 2.5 s, far
        // longer than 14 frames.
        boolean fire = CombatView.fireMode;                     // hold '*' for more than 14 frames
        GameMain.instance.keyPressed(42);
        Emu.sleep(2500);
        GameMain.instance.keyReleased(42);
        assertEquals(!fire, CombatView.fireMode);
    }
}
