package defpackage;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 4.1: the pet menu's auto (~f9) and last (pete) entries close it, so the next round is the hero's again. */
public class BattlePetMenuTest {

    @Test
    public void thePetsAutoAndLastEntriesLeaveTheNextRoundToTheHero() throws Exception {
        Emu.enterWorld();
        CombatView v = Battle.encounter();
        Emu.press(Battle.key(Canvas.FIRE));                     // attack the bat
        Battle.press(Canvas.DOWN, 1);
        // The hero's attack goes to the bat, one step down.
        Emu.press(Battle.key(Canvas.FIRE));
        // This opens the pet's menu, not the hero's.
        Battle.chooseAuto(v);                                   // the pet's auto entry
        Emu.press('9');                                         // auto off again before the batch ends
        Battle.sentTimes("f9", 2);
        // Waits for the notice before answering it.
        Battle.page();
        Emu.press('5');
        Battle.turn(v);

        Emu.press(Battle.key(Canvas.FIRE));                     // attack the wolf
        Emu.press(Battle.key(Canvas.FIRE));
        // Two in total: this round's attack plus the first round's.
        Battle.sentTimes("attack", 2);
        Battle.press(Canvas.LEFT, 1);                           // pet: 0 → 4, the last entry
        Emu.press(Battle.key(Canvas.FIRE));
        Emu.sent("pete");
        // The second eft ends the second round.
        Battle.sentTimes("eft", 2);
        Battle.turn(v);
        // The value the test server's two rounds leave.
        assertEquals(20, Battle.unit(v, Battle.WOLF).targetHp);
    }
}
