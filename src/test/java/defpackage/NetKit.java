package defpackage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/** Helpers of the Net*Test classes: the web stand-in's log, the title menu, dialogs, form commands, the stand-in's sessions. */
final class NetKit {
    private NetKit() {
    }

    /** "METHOD URL [via HOST]" of every HTTP request the stand-in (StandInWeb) saw. */
    static List seen() throws Exception {
        // StandInWeb is in the default package, which a named package cannot import, so the class
        // is loaded by name.
        return (List) Class.forName("StandInWeb").getField("seen").get(null);
    }

    /** Waits until an HTTP request containing part was seen; returns it. */
    static String waitSeen(final String part) throws Exception {
        // A one-element array lets the anonymous Cond hand the match back.
        final String[] found = new String[1];
        Emu.waitFor("an HTTP request with '" + part + "'", new Emu.Cond() {
            public boolean ok() throws Exception {
                List s = seen();
                // The list is locked while scanned, because the web side may append to it.
                synchronized (s) {
                    for (int i = 0; i < s.size(); i++) {
                        if (((String) s.get(i)).indexOf(part) >= 0) {
                            found[0] = (String) s.get(i);
                            return true;
                        }
                    }
                }
                return false;
            }
        }, 20000);
        return found[0];
    }

    /**
     * Reads a static field of StandInServer, private ones included.
     */
    static Object standIn(String field) throws Exception {
        Field f = Class.forName("StandInServer").getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** The stand-in's game sessions (the list server's left out), as their city paths. */
    static List paths() throws Exception {
        Vector v = new Vector();
        Collection c = ((java.util.Map) standIn("sessions")).values();
        // toArray copies the values, so the loop never walks the live map view.
        for (Object s : c.toArray()) {
            Field list = s.getClass().getDeclaredField("list");
            list.setAccessible(true);
            Field path = s.getClass().getDeclaredField("path");
            path.setAccessible(true);
            // Sessions whose list flag is set belong to the list server and are left out.
            if (!list.getBoolean(s)) {
                v.addElement(path.get(s));
            }
        }
        return v;
    }

    /** The stand-in closes every connection it holds (a lost connection, seen from the client). */
    static void dropConnections() throws Exception {
        // Sockets are closed from a copy while the set's lock is held.
        java.util.Set sockets = (java.util.Set) standIn("sockets");
        synchronized (sockets) {
            for (Object s : sockets.toArray()) {
                ((java.net.Socket) s).close();
            }
        }
    }

    /** Moves the title menu to entry and chooses it. */
    static void title(int entry) throws Exception {
        // getKeyCode(6) is the DOWN game action, so each press moves the selection down one entry.
        while (LoginMenu.selection != entry) {
            Emu.press(GameMain.instance.getKeyCode(6));
        }
        Emu.press(-6);
    }

    /** Closes the open pages (dialogs, menus) as a fresh start for a test. */
    static void closePages() {
        // The stack and the dialogOpen flag are cleared together, so the controller does not treat
        // a dialog as still open.
        GameMain.controller.pageStack.removeAllElements();
        GameMain.controller.dialogOpen = false;
    }

    /** The text of the top dialog as shown (markup gone), or null when none is open. */
    static String dialogText() {
        Vector v = GameMain.controller.pageStack;
        // The search runs from the top down, so the topmost Dialog wins even when other pages lie
        // above it.
        for (int i = v.size() - 1; i >= 0; i--) {
            if (v.elementAt(i) instanceof Dialog) {
                StringBuffer b = new StringBuffer();
                Dialog d = (Dialog) v.elementAt(i);
                if (d.headerItem != null) {
                    b.append(d.headerItem.renderedText);
                }
                for (int j = 0; j < d.items.size(); j++) {
                    // Every item of a Dialog is cast to MarkupText.
                    b.append(((MarkupText) d.items.elementAt(j)).renderedText);
                }
                return b.toString();
            }
        }
        return null;
    }

    /** Waits until a dialog whose text contains part is open; returns its text. */
    static String waitDialog(final String part) throws Exception {
        Emu.waitFor("a dialog with '" + part + "'", new Emu.Cond() {
            public boolean ok() {
                String t = dialogText();
                return t != null && t.indexOf(part) >= 0;
            }
        }, 20000);
        return dialogText();
    }

    /** Waits until the setting has the value. */
    static void waitSetting(final String key, final String value) throws Exception {
        Emu.waitFor("setting " + key + " = " + value, new Emu.Cond() {
            public boolean ok() {
                return value.equals(GameMain.getSetting(key));
            }
        }, 20000);
    }

    /** Presses the command labelled label on the displayable shown (a form's soft key). */
    static void command(String label) throws Exception {
        Displayable d = GameMain.currentDisplayable;
        // These two methods are looked up as declared methods and opened with setAccessible before
        // use.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        Vector v = (Vector) commands.invoke(d);
        for (int i = 0; i < v.size(); i++) {
            Command c = (Command) v.elementAt(i);
            if (label.equals(c.getLabel())) {
                ((CommandListener) listener.invoke(d)).commandAction(c, d);
                return;
            }
        }
        // A missing label fails the test and names the displayable that was shown.
        throw new AssertionError("no command '" + label + "' on " + d);
    }

    /** Starts the MIDlet again in the running emulator, as the device's menu does (the record stores stay). */
    static void launch(String midlet) throws Exception {
        Class common = Class.forName("org.microemu.app.Common");
        Field instance = common.getDeclaredField("instance");
        instance.setAccessible(true);
        // startMidlet takes the MIDlet class and a MIDletAccess, and null is passed for the
        // latter.
        Method start = common.getDeclaredMethod("startMidlet", new Class[] {Class.class, Class.forName("org.microemu.MIDletAccess")});
        start.setAccessible(true);
        start.invoke(instance.get(null), new Object[] {Class.forName(midlet), null});
    }
}
