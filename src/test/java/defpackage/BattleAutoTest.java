package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4.3: auto battle from the menu entry (~f9), the server's <r>auto 1 / 0, and key 9. */
public class BattleAutoTest {

    @Test
    public void autoBattle() throws Exception {
        Emu.enterWorld();
        CombatView v = Battle.encounter();
        Battle.chooseAuto(v);                                   // 0 → 4 → 3: auto
        assertEquals("the menu is closed", -1, v.menuIndex);
        assertEquals("no command was sent: the server plays", 0, Battle.count("attack"));

        // Key 9 clears the flag locally before any server answer and sends a second f9.
        Emu.press('9');                                         // off again: the flag flips at once
        assertFalse(GameMain.autoBattle);
        Battle.sentTimes("f9", 2);
        assertTrue("the please-wait notice", Battle.page() instanceof Dialog);
        // '5' answers the notice; the client then ends the round with eft.
        Emu.press('5');
        Emu.sent("eft");
        Battle.turn(v);                                         // <r>auto 0; the menu is back after the batch
        assertFalse(GameMain.autoBattle);
        // The wolf starts at 100, so anything lower means the server played a round.
        assertTrue("the server played the round", Battle.unit(v, Battle.WOLF).targetHp < 100);
    }
}
