package defpackage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Job 5.1, read public chat: the <channel> line at login makes the tabs; a <msg> on an open channel scrolls in the
 *  bottom ticker and goes into the channel history. */
public class ChatReadTest {

    /**
     * Joins each MarkupText's rendered text with '\n'. An empty vector gives "", which the
     * empty-tab check relies on.
     */
    static String texts(Vector v) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            b.append(((MarkupText) v.elementAt(i)).renderedText).append('\n');
        }
        return b.toString();
    }

    /** Enters the world and waits for the tabs the stand-in's <channel> line makes at login. */
    static void enterWithChannels() throws Exception {
        Emu.enterWorld();
        Emu.waitFor("the channel tabs", new Emu.Cond() {
            public boolean ok() {
                // tabNames stays null until the channel line is handled, so non-null marks the
                // tabs made.
                return CommandHandler.channelList.tabNames != null;
            }
        }, 20000);
    }

    /** The game loop turns an exception into a 'crash ...' line to the server and falls back to the title screen. */
    static void noCrash() throws Exception {
        Emu.sleep(300);
        java.util.List r = Emu.received();
        // The server thread appends to this list, so it is read under its lock.
        synchronized (r) {
            for (int i = 0; i < r.size(); i++) {
                assertFalse((String) r.get(i), ((String) r.get(i)).startsWith("crash"));
            }
        }
        // Still on the map screen rather than fallen back to the title screen.
        assertTrue(GameMain.activeScreen instanceof ImageCodec);
    }

    @Test
    public void channelLineMakesTabsAndMsgReachesTickerAndHistory() throws Exception {
        // CommandHandler:610 must call setChannels (parseChannel made no tabs)
        enterWithChannels();
        assertArrayEquals(new String[] {"All", "World", "Team", "Whisper"}, CommandHandler.channelList.tabNames);
        assertArrayEquals(new String[] {"0", "1", "2", "3"}, CommandHandler.channelList.tabIds);
        // ChannelMenu:265 must load the stored choices (none yet: every channel open), not save an all-false array
        assertTrue(GameMain.channelOpen[0] && GameMain.channelOpen[1] && GameMain.channelOpen[2] && GameMain.channelOpen[3]);
        // null rather than "1": nothing was saved, so every channel is open by default.
        assertEquals(null, GameMain.getSetting("channelopen1"));

        Emu.push("<msg(chnl:1)(name:Bob)(id:7)>Bob: hello all");
        Emu.waitFor("the line in the ticker", new Emu.Cond() {
            public boolean ok() {
                return texts(GameMain.controller.scrollText.items).indexOf("hello all") >= 0;
            }
        }, 10000);
        assertTrue(GameMain.controller.tickerActive);
        assertTrue(texts(CommandHandler.channelList.tabMessages[1]).indexOf("Bob: hello all") >= 0);
        assertTrue(texts(CommandHandler.channelList.allMessages).indexOf("Bob: hello all") >= 0);
        // Channel 2's tab stays empty, because a line reaches only its own channel's tab and the
        // all-lines list.
        assertEquals("", texts(CommandHandler.channelList.tabMessages[2]));
        noCrash();
    }
}
