/*
 * Checks touch selection on ItemMenu point lists opened by <addp>: a tap under the last row of a
 * short list must leave the list open, and a tap on a scrolled list with a lead line must select
 * the row drawn under it. Both tests wait on lastDrawnIndex before tapping, so the drawn-row
 * fields they read (bottomLimit, firstItemY, scrollIndex) hold painted values.
 */
package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6.7 by touch: a tap on a row of the point list (ItemMenu, <addp>) selects that row. */
public class PageItemTapTest {
    static final char GS = '\u001d', RS = '\u001e';

    @BeforeClass
    public static void world() throws Exception {
        Emu.enterWorld();
    }

    @Test
    public void aTapBelowTheRowsOfAShortListDoesNothing() throws Exception {
        Emu.push("<addp(x:pq)(p:1)>|[1]STR|[2]DEX");
        final ItemMenu m = (ItemMenu) Emu.page(ItemMenu.class);
        // The list has two rows, so index 1 is the last one drawn.
        Emu.waitFor("the list drawn", new Emu.Cond() { public boolean ok() { return m.lastDrawnIndex == 1; } }, 5000);
        // Ten pixels below bottomLimit hits no row.
        Emu.tap(20, m.bottomLimit + 10);                       // on no row
        Emu.sleep(300);
        assertTrue("the list is still open", GameMain.controller.pageStack.contains(m));
        // The active screen is still the ImageCodec, so the tap opened nothing.
        assertTrue(GameMain.activeScreen instanceof ImageCodec);
        Emu.press(-7);
        assertEquals("cl", Emu.sent("cl"));
        assertFalse(GameMain.controller.pageStack.contains(m));
    }

    @Test
    public void aTapPicksTheDrawnRowOnAScrolledListWithLeadLines() throws Exception {
        StringBuilder b = new StringBuilder("<addp(x:pr)(p:1)>Many" + GS + "Lead line" + RS);
        // Thirty rows, all with id 0; the first six carry extra "{.60}" markup.
        for (int i = 0; i < 30; i++) b.append("|[0]").append(i < 6 ? "{.60}" : "").append("Row ").append(i);
        Emu.push(b.toString());
        final ItemMenu m = (ItemMenu) Emu.page(ItemMenu.class);
        // The text after GS up to RS gives one lead line.
        assertEquals(1, m.headerCount);
        Emu.waitFor("the list drawn", new Emu.Cond() { public boolean ok() { return m.lastDrawnIndex > 0; } }, 5000);
        Emu.press(GameMain.instance.getKeyCode(Canvas.UP));   // wraps to the last row: the list scrolls
        // A scrollIndex past the lead line plus six means the marked rows have scrolled off, and
        // the last row must be drawn.
        Emu.waitFor("a scrolled list", new Emu.Cond() { public boolean ok() { return m.scrollIndex > m.headerCount + 6 && m.lastDrawnIndex == m.items.size() - 1; } }, 5000);
        // y sums the heights of the five rows drawn first and then adds half of the sixth; with
        // firstItemY 40 and rows 20 high, y is 140 and the tap lands at 150.
        int y = m.firstItemY;
        for (int k = m.scrollIndex; k < m.scrollIndex + 5; k++) y += ((MarkupText) m.items.elementAt(k)).lineHeight;
        Emu.tap(20, y + ((MarkupText) m.items.elementAt(m.scrollIndex + 5)).lineHeight / 2);   // the sixth drawn row
        // scrollIndex counts lead lines but selectedIndex counts rows only, so headerCount is
        // taken off: scrollIndex 25 with one lead line selects row 29.
        assertEquals(m.scrollIndex - m.headerCount + 5, m.selectedIndex);
        Emu.press(-7);
    }
}
