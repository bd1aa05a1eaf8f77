package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6.5: fill a form page (MessageScreen, RichText, TextBlock): -6 sends the header and the fields, -7 cancels. */
public class PageFormTest {
    static final char GS = '\u001d';

    @BeforeClass
    public static void world() throws Exception {
        Emu.enterWorld();
    }

    @Test
    public void sendTheFieldsEachAfterItsSeparator() throws Exception {
        Emu.push("<page(x:pf)(c:[]OK|[]Cancel)>Name: [(t:n)(n:8)Hero] Age: [(t:n)(n:3)20]");
        MessageScreen m = (MessageScreen) Emu.page(MessageScreen.class);
        Emu.press(-6);
        assertEquals("pf" + GS + "Hero" + GS + "20", Emu.sent("pf"));
        assertFalse("the page closes", GameMain.controller.pageStack.contains(m));
    }

    @Test
    public void cancelWithoutAHeaderSendsCancel() throws Exception {
        Emu.push("<page>Name: [(t:n)(n:8)Hero]");
        MessageScreen m = (MessageScreen) Emu.page(MessageScreen.class);
        Emu.press(-7);
        assertEquals("cancel", Emu.sent("cancel"));
        assertFalse(Emu.received().contains("nullcancel"));
        assertFalse("the page closes", GameMain.controller.pageStack.contains(m));
    }
}
