/*
 * Exercises MenuPage server menus: each test pushes menu lines, then finds the page with
 * menu(prefix), which polls the top of the page stack. The tests cover the reply to a choice, CAN
 * rows with sub-operations, going back through (g:) levels, pages kept by <cachX> and dropped by
 * <delc>, and a tap on a scrolled page with a header line. All tests share one world entered once
 * for the class.
 */
package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6.1: choose from a server menu (MenuPage): reply PREFIX+id, sub-operations, back through the (g:) levels, cached pages. */
public class PageMenuTest {
    static final char GS = '\u001d', CAN = '\u0018';

    @BeforeClass
    public static void world() throws Exception {
        Emu.enterWorld();
    }

    /** Waits for a menu with this prefix on top of the page stack. */
    static MenuPage menu(final String prefix) throws Exception {
        // A one-element array lets the anonymous Cond hand back the page it found, since a local
        // it captures must be final.
        final MenuPage[] m = new MenuPage[1];
        Emu.waitFor("menu '" + prefix + "'", new Emu.Cond() { public boolean ok() {
            java.util.Vector v = GameMain.controller.pageStack;
            // An empty stack gives null, so the instanceof test fails and polling goes on.
            Object top = v.size() > 0 ? v.lastElement() : null;
            m[0] = top instanceof MenuPage && ((MenuPage) top).prefix.equals(prefix) ? (MenuPage) top : null;
            return m[0] != null;
        } }, 20000);
        return m[0];
    }

    @Test
    public void chooseAnItemOrASubOperation() throws Exception {
        // The text after GS is one header line; rows 1, 2 and 3 follow, with Sword marked CAN.
        Emu.push("<menu(g:b)(x:pm )(c:[u]Use|[d]Drop)>Bag" + GS + "Pick one|[1]Apple|[2]Pear|[3]Sword" + CAN + "z");
        assertEquals("one header line", 1, menu("pm ").headerCount);
        // DOWN moves from Apple to Pear, so -6 sends row id 2.
        Emu.press(GameMain.instance.getKeyCode(Canvas.DOWN));
        Emu.press(-6);
        assertEquals("pm 2", Emu.sent("pm "));
        // A row marked CAN opens the sub-operations; the reply is PREFIX + row id + operation id.
        Emu.push("<menu(g:b)(x:pn )(c:[u]Use|[d]Drop)>Bag|[1]Apple|[3]Sword" + CAN + "z");
        final MenuPage bag = menu("pn ");
        // '2' picks the second row, Sword, which is marked CAN.
        Emu.press('2');
        Emu.waitFor("the sub-operations", new Emu.Cond() { public boolean ok() { return bag.subMenu != null; } }, 5000);
        Emu.press(GameMain.instance.getKeyCode(Canvas.DOWN));
        // DOWN moves from Use to Drop: row id 3 plus operation d gives "pn 3d".
        Emu.press(-6);
        assertEquals("pn 3d", Emu.sent("pn "));
    }

    @Test
    public void backReturnsToTheLowerLevel() throws Exception {
        Emu.push("<menu(g:b)(x:pa )>Town|[1]Shops");
        menu("pa ");
        Emu.push("<menu(g:c)(x:pb )>Shops|[1]Baker");
        MenuPage shops = menu("pb ");
        // Back on the (g:c) level.
        Emu.press(-7);
        // popState finds the (g:b) level again, re-opens it and tells the server ('c' is an even step).
        assertEquals("pb ?", Emu.sent("pb "));
        // The (g:b) menu must be on top again.
        menu("pa ");
        assertFalse(GameMain.controller.pageStack.contains(shops));
        Emu.press(-7);
    }

    @Test
    public void cachedPagesAreShownFromTheStoreUntilDropped() throws Exception {
        // <cachX> stores the menu text under the key k1, and <cache>k1 then shows it from the
        // store.
        Emu.push("<cachX>k1:<menu(x:pk )>Cached|[9]Nine");
        Emu.push("<cache>k1");
        menu("pk ");
        // '1' picks the first row, whose id is 9.
        Emu.press('1');
        assertEquals("pk 9", Emu.sent("pk "));
        // After <delc> drops k1, the next <cache>k1 misses.
        Emu.push("<delc>k1");
        Emu.push("<cache>k1");
        assertEquals("a miss asks the server", "cache k1", Emu.sent("cache k1"));
    }

    @Test
    public void aTapPicksTheRowItHitsOnAScrolledPageWithHeaderLines() throws Exception {
        StringBuilder b = new StringBuilder("<menu(x:pr )>Long" + GS + "Header line");
        // One header line, then thirty rows with ids 0 to 29.
        for (int i = 0; i < 30; i++) b.append("|[").append(i).append("]Row ").append(i);
        Emu.push(b.toString());
        final MenuPage m = menu("pr ");
        Emu.press(GameMain.instance.getKeyCode(Canvas.RIGHT));
        // The test takes firstVisible past headerCount as a scrolled page and a non-negative
        // lastLineTop as a drawn one.
        Emu.waitFor("a scrolled page", new Emu.Cond() { public boolean ok() { return m.firstVisible > m.headerCount && m.lastLineTop >= 0; } }, 5000);
        Emu.sleep(200);
        // firstVisible counts header lines but cursor counts rows only; with firstVisible 11 and
        // one header line, the first drawn row is row 10.
        int shown = m.firstVisible - m.headerCount;               // the item drawn first
        int h = ((MarkupText) m.entries.elementAt(m.headerCount)).lineHeight;
        // The height of the first row is used for every row, and lastLineTop is taken as the top
        // of the first drawn row; with lastLineTop 60 and h 20 the tap is at 110, inside the third
        // drawn row.
        Emu.tap(20, m.lastLineTop + 2 * h + h / 2);                // the third drawn row
        assertEquals(shown + 2, m.cursor);
        Emu.press(-7);
    }
}
