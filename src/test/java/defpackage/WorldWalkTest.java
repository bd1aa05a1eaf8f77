/*
 * Enters the world in the emulator and checks that the town scene is set up from the map records,
 * then moves the player with arrows, 2/4/6/8 and a tap. Each move is confirmed through steps,
 * which waits for the player to settle, before the test expects the client's next "#n" line.
 * Afterwards the received lines are checked for their order against those sent.
 */
package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 3.1: the map scene arrives, and the arrows, 2/4/6/8 and taps move the player. */
public class WorldWalkTest {

    static ButtonFactory player() {
        return ((ImageCodec) GameMain.activeScreen).player;
    }

    /**
     * Presses the key, then polls for up to 5 s until the player is on col,row and mapX/mapY equal
     * xOffset/yOffset, so the next step never starts mid-walk.
     */
    static void steps(int key, final int col, final int row) throws Exception {
        Emu.press(key);
        Emu.waitFor("the player at " + col + "," + row, new Emu.Cond() {
            public boolean ok() {
                ButtonFactory p = player();
                return p.columnIndex == col && p.rowIndex == row && p.mapX == p.xOffset && p.mapY == p.yOffset;
            }
        }, 5000);
    }

    @Test
    public void walkWithArrowsNumberKeysAndTaps() throws Exception {
        Emu.enterWorld();
        // the map blob was asked for, its key reported, and the scene set up from the records
        Emu.sent("#map 60 townsj");
        Emu.sent("#maps ");
        assertEquals("Town", GameMain.controller.title);
        assertEquals(7, player().columnIndex);
        assertEquals(10, player().rowIndex);
        assertTrue(((ImageCodec) GameMain.activeScreen).actors.size() >= 3);

        steps(GameMain.instance.getKeyCode(Canvas.UP), 7, 9);
        Emu.sent("#1");
        // From (7,9), '8' goes back down to row 10, '4' left to column 6 and '6' right to column 7
        // again.
        steps('8', 7, 10);
        Emu.sent("#2");
        steps('4', 6, 10);
        Emu.sent("#3");
        steps('6', 7, 10);
        Emu.sent("#4");
        java.util.List r = Emu.received();
        // Each "#n" sent by the client must come after its matching received line: "#7" before
        // "#1", "#10" before "#2", and so on.
        assertTrue(r.toString(), r.indexOf("#7") < r.indexOf("#1") && r.indexOf("#10") < r.indexOf("#2")
                && r.indexOf("#13") < r.indexOf("#3") && r.indexOf("#16") < r.indexOf("#4"));

        // a tap above the player: one step up
        ImageCodec map = (ImageCodec) GameMain.activeScreen;
        int x = player().mapX * 8 + map.offsetX - map.cameraX + 8;
        // The tap is centred horizontally (+8) and lifted 40 px to land above the player.
        int y = player().mapY * 8 + map.offsetY - map.cameraY - 40;
        Emu.tap(x, y);
        Emu.waitFor("a step up", new Emu.Cond() {
            public boolean ok() {
                return player().rowIndex == 9;
            }
        }, 5000);
    }
}
