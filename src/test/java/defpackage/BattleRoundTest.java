package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 4.1: a step on the map starts a fight; the player and the pet choose, the server's batch plays. */
public class BattleRoundTest {

    @Test
    public void fightARound() throws Exception {
        Emu.enterWorld();
        CombatView v = Battle.encounter();
        assertEquals(Battle.HERO, v.selfId);
        // The hero, the pet, the wolf and the bat.
        assertEquals(4, v.actors.size());
        assertEquals(Battle.PET, v.petId);
        // It starts from 25, so more than 20 shows it has just begun.
        assertTrue("the 25-second countdown runs", v.countdown > 20);
        ButtonFactory wolf = Battle.unit(v, Battle.WOLF);
        assertEquals("Wolf", wolf.lines[0]);
        // Side 1 is the enemy side.
        assertEquals(1, wolf.side);

        Emu.press(Battle.key(Canvas.FIRE));                     // attack
        assertTrue("a living enemy is offered", wolf.selected);
        Emu.press(Battle.key(Canvas.FIRE));
        assertEquals("attack 3001", Emu.sent("attack "));
        assertTrue("the pet's turn", v.petMenuOpen && v.menuIndex == 0);
        Emu.press(Battle.key(Canvas.FIRE));                     // the pet attacks the next enemy
        // One step down moves from the wolf to the bat.
        Battle.press(Canvas.DOWN, 1);
        Emu.press(Battle.key(Canvas.FIRE));
        assertEquals("peta 3002", Emu.sent("peta "));

        // the batch: the hero hits the wolf (60), the pet fells the bat (20), the wolf strikes back (10); op 9 → eft
        Emu.sent("eft");
        Battle.turn(v);
        // 100 - 60 = 40; the hero is at 100 - 10 = 90.
        assertEquals(40, wolf.targetHp);
        // hp has caught up with targetHp.
        assertEquals(40, wolf.hp);
        assertFalse("the bar has settled", wolf.animating);
        assertTrue("the fallen bat is hidden", Battle.unit(v, Battle.BAT).hidden);
        assertEquals(90, Battle.unit(v, Battle.HERO).targetHp);
    }
}
