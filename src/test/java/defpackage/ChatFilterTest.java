/*
 * Drives the client through key 9's menu to close channel 1, then checks that the choice is kept
 * as a setting and that the bottom ticker drops that channel's lines while its history tab still
 * gets them. top() and menuWith() poll the controller's page stack, so each key press waits for
 * the page it should open before the next press.
 */
package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 5.4, filter channels: key 9's menu, then the channel menu (FS channelSet, GameMain.describeChannels): a channel's
 *  second option sends the local 'chn<d>2', stored as channelopen<d>; the ticker then skips that channel. */
public class ChatFilterTest {

    /**
     * Null for an empty stack or a top page that is not a MenuPage, so callers can poll it without
     * casting.
     */
    static MenuPage top() {
        Object o = GameMain.controller.pageStack.size() > 0 ? GameMain.controller.pageStack.lastElement() : null;
        return o instanceof MenuPage ? (MenuPage) o : null;
    }

    static void menuWith(final String text) throws Exception {
        Emu.waitFor("a menu with " + text, new Emu.Cond() {
            public boolean ok() {
                MenuPage m = top();
                if (m == null) {
                    return false;
                }
                // Entries whose source text is null are skipped; a partial match is enough, so
                // "chn1" also matches longer ids that contain it.
                for (int i = 0; i < m.entries.size(); i++) {
                    String s = ((MarkupText) m.entries.elementAt(i)).sourceText;
                    if (s != null && s.indexOf(text) >= 0) {
                        return true;
                    }
                }
                return false;
            }
        }, 10000);
    }

    @Test
    public void closingAChannelStoresItAndMutesItsTicker() throws Exception {
        ChatReadTest.enterWithChannels();
        Emu.press('9');
        menuWith("channelSet");
        Emu.press('1');
        // GameMain.describeChannels: a <menu> whose rows open the two options (blank head at GameMain:971)
        menuWith("chn1");
        // The wait checks subMenu, because the channel menu itself is already on top before the
        // options open.
        Emu.press('2');
        Emu.waitFor("the options", new Emu.Cond() {
            public boolean ok() {
                return top() != null && top().subMenu != null;
            }
        }, 5000);
        // DOWN then FIRE picks the second option, the one that closes the channel.
        Emu.press(GameMain.instance.getKeyCode(Canvas.DOWN));
        Emu.press(GameMain.instance.getKeyCode(Canvas.FIRE));
        Emu.waitFor("channel 1 closed", new Emu.Cond() {
            public boolean ok() {
                return !GameMain.channelOpen[1];
            }
        }, 5000);
        assertEquals("0", GameMain.getSetting("channelopen1"));
        // Channel 2 was not touched, so it still reads as open.
        assertEquals("1", GameMain.getSetting("channelopen2"));
        menuWith("chn1");   // the menu is shown again

        Emu.push("<msg(chnl:1)(name:Bob)(id:7)>Bob: muted");
        Emu.push("<msg(chnl:2)(name:Ann)(id:8)>Ann: heard");
        // Channel 2's line is pushed after channel 1's, so seeing it in the ticker means the
        // earlier line has been handled too, and only then is its absence meaningful.
        Emu.waitFor("the open channel's line in the ticker", new Emu.Cond() {
            public boolean ok() {
                return ChatReadTest.texts(GameMain.controller.scrollText.items).indexOf("heard") >= 0;
            }
        }, 10000);
        assertFalse(ChatReadTest.texts(GameMain.controller.scrollText.items).indexOf("muted") >= 0);
        // Muting affects only the ticker: the line still lands in tab 1's history.
        assertTrue(ChatReadTest.texts(CommandHandler.channelList.tabMessages[1]).indexOf("Bob: muted") >= 0);
    }
}
