package defpackage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 單張雪碧圖資料，code為唯一代碼
public final class SpriteSheet
{
	public String code;

	public int frameWidth;
	public int frameHeight;

	public int frameTotal;
	public byte frameCount;
	public byte[] frameOffsets;
	public byte[] frameData;

	public Image image = null;

	public long lastUsed;

	// 最後一架繪出的貞號
	public int lastFrame;

	// 直接從byte[]中載入
	public SpriteSheet(byte[] sheet, String fileCode)
	{
		code = fileCode;
		frameWidth = sheet[2]  &0xff;
		frameHeight = sheet[3] &0xff;

		frameCount = sheet[6];
		frameOffsets = new byte[frameCount + 1];
		System.arraycopy(sheet, 7, frameOffsets, 0, frameCount + 1 );

		int delayLength = sheet[7 + frameCount] ;
		frameData = new byte[frameOffsets[frameCount] ];
		// Copies only delayLength bytes even though frameData is sized by the last offset; the
		// image data is taken to start right after those bytes, at 8 + frameCount + delayLength.
		System.arraycopy(sheet, 8 + frameCount, frameData, 0, delayLength );

		// 依代码最后一个字母更换调色盘
		char lastChar;
		int changeIndex;
		if ( (lastChar = code.charAt(code.length() - 1)) < 'A')
		{
			// 无需更改调色盘
		}
		else if (lastChar < 'A' || lastChar > 'Z')
		{
			if (lastChar < 0x61 || lastChar > 0x7a)
			{
				// 非英文字母，无需更改调色盘
			}
			else
			{
				// 更换调色盘（小写英文）
				changeIndex = (lastChar - (byte)0x61) + 1;

				byte[] imageSource;
				// The palette block is read 37 bytes into the image data; readBlock and writeBlock
				// must use the same offset so the recoloured block goes back where it came from.
				imageSource = ImageCodec.readChunk(sheet, 8 + frameCount + delayLength + 37);
				remapPalette(changeIndex, imageSource, ImageCodec.crcTable2);
				ImageCodec.appendChecksum(imageSource, sheet, imageSource.length, 8 + frameCount + delayLength + 37);
			}
		}
		else
		{
			// 更换调色盘（大写英文）
			changeIndex = (lastChar - (byte)0x41) + 1;

			byte[] imageSource;
			imageSource = ImageCodec.readChunk(sheet, 8 + frameCount + delayLength + 37);
			remapPalette(changeIndex, imageSource, ImageCodec.ArmorTable);
			ImageCodec.appendChecksum(imageSource, sheet, imageSource.length, 8 + frameCount + delayLength + 37);
		}

		image = Image.createImage(sheet, 8 + frameCount + delayLength, sheet.length - (8 + frameCount + delayLength) );
		// 计算图像中包含的架数
		frameTotal = image.getWidth() / frameWidth;
		lastUsed = GameMain.frameCount;
	}

	private static void remapPalette(int changesIndex, byte[] imageSource, int[][] palette)
	{
		// 将与基础调色盘（palette[0]）相符的RGB颜色，替换为指定调色盘中同位置的颜色
		for (int cIndex = 0x04; cIndex < imageSource.length; cIndex += 3)
		{
			int imageColor = ( (0xff & imageSource[cIndex]) << 16 | (0xff & imageSource[cIndex + 1]) << 8 | 0xff & imageSource[cIndex + 2]);
			for (int colorIndex = 0; colorIndex < palette[0].length; colorIndex++)
			{
				if (imageColor == palette[0][colorIndex] )
				{
					// 写入更换后的颜色
					if (palette.length > changesIndex)
					{
						imageSource[cIndex] = (byte)((palette[changesIndex] [colorIndex] &0xff0000) >> 16);
						imageSource[cIndex + 1] = (byte)((palette[changesIndex] [colorIndex] &0xff00) >> 8);
						imageSource[cIndex + 2] = (byte)(palette[changesIndex] [colorIndex] &0xff);
					}
					break;
				}
			}
		}
	}


	public final void drawFrame(Graphics g, int cx, int cy, int dd, int factor)
	{
		// 设定图像剪切范围
		g.setClip(cx + 8 - frameWidth / 2, cy - frameHeight, frameWidth, frameHeight);

		// 决定绘画画框
		if (dd < frameCount)
		{
			// 若动作序列为空，就不绘画
			if ((frameOffsets[dd + 1] - frameOffsets[dd]) == 0)
				return;
			// factor cycles through the action's frame list, e.g. offsets 3 and 6 with factor 7
			// give frameData[3 + 7 % 3] = frameData[4].
			dd = frameData[frameOffsets[dd] + factor % (frameOffsets[dd + 1] - frameOffsets[dd])] & 0xff;
			lastFrame = dd;

			// 画框值255表示不绘画
			if ( (dd &0xff) < 0xff)
			{
				// 128以上为水平翻转的画框
				if (dd >= 128)
				{
					dd -= 128;
					cx = cx + 8 - frameWidth / 2;
					GameMain.drawRegion(g, image, dd * frameWidth, 0, frameWidth, frameHeight, 2, cx, cy - frameHeight, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					// Moves the whole strip left so that frame dd lands inside the clip set above;
					// only that frame shows.
					cx = cx + 8 - frameWidth / 2 - dd * frameWidth;
					g.drawImage(image, cx, cy - frameHeight, Graphics.TOP | Graphics.LEFT);
				}
			}
			else
			{
				// A 255 frame draws nothing, so the clip is reset for later drawing.
				g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
			}
		}
		else // 特殊动作编号，改用对应的动作
		{

			if (dd == 10)
				drawFrame(g, cx, cy, 4, factor); // 改用动作4
			else if (dd == 11)
				drawFrame(g, cx, cy, 6, factor); // 改用动作6
			else
				; // 其他动作编号不绘画
		}
	}

	public final void drawClipped(Graphics g, int cx, int cy, int dd, int factor, int mx, int mw)
	{
		// 设定图像剪切范围
		int px = cx;
		int sx = px, sw = frameWidth;
		// Narrows the clip to the window [mx, mx + mw); a negative width becomes 0 so nothing is
		// drawn.
		if (cx <= mx)
		{
			sw = px + frameWidth - mx;
			if (sw < 0)
				sw = 0;
			sx = mx;
		}
		if (cx > mx + mw - frameWidth)
			sw = mx + mw - px;
		// The clip height is fixed at 24 and does not follow frameHeight.
		g.setClip(sx, cy - frameHeight, sw, 24);


		// 预设画框
		byte Sindex = frameData[0];
		// 决定绘画画框
		if (dd < frameCount)
		{
			// 若动作序列为空，就不绘画
			if ( (frameOffsets[dd + 1] - frameOffsets[dd]) == 0)
				return;

			Sindex = frameData[frameOffsets[dd] + factor % (frameOffsets[dd + 1] - frameOffsets[dd])];
		}

		// 画框值255表示不绘画
		if ( (Sindex &0xff) < 0xff)
		{
			cx = cx + -frameWidth * Sindex;
			g.drawImage(image, cx, cy, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	public final void drawToItem(Graphics g, ButtonFactory pro, int ox, int oy, int factor)
	{

		lastUsed = GameMain.frameCount;

		pro.spriteWidth = frameWidth;
		pro.spriteHeight = frameHeight;

		// 绘画动画
		drawFrame(g, ox, oy, pro.facing, factor);
	}

	/**
	 * Even dd draws frame dd/2 as is and odd dd draws frame (dd-1)/2 mirrored, so a sheet with
	 * frameTotal frames accepts indexes below frameTotal*2.
	 */
	public final void drawIndexed(Graphics g, int cx, int cy, int dd, boolean isInMap)
	{
		// 设定图像剪切范围
		g.setClip(cx, cy - frameHeight / 2, frameWidth, frameHeight);

		// 决定绘画画框
		if (dd < frameTotal * 2 &&
			(! ("53".equals(code) || "54".equals(code)) || dd < 24 || isInMap))
		{
			if (dd % 2 == 1) // 奇数需水平翻转
				GameMain.drawRegion(g, image, frameWidth * ( (dd - 1) / 2), 0, frameWidth, frameHeight, 2,
								   cx, cy, Graphics.VCENTER | Graphics.LEFT);
			else // 偶数
				g.drawImage(image, cx - frameWidth * (dd / 2), cy,
							Graphics.VCENTER | Graphics.LEFT);
		}
		else  // 超出本图的画框
		{
			// Sheets "53" and "54" continue from index 24 in a sheet coded "a" + code; index 24 of
			// the main sheet becomes index 0 of the extra sheet.
			if ("53".equals(code) || "54".equals(code) || code.indexOf("53") == 0 || code.indexOf("54") == 0)
			{
				// 改用附加的图像
				SpriteSheet sp = ButtonFactory.loadEntry("a" + code);
				if (sp != null && sp.frameTotal * 2 > dd - 24) // 检查是否出界
					sp.drawIndexed(g, cx, cy, dd - 24, false);
			}
			else
			{
				SpriteSheet sp = ButtonFactory.loadEntry("14");
				// Other sheets fall back to frame 0 of sheet "14" and log the name and index that
				// were asked for.
				sp.drawIndexed(g, cx, cy, 0, false);
				GameMain.pendingLines.addElement("<msg>ch name " + code + " index " + dd);
			}
		}
		// 回复系统设定图像剪切范围
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);


	}
}
