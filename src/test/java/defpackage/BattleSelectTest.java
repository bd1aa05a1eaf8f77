package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 4.2: targeting driven by <r>select<M> <cmd>, from a skill menu's row and from the server. */
public class BattleSelectTest {

    @Test
    public void selectModes() throws Exception {
        Emu.enterWorld();
        CombatView v = Battle.encounter();

        // the skill menu's "Fire" row (CAN s1) queues <r>select1 skill 1: the player picks a living enemy
        Battle.press(Canvas.RIGHT, 1);
        Emu.press(Battle.key(Canvas.FIRE));
        assertTrue(Battle.text(Battle.page()).indexOf("Fire") >= 0);
        Emu.press(Battle.key(Canvas.FIRE));
        Emu.waitFor("the target", new Emu.Cond() {
            public boolean ok() {
                // An empty stack means the skill menu closed and targeting took over.
                return GameMain.controller.pageStack.size() == 0;
            }
        }, 10000);
        assertEquals(1, v.targetMode);
        // Down moves the target to the bat, 3002.
        Battle.press(Canvas.DOWN, 1);
        Emu.press(Battle.key(Canvas.FIRE));
        assertEquals("skill 1 3002", Emu.sent("skill 1"));

        // mode 7 names the first unit without asking, modes 2 and 3 send the command alone
        Emu.push("<r>select7 item 9");
        // Mode 7 names the first unit, the hero (101).
        assertEquals("item 9 101", Emu.sent("item 9"));
        Emu.push("<r>select3 item 8");
        // Mode 3 adds no target id.
        assertEquals("item 8", Emu.sent("item 8"));

        // mode 5 is the player himself
        Emu.push("<r>select5 skill 2");
        Emu.waitFor("the self target", new Emu.Cond() {
            public boolean ok() {
                return Battle.unit((CombatView) GameMain.activeScreen, Battle.HERO).selected;
            }
        }, 10000);
        Emu.press(Battle.key(Canvas.FIRE));
        assertEquals("skill 2 101", Emu.sent("skill 2"));

        // mode 6 wants a fallen ally: there is none, so the local notice and the menu again
        Emu.push("<r>select6 skill 4");
        // The client's local notice for no valid target.
        assertTrue(Battle.text(Battle.page()).indexOf("没有合适的对象") >= 0);
        assertEquals(0, v.menuIndex);
        // The mode is reset, not left at 6.
        assertEquals("no targeting is left open", -1, v.targetMode);
    }
}
