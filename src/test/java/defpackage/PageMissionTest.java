/*
 * Opens a <mission> list with two tabs, Open with thirty missions and Done with one, and checks
 * that (t:1) shows the second tab. It then checks that '0' switches tabs, that '8' and a tap on
 * the up arrow move the first visible line, and that -7 closes the list.
 */
package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 6.11: the mission list (ChatMenuHandler, <mission>): tabs from the body, (t:) first tab, '0' next tab, scroll, close. */
public class PageMissionTest {

    @Test
    public void readTheMissionsAndClose() throws Exception {
        Emu.enterWorld();
        StringBuilder b = new StringBuilder("<mission(t:1)(name:Elder)>Open|");
        for (int i = 1; i <= 30; i++) b.append("Mission ").append(i).append('\u001a');
        // GS starts the second tab, "Done", with a single entry.
        b.append("\u001dDone|Talk to the elder.");
        Emu.push(b.toString());
        final ChatMenuHandler m = (ChatMenuHandler) Emu.page(ChatMenuHandler.class);
        assertEquals(2, m.tabCount);
        assertEquals("Done", m.tabNames[1]);
        assertEquals("(t:1) shows the second tab", 1, m.selectedTab);
        assertEquals(1, m.tabs[1].size());
        // With two tabs, '0' on tab 1 goes round to tab 0.
        Emu.press('0');
        assertEquals(0, m.selectedTab);
        // lastVisible is set once the list has been drawn.
        Emu.waitFor("the list drawn", new Emu.Cond() { public boolean ok() { return m.lastVisible > 0; } }, 5000);
        Emu.press('8');
        assertEquals(1, m.firstVisible);
        // A tap ten pixels in from the right edge near the top hits the up arrow and scrolls back
        // one line.
        Emu.tap(GameMain.screenWidth - 10, 20);                // the up arrow
        assertEquals(0, m.firstVisible);
        Emu.press(-7);
        assertFalse(GameMain.controller.pageStack.contains(m));
    }
}
