/*
 * Tests GridMenu table pages: confirming a row sends the prefix plus that row's command, and the
 * (bg) option changes the private background field. A long table must draw exactly one down arrow.
 * The last test paints the page into an offscreen MicroEmulator image through a Graphics subclass
 * that counts the arrow images drawn in the lower half of the screen.
 */
package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6.6: pick from a table (GridMenu): confirm sends PREFIX+cmd, back PREFIX?. */
public class PageTableTest {

    @BeforeClass
    public static void world() throws Exception {
        Emu.enterWorld();
    }

    /**
     * Three rows of two cells; both cells of a row carry its command in brackets, and (x:pt )
     * gives the reply prefix.
     */
    static final String TABLE = "(cells:3*2)(x:pt )(c:[]OK|[]Back)>Prices|[a]Apple|[a]5/|[b]Pear|[b]7/|[c]Sword|[c]90";

    @Test
    public void pickARow() throws Exception {
        Emu.push("<table" + TABLE);
        GridMenu g = (GridMenu) Emu.page(GridMenu.class);
        // DOWN moves from row a to row b, so the reply is "pt b".
        Emu.press(GameMain.instance.getKeyCode(Canvas.DOWN));
        Emu.press(-6);
        assertEquals("pt b", Emu.sent("pt "));
        assertFalse(GameMain.controller.pageStack.contains(g));
    }

    @Test
    public void bgTurnsTheBackgroundOff() throws Exception {
        // background is private, so it is read by reflection.
        java.lang.reflect.Field bg = GridMenu.class.getDeclaredField("background");
        bg.setAccessible(true);
        // parseLayout is called on fresh instances, so the field is set without any page being
        // shown.
        GridMenu plain = new GridMenu();
        plain.parseLayout("<table" + TABLE);
        GridMenu over = new GridMenu();
        over.parseLayout("<table(bg)" + TABLE);
        // The default is -1 and (bg) gives 0.
        assertEquals("drawn by default", -1, bg.getInt(plain));
        assertEquals("(bg) differs from the default", 0, bg.getInt(over));
    }

    @Test
    public void aTableLongerThanTheScreenShowsTheDownArrow() throws Exception {
        // Thirty rows of two cells, more than one screen can hold.
        StringBuilder b = new StringBuilder("<table(cells:30*2)(x:pl )>Long");
        for (int i = 0; i < 30; i++) b.append("|[r").append(i).append("]Row ").append(i).append("|x/");
        Emu.push(b.toString());
        GridMenu g = (GridMenu) Emu.page(GridMenu.class);
        // Draws are matched by identity, so this relies on getImage returning the same instance
        // the page draws.
        final javax.microedition.lcdui.Image arrow = GameMain.getImage("arrow");
        final int[] down = {0};
        // Paints the page into an offscreen frame as the game loop does, counting the arrows drawn low.
        org.microemu.device.j2se.J2SEMutableImage frame = new org.microemu.device.j2se.J2SEMutableImage(GameMain.screenWidth, GameMain.screenHeight);
        java.awt.Graphics2D awt = (java.awt.Graphics2D) frame.getImage().getGraphics();
        // A full-screen clip on the offscreen frame before painting.
        awt.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        g.paint(new org.microemu.device.j2se.J2SEDisplayGraphics(awt, frame) {
            public void drawImage(javax.microedition.lcdui.Image img, int x, int y, int anchor) {
                // Only arrows drawn below mid-screen are counted, so an up arrow near the top is
                // left out.
                if (img == arrow && y > GameMain.screenHeight / 2) down[0]++;
                super.drawImage(img, x, y, anchor);
            }
        });
        assertEquals("the down arrow is drawn", 1, down[0]);
        // -7 closes the table.
        Emu.press(-7);
    }
}
