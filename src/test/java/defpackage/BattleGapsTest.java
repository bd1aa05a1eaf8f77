package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The gaps issue 7 names, in one fight: the menu's touch area, the pet's items, HP bars, op y, <r>combat in a fight. */
public class BattleGapsTest {

    /**
     * Press and release are 150 ms apart so the game loop sees each as a separate event.
     */
    static void tap(int x, int y) throws Exception {
        GameMain.instance.pointerPressed(x, y);
        Emu.sleep(150);
        GameMain.instance.pointerReleased(x, y);
        Emu.sleep(150);
    }

    static void idle(final CombatView v) throws Exception {
        Emu.waitFor("the batch to end", new Emu.Cond() {
            public boolean ok() {
                return v.actions.size() == 0;
            }
        }, 10000);
    }

    @Test
    public void gaps() throws Exception {
        Emu.enterWorld();
        final CombatView v = Battle.encounter();
        final ButtonFactory wolf = Battle.unit(v, Battle.WOLF);

        // a tap on the drawn bar's second icon (its top 16 px) picks "skill"; a second tap opens the skill menu
        int x = GameMain.screenWidth / 2 - 86 + 3 + 34 + 17, y = GameMain.screenHeight * 3 / 4 - 16 + 6;
        tap(x, y);
        // The first tap only moves the menu to entry 1.
        assertEquals(1, v.menuIndex);
        tap(x, y);
        assertTrue(Battle.text(Battle.page()).indexOf("Fire") >= 0);
        Emu.press(-7);

        // the pet's item menu comes from <r>peti (it was parsed and dropped)
        Battle.turn(v);
        Emu.press(Battle.key(Canvas.FIRE));
        Emu.press(Battle.key(Canvas.FIRE));
        Emu.sent("attack 3001");
        // In the pet's menu, two steps right reach the item entry.
        Battle.press(Canvas.RIGHT, 2);
        Emu.press(Battle.key(Canvas.FIRE));
        assertTrue(Battle.text(Battle.page()).indexOf("Salve") >= 0);
        Emu.press(Battle.key(Canvas.FIRE));                     // <r>select5 peti 7: the pet heals the player
        Emu.waitFor("the self target", new Emu.Cond() {
            public boolean ok() {
                return v.targetMode == 5;
            }
        }, 10000);
        Emu.press(Battle.key(Canvas.FIRE));
        // 101 is the hero.
        assertEquals("peti 7 101", Emu.sent("peti"));
        Emu.sent("eft");
        Battle.turn(v);

        // a hit smaller than 4 still moves the HP bar to its end
        Emu.push("<r>act0 0," + Battle.WOLF + ",-2,,,,38");
        Emu.waitFor("the bar to settle at 38", new Emu.Cond() {
            public boolean ok() {
                return wolf.hp == 38 && !wolf.animating;
            }
        }, 5000);

        // op y ends: it no longer holds the HP target, so a later <r>lm sticks
        Emu.push("<r>acty 0," + Battle.WOLF + ",-3,x,35");
        Emu.waitFor("op y", new Emu.Cond() {
            public boolean ok() {
                return wolf.targetHp == 35;
            }
        }, 5000);
        // The batch must be over before the next line, so nothing else changes the target.
        idle(v);
        Emu.push("<r>lm " + Battle.WOLF + ",30,0");
        // If lm were ignored nothing would change, so only a fixed wait is possible.
        Emu.sleep(500);
        assertEquals(30, wolf.targetHp);

        // <r>combat inside a fight makes one new fight screen and is used up (it looped every frame)
        Emu.push("<r>combat " + Battle.HERO);
        Emu.waitFor("the new fight screen", new Emu.Cond() {
            public boolean ok() {
                return GameMain.activeScreen != v;
            }
        }, 5000);
        Object again = GameMain.activeScreen;
        // Half a second later the same screen is still shown, and the line is no longer pending.
        Emu.sleep(500);
        assertSame(again, GameMain.activeScreen);
        assertFalse(GameMain.pendingLines.contains("<r>combat " + Battle.HERO));
    }
}
