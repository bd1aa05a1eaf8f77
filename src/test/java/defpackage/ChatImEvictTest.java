package defpackage;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The contact list keeps fewer than 22 contacts: a new one evicts contact 0, and its unread messages leave the
 *  unread count with it, and its record the store (ChatMessages:420). */
public class ChatImEvictTest {

    @BeforeClass
    public static void world() throws Exception {
        Emu.enterWorld();
    }

    @Test
    public void evictedContactTakesItsUnreadCount() throws Exception {
        final ChatMessages im = CommandHandler.chatMessages;
        // 22 contacts, P0 to P21 with ids 2000 to 2021, each with one unread message.
        for (int i = 0; i < 22; i++) {
            Emu.push("<imold(im:" + (2000 + i) + "\u001dP" + i + "\u001dP" + i + "\u001dn)>hi");
        }
        Emu.waitFor("the 22nd contact", new Emu.Cond() {
            public boolean ok() {
                return im.contacts.size() > 0 && "P21".equals(((ScoreBoard) im.contacts.lastElement()).playerName);
            }
        }, 10000);
        // The list keeps fewer than 22, so the 22nd contact evicts P0. That leaves 21 contacts
        // with P1 first.
        assertEquals(21, im.contacts.size());
        assertEquals("P1", ((ScoreBoard) im.contacts.elementAt(0)).playerName);
        int sum = 0;
        for (int i = 0; i < im.contacts.size(); i++) {
            sum += ((ScoreBoard) im.contacts.elementAt(i)).unreadCount;
        }
        // 21 kept contacts at one unread each. The total drops by P0's one, from 22 to 21.
        assertEquals(21, sum);
        assertEquals(sum, im.unreadTotal);
        // its record leaves the store too: a restart reloads only the kept contacts
        assertEquals("contacts after a restart", im.contacts.size(), new ChatMessages().contacts.size());
    }
}
