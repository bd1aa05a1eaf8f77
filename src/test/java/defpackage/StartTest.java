package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Heart starts in MicroEmulator and its title menu takes keys. */
public class StartTest {

    @Test
    public void titleMenuTakesKeys() throws Exception {
        Emu.startGame();
        assertTrue("the canvas is shown", GameMain.currentDisplayable == GameMain.instance);
        // First run: the notice dialog waits for 5, then the title menu has the keys.
        Emu.press('5');
        assertEquals(0, LoginMenu.selection);
        // getKeyCode(6) is the key for Canvas.DOWN; two presses move the selection from 0 to 2.
        Emu.press(GameMain.instance.getKeyCode(6));
        Emu.press(GameMain.instance.getKeyCode(6));
        assertEquals(2, LoginMenu.selection);
        // Canvas.UP three times from 2 goes 1, 0, then wraps to the last entry, 4.
        Emu.press(GameMain.instance.getKeyCode(1));
        Emu.press(GameMain.instance.getKeyCode(1));
        Emu.press(GameMain.instance.getKeyCode(1));
        assertEquals(4, LoginMenu.selection);
    }
}
