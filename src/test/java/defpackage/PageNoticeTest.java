/*
 * Pushes a burst of notice lines and checks the state CommandHandler keeps for each: title and
 * colour, countdown, note lines, anti-plugin frames and the bubble text. It then checks that
 * <echo> sends its line, and that <pop>c brings a (g:b) menu back after the page stack was emptied
 * by hand.
 */
package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6.10: notices: <smg>, <title> with its colour, <countdown>, <note>, <dp>, <pop>, <echo>. */
public class PageNoticeTest {

    /** The anti-plugin countdown's frames left (private: read as the icon draws it). */
    static int ticks() throws Exception {
        // Reads the private countdownTicks of the controller by reflection.
        java.lang.reflect.Field f = CommandHandler.class.getDeclaredField("countdownTicks");
        f.setAccessible(true);
        return f.getInt(GameMain.controller);
    }

    @Test
    public void noticesShowWhatTheServerSays() throws Exception {
        Emu.enterWorld();
        final CommandHandler c = GameMain.controller;
        Emu.push("<title>Harbour|#ffcc00");
        Emu.push("<countdown>30");
        Emu.push("<note>Tip one|Tip two");
        Emu.push("<dp>20");
        Emu.push("<smg>Ship ahoy");
        // Waits up to twenty seconds for the frames to start and for both note lines to arrive.
        Emu.waitFor("the notices", new Emu.Cond() { public boolean ok() throws Exception { return ticks() > 0 && GameMain.noteLines.size() == 2; } }, 20000);
        assertEquals("Harbour", c.title);
        // "#ffcc00" is read as the hex colour 0xffcc00.
        assertEquals(0xffcc00, c.titleColor);
        // The countdown starts at 30 and falls with time, so it may already be lower when read.
        assertTrue(c.countdown > 25 && c.countdown <= 30);
        assertEquals("Tip two", GameMain.noteLines.elementAt(1));
        int t = ticks();
        // After <dp>20 the frames left must be above 150 and at most 200 when read; t is the
        // failure message.
        assertTrue("" + t, t > 150 && t <= 200);
        Emu.waitFor("the bubble", new Emu.Cond() { public boolean ok() {
            return c.currentBubble != null && c.currentBubble.renderedText.indexOf("Ship ahoy") >= 0; } }, 5000);
        // <echo> sends its line (an empty one is ignored); <pop>c re-opens the (g:b) level.
        Emu.push("<echo>");
        Emu.push("<echo>ping me");
        // The empty <echo> sends nothing, so the first line sent starting with "ping" is "ping
        // me".
        assertEquals("ping me", Emu.sent("ping"));
        Emu.push("<menu(g:b)(x:qa )>Town|[1]Shops");
        Emu.push("<menu(g:c)(x:qb )>Shops|[1]Baker");
        Emu.waitFor("the second menu", new Emu.Cond() { public boolean ok() { return c.pageStack.size() > 0 && c.pageStack.lastElement() instanceof MenuPage
                && ((MenuPage) c.pageStack.lastElement()).prefix.equals("qb "); } }, 5000);
        // Emptying the stack leaves <pop>c as the only way the "qa " menu can come back.
        c.pageStack.removeAllElements();
        Emu.push("<pop>c");
        Emu.waitFor("the first menu again", new Emu.Cond() { public boolean ok() {
            return c.pageStack.size() > 0 && c.pageStack.lastElement() instanceof MenuPage && ((MenuPage) c.pageStack.lastElement()).prefix.equals("qa "); } }, 5000);
    }
}
