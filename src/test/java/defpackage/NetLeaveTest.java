/*
 * Opens ExitMenu from title entry 4, presses its left soft key and waits for the game to stop,
 * then looks for the exit page among the emulator's recorded platform requests.
 */
package defpackage;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Title entry 4: ExitMenu; its left key visits the site (a platform request) and quits. */
public class NetLeaveTest {

    @Test
    public void entry4ExitMenuVisitsTheSiteAndQuits() throws Exception {
        Emu.startGame();
        Emu.press('5');
        NetKit.title(4);
        assertTrue(GameMain.controller.pageStack.lastElement() instanceof ExitMenu);
        Emu.press(-6);
        Emu.waitFor("the game to end", new Emu.Cond() {
            public boolean ok() {
                return GameMain.stopped;
            }
        }, 10000);
        // The expected page carries the version string the client builds with buildVersion(null),
        // so the check follows any version change.
        String site = "http://portal.example/td/cexitkd.jsp?ver=" + GameMain.buildVersion(null);
        assertTrue(Emu.requests.toString(), Emu.requests.contains(site));
    }
}
