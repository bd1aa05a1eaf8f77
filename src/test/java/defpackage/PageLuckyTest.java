/*
 * Runs one lucky roll: it pushes a <lucky> line with a background option and nine items, then
 * waits up to ten seconds for the roll to halt. When the cursor rests on the second-to-last item,
 * '5' ends the roll, the reply must be "lucky over" and the page must leave the stack.
 */
package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6.9: the lucky roll (LuckyRollScreen): rolls, stops on the second-to-last item, a key ends it with 'lucky over'. */
public class PageLuckyTest {

    @Test
    public void rollAndContinue() throws Exception {
        Emu.enterWorld();
        Emu.push("<lucky(tou:5)>Lucky roll\u001dCoin|Herb|Stone|Rope|Sword|Shield|Helmet|Ring|Gem");
        final LuckyRollScreen r = (LuckyRollScreen) Emu.page(LuckyRollScreen.class);
        // The option (tou:5) becomes the background "tou5", without its colon.
        assertEquals("tou5", r.background);
        assertEquals(9, r.items.size());
        assertTrue("the first item keeps its first letter", ((MarkupText) r.items.elementAt(0)).renderedText.indexOf("Coin") >= 0);
        // With nine items the roll stops at cursor 7.
        Emu.waitFor("the roll to stop", new Emu.Cond() { public boolean ok() { return r.cursor == r.items.size() - 2; } }, 10000);
        Emu.press('5');
        assertEquals("lucky over", Emu.sent("lucky"));
        assertFalse(GameMain.controller.pageStack.contains(r));
    }
}
