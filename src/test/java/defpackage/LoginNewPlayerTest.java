package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 3, job 1: a new player (no stored account) enters the game from title entry 0. */
public class LoginNewPlayerTest {

    /**
     * The whole new-player path runs in one test, because each step needs the state the previous
     * one left behind.
     */
    @Test
    public void newPlayerGetsAnAccountCreatesACharacterAndEntersTheWorld() throws Exception {
        Emu.startServer();
        Emu.startGame();
        Emu.press('5');
        Emu.press(-6);                                   // title entry 0: the info dialog
        Emu.press(-6);                                   // OK ("setted"): network probe to the list server, auto-pick
        // The dialog alone is not enough: cityId must also be set, or the probe has not yet picked
        // a server.
        Emu.waitFor("the gender dialog", new Emu.Cond() {
            public boolean ok() { return GameMain.controller.pageStack.size() > 0 && GameMain.controller.pageStack.lastElement() instanceof Dialog
                    && GameMain.cityId != null; }
        }, 20000);
        assertEquals("new 1", Emu.sent("new"));          // the probe logs in as a new player to the list server
        String city = GameMain.cityId;                   // the picked server with the picked line
        // The pick is sv11 or sv12, or sv21 to sv29 or sv2a, and always with line 'a'.
        assertTrue(city, city.matches("sv1[12]#a|sv2[1-9a]#a"));
        Emu.press(-6);                                   // selectM: login as 'new 2' to the picked server
        Emu.waitFor("the look choice", new Emu.Cond() {
            public boolean ok() { return LoginMenu.state == 60 && GameMain.loadingProgress < 0; }
        }, 20000);
        assertEquals("new 2", Emu.sent("new 2"));
        // The 'new 2' reply must already have stored usr and pwd, because the final login check
        // reuses them.
        String usr = GameMain.getSetting("usr"), pwd = GameMain.getSetting("pwd");
        assertTrue("<newacc> stored", usr != null && pwd != null);

        // two taps on the second look (53): the first selects it, the second confirms it: the name form
        int x = GameMain.screenWidth / 3 * 2, y = GameMain.screenHeight / 2 - GameMain.screenHeight * 3 / 10 + 50;
        // Integer division runs first: a width of 240 gives 240 / 3 * 2 = 160. A height of 320
        // gives 160 - 96 + 50 = 114.
        Emu.tap(x, y);
        Emu.tap(x, y);
        Emu.waitFor("the name form", new Emu.Cond() {
            public boolean ok() { return GameMain.currentDisplayable instanceof javax.microedition.lcdui.Form; }
        }, 5000);
        Emu.type(0, "Ann");
        Emu.command("\u786e\u5b9a");
        assertEquals("<create>53:Ann", Emu.sent("<create>"));
        Emu.pickFirstCharacter();
        // The second login line is the stored user, one space, then the stored password.
        assertEquals(usr + " " + pwd, Emu.sent(usr));   // <login>: logged in again with the new account
        Emu.sent("update menu");
        assertEquals(city, GameMain.getSetting("cityID"));
        assertEquals(String.valueOf(LoginMenu.lineNo), GameMain.getSetting("line"));
        assertEquals(LoginMenu.serverName, GameMain.getSetting("server"));
    }
}
