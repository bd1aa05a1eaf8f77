package defpackage;

import javax.microedition.lcdui.Canvas;

/** Test helper for the Battle*Test classes: a fight through the client's own encounter path, keys, units. */
final class Battle {
    /**
     * Unit ids used by the test server's fight; tests find units by them through unit().
     */
    static final int HERO = 101, PET = 102, WOLF = 3001, BAT = 3002;   // the stand-in's units (StandInBattle)

    private Battle() {
    }

    /**
     * Keys go through the canvas's own mapping, so the tests follow whatever codes it assigns.
     */
    static int key(int gameAction) {
        return GameMain.instance.getKeyCode(gameAction);
    }

    static void press(int gameAction, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Emu.press(key(gameAction));
        }
    }

    /** The server makes the next step an encounter (<r>monster 1, <r>killcycle 0); one step down sends "kill",
     *  the stand-in starts the fight; returns the CombatView once its turn menu is open. */
    static CombatView encounter() throws Exception {
        Emu.push("<r>monster 1");
        Emu.push("<r>killcycle 0");
        // Waiting on the kill-cycle value makes sure both lines are applied before the step;
        // otherwise the step could pass without an encounter.
        Emu.waitFor("the encounter settings", new Emu.Cond() {
            public boolean ok() {
                return ImageCodec.killCycleLimit == 0;
            }
        }, 10000);
        Emu.press(key(Canvas.DOWN));
        Emu.sent("kill");
        Emu.waitFor("the CombatView", new Emu.Cond() {
            public boolean ok() {
                return GameMain.activeScreen instanceof CombatView;
            }
        }, 20000);
        CombatView v = (CombatView) GameMain.activeScreen;
        // Returns only once the turn menu is open, so callers can press keys straight away.
        turn(v);
        return v;
    }

    /** Waits until the player's turn menu is open (not the pet's), with no page over the fight. */
    static void turn(final CombatView v) throws Exception {
        Emu.waitFor("the turn menu", new Emu.Cond() {
            public boolean ok() {
                // An open page would take the next key, so the stack must be empty.
                return GameMain.activeScreen == v && v.menuIndex == 0 && !v.petMenuOpen
                        && GameMain.controller.pageStack.size() == 0;
            }
        }, 20000);
    }

    /** From the open turn menu (the hero's or the pet's), chooses entry 3, auto (~f9); waits for the server's
     *  <r>auto 1 and the round it plays. */
    static void chooseAuto(final CombatView v) throws Exception {
        press(Canvas.LEFT, 2);                                  // 0 → 4 → 3
        Emu.press(key(Canvas.FIRE));
        sentTimes("f9", 1);
        Emu.waitFor("<r>auto 1", new Emu.Cond() {
            public boolean ok() {
                // The flag alone is not enough: a queued action shows that the round's batch has
                // arrived.
                return GameMain.autoBattle && v.actions.size() > 0;
            }
        }, 10000);
    }

    /**
     * Returns null when no actor has that id.
     */
    static ButtonFactory unit(CombatView v, int id) {
        for (int i = 0; i < v.actors.size(); i++) {
            ButtonFactory a = (ButtonFactory) v.actors.elementAt(i);
            if (a.npcId == id) {
                return a;
            }
        }
        return null;
    }

    /** Waits until the client has sent n lines starting with prefix. */
    static void sentTimes(final String prefix, final int n) throws Exception {
        Emu.waitFor(n + " times '" + prefix + "'", new Emu.Cond() {
            public boolean ok() throws Exception {
                // The count covers every line sent since the start, so callers pass a running
                // total, not an increment.
                return count(prefix) >= n;
            }
        }, 20000);
    }

    static int count(String prefix) throws Exception {
        java.util.List r = Emu.received();
        int n = 0;
        // The client thread appends to this list while it is being read.
        synchronized (r) {
            for (int i = 0; i < r.size(); i++) {
                if (((String) r.get(i)).startsWith(prefix)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The page on top of the fight, once there is one. */
    static Object page() throws Exception {
        Emu.waitFor("a page", new Emu.Cond() {
            public boolean ok() {
                return GameMain.controller.pageStack.size() > 0;
            }
        }, 10000);
        return GameMain.controller.pageStack.lastElement();
    }

    /** The rendered text of a dialog or menu page's rows. */
    static String text(Object page) {
        // Any page that is not a Dialog is cast to MenuPage; only MarkupText rows add text.
        java.util.Vector items = page instanceof Dialog ? ((Dialog) page).items : ((MenuPage) page).entries;
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            Object o = items.elementAt(i);
            if (o instanceof MarkupText) {
                b.append(((MarkupText) o).renderedText).append('\n');
            }
        }
        return b.toString();
    }
}
