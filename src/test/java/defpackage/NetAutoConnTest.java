package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** <autoConn>target,seconds,tries: when the connection is lost for good, the client waits and logs in again to the
 *  target (GameMain.connectTo). */
public class NetAutoConnTest {

    @Test
    public void lostConnectionLogsInAgainToTheAutoConnTarget() throws Exception {
        Emu.enterWorld();
        // Target sv21#b, a wait of 3 seconds, and 2 tries.
        Emu.push("<autoConn>sv21#b,3,2");
        Emu.waitFor("the reconnect parameters", new Emu.Cond() {
            public boolean ok() {
                return GameMain.controller.autoConnectHosts != null;
            }
        }, 10000);
        // the servers of tag a can no longer be reached (the address list the retries use, and newproxy);
        // tag b names the stand-in
        GameMain.putSetting("newproxy", "#a_h127.0.0.1:1#b_h127.0.0.1:" + Emu.PORT);
        // The only retry address is port 1, where nothing listens, so only the <autoConn> target
        // can bring the player back.
        GameMain.hostNames = new String[] {"127.0.0.1:1"};
        NetKit.dropConnections();
        // Timed from here, so the bound below covers the wait plus the socket login.
        long lost = System.currentTimeMillis();
        Emu.press(GameMain.instance.getKeyCode(1));               // a step: the next send finds the socket gone
        Emu.waitFor("a login to the target", new Emu.Cond() {
            public boolean ok() throws Exception {
                return NetKit.paths().contains("sv21");
            }
        }, 20000);
        assertEquals("sv21#b", GameMain.cityId);
        // 3 s after the last send (frames of 100 ms), then the 1 s the socket login waits after CONNECT
        long waited = System.currentTimeMillis() - lost;
        // 3.5 s stays under the 3 s plus 1 s the comment above adds up.
        assertTrue("logged in again after " + waited + " ms", waited >= 3500);
        Emu.waitFor("the world again", new Emu.Cond() {
            public boolean ok() throws Exception {
                java.util.List r = Emu.received();
                int n = 0;
                // The received list is locked while counted, since lines may be added meanwhile.
                synchronized (r) {
                    for (int i = 0; i < r.size(); i++) {
                        if ("update menu".equals(r.get(i))) {
                            n++;
                        }
                    }
                }
                // Two 'update menu' lines are expected: the first entry to the world and the one
                // after the new login.
                return n == 2 && GameMain.activeScreen instanceof ImageCodec && GameMain.loadingProgress < 0;
            }
        }, 20000);
        assertTrue(Emu.received().contains("tester pw"));
    }
}
