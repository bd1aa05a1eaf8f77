package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Keeping the session: a lost socket resumes it with the session id; <netstop closes and the next line resumes it
 *  (here in the network mode the server has just set). Run in name order: the second leaves socket mode. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetSessionTest {

    /**
     * The world is entered once. The second test relies on the state the first leaves, hence the
     * name order.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emu.enterWorld();
    }

    @Test
    public void a_lostConnectionResumesTheSession() throws Exception {
        final String sid = GameMain.sessionId;
        // The id must be longer than one character to be worth resuming with.
        assertTrue(sid.length() > 1);
        // Kept to see that a new worker replaces it.
        final Object first = worker();
        NetKit.dropConnections();
        Emu.press(GameMain.instance.getKeyCode(1));               // a step: the next send finds the socket gone
        Emu.waitFor("a new connection", new Emu.Cond() {
            public boolean ok() throws Exception {
                // Both conditions must hold: a new worker, and the server's session for sid has a
                // socket again.
                return worker() != first && attached(sid);
            }
        }, 20000);
        assertEquals(sid, GameMain.sessionId);
        // The session was resumed, not created again, so there is still one game session.
        assertEquals(1, NetKit.paths().size());                  // resumed: no second session
        Emu.press('5');
        assertTrue(NetKit.waitDialog("You look around").length() > 0);
        assertTrue(GameMain.activeScreen instanceof ImageCodec);
        NetKit.closePages();
    }

    @Test
    public void b_netstopThenTheNextLineResumesInTheModeTheServerSet() throws Exception {
        String sid = GameMain.sessionId;
        // The mode change applies only from the next connection on.
        Emu.push("<setting1");                                    // HTTP through the gateway from the next connection on
        NetKit.waitSetting("setting", "1");
        Emu.push("<netstop");
        Emu.waitFor("the network to stop", new Emu.Cond() {
            public boolean ok() {
                return GameMain.worker == null;
            }
        }, 10000);
        NetKit.closePages();
        Emu.press('5');
        // The resumed POST carries the same sid and goes through the gateway.
        String post = NetKit.waitSeen("POST /sv11/" + sid + ".jsp?sn=");
        assertTrue(post, post.endsWith(" via 127.0.0.1:" + Emu.PORT));
        assertTrue(NetKit.waitDialog("You look around").length() > 0);
        assertEquals(1, NetKit.paths().size());
    }

    static Object worker() {
        return GameMain.worker;
    }

    /** The stand-in's session sid has a live socket again. */
    static boolean attached(String sid) throws Exception {
        Object s = ((java.util.Map) NetKit.standIn("sessions")).get(sid);
        // A non-null conn means the session has a live socket.
        java.lang.reflect.Field conn = s.getClass().getDeclaredField("conn");
        conn.setAccessible(true);
        return conn.get(s) != null;
    }
}
