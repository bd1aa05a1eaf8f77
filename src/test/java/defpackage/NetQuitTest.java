/*
 * Enters the world and pushes a <down> line with a download URL. It then waits for the platform
 * request for that URL and for the game to stop, and checks that the network worker is gone and
 * the game is marked stopped.
 */
package defpackage;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** <down>URL: the platform is asked to open the URL and the game quits. */
public class NetQuitTest {

    @Test
    public void downOpensTheUrlAndQuits() throws Exception {
        Emu.enterWorld();
        final String url = "http://127.0.0.1:" + Emu.PORT + "/download/heart.jad";
        Emu.push("<down>" + url);
        Emu.waitFor("the platform request", new Emu.Cond() {
            public boolean ok() {
                return Emu.requests.contains(url);
            }
        }, 10000);
        Emu.waitFor("the game to end", new Emu.Cond() {
            public boolean ok() {
                return GameMain.stopped;
            }
        }, 10000);
        assertNull(GameMain.worker);
        assertTrue(GameMain.stopped);
    }
}
