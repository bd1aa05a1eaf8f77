package defpackage;

import org.junit.Test;

/** The touch keypad below the 320-px screen (GameMain.handleMenuTap): button 4 is key 5, button 11 ('#') goes to the controller. */
public class KeypadTest {

    @Test
    public void keypadButtonsAreKeys() throws Exception {
        Emu.enterWorld();
        // Waits for an empty page stack, so the page that appears next is the answer to the tap.
        Emu.waitFor("the fade-in to end", new Emu.Cond() {
            public boolean ok() {
                return GameMain.controller.pageStack.size() == 0;
            }
        }, 10000);
        // y = screenHeight + 15 falls in the keypad's first row below the game area; + 45 falls in
        // the second row.
        Emu.tap(180, GameMain.screenHeight + 15);            // first row, fifth button: '5', the map's action key
        // The map's action key reaches the server as the line "5".
        Emu.sent("5");
        Emu.waitFor("the answer", new Emu.Cond() {
            public boolean ok() {
                return GameMain.controller.pageStack.size() > 0;
            }
        }, 5000);
        Emu.press(-7);
        Emu.tap(220, GameMain.screenHeight + 45);            // second row, last button: '#' to the controller
        Emu.waitFor("the channel history", new Emu.Cond() {
            public boolean ok() {
                return GameMain.controller.pageStack.size() > 0
                        && GameMain.controller.pageStack.lastElement() instanceof ChannelMenu;
            }
        }, 5000);
    }
}
