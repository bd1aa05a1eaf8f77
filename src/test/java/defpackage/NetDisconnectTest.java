package defpackage;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A connection lost for good (the retries fail, no <autoConn>): the dialog says so and its key quits the game. */
public class NetDisconnectTest {

    @Test
    public void lostConnectionDialogQuitsTheGame() throws Exception {
        Emu.enterWorld();
        // A single address that refuses at once makes every retry fail.
        GameMain.hostNames = new String[] {"127.0.0.1:1"};       // the server can no longer be reached
        NetKit.dropConnections();
        Emu.press(GameMain.instance.getKeyCode(1));               // a step: the next send finds the socket gone
        NetKit.waitDialog("\u8fde\u63a5\u4e2d\u65ad");            // "connection broken, the program ends"
        // The worker is already gone while the dialog is still shown.
        assertNull(GameMain.worker);
        Emu.press(-6);                                            // [ESC<quitgame]
        Emu.waitFor("the game to end", new Emu.Cond() {
            public boolean ok() {
                return GameMain.stopped;
            }
        }, 10000);
        assertTrue(GameMain.stopped);
    }
}
