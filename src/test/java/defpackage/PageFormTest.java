/*
 * Drives MessageScreen form pages through the Emu harness: each test pushes a server line, waits
 * for the page, presses a soft key and checks both the line sent back and that the page has left
 * the page stack. The world is entered once for the whole class, so all tests share one game
 * session. The last test reads a private scroll flag by reflection to see when the selected field
 * has come into view.
 */
package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6.5: fill a form page (MessageScreen, RichText, TextBlock): -6 sends the header and the fields, -7 cancels. */
public class PageFormTest {
    /**
     * GS goes before each field value in the reply, as the first test's expected string shows.
     */
    static final char GS = '\u001d';

    @BeforeClass
    public static void world() throws Exception {
        Emu.enterWorld();
    }

    @Test
    public void sendTheFieldsEachAfterItsSeparator() throws Exception {
        // Two fields with the initial text Hero and 20; (x:pf) gives the reply header.
        Emu.push("<page(x:pf)(c:[]OK|[]Cancel)>Name: [(t:n)(n:8)Hero] Age: [(t:n)(n:3)20]");
        MessageScreen m = (MessageScreen) Emu.page(MessageScreen.class);
        Emu.press(-6);
        // The reply is the header, then GS and the value for each field in order, so "pf" GS
        // "Hero" GS "20".
        assertEquals("pf" + GS + "Hero" + GS + "20", Emu.sent("pf"));
        assertFalse("the page closes", GameMain.controller.pageStack.contains(m));
    }

    @Test
    public void cancelWithoutAHeaderSendsCancel() throws Exception {
        // No (x:) option, so this page has no header.
        Emu.push("<page>Name: [(t:n)(n:8)Hero]");
        MessageScreen m = (MessageScreen) Emu.page(MessageScreen.class);
        Emu.press(-7);
        assertEquals("cancel", Emu.sent("cancel"));
        // An absent header must not be prepended to the reply as the text "null".
        assertFalse(Emu.received().contains("nullcancel"));
        assertFalse("the page closes", GameMain.controller.pageStack.contains(m));
    }

    @Test
    public void anOptionWithoutItsParenthesisEndsTheOptions() throws Exception {
        // "(line" has no ')' before '>' nor after: reading the options ran forever.
        Emu.push("<page(x:pg)(line>Note: [7]");
        MessageScreen m = (MessageScreen) Emu.page(MessageScreen.class);
        Emu.press(-6);
        assertEquals("pg" + GS + "7", Emu.sent("pg"));
        assertFalse("the page closes", GameMain.controller.pageStack.contains(m));
    }

    @Test
    public void theSelectedFieldScrollsIntoView() throws Exception {
        StringBuilder b = new StringBuilder("<page(x:pt)>[(n:4)a]\u001a");
        for (int i = 1; i <= 30; i++) b.append("Line ").append(i).append('\u001a');
        Emu.push(b.append("[(n:4)b]").toString());
        final MessageScreen m = (MessageScreen) Emu.page(MessageScreen.class);
        // DOWN moves the selection to the second field.
        Emu.press(GameMain.instance.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        // Field 2 lies below the soft key bar: the page scrolls down until it is shown.
        final java.lang.reflect.Field f = MessageScreen.class.getDeclaredField("needsScroll");
        f.setAccessible(true);
        // needsScroll turns false once scrolling is done; the wait gives up after five seconds.
        Emu.waitFor("field 2 in view", new Emu.Cond() { public boolean ok() throws Exception { return !f.getBoolean(m); } }, 5000);
        Emu.press(-7);
    }
}
