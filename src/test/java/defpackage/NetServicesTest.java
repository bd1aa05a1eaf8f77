/*
 * Exercises the world's side services against the local test server: the UA report, the <fetch>
 * URL list, and the <photo> camera flow, both sent and refused. One world session is entered once
 * for the class, and @After restores the shared state after each test. Requests are checked in the
 * seen-request log, where an entry ending in " via HOST" went through the gateway.
 */
package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The side services from the world: the UA report (<getua>), the URL list, the photo upload (<photo>). */
public class NetServicesTest {
    /**
     * The local server address that gateway-routed requests show after " via " in the seen log.
     */
    static final String HOST = "127.0.0.1:" + Emu.PORT;

    @BeforeClass
    public static void start() throws Exception {
        Emu.enterWorld();
    }

    @After
    public void reset() throws Exception {
        // Returns the display to the game canvas, since the photo tests leave a form shown.
        GameMain.setScreen(GameMain.instance);
        // Undoes the wrong password the refused-photo test stores.
        GameMain.putSetting("pwd", "pw");
        Emu.waitFor("the loading bar to end", new Emu.Cond() {
            public boolean ok() {
                return GameMain.loadingProgress < 0;
            }
        }, 10000);
        NetKit.closePages();
    }

    @Test
    public void getuaReportsTheClientThroughTheGateway() throws Exception {
        // With servertype gongwang the report is expected to go through the gateway, as the " via
        // HOST" ending below checks.
        GameMain.putSetting("servertype", "gongwang");
        Emu.push("<getua>0");
        NetKit.waitSetting("ua_finish", "yes");                   // <ua>finish_0: the report went through
        String ua = NetKit.waitSeen("GET /ua?ua=" + GameMain.buildVersion(null));
        assertTrue(ua, ua.endsWith(" via " + HOST));
    }

    @Test
    public void urlListIsFetchedWithTheUserNameOnTheFirst() throws Exception {
        // Two URLs joined by '|'; only the first gets &tdusrname= with the stored user name added
        // after its own query.
        Emu.push("<fetch>http://" + HOST + "/news?id=7|http://" + HOST + "/board");
        String first = NetKit.waitSeen("GET /news?id=7");
        assertEquals("GET /news?id=7&tdusrname=tester via " + HOST, first);
        assertEquals("GET /board via " + HOST, NetKit.waitSeen("GET /board"));
    }

    @Test
    public void photoIsTakenNamedAndSentOnNetworkB() throws Exception {
        // Flow: camera form, take, name form (a three-letter name comes back with a too-short
        // label, four letters pass), then the network form, where index 1 is network B.
        Emu.push("<photo");
        waitForm();
        NetKit.command("\u62cd\u7167");                           // take
        name("abc");                                              // too short: the name form again
        assertTrue(((TextField) form().get(0)).getLabel().indexOf("\u592a\u77ed") >= 0);
        name("abcd");
        ((ChoiceGroup) form().get(0)).setSelectedIndex(1, true);  // network B: direct
        NetKit.command("\u53d1\u9001");                           // send
        assertTrue(NetKit.waitDialog("\u7167\u7247\u53d1\u9001\u6210\u529f").length() > 0);   // "photo sent"
        assertTrue(NetKit.seen().contains("POST /photo"));        // network B: straight to the photo address
        // The last stored photo entry must start with the accepted name and a colon.
        List photos = (List) Class.forName("StandInWeb").getField("photos").get(null);
        assertTrue(photos.toString(), ((String) photos.get(photos.size() - 1)).startsWith("abcd:"));
    }

    @Test
    public void refusedPhotoOffersTheNetworkChoiceAgain() throws Exception {
        GameMain.putSetting("pwd", "wrong");                      // the service refuses this account
        Emu.push("<photo");
        waitForm();
        NetKit.command("\u62cd\u7167");
        name("refused");
        NetKit.command("\u53d1\u9001");                           // network A: through the gateway
        assertTrue(NetKit.waitSeen("POST /photo via " + HOST).length() > 0);
        // After the refusal, the network form returns with the failure text in its first item's
        // label.
        Emu.waitFor("the network form again", new Emu.Cond() {
            public boolean ok() {
                return GameMain.currentDisplayable instanceof Form
                        && ((Form) GameMain.currentDisplayable).get(0).getLabel().indexOf("\u53d1\u9001\u5931\u8d25") >= 0;
            }
        }, 10000);
        NetKit.command("\u653e\u5f03");                           // give up
        // Giving up puts the game canvas back on the display.
        assertTrue(GameMain.currentDisplayable == GameMain.instance);
    }

    static Form form() {
        return (Form) GameMain.currentDisplayable;
    }

    static void waitForm() throws Exception {
        Emu.waitFor("the camera form", new Emu.Cond() {
            public boolean ok() {
                return GameMain.currentDisplayable instanceof Form;
            }
        }, 10000);
    }

    /**
     * Fills the form's first item, a text field, and presses its OK command.
     */
    static void name(String name) throws Exception {
        ((TextField) form().get(0)).setString(name);
        NetKit.command("\u786e\u5b9a");                           // OK
    }
}
