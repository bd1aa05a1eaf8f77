package defpackage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6.11: the mission list (ChatMenuHandler, <mission>) opens when its tag block ends in text without a ')'. */
public class PageMissionTagTest {

    @Test
    public void aSpaceBeforeTheTagEndStillOpensTheList() throws Exception {
        Emu.enterWorld();
        // A space between ')' and '>' must not stop the tag from being read; the list gets one
        // tab, Open.
        Emu.push("<mission(name:Elder) >Open|Talk to the elder.");
        ChatMenuHandler m = (ChatMenuHandler) Emu.page(ChatMenuHandler.class);
        assertEquals(1, m.tabCount);
        assertEquals("Open", m.tabNames[0]);
        Emu.press(-7);
    }
}
