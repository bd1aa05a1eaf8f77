package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Title menu, no stored account: help (entry 2), automatic network detection (entry 1, entry 3 item 3) and the
 *  UA report that goes on with the login when it fails (ConnectionHandler, TimeoutWatchdog). */
public class NetTitleTest {
    static final String DEAD = "127.0.0.1:1";   // nothing listens there: a connection is refused at once

    @BeforeClass
    public static void start() throws Exception {
        Emu.startServer();
        Emu.startGame();
        Emu.press('5');
    }

    @After
    public void reset() throws Exception {
        // The reset waits for detection to end first, so it does not race a running
        // NetworkSelector.
        Emu.waitFor("the detection to end", new Emu.Cond() {
            public boolean ok() {
                return !NetworkSelector.active;
            }
        }, 20000);
        Emu.point();
        GameMain.putSetting("servertype", "");
        // Restores the 20 s watch that one test lowers to 300 ms.
        NetworkSelector.timeoutMillis = 20000L;
        NetKit.closePages();
        // Cleared so each test starts with no login and no picked server.
        LoginMenu.loggedIn = false;
        GameMain.cityId = null;
    }

    @Test
    public void entry2ShowsTheHelpText() throws Exception {
        NetKit.title(2);
        byte[] help = GameMain.readResource("/t/help.dat");
        // Decoded in place with the low byte of the length as key: a 300-byte file gives 44. The
        // text is trimmed before matching.
        GameMain.chainXorBytes(help, (byte) (help.length & 0xff));
        NetKit.waitDialog(new String(help, "UTF-8").trim());
    }

    @Test
    public void entry1WithoutAccountDetectsTheSocketModeThroughTheListServer() throws Exception {
        // Starting in mode 2 shows that detection set mode 0.
        GameMain.networkMode = 2;
        NetKit.title(1);
        assertTrue(Emu.sent("new ").startsWith("new "));          // the probe's login, to the list server
        String text = NetKit.waitDialog("\u9ad8\u901f");          // socket mode ("fast") kept
        assertTrue(text, text.indexOf("\u8054\u7f51\u6210\u529f") >= 0);
        assertEquals("0", GameMain.getSetting("setting"));
        assertEquals(0, GameMain.networkMode);
        // The account form opens on a separate displayable, so the game canvas is put back after
        // it.
        Emu.press(-6);                                            // OK: on to the account form
        Emu.waitFor("the account form", new Emu.Cond() {
            public boolean ok() {
                return GameMain.currentDisplayable != GameMain.instance;
            }
        }, 10000);
        GameMain.setScreen(GameMain.instance);
    }

    @Test
    public void setting3TriesTheThreeStepsAndKeepsDirectHttp() throws Exception {
        // socket step: the list server's address is dead and its 20 s watch is cut short;
        // gateway step: the gateway refuses; direct step: the UA report reaches the stand-in
        GameMain.putSetting("newproxy", "#a_h" + DEAD);
        GameMain.putSetting("gateway", DEAD);
        // 300 ms cuts the dead socket step short.
        NetworkSelector.timeoutMillis = 300;
        NetKit.title(3);
        Emu.press('4');                                           // item [3]: <setting3
        String text = NetKit.waitDialog("\u666e\u901aB");        // "normal B" = direct HTTP
        assertTrue(text, text.indexOf("\u8054\u7f51\u6210\u529f") >= 0);
        assertEquals("2", GameMain.getSetting("setting"));
        String ua = NetKit.waitSeen("GET /ua?ua=");
        // No ' via ' means the report went direct.
        assertTrue(ua, ua.indexOf(" via ") < 0);
    }

    @Test
    public void listServerMissingFromTheProxyListGoesOnToTheGatewayStep() throws Exception {
        java.util.List seen = NetKit.seen();
        int before = seen.size();
        // Only tag b is listed, so the list server's #a has no address.
        GameMain.putSetting("newproxy", "#b_h" + DEAD);         // no entry for the list server's #a: no socket step
        NetKit.title(3);
        Emu.press('4');                                           // item [3]: <setting3
        String text = NetKit.waitDialog("\u666e\u901aA");        // "normal A" = HTTP through the gateway
        assertTrue(text, text.indexOf("\u8054\u7f51\u6210\u529f") >= 0);
        assertEquals("1", GameMain.getSetting("setting"));
        synchronized (seen) {
            while (seen.size() > before) seen.remove(before);   // its UA report went through the gateway
        }
    }

    @Test
    public void failedUaReportGoesOnToTheServerList() throws Exception {
        GameMain.putSetting("servertype", "gongwang");
        GameMain.putSetting("gateway", DEAD);
        GameMain.pendingLines.addElement("<logon" + "tester\u001epw");   // the account form's reply
        waitServerList();
    }

    @Test
    public void silentUaServerTimesOutAndTheLoginGoesOn() throws Exception {
        ServerSocket silent = new ServerSocket(0);                // accepts, never answers
        try {
            // Set first, because this test expects the timeout to go on to the server list.
            LoginMenu.loggedIn = true;
            Vector url = new Vector();
            url.addElement("http://127.0.0.1:" + silent.getLocalPort() + "/ua");
            new ConnectionHandler(url, "CLIENTUA", 1, 300L);     // as sendUserAgent, with a short watch
            waitServerList();
        } finally {
            // Frees the port even when the wait fails.
            silent.close();
        }
    }

    /** <ua>finish_1 came: LoginMenu shows the stored server list (the boxed menu). */
    static void waitServerList() throws Exception {
        // A boxed MenuPage on top is the stored server list.
        Emu.waitFor("the server list", new Emu.Cond() {
            public boolean ok() {
                Vector v = GameMain.controller.pageStack;
                return v.size() > 0 && v.lastElement() instanceof MenuPage && ((MenuPage) v.lastElement()).boxed;
            }
        }, 10000);
    }
}
