package defpackage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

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

		int frameDataLength = sheet[7 + frameCount] ;
		frameData = new byte[frameOffsets[frameCount] ];
		// Copies only frameDataLength bytes even though frameData is sized by the last offset; the
		// image data is taken to start right after those bytes, at 8 + frameCount + frameDataLength.
		System.arraycopy(sheet, 8 + frameCount, frameData, 0, frameDataLength );

		// 依代码最后一个字母更换调色盘
		char lastChar;
		int paletteIndex;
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
				paletteIndex = (lastChar - 0x61) + 1;

				byte[] imageSource;
				// The palette block is read 37 bytes into the image data; readChunk and appendChecksum
				// must use the same offset so the recoloured block goes back where it came from.
				imageSource = ImageCodec.readChunk(sheet, 8 + frameCount + frameDataLength + 37);
				remapPalette(paletteIndex, imageSource, ImageCodec.suffixColors);
				ImageCodec.appendChecksum(imageSource, sheet, imageSource.length, 8 + frameCount + frameDataLength + 37);
			}
		}
		else
		{
			// 更换调色盘（大写英文）
			paletteIndex = (lastChar - 0x41) + 1;

			byte[] imageSource;
			imageSource = ImageCodec.readChunk(sheet, 8 + frameCount + frameDataLength + 37);
			remapPalette(paletteIndex, imageSource, ImageCodec.ArmorTable);
			ImageCodec.appendChecksum(imageSource, sheet, imageSource.length, 8 + frameCount + frameDataLength + 37);
		}

		image = Image.createImage(sheet, 8 + frameCount + frameDataLength, sheet.length - (8 + frameCount + frameDataLength) );
		// 计算图像中包含的架数
		frameTotal = image.getWidth() / frameWidth;
		lastUsed = GameMain.frameCount;
	}

	private static void remapPalette(int paletteIndex, byte[] imageSource, int[][] palette)
	{
		// 将与基础调色盘（palette[0]）相符的RGB颜色，替换为指定调色盘中同位置的颜色
		for (int pos = 0x04; pos < imageSource.length; pos += 3)
		{
			int imageColor = ( (0xff & imageSource[pos]) << 16 | (0xff & imageSource[pos + 1]) << 8 | 0xff & imageSource[pos + 2]);
			for (int colorIndex = 0; colorIndex < palette[0].length; colorIndex++)
			{
				if (imageColor == palette[0][colorIndex] )
				{
					// 写入更换后的颜色
					if (palette.length > paletteIndex)
					{
						imageSource[pos] = (byte)((palette[paletteIndex] [colorIndex] &0xff0000) >> 16);
						imageSource[pos + 1] = (byte)((palette[paletteIndex] [colorIndex] &0xff00) >> 8);
						imageSource[pos + 2] = (byte)(palette[paletteIndex] [colorIndex] &0xff);
					}
					break;
				}
			}
		}
	}


	public final void drawFrame(Graphics g, int x, int y, int index, int tick)
	{
		// 设定图像剪切范围
		g.setClip(x + 8 - frameWidth / 2, y - frameHeight, frameWidth, frameHeight);

		// 决定绘画画框
		if (index < frameCount)
		{
			// 若动作序列为空，就不绘画
			if ((frameOffsets[index + 1] - frameOffsets[index]) == 0)
				return;
			// tick cycles through the action's frame list, e.g. offsets 3 and 6 with tick 7
			// give frameData[3 + 7 % 3] = frameData[4].
			index = frameData[frameOffsets[index] + tick % (frameOffsets[index + 1] - frameOffsets[index])] & 0xff;
			lastFrame = index;

			// 画框值255表示不绘画
			if ( (index &0xff) < 0xff)
			{
				// 128以上为水平翻转的画框
				if (index >= 128)
				{
					index -= 128;
					x = x + 8 - frameWidth / 2;
					GameMain.drawRegion(g, image, index * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_MIRROR, x, y - frameHeight, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					// Moves the whole strip left so that frame index lands inside the clip set above;
					// only that frame shows.
					x = x + 8 - frameWidth / 2 - index * frameWidth;
					g.drawImage(image, x, y - frameHeight, Graphics.TOP | Graphics.LEFT);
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

			if (index == 10)
				drawFrame(g, x, y, 4, tick); // 改用动作4
			else if (index == 11)
				drawFrame(g, x, y, 6, tick); // 改用动作6
			else
				; // 其他动作编号不绘画
		}
	}

	public final void drawClipped(Graphics g, int x, int y, int action, int tick, int windowX, int windowWidth)
	{
		// 设定图像剪切范围
		int px = x;
		int clipX = px, clipWidth = frameWidth;
		// Narrows the clip to the window [windowX, windowX + windowWidth); a negative width becomes
		// 0 so nothing is drawn.
		if (x <= windowX)
		{
			clipWidth = px + frameWidth - windowX;
			if (clipWidth < 0)
				clipWidth = 0;
			clipX = windowX;
		}
		if (x > windowX + windowWidth - frameWidth)
			clipWidth = windowX + windowWidth - px;
		// The clip height is fixed at 24 and does not follow frameHeight.
		g.setClip(clipX, y - frameHeight, clipWidth, 24);


		// 预设画框
		byte frame = frameData[0];
		// 决定绘画画框
		if (action < frameCount)
		{
			// 若动作序列为空，就不绘画
			if ( (frameOffsets[action + 1] - frameOffsets[action]) == 0)
				return;

			frame = frameData[frameOffsets[action] + tick % (frameOffsets[action + 1] - frameOffsets[action])];
		}

		// 画框值255表示不绘画
		if ( (frame &0xff) < 0xff)
		{
			x = x + -frameWidth * frame;
			g.drawImage(image, x, y, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	public final void drawToItem(Graphics g, ButtonFactory actor, int x, int y, int tick)
	{

		lastUsed = GameMain.frameCount;

		actor.spriteWidth = frameWidth;
		actor.spriteHeight = frameHeight;

		// 绘画动画
		drawFrame(g, x, y, actor.facing, tick);
	}

	/**
	 * Even dd draws frame dd/2 as is and odd dd draws frame (dd-1)/2 mirrored, so a sheet with
	 * frameTotal frames accepts indexes below frameTotal*2.
	 */
	public final void drawIndexed(Graphics g, int x, int y, int frame, boolean isInMap)
	{
		// 设定图像剪切范围
		g.setClip(x, y - frameHeight / 2, frameWidth, frameHeight);

		// 决定绘画画框
		if (frame < frameTotal * 2 &&
			(! ("53".equals(code) || "54".equals(code)) || frame < 24 || isInMap))
		{
			if (frame % 2 == 1) // 奇数需水平翻转
				GameMain.drawRegion(g, image, frameWidth * ( (frame - 1) / 2), 0, frameWidth, frameHeight, Sprite.TRANS_MIRROR,
								   x, y, Graphics.VCENTER | Graphics.LEFT);
			else // 偶数
				g.drawImage(image, x - frameWidth * (frame / 2), y,
							Graphics.VCENTER | Graphics.LEFT);
		}
		else  // 超出本图的画框
		{
			// Sheets "53" and "54" continue from index 24 in a sheet coded "a" + code; index 24 of
			// the main sheet becomes index 0 of the extra sheet.
			if ("53".equals(code) || "54".equals(code) || code.indexOf("53") == 0 || code.indexOf("54") == 0)
			{
				// 改用附加的图像
				SpriteSheet extra = ButtonFactory.loadEntry("a" + code);
				if (extra != null && extra.frameTotal * 2 > frame - 24) // 检查是否出界
					extra.drawIndexed(g, x, y, frame - 24, false);
			}
			else
			{
				SpriteSheet fallback = ButtonFactory.loadEntry("14");
				// Other sheets fall back to frame 0 of sheet "14" and log the name and index that
				// were asked for.
				fallback.drawIndexed(g, x, y, 0, false);
				GameMain.pendingLines.addElement("<msg>ch name " + code + " index " + frame);
			}
		}
		// 回复系统设定图像剪切范围
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);


	}
}
