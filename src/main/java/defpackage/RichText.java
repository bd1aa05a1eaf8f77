/*
 * Builds one line of text out of pieces placed side by side. addSegment and addItem append pieces
 * and keep the tallest piece height and a running total width. drawAll then draws the pieces left
 * to right, each centred vertically within that height. Only addSegment counts pieces in
 * itemCount, and toString joins the text of the TextBlock pieces alone.
 */
package defpackage;

import javax.microedition.lcdui.Graphics;

public final class RichText {
	/**
	 * Each add copies the array into one slot longer, so adding n pieces costs O(n²).
	 */
	public final void addSegment(TextBlock textBlock) {
		if (this.items == null) {
			this.items = new Object[1];
			this.items[0] = textBlock;
			this.maxHeight = textBlock.height;
			// The extra 2 matches drawAll, which steps one pixel before each TextBlock and one
			// after it.
			this.totalWidth = textBlock.width + 2;
			this.itemCount = 1;
		} else {
			Object objs[] = new Object[this.items.length + 1];
			System.arraycopy(this.items, 0, objs, 0, this.items.length);

			objs[this.items.length] = textBlock;
			if (this.maxHeight < textBlock.height) {
				this.maxHeight = textBlock.height;
			}

			this.totalWidth += textBlock.width + 2;
			this.items = objs;
			this.itemCount++;
		}
	}

	public final void addItem(MarkupText markupText) {
		if (this.items == null) {
			this.items = new Object[1];
			this.items[0] = markupText;
			this.maxHeight = markupText.lineHeight;
			// MarkupText pieces get no padding and leave itemCount unchanged.
			this.totalWidth = markupText.lineWidth;
		} else {
			Object objs[] = new Object[this.items.length + 1];
			System.arraycopy(this.items, 0, objs, 0, this.items.length);
			objs[this.items.length] = markupText;
			if (this.maxHeight < markupText.lineHeight) {
				this.maxHeight = markupText.lineHeight;
			}

			this.totalWidth += markupText.lineWidth;
			this.items = objs;
		}
	}

	public final void drawAll(Graphics graphics, int x, int y, int selectedIndex,
			boolean lineMode) {
		// Both counts equal 1 only when the sole item came from addSegment, so the cast is sound.
		// A 'c' alignment ignores x and centres on the screen.
		if (this.items.length == 1 && this.itemCount == 1) {
			TextBlock textBlock = (TextBlock) this.items[0];
			if (textBlock.align == 'c') {
				x = GameMain.screenWidth / 2 - textBlock.width / 2;
			}

			// For example, maxHeight 20 and a block height of 12 draw the block at y + 4.
			textBlock.paint(graphics, x, y + this.maxHeight / 2
					- textBlock.height / 2, selectedIndex, lineMode);
		} else {
			for (int i = 0; i < this.items.length; ++i) {
				if (this.items[i] instanceof MarkupText) {
					MarkupText markupText = ((MarkupText) this.items[i]);
					// Each piece is centred vertically on maxHeight; x advances past each piece.
					markupText.drawText(graphics, 57, x,
							y + this.maxHeight / 2 - markupText.lineHeight / 2,
							false);
					x += markupText.lineWidth;
				} else {
					TextBlock textBlock = (TextBlock) this.items[i];
					++x;
					textBlock.paint(graphics, x,
							y + this.maxHeight / 2 - textBlock.height / 2,
							selectedIndex, lineMode);
					x += textBlock.width + 1;
				}
			}
		}
	}

	public final String toString() {
		// A line made only of MarkupText pieces has itemCount 0 and returns an empty string.
		if (this.itemCount > 0) {
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < this.items.length; ++i) {
				if (this.items[i] instanceof TextBlock) {
					TextBlock textBlock = (TextBlock) this.items[i];
					sb.append(textBlock.toString());
				}
			}

			return sb.toString();
		} else {
			return "";
		}
	}

	/**
	 * Holds TextBlock and MarkupText pieces in display order. It stays null until the first add.
	 */
	public Object[] items;
	public int itemCount;
	public int maxHeight;
	public int totalWidth;
}
