package defpackage;

import java.util.Vector;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Test helper: runs the stand-in server and a MIDlet in MicroEmulator's headless mode, presses keys, waits. */
final class Emu {
    /** The stand-in's port: 5926 as the shipped settings name it, or -Dstandin.port (see point()). */
    static final int PORT = Integer.getInteger("standin.port", 5926).intValue();
    /** URLs the MIDlet asked the platform to open. */
    static final Vector requests = new Vector();

    private Emu() {
    }

    /** Starts the stand-in server of stubs/ (a class of the default package, so reached by name). */
    static void startServer() throws Exception {
        Class.forName("StandInServer").getMethod("start", new Class[] {int.class}).invoke(null, new Object[] {new Integer(PORT)});
    }

    /** The lines the client has sent to the stand-in so far. */
    static java.util.List received() throws Exception {
        return (java.util.List) Class.forName("StandInServer").getDeclaredField("received").get(null);
    }

    /** Waits until the client has sent a line starting with prefix, and returns it. */
    static String sent(final String prefix) throws Exception {
        final String[] found = new String[1];
        waitFor("the client to send '" + prefix + "'", new Cond() {
            public boolean ok() throws Exception {
                java.util.List r = received();
                synchronized (r) {
                    for (int i = r.size() - 1; i >= 0; i--) {
                        if (((String) r.get(i)).startsWith(prefix)) {
                            found[0] = (String) r.get(i);
                            return true;
                        }
                    }
                }
                return false;
            }
        }, 20000);
        return found[0];
    }

    /** Has the stand-in send a line to the client now. */
    static void push(String line) throws Exception {
        Class.forName("StandInServer").getMethod("push", new Class[] {String.class}).invoke(null, new Object[] {line});
    }

    /** Starts the MIDlet as MicroEmulator does, sharing this class loader; waits for the first frames of Heart. */
    static void start(String midlet) throws Exception {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                String mark = "following URL:";
                if (text != null && text.indexOf(mark) >= 0) {
                    requests.addElement(text.substring(text.indexOf(mark) + mark.length()).trim());
                }
            }
        });
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", midlet});
    }

    static void startGame() throws Exception {
        start("defpackage.Heart");
        waitFor("the title menu", new Cond() {
            public boolean ok() {
                return GameMain.mainScreen != null && GameMain.activeScreen == GameMain.mainScreen && GameMain.frameCount > 3;
            }
        }, 20000);
        point();
    }

    /** Starts the stand-in and the game with a stored account, then enters the world as the server's own
     *  <login> line does: the map screen (ImageCodec) is active and the player stands on the map. */
    static void enterWorld() throws Exception {
        startServer();
        Class.forName("StandInServer").getMethod("account", new Class[] {String.class, String.class, String.class})
                .invoke(null, new Object[] {"tester", "pw", "Hero"});
        startGame();
        press('5');
        GameMain.putSetting("usr", "tester");
        GameMain.putSetting("pwd", "pw");
        GameMain.putTempSetting("usr", "tester");
        GameMain.putTempSetting("pwd", "pw");
        GameMain.pendingLines.addElement("<login>sv11#a|1");
        waitFor("the world", new Cond() {
            public boolean ok() {
                return GameMain.activeScreen instanceof ImageCodec && ((ImageCodec) GameMain.activeScreen).player != null
                        && GameMain.loadingProgress < 0;
            }
        }, 30000);
    }

    /** Points the settings that name the stand-in's address at PORT. */
    static void point() {
        String host = "127.0.0.1:" + PORT;
        GameMain.putSetting("newproxy", "#a_h" + host);
        GameMain.putSetting("gateway", host);
        GameMain.putSetting("uaurl", "http://" + host + "/ua");
        GameMain.putSetting("photo", "http://" + host + "/photo");
    }

    interface Cond {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Cond c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the game is idle (no loading bar), then presses and releases a key as the device would. */
    static void press(int key) throws Exception {
        waitFor("input to be accepted", new Cond() {
            public boolean ok() {
                return GameMain.loadingProgress < 0 && !GameMain.inputLocked;
            }
        }, 20000);
        GameMain.instance.keyPressed(key);
        long end = System.currentTimeMillis() + 1000;
        while (GameMain.lastKey != -1000 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        GameMain.instance.keyReleased(key);
        Thread.sleep(120);
    }

    static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }
}
