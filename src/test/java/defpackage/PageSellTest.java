package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6.8: sell items (SellMenu over a MenuPage, its local sell... lines, the count form, the confirm dialog). */
public class PageSellTest {

    @BeforeClass
    public static void world() throws Exception {
        Emu.enterWorld();
    }

    static int down() {
        return GameMain.instance.getKeyCode(Canvas.DOWN);
    }

    /** Opens the sub-operations of the row at the cursor and picks the n-th (0 all, 1 some, 2 none, 3 finish). */
    static void operation(int n) throws Exception {
        // Takes the MenuPage now shown; -6 opens the sub-operations over it.
        final MenuPage m = (MenuPage) Emu.page(MenuPage.class);
        Emu.press(-6);
        Emu.waitFor("the sub-operations", new Emu.Cond() { public boolean ok() { return m.subMenu != null; } }, 5000);
        for (int i = 0; i < n; i++) Emu.press(down());
        Emu.press(-6);
    }

    @Test
    public void sellAllOfOneAndSomeOfAnother() throws Exception {
        Emu.push("<sell(x:sell )>Bag|[1203]Herb|[1207]Stone|[1301]Rope");
        operation(0);                                          // Herb: all
        ((MenuPage) Emu.page(MenuPage.class)).cursor = 0;
        Emu.press(down());
        operation(1);                                          // Stone: some
        Emu.waitFor("the count form", new Emu.Cond() { public boolean ok() {
            return GameMain.currentDisplayable instanceof javax.microedition.lcdui.Form; } }, 5000);
        // Stone's count goes into the first field of the count form.
        Emu.type(0, "5");
        Emu.command("确定");
        operation(3);                                          // finish
        // Finish shows a confirm dialog, and -6 accepts it.
        Emu.page(Dialog.class);
        Emu.press(-6);
        // Each chosen row sends id,count and the rows are joined by ';': Herb, chosen as all,
        // sends -1, and Stone sends the typed 5.
        assertEquals("sell 1203,-1;1207,5", Emu.sent("sell "));
    }

    @Test
    public void nothingChosenSendsNothing() throws Exception {
        Emu.push("<sell(x:sold )>Bag|[1203]Herb");
        operation(3);                                          // finish with nothing chosen
        Dialog d = (Dialog) Emu.page(Dialog.class);
        Emu.press(-6);                                         // back to the list (it sent a bare 'sell')
        MenuPage m = (MenuPage) Emu.page(MenuPage.class);
        assertFalse(GameMain.controller.pageStack.contains(d));
        Emu.press(-7);                                         // leave the sale
        // The sale ends only when the controller's sellPanel is cleared, not just when the page
        // leaves the stack.
        Emu.waitFor("the sale to close", new Emu.Cond() { public boolean ok() { return GameMain.controller.sellPanel == null; } }, 5000);
        assertFalse(GameMain.controller.pageStack.contains(m));
        // No line recorded by Emu may start with this page's (x:) prefix, sold.
        for (Object line : Emu.received()) assertFalse(line.toString(), line.toString().startsWith("sold"));
    }
}
