package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 3, job 3: title entry 1, the two-field account form, and the login with the typed account. */
public class LoginAccountFormTest {

    @Test
    public void emptyFormReturnsToTitleThenTypedAccountLogsIn() throws Exception {
        Emu.startServer();
        Emu.account("typed", "secret", "Hero");
        Emu.startGame();
        Emu.press('5');
        // getKeyCode(6) is DOWN, which moves the cursor to title entry 1.
        Emu.press(GameMain.instance.getKeyCode(6));      // title entry 1

        openForm();                                      // no stored account: probe, then the notice's OK ("userwt")
        int sentBefore = Emu.received().size();
        Emu.command("\u786e\u5b9a");                     // the harmless mistake: both fields empty
        // 1.5 s gives a stray line time to arrive before the count is compared.
        Emu.sleep(1500);
        // With both fields empty, nothing is sent and the title comes back on the game canvas.
        assertTrue(GameMain.activeScreen instanceof LoginMenu && LoginMenu.state == 0);
        assertEquals(GameMain.instance, GameMain.currentDisplayable);
        assertEquals("nothing sent", sentBefore, Emu.received().size());

        openForm();
        Emu.type(0, "typed");
        Emu.type(1, "secret");
        Emu.command("\u786e\u5b9a");                     // <logon, <getua>0, <ua>finish_1, <r>finish_getua: the server list
        Emu.choose("1sv11#a");
        Emu.choose("\u001bselectLine1");
        // The login line is the user and the password, separated by one space.
        assertEquals("typed secret", Emu.sent("typed"));
        Emu.pickFirstCharacter();
        // Checked only after the character pick, since the account is saved once the login is
        // accepted.
        assertEquals("typed", GameMain.getSetting("usr"));   // the typed account is kept once the login is accepted
        assertEquals("secret", GameMain.getSetting("pwd"));
    }

    /** Title entry 1 without a stored account: network probe (mode 2), its notice, OK: the account form. */
    static void openForm() throws Exception {
        Emu.press(-6);
        Emu.waitFor("the probe's notice", new Emu.Cond() {
            public boolean ok() { return !NetworkSelector.active && GameMain.controller.pageStack.size() > 0
                    && GameMain.controller.pageStack.lastElement() instanceof Dialog; }
        }, 20000);
        // -6 is the notice's OK, which opens the two-field form.
        Emu.press(-6);
        Emu.waitFor("the account form", new Emu.Cond() {
            public boolean ok() { return GameMain.currentDisplayable instanceof javax.microedition.lcdui.Form; }
        }, 5000);
    }
}
