package defpackage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3.5: keys 1, 3, 7, 9, 0 and the soft keys show the cached shortcut menu, or ask 'cache <key>' on a miss. */
public class WorldShortcutTest {

    /**
     * Counts lines equal to line, under the received list's lock.
     */
    static int count(String line) throws Exception {
        int n = 0;
        java.util.List r = Emu.received();
        synchronized (r) {
            for (int i = 0; i < r.size(); i++) {
                if (line.equals(r.get(i))) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void shortcutMenus() throws Exception {
        Emu.enterWorld();
        Emu.press('1');
        Emu.sent("cache 1");                                  // a miss: the server sends <cache>1:<menu...>
        Emu.choose("where");
        Emu.sent("sc where");
        Emu.page(Dialog.class);
        Emu.press('5');
        // The dialog must close, leaving no page, before the next key press.
        Emu.waitFor("the map alone", new Emu.Cond() {
            public boolean ok() {
                return GameMain.controller.pageStack.size() == 0;
            }
        }, 5000);

        Emu.press('1');                                       // now a hit: the stored menu at once
        Emu.page(MenuPage.class);
        // Still one "cache 1": the second press was served from the stored menu without asking
        // again.
        assertEquals(1, count("cache 1"));
        Emu.press(-7);                                        // the right soft key of the menu closes it
        Emu.waitFor("the menu to close", new Emu.Cond() {
            public boolean ok() {
                return GameMain.controller.pageStack.size() == 0;
            }
        }, 5000);

        Emu.press(-7);                                        // the map's right soft key: menu "r"
        Emu.sent("cache r");
        // The miss for "r" is answered with a menu, as for key 1.
        Emu.page(MenuPage.class);
    }
}
