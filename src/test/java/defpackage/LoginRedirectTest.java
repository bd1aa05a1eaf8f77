package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 3, job 4: the server moves the player (<login>), ends the session (<rule0, <rule) or refuses it (<cover). */
public class LoginRedirectTest {

    @Test
    public void serverRedirectsEndsAndRefusesTheSession() throws Exception {
        Emu.enterWorld();
        Emu.push("<login>sv21#a|1");                     // to another server: a new login there
        Emu.waitFor("the world on sv21", new Emu.Cond() {
            public boolean ok() { return "sv21#a".equals(GameMain.getSetting("cityID")) && GameMain.activeScreen instanceof ImageCodec
                    && GameMain.loadingProgress < 0; }
        }, 20000);
        java.util.List r = Emu.received();
        // The order of received lines matters. If the last 'update menu' is at index 10, the login
        // line is at 7 and the line ending in '|1' is at 8.
        assertEquals("tester pw", r.get(r.lastIndexOf("update menu") - 3));
        assertTrue((String) r.get(r.lastIndexOf("update menu") - 2), ((String) r.get(r.lastIndexOf("update menu") - 2)).endsWith("|1"));

        Emu.push("<rule1");                              // back to the title, the connection stays
        waitForTitle();
        // <rule1 keeps the worker alive.
        assertNotNull(GameMain.worker);

        // The line is queued on pendingLines directly, not pushed through the server.
        GameMain.pendingLines.addElement("<login>sv11#a|1");
        Emu.waitFor("the world", new Emu.Cond() {
            public boolean ok() { return GameMain.activeScreen instanceof ImageCodec && GameMain.loadingProgress < 0; }
        }, 20000);
        Emu.push("<rule0");                              // back to the title, the connection is dropped
        waitForTitle();
        assertNull(GameMain.worker);

        // Only the password changes, so the login line becomes "tester wrong".
        GameMain.putSetting("pwd", "wrong");             // a login the server refuses: <pmg> and <cover
        Emu.press(-6);
        Emu.press(-6);
        Emu.choose("\u001bsendData2");
        Emu.sent("tester wrong");
        // The refusal clears the worker and leaves a Dialog on top of the pages.
        Emu.waitFor("the refusal", new Emu.Cond() {
            public boolean ok() { return GameMain.worker == null && GameMain.controller.pageStack.size() > 0
                    && GameMain.controller.pageStack.lastElement() instanceof Dialog; }
        }, 20000);
        assertTrue(GameMain.activeScreen instanceof LoginMenu);
    }

    /**
     * The title is back when LoginMenu is the active screen and its state is 0 again.
     */
    static void waitForTitle() throws Exception {
        Emu.waitFor("the title menu", new Emu.Cond() {
            public boolean ok() { return GameMain.activeScreen instanceof LoginMenu && LoginMenu.state == 0; }
        }, 20000);
    }
}
