package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 5.2, browse the history: '#' opens the channel page on the newest line, '0' moves to the next tab, arrows move
 *  the selection. */
public class ChatHistoryTest {

    /**
     * Waits up to 5 s for the channel page's selection to name this sender.
     */
    static void selected(final String name) throws Exception {
        Emu.waitFor("'" + name + "' selected", new Emu.Cond() {
            public boolean ok() {
                return name.equals(CommandHandler.channelList.selectedName);
            }
        }, 5000);
    }

    @Test
    public void hashOpensTabsZeroSwitchesArrowsSelect() throws Exception {
        ChatReadTest.enterWithChannels();
        Emu.push("<msg(chnl:1)(name:Bob)(id:7)>Bob: one");
        Emu.push("<msg(chnl:2)(name:Ann)(id:8)>Ann: two");
        Emu.push("<msg(chnl:1)(name:Cid)(id:9)>Cid: three");
        // Waits until all three lines are in the history, so the tabs are filled before '#' opens
        // them.
        Emu.waitFor("three lines", new Emu.Cond() {
            public boolean ok() {
                return CommandHandler.channelList.allMessages.size() == 3;
            }
        }, 10000);

        Emu.press('#');
        assertEquals(1, GameMain.controller.phase);
        assertTrue(GameMain.controller.pageStack.contains(CommandHandler.channelList));
        // Tab 0 holds every channel, so its newest line is Cid's and UP moves to Ann's.
        assertEquals(0, ChannelMenu.selectedTab);
        // CommandHandler:864: the newest line of the tab is selected (selectedIndex = tabCounts - 1)
        selected("Cid");
        assertEquals("9", CommandHandler.channelList.selectedId);
        Emu.press(GameMain.instance.getKeyCode(Canvas.UP));
        selected("Ann");

        Emu.press('0');
        // Tab 1 holds only channel 1's lines (Bob, then Cid), so the selection starts on Bob.
        assertEquals(1, ChannelMenu.selectedTab);
        selected("Bob");
        Emu.press(GameMain.instance.getKeyCode(Canvas.DOWN));
        selected("Cid");
        // Three more presses wrap through the four tabs, 1 to 2 to 3 to 0.
        Emu.press('0');
        Emu.press('0');
        Emu.press('0');
        assertEquals(0, ChannelMenu.selectedTab);

        // '#' again leaves the page (on to the private messages: none, so back to the map)
        Emu.press('#');
        assertFalse(GameMain.controller.pageStack.contains(CommandHandler.channelList));
        assertEquals(0, GameMain.controller.phase);
    }
}
