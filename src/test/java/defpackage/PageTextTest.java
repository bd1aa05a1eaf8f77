package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 6.3: read a long text (RichTextList, <qmsg>) and leave it with a soft key. */
public class PageTextTest {

    @Test
    public void readALongTextAndClose() throws Exception {
        Emu.enterWorld();
        StringBuilder b = new StringBuilder("<qmsg(clr)(x:pq )(c:[1]Again|[0]Close)>");
        for (int i = 1; i <= 20; i++) b.append("Line ").append(i).append('\u001a');
        Emu.push(b.toString());
        RichTextList t = (RichTextList) Emu.page(RichTextList.class);
        // The text is as tall as its lines, once (RichTextList counted it twice).
        int h = 0;
        for (int i = 0; i < t.items.size(); i++) h += ((MarkupText) t.items.elementAt(i)).lineHeight;
        assertEquals(h, t.totalHeight);
        // -7 is the right soft key; it picks the [0]Close entry, whose value follows the x:pq
        // prefix, giving "pq 0".
        Emu.press(-7);
        assertEquals("pq 0", Emu.sent("pq "));
        assertFalse(GameMain.controller.pageStack.contains(t));
    }
}
