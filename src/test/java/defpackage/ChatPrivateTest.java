package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 5.5, private messages: an <imold> is stored (one ScoreBoard record per contact) and counted unread; '#' opens
 *  the unread chat first; a reply sends SYN 'xxim NAME say TEXT' (an empty one sends nothing); the contact list's
 *  actions ('xximAcc NAME fnd'), the friend list ('cache xy_flist'), delete one, delete all. */
public class ChatPrivateTest {
    /**
     * Separates the fields inside <imold(im:...)>: id, name, display name, then a fourth field.
     */
    static final char GS = '\u001d';

    /** The contacts as stored in the record store, read with the client's own record reader. */
    static Vector stored() throws Exception {
        Vector v = new Vector();
        RecordStore rs = RecordStore.openRecordStore("imkdjl02", true);
        try {
            // Record ids start at 1. The loop runs up to getNextRecordID inclusive and skips ids
            // that throw, so the vector holds the live records in id order.
            for (int id = 1; id <= rs.getNextRecordID(); id++) {
                try {
                    ScoreBoard c = new ScoreBoard();
                    c.parseRecords(rs.getRecord(id), id);
                    v.addElement(c);
                } catch (javax.microedition.rms.InvalidRecordIDException e) {
                    // deleted
                }
            }
        } finally {
            // Closed in finally, because stored() is polled repeatedly inside waits and a failed
            // read must not leave the store open.
            rs.closeRecordStore();
        }
        return v;
    }

    static Object top() {
        return GameMain.controller.pageStack.size() > 0 ? GameMain.controller.pageStack.lastElement() : null;
    }

    /**
     * Waits up to 10 s for a top page of class c.
     */
    static void waitTop(final Class c) throws Exception {
        Emu.waitFor("a " + c.getName() + " on top", new Emu.Cond() {
            public boolean ok() {
                return c.isInstance(top());
            }
        }, 10000);
    }

    /** In the chat view: the left soft key (reply), the text, OK. */
    static void reply(String text) throws Exception {
        waitTop(RichTextList.class);
        // -6 is the left soft key; -7, used further on, leaves a page.
        Emu.press(-6);
        Emu.waitFor("the reply form", new Emu.Cond() {
            public boolean ok() {
                // The reply form is an LCDUI screen, so its display shows as the current
                // Displayable no longer being the game canvas.
                return GameMain.currentDisplayable != GameMain.instance;
            }
        }, 5000);
        Emu.type(0, text);
        Emu.command("确定");
    }

    /** The contact list, as the server's <imshow> opens it; then row n's n-th option. */
    static void contactOption(int row, int option) throws Exception {
        // The server's <imshow opens the list. Rows are picked by digit keys, so row must be 1 to
        // 9.
        Emu.push("<imshow");
        waitTop(MenuPage.class);
        Emu.press('0' + row);
        Emu.waitFor("the options", new Emu.Cond() {
            public boolean ok() {
                return top() instanceof MenuPage && ((MenuPage) top()).subMenu != null;
            }
        }, 5000);
        // option counts DOWN presses from the first option. 3 reaches fnd, 4 reaches dasel.
        for (int i = 0; i < option; i++) {
            Emu.press(GameMain.instance.getKeyCode(Canvas.DOWN));
        }
        Emu.press(GameMain.instance.getKeyCode(Canvas.FIRE));
    }

    @Test
    public void storeReadReplyBefriendDelete() throws Exception {
        Emu.enterWorld();
        final ChatMessages im = CommandHandler.chatMessages;
        Emu.push("<imold(im:1000" + GS + "Bob" + GS + "Bobby" + GS + "from the field)>hi Hero");
        Emu.waitFor("the message stored", new Emu.Cond() {
            public boolean ok() {
                return im.unreadTotal == 1;
            }
        }, 10000);
        Vector s = stored();
        assertEquals(1, s.size());
        ScoreBoard bob = (ScoreBoard) s.elementAt(0);
        assertEquals("Bob", bob.playerName);
        assertEquals("Bobby", bob.displayName);
        assertEquals("hi Hero", ((String[]) bob.rows.elementAt(0))[1]);
        assertEquals(1, bob.unreadCount);

        // '#' opens the unread chat first (CommandHandler:79 local '<imAcc NAME look')
        Emu.press('#');
        waitTop(RichTextList.class);
        assertEquals(2, im.state);
        assertEquals(0, im.unreadTotal);
        // Opening the chat clears the unread count both in memory and in Bob's stored record.
        assertEquals(0, ((ScoreBoard) stored().elementAt(0)).unreadCount);

        reply("see you");
        // sent() returns the newest line with the prefix, so this is the reply just made.
        assertEquals("xxim Bob say see you", Emu.sent("xxim "));
        Emu.waitFor("the reply stored", new Emu.Cond() {
            public boolean ok() throws Exception {
                return ((ScoreBoard) stored().elementAt(0)).rows.size() == 2;
            }
        }, 5000);
        // the harmless mistake: an empty reply sends nothing and shows the chat again
        int before = Emu.received().size();
        reply("");
        waitTop(RichTextList.class);
        Emu.sleep(500);
        assertEquals(before, Emu.received().size());
        assertEquals(2, im.state);
        Emu.press(-7);

        // the list: rows 1 friend list, 2 delete all, 3 Bob; Bob's options look, info, photo, fnd, dasel
        contactOption(3, 3);
        assertEquals("xximAcc Bob fnd", Emu.sent("xximAcc "));
        contactOption(3, 4);
        Emu.waitFor("Bob deleted", new Emu.Cond() {
            public boolean ok() throws Exception {
                return im.contacts.size() == 0 && stored().size() == 0;
            }
        }, 5000);

        // the friend list comes from the server; Bob has no messages left, and a reply to him must not throw
        // (ChatMessages:175, currentContact stays null for an unknown name)
        Emu.push("<imold(im:1001" + GS + "Ann" + GS + "Ann" + GS + "x)>hello");
        Emu.push("<imshow");
        waitTop(MenuPage.class);
        Emu.press('1');
        Emu.sent("cache xy_flist");
        Emu.waitFor("the friend list", new Emu.Cond() {
            public boolean ok() {
                return top() instanceof MenuPage && ((MenuPage) top()).prefix != null && ((MenuPage) top()).entries.size() == 2;
            }
        }, 10000);
        // Picks the first friend, Bob, who no longer has a contact record.
        Emu.press('1');
        reply("still there?");
        assertEquals("xxim Bob say still there?", Emu.sent("xxim Bob say still"));
        Emu.waitFor("the reply shown in the chat", new Emu.Cond() {
            public boolean ok() {
                return top() instanceof RichTextList && ChatReadTest.texts(((RichTextList) top()).items).indexOf("still there?") >= 0;
            }
        }, 5000);
        assertEquals(2, im.state);
        // a message while that chat is open (ChatMessages:258 compares with the null contact)
        Emu.push("<imold(im:1002" + GS + "Bob" + GS + "Bob" + GS + "x)>yes");
        Emu.waitFor("Bob's answer stored unread", new Emu.Cond() {
            public boolean ok() {
                return im.unreadTotal == 2;
            }
        }, 5000);
        ChatReadTest.noCrash();
        Emu.press(-7);

        // delete all: row 2, then the dialog's first choice
        Emu.push("<imshow");
        waitTop(MenuPage.class);
        Emu.press('2');
        waitTop(Dialog.class);
        // -6 takes the dialog's first choice, which confirms delete all.
        Emu.press(-6);
        Emu.waitFor("everything deleted", new Emu.Cond() {
            public boolean ok() throws Exception {
                return im.contacts.size() == 0 && stored().size() == 0;
            }
        }, 5000);
        assertFalse(im.unreadTotal > 0);
        ChatReadTest.noCrash();
    }
}
