package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Before any <channel> line: a <msg> goes to the history's all-tab only, and '#' skips the channel page (which
 *  has no tabs to paint) and goes on to the private messages (CommandHandler.advanceChannel). */
public class ChatBeforeChannelsTest {

    @Test
    public void msgAndHashBeforeChannels() throws Exception {
        ChatReadTest.enterWithChannels();
        // the state of a client that has had no <channel> line yet
        CommandHandler.channelList = new ChannelMenu();
        GameMain.channelOpen = null;

        Emu.push("<msg(chnl:1)(name:Bob)(id:7)>Bob: early");
        Emu.waitFor("the line in the history", new Emu.Cond() {
            public boolean ok() {
                return CommandHandler.channelList.allMessages.size() == 1;
            }
        }, 10000);
        // The line goes only to the history, not to the map's scrolling text.
        assertEquals(0, GameMain.controller.scrollText.items.size());

        Emu.press('#');
        ChatReadTest.noCrash();
        // '#' did not push the channel page.
        assertFalse(GameMain.controller.pageStack.contains(CommandHandler.channelList));
        // no private messages either: the notice, and back to the map
        assertEquals(0, GameMain.controller.phase);
    }
}
