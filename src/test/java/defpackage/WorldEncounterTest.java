package defpackage;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 3.4: with <r>monster N a step rolls an encounter and sends 'kill'; <r>killcycle S spaces the rolls. */
public class WorldEncounterTest {

    /**
     * Counts exact "kill" lines. It holds the received list's lock so lines added meanwhile do not
     * race the loop.
     */
    static int kills() throws Exception {
        int n = 0;
        java.util.List r = Emu.received();
        synchronized (r) {
            for (int i = 0; i < r.size(); i++) {
                if ("kill".equals(r.get(i))) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void stepsRollEncounters() throws Exception {
        Emu.enterWorld();
        Emu.push("<r>monster 1");                              // every roll meets something,
        Emu.push("<r>killcycle 120");                          // but only 120 s after the last roll
        // Gives the pushed lines time to be handled before the first step.
        Emu.sleep(300);
        Emu.press(GameMain.instance.getKeyCode(Canvas.UP));
        Emu.press(GameMain.instance.getKeyCode(Canvas.DOWN));
        // The second step's report; by now a roll would have been made.
        Emu.sent("#2");
        Emu.sleep(300);
        // killcycle 120 spaces the rolls, so no encounter is sent yet.
        assertEquals(0, kills());
        Emu.push("<r>killcycle 0");
        Emu.sleep(300);
        Emu.press(GameMain.instance.getKeyCode(Canvas.DOWN));
        Emu.sent("kill");                                     // the battle that follows is its own issue
    }
}
