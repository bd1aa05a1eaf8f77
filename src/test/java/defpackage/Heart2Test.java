/*
 * Starts Heart2 on an empty emulated device and collects the URLs it asks the platform to open.
 * The tests check the bare portal page first, then the page with the stored account appended as u
 * and p query values, percent-encoded.
 */
package defpackage;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Heart2, the portal launcher: asks the platform to open the portal page, with the stored account if there is one. */
public class Heart2Test {
    static final String PAGE = "http://dl.portal.example/ad/fwdkd.jsp";
    /**
     * Set once by the class setup; the request list keeps growing across launches.
     */
    static String first;

    @BeforeClass
    public static void start() throws Exception {
        Emu.start("defpackage.Heart2");                           // a fresh device: nothing stored
        first = waitRequest(1);
    }

    @Test
    public void withoutAccountOpensThePageBare() {
        assertEquals(PAGE, first);
    }

    @Test
    public void withStoredAccountOpensThePageWithIt() throws Exception {
        GameMain.putSetting("usr", "tester");
        GameMain.putSetting("pwd", "pw");
        GameMain.saveRecords();
        // Cleared so that the launch must read the account from the record store saved above.
        GameMain.settings = null;                                 // Heart2 reads them back from the record store
        // Counting earlier requests lets waitRequest pick this launch's URL whatever order the
        // tests run in.
        int before = Emu.requests.size();
        NetKit.launch("defpackage.Heart2");
        assertEquals(PAGE + "?u=tester&p=pw", waitRequest(before + 1));
    }

    @Test
    public void storedAccountIsUrlEncodedInTheQuery() throws Exception {
        GameMain.putSetting("usr", "tom lee");
        GameMain.putSetting("pwd", "a&b=c");
        GameMain.saveRecords();
        GameMain.settings = null;
        int before = Emu.requests.size();
        NetKit.launch("defpackage.Heart2");
        // Space becomes %20, '&' becomes %26 and '=' becomes %3D, so "a&b=c" cannot split the
        // query.
        assertEquals(PAGE + "?u=tom%20lee&p=a%26b%3Dc", waitRequest(before + 1));
    }

    /**
     * Waits up to 20 s for at least n recorded requests and returns the n-th, counted from 1.
     */
    static String waitRequest(final int n) throws Exception {
        Emu.waitFor("a platform request", new Emu.Cond() {
            public boolean ok() {
                return Emu.requests.size() >= n;
            }
        }, 20000);
        return (String) Emu.requests.elementAt(n - 1);
    }
}
