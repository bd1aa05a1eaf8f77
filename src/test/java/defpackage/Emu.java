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

    /**
     * Static helpers only; never instantiated.
     */
    private Emu() {
    }

    /** Starts the stand-in server of stubs/ (a class of the default package, so reached by name). */
    static void startServer() throws Exception {
        // A class in the default package cannot be imported from a named package, so it is reached
        // by reflection.
        Class.forName("StandInServer").getMethod("start", new Class[] {int.class}).invoke(null, new Object[] {new Integer(PORT)});
    }

    /** The lines the client has sent to the stand-in so far. */
    static java.util.List received() throws Exception {
        // Returns the server's live list. Callers lock it while iterating, because the server
        // keeps appending.
        return (java.util.List) Class.forName("StandInServer").getDeclaredField("received").get(null);
    }

    /** Waits until the client has sent a line starting with prefix, and returns it. */
    static String sent(final String prefix) throws Exception {
        final String[] found = new String[1];
        waitFor("the client to send '" + prefix + "'", new Cond() {
            public boolean ok() throws Exception {
                java.util.List r = received();
                synchronized (r) {
                    // Scans newest first, so a prefix sent more than once yields the latest line.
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

    /** On the character list (LoginMenu state 80): opens slot 1's menu, sends 'sel  1' and waits for the world. */
    static void pickFirstCharacter() throws Exception {
        waitFor("the character list", new Cond() {
            public boolean ok() { return LoginMenu.state == 80 && GameMain.loadingProgress < 0; }
        }, 20000);
        press(-6);
        choose("sel  1");
        waitFor("the world", new Cond() {
            public boolean ok() { return GameMain.activeScreen instanceof ImageCodec && GameMain.loadingProgress < 0; }
        }, 20000);
    }

    /** Has the stand-in send a line to the client now. */
    static void push(String line) throws Exception {
        Class.forName("StandInServer").getMethod("push", new Class[] {String.class}).invoke(null, new Object[] {line});
    }

    /** Has the stand-in know an account with one character in the town. */
    static void account(String usr, String pwd, String name) throws Exception {
        Class.forName("StandInServer").getMethod("account", new Class[] {String.class, String.class, String.class})
                .invoke(null, new Object[] {usr, pwd, name});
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
        // --usesystemclassloader gives the MIDlet this test's classes, so tests read GameMain's
        // statics directly. --rms memory keeps record stores in memory, so each run starts with
        // nothing stored.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", midlet});
    }

    static void startGame() throws Exception {
        start("defpackage.Heart");
        waitFor("the title menu", new Cond() {
            public boolean ok() {
                // frameCount > 3 waits until the title has drawn a few frames, not just been
                // created.
                return GameMain.mainScreen != null && GameMain.activeScreen == GameMain.mainScreen && GameMain.frameCount > 3;
            }
        }, 20000);
        point();
    }

    /** Starts the stand-in and the game with a stored account, then enters the world as the server's own
     *  <login> line does: the map screen (ImageCodec) is active and the player stands on the map. */
    static void enterWorld() throws Exception {
        startServer();
        account("tester", "pw", "Hero");
        startGame();
        press('5');
        // The account goes into both the stored and the temporary settings, so the login finds it
        // in either.
        GameMain.putSetting("usr", "tester");
        GameMain.putSetting("pwd", "pw");
        GameMain.putTempSetting("usr", "tester");
        GameMain.putTempSetting("pwd", "pw");
        // Fed straight into the client's pending input instead of arriving over the network.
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
        // The condition is tested before the deadline check, so a condition already true returns
        // at once. On timeout an AssertionError names what was awaited.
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
        // Only presses once the game is idle, otherwise the key could be dropped during loading.
        GameMain.instance.keyPressed(key);
        long end = System.currentTimeMillis() + 1000;
        // Waits up to 1 s for lastKey to read -1000 again, so the loop sees the press before the
        // release. After 1 s it releases anyway.
        while (GameMain.lastKey != -1000 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        GameMain.instance.keyReleased(key);
        // 120 ms lets the release be handled before the next action.
        Thread.sleep(120);
    }

    /** Chooses the shown LCDUI screen's command with this label, as the platform does: the screen's own
     *  Command object goes to its CommandListener. */
    static void command(String label) throws Exception {
        javax.microedition.lcdui.Displayable d = GameMain.currentDisplayable;
        // These accessors are not public on Displayable, hence getDeclaredMethod and
        // setAccessible.
        java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
        java.lang.reflect.Method listener = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener", new Class[0]);
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector v = (Vector) commands.invoke(d, new Object[0]);
        for (int i = 0; i < v.size(); i++) {
            javax.microedition.lcdui.Command c = (javax.microedition.lcdui.Command) v.elementAt(i);
            // The first command whose label matches wins. If none matches, an AssertionError names
            // the screen.
            if (label.equals(c.getLabel())) {
                ((javax.microedition.lcdui.CommandListener) listener.invoke(d, new Object[0])).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command '" + label + "' on " + d);
    }

    /** Types text into the n-th text field of the shown LCDUI Form (or into the shown TextBox). */
    static void type(int n, String text) {
        javax.microedition.lcdui.Displayable d = GameMain.currentDisplayable;
        if (d instanceof javax.microedition.lcdui.TextBox) {
            ((javax.microedition.lcdui.TextBox) d).setString(text);
            return;
        }
        // A Displayable that is neither a TextBox nor a Form fails here with ClassCastException.
        javax.microedition.lcdui.Form f = (javax.microedition.lcdui.Form) d;
        for (int i = 0; i < f.size(); i++) {
            // n counts down only on TextFields, so it indexes text fields and skips the Form's
            // other items.
            if (f.get(i) instanceof javax.microedition.lcdui.TextField && n-- == 0) {
                ((javax.microedition.lcdui.TextField) f.get(i)).setString(text);
                return;
            }
        }
        throw new AssertionError("no text field " + n + " on " + d);
    }

    /** Holds a key down for ms (the main loop counts the frames it is held), then releases it. */
    static void hold(int key, long ms) throws Exception {
        awaitInput();
        GameMain.instance.keyPressed(key);
        Thread.sleep(ms);
        GameMain.instance.keyReleased(key);
        Thread.sleep(120);
    }

    /** Taps the screen at (x, y) as the device would: pressed for about one frame, then released. */
    static void tap(int x, int y) throws Exception {
        awaitInput();
        GameMain.instance.pointerPressed(x, y);
        Thread.sleep(130);
        GameMain.instance.pointerReleased(x, y);
        Thread.sleep(120);
    }

    /** Waits until the game takes input (no loading bar, input not locked). */
    static void awaitInput() throws Exception {
        waitFor("input to be accepted", new Cond() {
            public boolean ok() {
                return GameMain.loadingProgress < 0 && !GameMain.inputLocked;
            }
        }, 20000);
    }

    /** The id of the top menu's item under the cursor (null if no menu is open). */
    static String menuItem() {
        java.util.Vector pages = GameMain.controller.pageStack;
        Object top = pages.size() > 0 ? pages.lastElement() : null;
        if (!(top instanceof MenuPage)) return null;
        MenuPage m = (MenuPage) top;
        // The cursor counts from the first row after the header rows, hence + headerCount.
        return ((MarkupText) m.entries.elementAt(m.cursor + m.headerCount)).sourceText;
    }

    /** Waits for a menu that holds an item with this id, moves its cursor down to it and fires it. */
    static void choose(final String id) throws Exception {
        waitFor("a menu with the item " + id, new Cond() {
            public boolean ok() {
                java.util.Vector pages = GameMain.controller.pageStack;
                if (GameMain.loadingProgress >= 0 || pages.size() == 0 || !(pages.lastElement() instanceof MenuPage)) return false;
                Vector e = ((MenuPage) pages.lastElement()).entries;
                for (int i = 0; i < e.size(); i++) if (id.equals(((MarkupText) e.elementAt(i)).sourceText)) return true;
                return false;
            }
        }, 20000);
        // 6 is Canvas.DOWN. After 20 moves without reaching the item, the test fails instead of
        // looping.
        for (int i = 0; i < 20 && !id.equals(menuItem()); i++) press(GameMain.instance.getKeyCode(6));
        if (!id.equals(menuItem())) throw new AssertionError("cannot reach the menu item " + id);
        press(-6);
    }

    static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    /** Waits until a page of this class is on top of the controller's page stack, and returns it. */
    static Object page(final Class type) throws Exception {
        final Object[] found = new Object[1];
        waitFor("a " + type.getName() + " page on top", new Cond() {
            public boolean ok() {
                java.util.Vector v = GameMain.controller.pageStack;
                // Read under the stack's lock, since the game thread pushes and pops pages.
                synchronized (v) {
                    found[0] = v.size() > 0 ? v.lastElement() : null;
                }
                return type.isInstance(found[0]);
            }
        }, 20000);
        return found[0];
    }
}
