package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Job 5.3, act on a chat line: fire on the selected history line opens the action menu: whisper through an input
 *  box ('chatfb 1 NAME TEXT', relayed back by the stand-in), add friend ('chatfb 2 NAME'), view items ('chatfb 3 ID'). */
public class ChatActionTest {

    /** Opens the history on the newest line (the player's own, so the whisper comes back) and fires on it. */
    static void actionMenu() throws Exception {
        // '#' opens the history with its newest line selected.
        Emu.press('#');
        Emu.waitFor("the line selected", new Emu.Cond() {
            public boolean ok() {
                return "Hero".equals(CommandHandler.channelList.selectedName);
            }
        }, 5000);
        Emu.press(GameMain.instance.getKeyCode(Canvas.FIRE));
        Emu.waitFor("the action menu", new Emu.Cond() {
            public boolean ok() {
                return GameMain.controller.pageStack.lastElement() instanceof MenuPage;
            }
        }, 5000);
    }

    static void leave() throws Exception {
        while (GameMain.controller.pageStack.size() > 0) {
            Emu.press(-7);
        }
    }

    @Test
    public void whisperAddFriendViewItems() throws Exception {
        ChatReadTest.enterWithChannels();
        // chnl 1 counts in tabCounts[1].
        Emu.push("<msg(chnl:1)(name:Hero)(id:101)>Hero: anyone here?");
        Emu.waitFor("the line", new Emu.Cond() {
            public boolean ok() {
                return CommandHandler.channelList.tabCounts[1] == 1;
            }
        }, 10000);

        actionMenu();
        // '1' is the menu's whisper entry.
        Emu.press('1');
        Emu.waitFor("the whisper box", new Emu.Cond() {
            public boolean ok() {
                return GameMain.currentDisplayable instanceof TextBox;
            }
        }, 5000);
        // Types into field 0 of the input box.
        Emu.type(0, "psst");
        // The box's confirm command.
        Emu.command("确定");
        assertEquals("chatfb 1 Hero psst", Emu.sent("chatfb 1 "));
        Emu.waitFor("the relayed whisper in the whisper tab", new Emu.Cond() {
            public boolean ok() {
                // Tab 3 is the whisper tab.
                return ChatReadTest.texts(CommandHandler.channelList.tabMessages[3]).indexOf("Hero whispers: psst") >= 0;
            }
        }, 10000);
        // a whisper riding in <msg(...)(im:...)> is also stored as a read private message
        ScoreBoard c = (ScoreBoard) CommandHandler.chatMessages.contacts.lastElement();
        assertEquals("Hero", c.playerName);
        // It is stored as read, so no unread count.
        assertEquals(0, c.unreadCount);

        // Close every page so the history can be reopened from the map.
        leave();
        actionMenu();
        Emu.press('2');
        assertEquals("chatfb 2 Hero", Emu.sent("chatfb 2 "));

        leave();
        actionMenu();
        Emu.press('3');
        // The id comes from the line's (id:101) field.
        assertEquals("chatfb 3 101", Emu.sent("chatfb 3 "));
        Emu.waitFor("the items page", new Emu.Cond() {
            public boolean ok() {
                // Guards against an empty stack between pages.
                Object top = GameMain.controller.pageStack.size() > 0 ? GameMain.controller.pageStack.lastElement() : null;
                return top instanceof Dialog;
            }
        }, 10000);
        assertTrue(GameMain.controller.pageStack.lastElement() instanceof Dialog);
    }
}
