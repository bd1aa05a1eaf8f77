package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Network mode chosen on the title (entry 3), stored, and used by the next connection: HTTP direct to the world. */
public class NetModeTest {

    @Test
    public void entry3ChoosesDirectHttpAndTheLoginReachesTheWorldWithIt() throws Exception {
        Emu.startServer();
        Emu.account("tester", "pw", "Hero");
        Emu.startGame();
        Emu.press('5');
        NetKit.title(3);
        // Key '3' picks the third item, which is index 2.
        Emu.press('3');                                           // item [2]: <setting2, HTTP direct
        NetKit.waitDialog("\uff0c\u5982\u679c\u6b64\u8fde\u63a5");  // the notice ("if this connection ...")
        // Mode 2 is held both in networkMode and in the stored "setting" value.
        assertEquals(2, GameMain.networkMode);
        assertEquals("2", GameMain.getSetting("setting"));
        Emu.press('5');
        // log in with the stored account, as the server's <login> line does (Emu.enterWorld)
        GameMain.putSetting("usr", "tester");
        GameMain.putSetting("pwd", "pw");
        // Both the stored and the temporary usr and pwd are set before the <login> line is queued.
        GameMain.putTempSetting("usr", "tester");
        GameMain.putTempSetting("pwd", "pw");
        GameMain.pendingLines.addElement("<login>sv11#a|1");
        Emu.waitFor("the world", new Emu.Cond() {
            public boolean ok() {
                return GameMain.activeScreen instanceof ImageCodec && ((ImageCodec) GameMain.activeScreen).player != null
                        && GameMain.loadingProgress < 0;
            }
        }, 30000);
        String login = NetKit.waitSeen("POST /sv11/.jsp?sn=");
        // The first POST has no session id in its path, and no ' via ' means it went direct, not
        // through a gateway.
        assertTrue(login, login.indexOf(" via ") < 0);
        // Later posts carry the session id in the path.
        NetKit.waitSeen("POST /sv11/" + GameMain.sessionId + ".jsp?sn=");   // the session goes on over HTTP
        assertTrue(Emu.sent("update menu").length() > 0);

        // The stream is kept before <netstop so its thread can still be joined after the worker
        // changes.
        PacketStream stopped = GameMain.worker;
        Emu.push("<netstop");                                     // no longer the worker: its HTTP loop ends
        stopped.join(10000);
        assertFalse("the stopped stream's thread ends", stopped.isAlive());
    }
}
