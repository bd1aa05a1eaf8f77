package defpackage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 3, job 2: title entry 0 with a stored account: the server menu, the line menu, the character list, the world. */
public class LoginStoredAccountTest {

    @Test
    public void storedAccountPicksServerLineAndCharacter() throws Exception {
        Emu.startServer();
        Emu.account("tester", "pw", "Hero");
        Emu.startGame();
        Emu.press('5');
        // what an earlier session stored: the account, the last server and line, the list server's server specs
        GameMain.putSetting("usr", "tester");
        GameMain.putSetting("pwd", "pw");
        GameMain.putSetting("cityID", "sv11#a");
        GameMain.putSetting("server", "Server One");
        GameMain.putSetting("line", "1");
        // The bracketed ids in this menu text are what Emu.choose selects below.
        GameMain.putSetting("borough", "<menu(b)(rate:210)(line:12,0123401234,1)>Choose a server|[1sv11#a]Server One"
                + "|[1sv21#a]Server Two|[\u001cmore]More servers");

        Emu.press(-6);                                          // title entry 0: the info dialog
        Emu.press(-6);                                          // OK ("setted"): the server menu
        Emu.choose("\u001cborough");                            // other server: the boxed server list
        Emu.choose("1sv21#a");                                  // Server Two: its line menu, one item a line (10)
        Emu.choose("\u001bselectLine10");                       // line 10 is 'a' in the city id
        Emu.waitFor("the character list", new Emu.Cond() {
            public boolean ok() { return LoginMenu.state == 80; }
        }, 20000);
        // State 80 is the character list, and cityId is already final there.
        assertEquals("sv2a#a", GameMain.cityId);
        assertEquals("tester pw", Emu.sent("tester"));          // the login line carries the stored account

        Emu.pickFirstCharacter();
        Emu.sent("update menu");
        assertEquals("sv2a#a", GameMain.getSetting("cityID"));
        assertEquals("10", GameMain.getSetting("line"));
    }
}
