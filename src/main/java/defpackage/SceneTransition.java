/*
 * Draws a full-screen page on GameMain.controller.pageStack that animates a scene change. Each
 * paint draws one step of the effect chosen by type, then advances frame. The page removes itself
 * once its effect ends. Types 2, 4 and 6 shrink black bands, while 3, 5 and 7 grow them and then
 * put "<r>rombat" at the front of GameMain.pendingLines. Types 0 and 1 step through tiled
 * backgrounds. Type 1 hands off to a type 100 loading screen, which shows a note, a progress bar
 * and a map sprite until loadTicks passes 200; it then gives up and pushes type 0.
 */
package defpackage;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SceneTransition implements Widget {

	public SceneTransition(int queueType) {
		// These are defaults only; type is then overwritten, so it always equals queueType.
		this.type = 5;
		this.stepSize = 60;
		this.speed = 12;
		this.maxFrames = 5;
		this.loadTicks = 0;
		SceneTransition.instance = this;
		this.type = queueType;
		this.frame = 0;
		this.loadTicks = 0;
		if (queueType == 100) {
			int mapCode;
			// The code's last digit decides the name: 1080 gives "108", and 1123 gives "112"
			// followed by 'c'.
			if ((mapCode = this.mapIds[GameMain.randomRange(0, this.mapIds.length)]) % 10 == 0) {
				mapName = "" + mapCode / 10;
			} else {
				// the last digit selects a letter suffix: 1 -> 'a', 2 -> 'b', ...
				mapName = "" + (mapCode / 10) + (char) ((mapCode % 10) + 96);
			}

		}
	}

	/**
	 * These are the Widget callbacks: the type reported is 0, keys are handed back unchanged, and
	 * pointer input gives null.
	 */
	public final byte getType(Vector v) {
		return 0;
	}

	public final int handleKey(int keyCode) {
		return keyCode;
	}

	public final int[] handlePointer(int[] args) {
		return null;
	}

	public static int combatSelfId;
	public int type;
	/**
	 * The note shown by the type 100 screen. It is built on type 1's final step and cleared when
	 * type 0 finishes.
	 */
	public static Dialog noteDialog;
	public int frame;
	/**
	 * Band thickness in pixels; speed is how many pixels a band changes per frame, and maxFrames
	 * is the frame at which band effects end.
	 */
	public int stepSize;
	public int speed;
	public int maxFrames;
	public int loadTicks;
	/**
	 * The constructor picks one code at random and turns it into mapName.
	 */
	public int mapIds[] = { 1011, 1021, 1033, 1053, 1051, 1061, 1071, 1080, 1100, 1112, 1123, 1142, 1152, 1162, 1171,
			1172, 1192, 1212, 1222, 1232, 1243, 1251, 1290, 1300, 1400, 1410, 1562, 1580, 1590, 1600, 1610, 1620, 1630,
			1652, 1672, 1680, 1700, 1720, 1732, 1772, 1780, 1790, 1810, 2370, 2380, 2391, 2400, 2410, 2420, 2430, 2440,
			2450, 2460, 2470, 2480, 2490, 2500, 2510, 2520, 2530, 2540, 2550, 2560, 3010, 3020, 3030, 3050, 3070, 3100,
			20530 };
	/**
	 * Set while a growing-band effect (3, 5 or 7) is drawing, and cleared on its last frame.
	 */
	public static boolean transitionActive = false;
	/**
	 * Set by the loading screen so that the next type 0 first frame draws the bar once more,
	 * filled to full width, before the flag is cleared.
	 */
	public static boolean progressVisible = false;
	public String mapName;
	public static SceneTransition instance = null;

	public final void paint(Graphics g) {
		// Resets the clip and sets black, the colour every band case fills with.
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		g.setColor(0);

		switch (this.type) {
		case 0:
			if (this.frame == 0) {
				g.setColor(0);
				g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
				if (progressVisible) {
					g.setColor(0xFFFFFF);
					g.drawRoundRect(30, GameMain.screenHeight - 20, GameMain.screenWidth - 60, 5, 5, 5);
					g.setColor(0xFF0000);
					g.fillRoundRect(31, GameMain.screenHeight - 19, GameMain.screenWidth - 57, 4, 5, 5);
				}
				progressVisible = false;

			} else if (this.frame == 1) {
				// Frames 1 to 3 draw tou7, tou5 and tou3 in turn, the reverse of type 1's order.
				GameMain.instance.drawTiledBackground(g, "tou7", 0, 0, GameMain.screenWidth, GameMain.screenHeight);
			} else if (this.frame == 2) {
				GameMain.instance.drawTiledBackground(g, "tou5", 0, 0, GameMain.screenWidth, GameMain.screenHeight);
			} else if (this.frame == 3) {
				GameMain.instance.drawTiledBackground(g, "tou3", 0, 0, GameMain.screenWidth, GameMain.screenHeight);
			} else {
				// Any frame from 4 on removes the page.
				GameMain.controller.pageStack.removeElement(this);
				noteDialog = null;
			}
			break;
		case 1:
			if (this.frame == 0) {
				GameMain.instance.drawTiledBackground(g, "tou3", 0, 0, GameMain.screenWidth, GameMain.screenHeight);
			} else if (this.frame == 1) {
				GameMain.instance.drawTiledBackground(g, "tou5", 0, 0, GameMain.screenWidth, GameMain.screenHeight);
			} else if (this.frame == 2) {
				GameMain.instance.drawTiledBackground(g, "tou7", 0, 0, GameMain.screenWidth, GameMain.screenHeight);
			} else {
				g.setColor(0);
				g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
				GameMain.controller.pageStack.removeElement(this);
				// This swap happens on type 1's fourth paint, frame 3.
				GameMain.controller.pageStack.addElement(new SceneTransition(100));
				int noteCount;
				// A note dialog is built only when notes exist and no message is waiting; tick
				// % noteCount picks the note.
				if ((noteCount = GameMain.noteLines.size()) > 0 && GameMain.controller.pendingMessages.size() == 0) {
					noteDialog = new Dialog();
					// For example, frameCount 17 with 3 notes picks note 2.
					noteDialog.appendText(
							(String) GameMain.noteLines.elementAt(GameMain.frameCount % noteCount), '0', 100);
				}

			}
			break;
		case 2:
			// Column c starts shrinking at frame c and loses speed pixels per frame from its left
			// edge. With stepSize 60 and speed 12, column 0 at frame 2 starts at x 24 and is 36
			// wide.
			for (int column = 0; column < GameMain.screenWidth / this.stepSize + 1; ++column) {
				g.fillRect(column * this.stepSize + (this.frame - column) * this.speed, 0,
						this.stepSize - (this.frame - column) * this.speed >= 0
								? this.stepSize - (this.frame - column) * this.speed
								: 0,
						GameMain.screenHeight);
			}

			// The check comes after drawing, so the last frame is still painted.
			if (this.frame >= this.maxFrames) {
				GameMain.controller.pageStack.removeElement(this);
			}
			break;
		case 3:
			transitionActive = true;
			for (int column = 0; column < GameMain.screenWidth / this.stepSize + 1; ++column) {
				// Column c starts growing one frame after frame c and is capped at stepSize. With
				// speed 12, column 0 is 36 wide at frame 3.
				if (this.frame - column > 0) {
					g.fillRect(column * this.stepSize, 0,
							(this.frame - column) * this.speed >= this.stepSize ? this.stepSize
									: (this.frame - column) * this.speed,
							GameMain.screenHeight);
				}
			}
			if (this.frame >= this.maxFrames) {
				transitionActive = false;
				// Inserted at index 0, ahead of any lines already queued.
				GameMain.pendingLines.insertElementAt("<r>rombat", 0);
				GameMain.controller.pageStack.removeElement(this);
			}
			break;
		case 4:
			// The same shrinking scheme as type 2, applied to rows from the top.
			for (int row = 0; row < GameMain.screenHeight / this.stepSize + 1; ++row) {
				g.fillRect(0, row * this.stepSize + (this.frame - row) * this.speed, GameMain.screenWidth,
						this.stepSize - (this.frame - row) * this.speed >= 0
								? this.stepSize - (this.frame - row) * this.speed
								: 0);
			}

			if (this.frame >= this.maxFrames) {
				GameMain.controller.pageStack.removeElement(this);
			}
			break;
		case 5:
			transitionActive = true;
			for (int row = 0; row < GameMain.screenHeight / this.stepSize + 1; ++row) {
				if (this.frame - row > 0) {
					g.fillRect(0, row * this.stepSize, GameMain.screenWidth,
							(this.frame - row) * this.speed >= this.stepSize ? this.stepSize
									: (this.frame - row) * this.speed);
				}
			}

			if (this.frame >= this.maxFrames) {
				transitionActive = false;
				GameMain.pendingLines.insertElementAt("<r>rombat", 0);
				GameMain.controller.pageStack.removeElement(this);
			}
			break;
		case 6:
			// Bands open outward from the vertical centre: the upper band's bottom moves up as it
			// shrinks and the lower band's top moves down as it shrinks.
			for (int row = 0; row < GameMain.screenHeight / this.stepSize / 2 + 1; ++row) {
				// For example, with screenHeight 320, stepSize 60 and speed 12, row 0 at frame 1
				// is 48 tall: the upper band covers 100 to 148 and the lower band covers 172 to
				// 220.
				g.fillRect(0,
						GameMain.screenHeight / 2 - row * this.stepSize - (this.frame - row) * this.speed
								- ((this.stepSize - (this.frame - row) * this.speed >= 0
										? this.stepSize - (this.frame - row) * this.speed
										: 0)),
						GameMain.screenWidth,
						this.stepSize - (this.frame - row) * this.speed >= 0
								? this.stepSize - (this.frame - row) * this.speed
								: 0);
				g.fillRect(0, GameMain.screenHeight / 2 + row * this.stepSize + (this.frame - row) * this.speed,
						GameMain.screenWidth,
						this.stepSize - (this.frame - row) * this.speed >= 0
								? this.stepSize - (this.frame - row) * this.speed
								: 0);
			}

			if (this.frame >= this.maxFrames) {
				GameMain.controller.pageStack.removeElement(this);
			}
			break;
		case 7:
			transitionActive = true;
			for (int row = 0; row < GameMain.screenHeight / this.stepSize / 2 + 1; ++row) {
				if ((this.frame - row) * this.speed > 0) {
					// Each band's inner edge stays fixed at centre ± row*stepSize while it grows
					// outward. With height 320, row 0 at frame 2 fills 136 to 160 and 160 to 184.
					g.fillRect(0,
							GameMain.screenHeight / 2 - row * this.stepSize
									- (this.stepSize - (this.stepSize - (this.frame - row) * this.speed >= 0
											? this.stepSize - (this.frame - row) * this.speed
											: 0)),
							GameMain.screenWidth,
							(this.frame - row) * this.speed >= this.stepSize ? this.stepSize
									: (this.frame - row) * this.speed);
					g.fillRect(0, GameMain.screenHeight / 2 + row * this.stepSize, GameMain.screenWidth,
							(this.frame - row) * this.speed >= this.stepSize ? this.stepSize
									: (this.frame - row) * this.speed);
				}
			}
			if (this.frame >= this.maxFrames) {
				transitionActive = false;
				GameMain.pendingLines.insertElementAt("<r>rombat", 0);
				GameMain.controller.pageStack.removeElement(this);
			}
			break;
		case 100:
			this.loadTicks++;
			// After more than 200 paints the load counts as failed. The page queues a failure
			// message, clears mapRequested, sets loadingProgress to -1 and swaps itself for a type
			// 0 fade, but it still finishes drawing this frame.
			if (this.loadTicks > 200) {
				GameMain.pendingLines.addElement("<smg>切换地图未成功，请再次尝试。");
				GameMain.mapRequested = false;
				GameMain.controller.pageStack.removeElement(this);
				GameMain.controller.pageStack.addElement(new SceneTransition(0));
				GameMain.loadingProgress = -1;
			}

			g.setColor(0);
			g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);

			g.setColor(0xFFFFFF);
			g.drawRect(0, 0, GameMain.screenWidth - 2, GameMain.screenHeight - 2);

			if (noteDialog != null) {
				int offsetY = 0;
				// The note box is 120 pixels wide, centred on screen, with a 10-pixel margin above
				// and below the dialog's total height.
				int top = (GameMain.screenHeight - noteDialog.totalHeight) / 2;
				g.setColor(0xFFFFFF);
				g.drawRoundRect(GameMain.screenWidth / 2 - 60, top - 10, 120, noteDialog.totalHeight + 20, 10,
						10);

				for (int i = 0; i < noteDialog.items.size(); ++i) {
					MarkupText line;
					if ((line = (MarkupText) noteDialog.items.elementAt(i)) != null) {
						line.drawText(g, 0, GameMain.screenWidth / 2 - 50, top + offsetY, false);
						offsetY += line.lineHeight;
					}
				}
			}

			if (this.frame >= 15) {
				// The frame is held at 14, so the bar stops short of its 15 steps. With width 240
				// each step is 12 pixels, so the bar fills 168 of 180.
				this.frame = 14;
			}

			g.setColor(0xFFFFFF);
			g.drawRoundRect(30, GameMain.screenHeight - 20, GameMain.screenWidth - 60, 5, 5, 5);
			g.setColor(0xFF0000);
			g.fillRoundRect(31, GameMain.screenHeight - 19, (GameMain.screenWidth - 60) / 15 * this.frame, 4, 5, 5);
			progressVisible = true;

			SpriteSheet sprite;
			if ((sprite = ButtonFactory.loadEntry(this.mapName)) != null) {
				sprite.drawFrame(g, GameMain.screenWidth / 2 - 50, GameMain.screenHeight - 20, 5, GameMain.frameCount);
			}

			g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
			g.setColor(0xFFFFFF);
			// The text is 5 characters plus six dots, so frameCount % 6 shows 0 to 5 of the dots.
			g.drawString("装载地图中......".substring(0, 5 + GameMain.frameCount % 6), GameMain.screenWidth / 2 - 20,
					GameMain.screenHeight - 40, Graphics.TOP | Graphics.LEFT);

		// Case 100 falls through to default, which does nothing.
		default:
		}
		// Every type advances frame here, including on the paint that removed the page.
		this.frame++;
	}

}
