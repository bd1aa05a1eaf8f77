package defpackage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4.1: a fight's unit (<r>person) whose label carries a second line after GS keeps its name. */
public class BattleUnitTitleTest {

    @Test
    public void aUnitLabelWithASecondLineIsRead() throws Exception {
        Emu.enterWorld();
        final CombatView v = Battle.encounter();
        Emu.push("<r>person 1,0,:Owl\u001dthe wise,600,3009,50,0,0,16,13");
        Emu.waitFor("the new unit", new Emu.Cond() {
            public boolean ok() {
                return Battle.unit(v, 3009) != null;
            }
        }, 10000);
        assertEquals("Owl", Battle.unit(v, 3009).lines[0]);
    }
}
