package defpackage;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 3.3: walking into or tapping an NPC opens its talk menu (labels from <cachX>a:...) or asks the server ('o 1 <id>'). */
public class WorldNpcTest {

    @Test
    public void talkToNpcs() throws Exception {
        Emu.enterWorld();
        int up = GameMain.instance.getKeyCode(Canvas.UP), left = GameMain.instance.getKeyCode(Canvas.LEFT);
        Emu.press(up);
        Emu.press(up);
        Emu.press(left);                                      // (6,8), next to the Elder at (5,8)
        Emu.press(left);                                      // walks into him: his script "abcd;[bye]Bye"
        MenuPage menu = (MenuPage) Emu.page(MenuPage.class);
        String items = "";
        // Labels are joined with '|' so a failed assert shows every entry.
        for (int i = 0; i < menu.entries.size(); i++) items += ((MarkupText) menu.entries.elementAt(i)).renderedText + "|";
        assertTrue(items, items.indexOf("Talk") >= 0 && items.indexOf("World map") >= 0 && items.indexOf("Bye") >= 0);
        // Picks the Talk entry, sent as "npc 2001 a".
        Emu.choose("npc 2001 a");
        Emu.sent("npc 2001 a");
        Emu.page(Dialog.class);                               // the server's answer
        Emu.press('5');

        // the Merchant's script is not a client menu: a tap on him asks the server
        ImageCodec m = (ImageCodec) GameMain.activeScreen;
        // Column 9 centre, as in the door test. The y has no +8, so it lands on the top edge of
        // row 8.
        Emu.tap(9 * 16 + m.offsetX - m.cameraX + 8, 8 * 16 + m.offsetY - m.cameraY);
        Emu.sent("o 1 2002");
        // The server's answer to "o 1 2002" is a menu holding this entry.
        Emu.choose("npc 2002 w");
        Emu.sent("npc 2002 w");
    }
}
