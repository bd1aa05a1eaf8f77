/*
 * Heart is the MIDlet entry point: its constructor saves the Display in a static field, startApp
 * builds one GameMain on the first start and shows GameMain.instance, and destroyApp sets
 * GameMain.stopped before exiting.
 */
package defpackage;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * 主入口。
 */
public class Heart extends MIDlet {

	public static Display display = null;
	
	public GameMain game;

	public Heart() {
		display = Display.getDisplay(this);
	}

	public void destroyApp(boolean unconditional) {
		GameMain.stopped = true;
		this.notifyDestroyed();
	}

	public void pauseApp() {
	}

	public void startApp() throws MIDletStateChangeException {
		// The game is built only once, so a restart after a pause reuses the same game.
		if(game == null){
			game = new GameMain(this,display);
		}

		display.setCurrent(GameMain.instance);
	}
}
