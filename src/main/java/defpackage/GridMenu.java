/*
 * Turns one markup string into a grid of formatted cells, then moves a selection over it, scrolls
 * it, paints it, and sends the chosen cell's command. parseLayout must run first, because it sets
 * rows, cols, cells and colWidths, which every other method reads. paint recomputes headerOffset
 * and nudges scrollX/scrollY toward the selection on each call, and handlePointer hit-tests with
 * those values. Confirming or going back queues commandPrefix plus a command with
 * GameMain.enqueueMessage and removes this widget from the controller's pageStack.
 */
package defpackage;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 表格形式的选单画面
public final class GridMenu implements Widget
{
	// 行列数、格内容、列宽
	private int cols;
	/**
	 * Filled once by parseLayout; the grid never changes size after that.
	 */
	private int rows;
	private MarkupText[][] cells;
	private int[] colWidths;
	/**
	 * Starts at the font height and grows to the tallest cell's lineHeight while parsing.
	 */
	private int rowHeight;
	/**
	 * 'l', 'r' or 'c'; anything other than 'r' or 'c' leaves cells at the left edge of their
	 * column.
	 */
	private char align;
	/**
	 * When set, FIRE sends the first command in the selected row, and the highlight spans the
	 * whole row.
	 */
	private boolean rowMode;
	private MarkupText header;
	// 捲动位移
	private int scrollX;
	/**
	 * scrollY stays at or below 0 when scrolling up, so the grid only ever shifts upward.
	 */
	private int scrollY;
	// 指令前缀、底部功能键显示
	private String commandPrefix = "";
	public String[] softKeyLabels;
	/**
	 * Linear cell index, row * cols + column; for example, with cols 3, 7 is row 2, column 1.
	 */
	private int selected;
	// 窗口底色
	private int background = - 1;
	private int totalWidth;
	private boolean noFocus;
	private boolean noFirst;
	/**
	 * Written by paint and read by handlePointer, so touch hit-tests use the last painted header
	 * height.
	 */
	public int headerOffset;
	private boolean drawLines;

	// 初始化
	public GridMenu()
	{
		rowHeight = GameMain.fontHeight;
		align = 'l';
		noFocus = false;
		noFirst = false;
		drawLines = true;
	}

	public final boolean parseLayout(String markup)
	{
		// Options are the parenthesised tags between index 6 and the first '>'. The loop ends when
		// indexOf finds no further ')' and pos becomes 0.
		int parenEnd = markup.indexOf('>');
		int pos = 6;
		while (pos > 0 && pos < parenEnd)
		{
			if (markup.startsWith("(c:", pos) )
			{
				String tmp = markup.substring(pos + 3, markup.indexOf(')', pos) );
				int sep = tmp.indexOf( '|');
				softKeyLabels = CommandHandler.splitTags(tmp.substring(0, sep), tmp.substring(sep + 1));
			}
			else if (markup.startsWith("(cells:", pos) )
			{
				// (cells:R*C) allocates the grid and gives every column two wide characters of
				// width, so (spl:) and (noFirst) only work when they come after it.
				String tmp = markup.substring(pos + 7, markup.indexOf(")", pos) );
				int sep = tmp.indexOf('*');
				rows = Integer.parseInt(tmp.substring(0, sep) );
				cols = Integer.parseInt(tmp.substring(sep + 1) );

				cells = new MarkupText[rows][cols];
				colWidths = new int[cols];
				for (int k = 0; k < colWidths.length; k++)
					colWidths[k] = GameMain.wideCharWidth * 2;
			}
			else if (markup.startsWith("(x:", pos) )
				commandPrefix = markup.substring(pos + 3, markup.indexOf(')', pos) );
			else if (markup.startsWith("(sel:", pos) )
			{
				// The value is clamped with the rows and cols read so far.
				selected = Integer.parseInt(markup.substring(pos + 5, markup.indexOf(")", pos) ) );
				if (selected > rows * cols - 1)
					selected = rows * cols - 1;
			}
			else if (markup.startsWith("(align:", pos) )
				align = markup.charAt(pos + 7);
			else if (markup.startsWith("(spl:", pos) )
			{
				String tmp = markup.substring(pos + 5, markup.indexOf(")", pos) );
				int sep = tmp.indexOf('*');
				int column = Integer.parseInt(tmp.substring(0, sep) );
				int halfCells = Integer.parseInt(tmp.substring(sep + 1) );
				// The width is given in half wide-characters; for example, wideCharWidth 12 and 3
				// halves give 18 pixels.
				colWidths[column] = GameMain.wideCharWidth * halfCells / 2;
			}
			else if (markup.startsWith("(row)", pos) )
				rowMode = true;
			else if (markup.startsWith("(noFocus)", pos) )
				noFocus = true;
			else if (markup.startsWith("(noFirst)", pos) )
			{
				noFirst = true;
				// Only a selection left at 0 is pushed down one row; any other preset index is
				// kept as it is.
				if (selected == 0)
					selected += cols; // 首行不可选取
			}
			else if (markup.startsWith("(noline)", pos) )
				drawLines = false;
			else if (markup.startsWith("(bg)", pos) )
				background = 0; // as MenuPage's (bg): no background
			pos = markup.indexOf(")", pos) + 1;
		}

		// A layout without a (cells:) tag yields false and builds nothing.
		if (cols == 0 || rows == 0)
			return false; // 未设置行列数就放弃

		// 计算整体宽度
		totalWidth = 0;
		for (int k = 0; k < colWidths.length; k++)
			totalWidth += colWidths[k];
		// 计算offset坐标，令资料置中
		if (totalWidth < GameMain.screenWidth)
			scrollX = GameMain.screenWidth / 2 - totalWidth / 2;

		int dataStart = parenEnd + 1;
		// Unless the data opens with "|[", the text up to the first '|' becomes the header.
		// dataStart then points at that '|', so the rows are read from there.
		if (! markup.startsWith("|[", parenEnd + 1) ) // 取得|之前的标题
		{
			// 取得第1|之前的标题
			dataStart = markup.indexOf("|", dataStart);
			// break down to title
			header = new MarkupText();
			// Both flags are cleared before formatting, so header and cells start without
			// carried-over styling.
			MarkupText.charStyleActive = false;
			MarkupText.gradientActive = false;
			header.formatMarkup(markup.substring(parenEnd + 1, dataStart), 0, 1000, '9', '9'); // 无断行
		}

		// 取出所有内容列
		GameMain.instance.setTokens(markup, dataStart, "/");
		Vector rowStrings = new Vector();
		String rowStr;
		while ( (rowStr = GameMain.instance.nextToken() ) != null)
			rowStrings.addElement(rowStr);

		// 所有格内容
		MarkupText.charStyleActive = false;
		MarkupText.gradientActive = false;

		// Extra rows beyond the declared count are ignored, and missing rows leave their cells
		// null.
		for (int rowIndex = 0; rowIndex < rows && rowIndex < rowStrings.size(); rowIndex++)
		{
			rowStr = (String)  rowStrings.elementAt(rowIndex);
			if (rowStr.length() > 0)
			{
				int cellIndex = 0;
				// 以|分隔各格
				GameMain.instance.setTokens(rowStr, 1, "|");
				String cellStr;
				while ( (cellStr = GameMain.instance.nextToken() ) != null)
				{
					// An empty token still advances cellIndex, which leaves that cell null, so a
					// column can be skipped.
					if (cellStr.length() > 0)
					{
						MarkupText cell = new MarkupText();
						// [..]内为选取时送出的指令
						if (cellStr.charAt(0) == '[')
						{
							// The bracketed prefix is kept as the command sent on confirm, and
							// only the text after ']' is displayed.
							int close = cellStr.indexOf(']');
							cell.sourceText = cellStr.substring(1, close);
							cellStr = cellStr.substring(close + 1);
						}
						cell.formatMarkup(cellStr, 0, 1000, '9', '9');
						cells[rowIndex][cellIndex] = cell;

						// 假如格高超过行高，让行高加大
						if (rowHeight < cell.lineHeight)
							rowHeight = cell.lineHeight;
					}
					if (++cellIndex >= cols)
						break;
				}
			}
		}

		// Without a (c:) tag, default ok/del soft-key labels are used.
		if (softKeyLabels == null)
			softKeyLabels = CommandHandler.splitTags("[]{ok}\u786e\u5b9a", "[]{del}\u8fd4\u56de");
		return true;
	}

	public final int handleKey(int keyCode)
	{
		int gameCode = GameMain.mapKeyAction(keyCode);

		if (gameCode == Canvas.UP) // 方向键上
		{
			// For example, with rows 4 and cols 3, UP from index 1 wraps to 1 + 9 = 10, the same
			// column in the last row.
			if (selected >= cols) // 上移一行，否则绕到最末行
				selected -= cols;
			else
				selected += cols * (rows - 1);
			// 要跳过第一字段
			if (noFirst && selected < cols)
				selected += cols * (rows - 1);
		}
		else if (gameCode == Canvas.DOWN) // 朝下捲动
		{
			// From the last row, DOWN wraps to the same column in row 0, which noFirst then moves
			// on to row 1.
			if (selected < cols * (rows - 1))
				selected += cols;
			else
				selected = selected % cols;
			// 要跳过第一字段
			if (noFirst && selected < cols)
				selected += cols;
		}
		else if (gameCode == Canvas.LEFT) // 左
		{
			selected--;
			// LEFT from cell 0 wraps to the last cell, and RIGHT from the last cell wraps back to
			// 0.
			if (selected < 0)
				selected = cols * rows - 1;
			// 要跳过第一字段
			if (noFirst && selected < cols)
				selected += cols * (rows - 1);
		}
		else if (gameCode == Canvas.RIGHT) // 右
		{
			selected++;
			if (selected > cols * rows - 1)
				selected = 0;
			// 要跳过第一字段
			if (noFirst && selected < cols)
				selected += cols;
		}
		else if (keyCode == - 7) // 返回
		{
			// Going back sends the prefix followed by "?" rather than a cell command.
			GameMain.enqueueMessage(commandPrefix + "?");
			GameMain.controller.pageStack.removeElement(this);
		}
		else if (gameCode == Canvas.FIRE || keyCode == - 6) // 确认 > ok，要用key code
		{
			if (rowMode) // 取得该行第一个有指令的格
			{
				// Rows without any command cell send nothing, and the page stays open.
				int r = selected / cols;
				for (int k = 0; k < cells[r].length; k++)
				{
					if (cells[r][k] != null && cells[r][k].sourceText != null)
					{
						GameMain.enqueueMessage(commandPrefix + cells[r][k].sourceText);
						GameMain.controller.pageStack.removeElement(this);
						break;
					}
				}
			}
			else if (cells[selected / cols][selected % cols] != null && cells[selected / cols][selected % cols].sourceText != null)
			{
				GameMain.enqueueMessage(commandPrefix + cells[selected / cols][selected % cols].sourceText);
				GameMain.controller.pageStack.removeElement(this);
			}
		}

		// Every key returns the same -1000, whether or not it was handled.
		return - 1000;
	}

	public final int[] handlePointer( int[] coordinates )
	{
		// The soft keys, then 20-pixel corner zones acting as UP and DOWN, are tested before the
		// cells, so they take priority. Every path returns null.
		if (coordinates != null)
		{
			// 碰触确认
			if (GameMain.inLeftSoftKey(coordinates) )
			{
				GameMain.dragPos = null;
				this.handleKey(- 6);
				return null;
			}
			// 碰触关闭
			else if (GameMain.inRightSoftKey(coordinates) )
			{
				GameMain.dragPos = null;
				this.handleKey(- 7);
				return null;
			}
			// 碰触右上角
			else if (GameMain.inRect(coordinates, GameMain.screenWidth - 20, 0, 20, 20) )
			{
				this.handleKey(GameMain.instance.getKeyCode(Canvas.UP) );
				GameMain.dragPos = null;
				return null;
			}
			// 碰触右下角
			else if (GameMain.inRect(coordinates, GameMain.screenWidth - 20, GameMain.screenHeight - 30, 20, 20) )
			{
				this.handleKey(GameMain.instance.getKeyCode(Canvas.DOWN) );
				GameMain.dragPos = null;
				return null;
			}
			else
			{

				int y = headerOffset;
				int x;
				for (int r = 0; r < cells.length; r++)
				{
					for (int k = 0; k < cells[r].length; k++)
					{
						// A row hidden by noFirst can't be touched.
						if (cells[r][k] == null || noFirst && r == 0)
							continue;
						x = scrollX + columnOffset(k);
						if (align == 'r') // 重新计算置右位置
							x += colWidths[k] - cells[r][k].lineWidth;
						else if (align == 'c') // 重新计算置中位置
							x += colWidths[k] / 2 - cells[r][k].lineWidth / 2;
						// The hit area is the cell's text width at its aligned position, not the
						// full column width.
						if (GameMain.inRect(coordinates, x, scrollY + y, cells[r][k].lineWidth, rowHeight) )
						{
							// A first tap moves the selection, and a second tap on the same cell
							// confirms it like FIRE.
							if (selected != r * cols + k)
								// 第一择碰触到另一字，就移过去
								selected = r * cols + k;
							else
								// 第二择碰触选取，同键盘ok
								this.handleKey(- 6);
							return null;
						}
					}
					y += rowHeight;
				}
			}
		}
		return null;
	}

	public final byte getType(Vector infoLines)
	{
		// Always 0 here; the infoLines argument is not read.
		return 0;
	}

	/**
	 * Each call moves the view 16 pixels at most, so a far selection scrolls into view over
	 * several paints.
	 */
	private void scrollToSelection(int x, int y)
	{
		// 校正X轴捲动
		if (x < 0)
		{
			scrollX += 16;
			if (scrollX > 0)
				scrollX = 0;
		}
		else if (x + colWidths[selected % cols] > GameMain.screenWidth)
			scrollX -= 16;

		// 校正Y轴捲动
		int topLimit = (header != null ? header.lineHeight : 0) + (noFirst ? rowHeight : 0);
		if (y <= topLimit)
		{
			scrollY += 16;
			if (scrollY > 0)
				scrollY = 0;
		}
		// The bottom 22 pixels are kept for the soft-key labels.
		if (y + rowHeight > GameMain.screenHeight - 22)
			scrollY -= 16;
	}

	private int columnOffset(int columnIndex)
	{
		// 前几列宽度之和
		int xoffset = 0;

		// x坐标
		for (int col = 0; col < columnIndex; col++)
			xoffset += colWidths[col];

		return xoffset;
	}

	public final void paint(Graphics g)
	{
		//底色
		if (background == - 1)
			GameMain.instance.drawTiledBackground(g, "tou7", 0, 0,
									   GameMain.screenWidth, GameMain.screenHeight);

		int xoffset = 0, yoffset = 0;

		// 校正捲动
		headerOffset = header != null ? header.lineHeight : 0;
		// The selection's on-screen position comes from its column offset and row, shifted by the
		// current scroll.
		xoffset = columnOffset(selected % cols);
		yoffset = rowHeight * (selected / cols) + headerOffset;
		xoffset += scrollX;
		yoffset += scrollY;
		scrollToSelection(xoffset, yoffset);

		// 标题
		if (header != null && scrollY >= - headerOffset)
			header.drawText(g, 57, scrollX, scrollY, false);

		// 计算可显示的行数
		int visibleRows = 0;
		// Counts the rows that fit above screenHeight - 22. For example, with scrollY 0, header
		// 20, rowHeight 20 and screen 160, the limit is 138; count 6 reaches 140, so it drops back
		// to 5.
		for (visibleRows = 0; visibleRows <= rows; visibleRows++)
		{
			if (scrollY + headerOffset + rowHeight * visibleRows > GameMain.screenHeight - 22)
			{
				visibleRows--;
				break;
			}
		}
		if (visibleRows > rows)
			visibleRows = rows;

		// 选框
		if (!noFocus)
		{
			int offsetx = columnOffset(selected % cols);
			offsetx += scrollX;
			yoffset = rowHeight * (selected / cols) + headerOffset;
			yoffset += scrollY;

			// The highlight is skipped when the selected row lies beyond the visible row count.
			if (yoffset < scrollY + headerOffset + rowHeight * visibleRows)
			{
				g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
				g.setColor(0x21849C);

				// 选中一格
				if (rowMode) // 整行
					g.fillRect(scrollX, yoffset, totalWidth, rowHeight);
				else // 单格
					g.fillRect(offsetx, yoffset, colWidths[selected % cols], rowHeight);
			}
		}
		// 画内格线条
		if (drawLines)
		{
			g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
			g.setColor(0xffffff);
			// 画横线
			yoffset = scrollY + headerOffset;

			// visibleRows + 1 horizontal lines and cols + 1 vertical lines enclose the visible
			// cells.
			for (int line = 0; line <= visibleRows; line++)
				g.drawLine(scrollX, yoffset + rowHeight * line, scrollX + totalWidth, yoffset + rowHeight * line);
			// 画直线
			for (int k = 0; k <= cols; k++)
				g.drawLine(scrollX + columnOffset(k), yoffset, scrollX + columnOffset(k), yoffset + rowHeight * visibleRows);
		}

		// 所有格内容
		yoffset = headerOffset;
		int r = 0;
		for (; r < cells.length; r++)
		{
			for (int k = 0; k < cells[r].length; k++)
			{
				if (cells[r][k] == null)
					continue;

				xoffset = scrollX + columnOffset(k);
				if (align == 'r') // 重新计算置右位置
					xoffset += colWidths[k] - cells[r][k].lineWidth;
				else if (align == 'c') // 重新计算置中位置
					xoffset += colWidths[k] / 2 - cells[r][k].lineWidth / 2;
				cells[r][k].drawText(g, 57, xoffset, scrollY + yoffset, false);

			}
			yoffset += rowHeight;

			// Drawing stops after visibleRows rows counted from row 0, whatever the scroll.
			if (header != null ? yoffset >= rowHeight * visibleRows + header.lineHeight : yoffset >= rowHeight * visibleRows)
				break;
		}

		// 显示更多箭头
		if (scrollY < 0)
			GameMain.instance.drawMiniIcon(g, GameMain.screenWidth - 10, GameMain.frameCount % 4, 2);
		// The down arrow shows when the loop above stopped before the last row.
		if (r < cells.length - 1) // 可再显示时箭头
			GameMain.instance.drawMiniIcon(g, GameMain.screenWidth - 10, GameMain.screenHeight - 30 - GameMain.frameCount % 4, 3);

		// 底部功能键显示
		if (softKeyLabels != null)
			GameMain.instance.drawSoftLabels(g, softKeyLabels[1], softKeyLabels[3], false);
	}
}
