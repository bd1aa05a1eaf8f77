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

    static final String TABLE = "(cells:3*2)(x:pt )(c:[]OK|[]Back)>Prices|[a]Apple|[a]5/|[b]Pear|[b]7/|[c]Sword|[c]90";

    @Test
    public void pickARow() throws Exception {
        Emu.push("<table" + TABLE);
        GridMenu g = (GridMenu) Emu.page(GridMenu.class);
        Emu.press(GameMain.instance.getKeyCode(Canvas.DOWN));
        Emu.press(-6);
        assertEquals("pt b", Emu.sent("pt "));
        assertFalse(GameMain.controller.pageStack.contains(g));
    }

    @Test
    public void bgTurnsTheBackgroundOff() throws Exception {
        java.lang.reflect.Field bg = GridMenu.class.getDeclaredField("background");
        bg.setAccessible(true);
        GridMenu plain = new GridMenu();
        plain.parseLayout("<table" + TABLE);
        GridMenu over = new GridMenu();
        over.parseLayout("<table(bg)" + TABLE);
        assertEquals("drawn by default", -1, bg.getInt(plain));
        assertEquals("(bg) differs from the default", 0, bg.getInt(over));
    }
}
