package defpackage;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ChatMenuHandler implements Widget {
	public ChatMenuHandler() {
		new Vector();
		new Vector();
		new Vector();
		new Vector();
	}

	public final void parseTags(String tagStr) {
		int blockEnd = CommandHandler.findTagEnd(tagStr);
		int i = 8;
		while (i >= 0 && i < blockEnd) {
			if (tagStr.startsWith("(t:", i)) {
				Integer.parseInt(tagStr.substring(i + 3, tagStr.indexOf(')', i)));
			} else if (tagStr.startsWith("(name:", i)) {
				tagStr.substring(i + 6, tagStr.indexOf(')', i));
			}
			i = tagStr.indexOf(')', i) + 1;
		}
	}

	public final int handleKey(int keyCode) {
		GameMain.mapKeyAction(keyCode);
		if (keyCode != 48) {
			if (keyCode == -7) {
				GameMain.controller.pageStack.removeElement(this);
			}
		}
		return -1000;
	}

	public final void paint(Graphics g) {
	}

	public final int[] handlePointer(int[] point) {
		if (point == null) {
			return point;
		}
		if (GameMain.handleMenuTap(this)) {
			return null;
		}
		if (GameMain.inRect(point, GameMain.screenWidth - 20, 20 - (GameMain.frameCount % 4), 20, 20)) {
			handleKey(50);
			return null;
		} else if (GameMain.inRect(point, GameMain.screenWidth - 20, (GameMain.screenHeight - 20) + (GameMain.frameCount % 4), 20, 20)) {
			handleKey(56);
			return null;
		} else {
			return point;
		}
	}

	public final byte getType(Vector vector) {
		return (byte) 0;
	}
}
