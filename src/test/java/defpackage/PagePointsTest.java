/*
 * Allocates points on an <addp> ItemMenu: RIGHT adds a point to the selected row and DOWN moves
 * the selection. Confirming sends the prefix and each row's added points, and going back sends
 * "cl". A second test checks that totalHeight equals the sum of all item line heights.
 */
package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6.7: allocate points (ItemMenu, <addp>): confirm sends 'PREFIX a,b,c,', back sends 'cl'. */
public class PagePointsTest {
    static final char GS = '\u001d', RS = '\u001e';

    @BeforeClass
    public static void world() throws Exception {
        Emu.enterWorld();
    }

    @Test
    public void spreadPointsAndConfirm() throws Exception {
        // Five points to spend over the rows STR, DEX and INT.
        Emu.push("<addp(x:pa)(p:5)(b:Free)>Spend your points" + GS + "|[10]STR|[8]DEX|[6]INT");
        ItemMenu m = (ItemMenu) Emu.page(ItemMenu.class);
        int right = GameMain.instance.getKeyCode(Canvas.RIGHT), down = GameMain.instance.getKeyCode(Canvas.DOWN);
        Emu.press(right);
        Emu.press(right);
        Emu.press(down);
        Emu.press(down);
        // Two points on STR, DOWN twice to INT, one point there: 5 - 3 leaves 2.
        Emu.press(right);
        assertEquals(2, m.pointsLeft);
        Emu.press(-6);
        // "pa" gains a space, then each row's count is followed by a comma: 2 on STR, 0 on DEX, 1
        // on INT.
        assertEquals("pa 2,0,1,", Emu.sent("pa "));
        assertFalse(GameMain.controller.pageStack.contains(m));
    }

    @Test
    public void leadLinesAreCountedOnceAndBackSendsCl() throws Exception {
        // RS ends the lead line before the single row.
        Emu.push("<addp(x:pb)(p:1)>Lead line one" + RS + "|[1]STR");
        ItemMenu m = (ItemMenu) Emu.page(ItemMenu.class);
        int h = 0;
        // items holds the lead line and the row, each counted once in the sum.
        for (int i = 0; i < m.items.size(); i++) h += ((MarkupText) m.items.elementAt(i)).lineHeight;
        assertEquals("lead and rows once (the lead was counted twice)", h, m.totalHeight);
        Emu.press(-7);
        assertEquals("cl", Emu.sent("cl"));
        assertFalse(GameMain.controller.pageStack.contains(m));
    }
}
