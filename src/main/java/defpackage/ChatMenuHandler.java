/*
 * Shows a page of read-only text split into up to four tabs. parseTags reads options from the tag
 * header and wraps each body part into MarkupText lines for one tab. paint draws the current tab
 * from firstVisible and records lastVisible, which handleKey checks so DOWN stops once the last
 * line is shown.
 */
package defpackage;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ChatMenuHandler implements Widget {
	// The mission list: up to four tabs of wrapped text lines. '0' shows the next tab, up and down
	// (or the arrows at the right edge) scroll it, the right soft key closes the page.
	public Vector[] tabs = new Vector[4];
	public String[] tabNames = new String[4];
	public int tabCount;
	public int selectedTab;
	public int firstVisible;
	public int lastVisible;
	public MarkupText header = new MarkupText();
	public int listTop = GameMain.fontHeight + 15;

	public ChatMenuHandler() {
		tabs[0] = new Vector();
		tabs[1] = new Vector();
		tabs[2] = new Vector();
		tabs[3] = new Vector();
	}

	/**
	 * Scans options as "(key:value)" from index 8 up to the header end. If no ')' follows, indexOf
	 * returns -1, i becomes 0 and the loop stops.
	 */
	public final void parseTags(String tagStr) {
		int blockEnd = CommandHandler.findTagEnd(tagStr);
		int i = 8;
		while (i > 0 && i < blockEnd) {
			if (tagStr.startsWith("(t:", i)) {
				selectedTab = Integer.parseInt(tagStr.substring(i + 3, tagStr.indexOf(')', i)));
			} else if (tagStr.startsWith("(name:", i)) {
				header.formatMarkup(tagStr.substring(i + 6, tagStr.indexOf(')', i)), 0, 1000, '1', '1');
			}
			i = tagStr.indexOf(')', i) + 1;
		}
		// Body: up to four tabs split by GS, each "name|text"; SUB breaks a line, as in the other
		// pages. (t:N) is the tab shown first.
		GameMain.instance.setTokens(tagStr, blockEnd + 1, "\u001d");
		String part;
		// tabCount is never reset, so a second call appends after the existing tabs, up to four in
		// total.
		while (tabCount < 4 && (part = GameMain.instance.nextToken()) != null) {
			int bar = part.indexOf('|');
			// A part without '|' gets an empty name, and bar + 1 = 0 keeps the whole part as text.
			tabNames[tabCount] = bar < 0 ? "" : part.substring(0, bar);
			String text = part.substring(bar + 1);
			MarkupText.charStyleActive = false;
			MarkupText.gradientActive = false;
			for (int pos = 0; pos < text.length();) {
				MarkupText line = new MarkupText();
				pos = line.formatMarkup(text, pos, GameMain.screenWidth - 30, '9', '9');
				tabs[tabCount].addElement(line);
			}
			tabCount++;
		}
		// An out-of-range (t:N), such as 3 with two tabs, falls back to tab 0.
		if (selectedTab < 0 || selectedTab >= tabCount) {
			selectedTab = 0;
		}
	}

	public final int handleKey(int keyCode) {
		int action = GameMain.mapKeyAction(keyCode);
		if (keyCode == Canvas.KEY_NUM0) {
			if (tabCount > 0) {
				// Wraps around past the last tab, and every press of 0 resets the scroll to the
				// top.
				selectedTab = (selectedTab + 1) % tabCount;
			}
			firstVisible = 0;
		} else if (keyCode == -7) {
				GameMain.controller.pageStack.removeElement(this);
		} else if (action == Canvas.UP) {
			if (firstVisible > 0) {
				firstVisible--;
			}
		} else if (action == Canvas.DOWN) {
			if (lastVisible < tabs[selectedTab].size() - 1) {
				firstVisible++;
			}
		}
		return -1000;
	}

	// Drawn as ChannelMenu: the tabs over a framed list, the name below, the arrows where
	// handlePointer looks for them.
	public final void paint(Graphics g) {
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		GameMain.instance.drawTiledBackground(g, "tou5", 0, 0, GameMain.screenWidth, GameMain.screenHeight);
		int tabHeight = GameMain.fontHeight + 4;
		// With no tabs the divisor is 1 instead of 0, and the empty tabs[0] is drawn.
		int tabWidth = (GameMain.screenWidth - 10) / (tabCount > 0 ? tabCount : 1);
		for (int tab = 0; tab < tabCount; tab++) {
			int tabX = 5 + tab * tabWidth;
			int up = tab == selectedTab ? 5 : 0;
			GameMain.instance.drawPanel(g, tabX, this.listTop - tabHeight - 1 - up, tabWidth + 1, tabHeight + up, 2);
			g.setClip(tabX, this.listTop - tabHeight - 1 - up, tabWidth, tabHeight + up);
			g.setColor(tab == selectedTab ? 0xffff00 : 0xffffff);
			g.drawString(tabNames[tab], tabX + (tabWidth - GameMain.font.stringWidth(tabNames[tab])) / 2, this.listTop - tabHeight + 2 - up, Graphics.TOP | Graphics.LEFT);
		}
		int listBottom = GameMain.screenHeight - this.listTop;
		GameMain.instance.drawPanel(g, 5, this.listTop - 4, GameMain.screenWidth - 10, listBottom - this.listTop + 6, 1);
		Vector lines = tabs[selectedTab];
		int drawY = 0;
		// Starting at firstVisible - 1 means lastVisible stays below firstVisible when no line
		// fits.
		this.lastVisible = this.firstVisible - 1;
		for (int index = this.firstVisible; index < lines.size(); index++) {
			MarkupText line = (MarkupText) lines.elementAt(index);
			// Only lines that fit fully inside the list area are drawn.
			if (drawY + line.lineHeight > listBottom - this.listTop) {
				break;
			}
			g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
			line.drawText(g, 48, 15, this.listTop + drawY, false);
			drawY += line.lineHeight;
			this.lastVisible = index;
		}
		GameMain.instance.drawPanel(g, 5, listBottom + 2, GameMain.screenWidth - 10, this.listTop - 5, 1);
		header.drawText(g, 49, (GameMain.screenWidth - header.lineWidth) / 2, listBottom + 5, false);
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		if (this.firstVisible > 0) {
			GameMain.instance.drawMiniIcon(g, GameMain.screenWidth - 15, 20 - (GameMain.frameCount % 4), 2);
		}
		if (this.lastVisible < lines.size() - 1) {
			GameMain.instance.drawMiniIcon(g, GameMain.screenWidth - 15, (GameMain.screenHeight - 20) + (GameMain.frameCount % 4), 3);
		}
	}

	public final int[] handlePointer(int[] point) {
		if (point == null) {
			return point;
		}
		if (GameMain.handleMenuTap(this)) {
			return null;
		}
		if (GameMain.inRect(point, GameMain.screenWidth - 20, 20 - (GameMain.frameCount % 4), 20, 20)) {
			handleKey(Canvas.KEY_NUM2);
			return null;
		} else if (GameMain.inRect(point, GameMain.screenWidth - 20, (GameMain.screenHeight - 20) + (GameMain.frameCount % 4), 20, 20)) {
			handleKey(Canvas.KEY_NUM8);
			return null;
		} else {
			return point;
		}
	}

	/**
	 * Returns 0 whatever lines it is given.
	 */
	public final byte getType(Vector lines) {
		return 0;
	}
}
