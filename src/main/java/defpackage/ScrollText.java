/*
 * ScrollText holds a list of MarkupText lines and draws them as a vertical scroll. layoutText
 * splits a string into lines of a given width and appends them. paint tiles a background below
 * offsetY and draws lines from there downward until the screen is filled.
 */
package defpackage;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 滚动文本显示类
 *
 */
public final class ScrollText {

	public int offsetY;//滚动坐标

	public MarkupText currentItem;//当前显示的行内容

	public Vector items = new Vector();//全部行内容的向量对象

	/**
	 * 绘制当前整屏数据到画布
	 * @param g 画布
	 */
	public final void paint(Graphics g) {
		GameMain.instance.drawTiledBackground(g, "tou5", 0, offsetY,GameMain.screenWidth,GameMain.screenHeight - offsetY);
		int y = 0;
		int i = 0;
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		// Drawing stops once the lines stacked so far reach the bottom of the screen, so lines
		// further down are never drawn.
		while (y < GameMain.screenHeight - offsetY && i < items.size()) {
			currentItem = (MarkupText) items.elementAt(i);
			currentItem.drawText(g, 0, 0, offsetY + y, false);
			y += currentItem.lineHeight;
			i++;
		}
	}

	/**
	 * 将字符串数据附加到当前行内容中
	 * @param data 需要附加的数据
	 * @param currentColor 颜色
	 * @param width 宽度
	 */
	public final int layoutText(String data, char currentColor, int width) {
		// The MarkupText style flags are static and shared, so they are reset before each new
		// layout.
		MarkupText.outlineText = false;
		MarkupText.gradientEnabled = false;
		int startPos = 0;
		int length = 0;
		char baseColor = currentColor;
		MarkupText.charStyleActive = false;
		MarkupText.gradientActive = false;
		while (startPos < data.length()) {
			MarkupText textItem = new MarkupText();
			// formatMarkup returns the index after the text it laid out, which drives the loop;
			// the colour reached so far, MarkupText.styleChar, carries into the next line.
			startPos = textItem.formatMarkup(data, startPos, width, currentColor,
					baseColor);
			currentColor = MarkupText.styleChar;
			length += textItem.lineHeight;
			items.addElement(textItem);
		}
		// Returns the summed height of the lines added by this call, not of all items.
		return length;
	}

}
