package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6.2: read a message or confirm (Dialog): soft-key commands, the option popup, close. */
public class PageDialogTest {
    /**
     * Group separator: in the pushed text it splits the dialog's header, "Question", from its
     * body.
     */
    static final char GS = '\u001d';

    @BeforeClass
    public static void world() throws Exception {
        Emu.enterWorld();
    }

    @Test
    public void confirmWithTheSoftKeys() throws Exception {
        Emu.push("<pmg(c:[y]Yes|[n]No)(x:pd )>Question" + GS + "Do you agree?");
        Dialog d = (Dialog) Emu.page(Dialog.class);
        // The box is as tall as its header and body lines, once (Dialog counted the body twice).
        int body = 0;
        for (int i = 0; i < d.items.size(); i++) body += ((MarkupText) d.items.elementAt(i)).lineHeight;
        assertEquals(d.headerHeight + body, d.totalHeight);
        // -7 picks the second command, [n]No, so the reply is the (x:) prefix plus its id: "pd " +
        // "n".
        Emu.press(-7);
        assertEquals("pd n", Emu.sent("pd "));
        assertFalse(GameMain.controller.pageStack.contains(d));
    }

    @Test
    public void pickFromTheOptionPopup() throws Exception {
        Emu.push("<pmg(x:pe )(cc:[a]Alpha|[b]Beta)>Pick one");
        Dialog d = (Dialog) Emu.page(Dialog.class);
        // The first -6 opens the (cc:) option popup, DOWN moves to Beta, and the second -6 sends
        // its id b.
        Emu.press(-6);
        Emu.press(GameMain.instance.getKeyCode(Canvas.DOWN));
        Emu.press(-6);
        assertEquals("pe b", Emu.sent("pe "));
        assertFalse(GameMain.controller.pageStack.contains(d));
    }

    @Test
    public void aBarNotBeforeABracketIsPartOfTheLabel() throws Exception {
        // One '|' not followed by '[': one command group (parsing threw).
        Emu.push("<pmg(c:[y]Yes|No)(x:pk )>Sure?");
        Dialog d = (Dialog) Emu.page(Dialog.class);
        // With no '[' after the bar, everything after [y] stays a single label.
        assertEquals("Yes|No", d.commands[1]);
        Emu.press(-6);
        assertEquals("pk y", Emu.sent("pk "));
        assertFalse(GameMain.controller.pageStack.contains(d));
    }
}
