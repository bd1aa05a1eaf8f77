package defpackage;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCodec implements Widget {

	private static int[] crcTable;

	public static Vector[] textQueues;

	public static byte[] queueFlags;

	public static byte[] frameBytes;

	public static int[] cdcValues;

	public static int[] prevCdcValues;

	public static int turnCounter;

	public static int killCycleOffset;

	public static int killCycleLimit;

	public static int[][] stepTable = {
		{
		1, 1, 1, 1, 1, 1, 1, 1
	}
	, {
		2, 2, 0, 2, 0, 0, 0, 0
	}
	};

	public byte mapCols;

	public byte mapRows;

	public int viewWidth;

	public int viewHeight;

	public Vector actors;

	public short playerId;

	public volatile int lastActionTime;

	public static Image frontBuffer;

	public Graphics frontGraphics;

	public static Image backBuffer;

	public Graphics backGraphics;

	public static boolean bufferDirty;

	private byte stateCode;

	public int monsterId;

	public int scrollX;

	public int cameraX;

	public int cameraY;

	public int lastCameraX;

	public int lastCameraY;

	public TileSprite[] tileSets;

	public static Image[] frameImages;

	public byte[] tileAnimCounts;

	public short[] tileIndices;

	public Image[] tileImages;

	public byte[] objectData;

	public Vector objectImages;

	public byte[] collisionData;

	public Vector nameTexts;

	public String hoverText;

	public byte[] tileData;

	public Vector blockedTiles;

	public int[] shakeParams;

	public ButtonFactory player;

	public int offsetX;

	public int offsetY;

	public Vector pendingStory;

	public int[] hintState;

	public String nextStoryName;

	public Image hintImage;

	public String overlayName;

	public static int expValue;

	public static int expMax;

	public static int waitCount;

	public static int waitTotal;

	public boolean autoAdvance;

	public static boolean cameraLocked;

	public static String blockedNotice;

	public static int maxVisibleBubbles;

	public static String lastBinaryKey;

	public int animFrame;

	public int effectX;

	public int effectY;

	public int[] fadeOffsets;

	public static int[][] crcTable2;

	public static final int[][] ArmorTable = {
		{
			14551265, 16561647, 8785534, 5833546, 16418521, 15028458
		}
		, {
			15245060, 16578566, 13592582, 10767108, 16766589, 16440400
		}
		, {
			558561, 11981308, 936839, 206426, 8890618, 5352682
		}
		, {
			14551265, 16561903, 8851071, 5899083, 16418777, 15028714
		}
		, {
			15289600, 16767923, 9387526, 6107136, 16765570, 16022855
		}
		, {
			974346, 11992002, 821523, 284946, 8911272, 5631055
		}
	};

	public String noticeText;

	public String pendingText;

	public int shakeX;

	public int shakeY;

	public ImageCodec () {
		fadeOffsets = (new int[] {
			0, 40, 80, 120, 157
		});
		nameTexts = new Vector();
		autoAdvance = true;
		if (GameMain.getSetting("pisa") != null) {
			maxVisibleBubbles = Integer.parseInt(GameMain.getSetting("pisa"));
		} else {
			maxVisibleBubbles = 12;
		}
		actors = new Vector();
		blockedTiles = new Vector();
		if (killCycleOffset == 0) {
			killCycleLimit = 200;
			killCycleOffset = -200;
		}
		if (backBuffer == null) {
			backBuffer = Image.createImage(GameMain.screenWidth, GameMain.screenHeight);
		}
		if (frontBuffer == null) {
			frontBuffer = Image.createImage(GameMain.screenWidth, GameMain.screenHeight);
		}
		bufferDirty = true;
	}

	public static void loadCrcTable2 () {
		try {
			String s;
			if (crcTable2 != null) {
				return;
			}
			byte abyte0[] = GameMain.readResource("/t/ch.dat");
			GameMain.chainXorBytes(abyte0, (byte) (abyte0.length & 255));
			s = new String(abyte0, "UTF-8");
			Vector vector;
			Vector vector1;
			int i;
			vector = new Vector();
			vector1 = new Vector();
			i = 0;
			do {
				if (i >= abyte0.length) {
					break;
				}
				if (s.charAt(i) == ',') {
					vector1.addElement(new Integer(Integer.parseInt(s.substring(i - 6, i), 16)));
				}
				if (s.charAt(i) == '\n') {
					if (s.charAt(i - 1) != ',') {
						vector1.addElement(new Integer(Integer.parseInt(s.substring(i - 6, i), 16)));
					}
					vector.addElement(vector1);
					vector1 = new Vector();
				}
				i++;
			} while (true);
			crcTable2 = new int[vector.size()][];
			for (int j = 0; j < crcTable2.length; j++) {
				Vector vector2 = (Vector) vector.elementAt(j);
				crcTable2[j] = new int[vector2.size()];
				for (int k = 0; k < vector2.size(); k++) {
					Integer integer = (Integer) vector2.elementAt(k);
					crcTable2[j][k] = integer.intValue();
				}

			}

		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private static void loadFrameImages () {
		if (frameImages == null) {
			frameImages = new Image[3];
		}
		for (int i = 0; i < 3; i++) {
			if (cdcValues[i] != prevCdcValues[i] || frameImages[i] == null || queueFlags[i] != 0) {
				String s = (new StringBuffer()).append("/d/0").append(i).append(".dat").toString();
				byte abyte0[] = GameMain.readResource(s);
				GameMain.chainXorBytes(abyte0, (byte) (abyte0.length & 255));
				frameBytes = readChunk(abyte0, 37);
				int j = frameBytes.length;
				if (queueFlags[i] == 1) {
					for (int l = 0; l < textQueues[i].size(); l += 2) {
						int l2 = Integer.parseInt((String) textQueues[i].elementAt(l), 16);
						for (int l1 = 4; l1 < j; l1 += 3) {
							int i2 = ((frameBytes[l1] & 255) << 16) + ((frameBytes[l1 + 1] & 255) << 8) + (frameBytes[l1 + 2] & 255);
							if (l2 != i2) {
								continue;
							}
							int j2 = Integer.parseInt((String) textQueues[i].elementAt(l + 1), 16);
							frameBytes[l1] = (byte) ((j2 & 0xff0000) >> 16);
							frameBytes[l1 + 1] = (byte) ((j2 & 0xff00) >> 8);
							frameBytes[l1 + 2] = (byte) (j2 & 0xff);
							break;
						}

					}

					appendChecksum(frameBytes, abyte0, j, 37);
					prevCdcValues[i] = cdcValues[i];
					textQueues[i] = null;
					queueFlags[i] = 0;
				} else if (cdcValues[i] != prevCdcValues[i]) {
					if (cdcValues[i] != 0) {
						frameBytes = loadResource((new StringBuffer()).append(s).append(cdcValues[i]).toString());
						if (frameBytes != null) {
							System.arraycopy(frameBytes, 0, abyte0, 41, frameBytes.length);
						}
					}
					prevCdcValues[i] = cdcValues[i];
				}
				frameImages[i] = Image.createImage(abyte0, 0, abyte0.length);
				frameBytes = null;
			}
		}

	}

	public static void appendChecksum (byte abyte0[], byte abyte1[], int i, int j) {
		System.arraycopy(abyte0, 0, abyte1, j, i);
		int k = checksumOf(abyte0, 0, i);
		abyte1[j + i] = (byte) ((k & 0xff000000) >> 24);
		abyte1[j + i + 1] = (byte) ((k & 0xff0000) >> 16);
		abyte1[j + i + 2] = (byte) ((k & 0xff00) >> 8);
		abyte1[j + i + 3] = (byte) ((k & 0xff) >> 0);
	}

	private void loadMap (byte abyte0[]) {
		int i5;
		loadFrameImages();
		actors.removeAllElements();
		blockedTiles.removeAllElements();
		objectData = new byte[0];
		objectImages = null;
		int i = abyte0[2] & 0xf;
		int j = abyte0[4] & 0xff;
		int k = j + ((abyte0[5] & 0xff) << 8);
		tileSets = new TileSprite[i];
		for (int l = 0; l < i; l++) {
			int i1 = abyte0[k + l * 4] & 0xff;
			i1 += (abyte0[k + l * 4 + 1] & 0xff) << 8;
			int j1 = abyte0[k + l * 4 + 2] & 0xff;
			j1 += (abyte0[k + l * 4 + 3] & 0xff) << 8;
			if (i1 == 0) {
				byte abyte2[] = GameMain.readResource((new StringBuffer()).append("/d/").append(j1).append(".tij").toString());
				tileSets[l] = new TileSprite(abyte2, 2, abyte2.length - 2, j1);
			} else {
				tileSets[l] = new TileSprite(abyte0, i1, j1, -1);
			}
		}

		int i2 = abyte0[6] & 0xff;
		int j2 = abyte0[8] & 0xff;
		int k2 = j2 + ((abyte0[9] & 0xff) << 8);
		tileAnimCounts = new byte[i2];
		tileIndices = new short[i2];
		int l2 = 0;
		for (int i3 = 0; i3 < i2; i3++) {
			tileAnimCounts[i3] = abyte0[k2 + i3 * 3];
			tileIndices[i3] = (short) (abyte0[k2 + i3 * 3 + 1] & 0xff);
			tileIndices[i3] += (abyte0[k2 + i3 * 3 + 2] & 0xff) << 8;
			if (tileIndices[i3] > l2) {
				l2 = tileIndices[i3];
			}
		}

		if (l2 >= 192) {
			int i4 = (l2 - 192 + 1) / 16;
			if ((l2 - 192 + 1) % 16 != 0) {
				i4++;
			}
			tileImages = new Image[i4];
			k2 += i2 * 3;
			for (int k3 = 0; k3 < i4; k3++) {
				int l3 = abyte0[k2 + k3 * 4] & 0xff;
				l3 += (abyte0[k2 + k3 * 4 + 1] & 0xff) << 8;
				int len = abyte0[k2 + k3 * 4 + 2] & 0xff;
				len += (abyte0[k2 + k3 * 4 + 3] & 0xff) << 8;
				tileImages[k3] = Image.createImage(abyte0, l3, len);
			}

		} else {
			tileImages = null;
		}
		int l1;
		if ((l1 = abyte0[10] & 0xff) > 0) {
			objectImages = new Vector();
			int j3 = abyte0[12] & 0xff;
			j3 += (abyte0[13] & 0xff) << 8;
			objectData = new byte[l1 * 12];
			System.arraycopy(abyte0, j3, objectData, 0, objectData.length);
			for (int j4 = 0; j4 < l1; j4++) {
				int k4 = abyte0[j3 + j4 * 12] & 0xff;
				k4 += (abyte0[j3 + j4 * 12 + 1] & 0xff) << 8;
				int l4 = abyte0[j3 + j4 * 12 + 2] & 0xff;
				l4 += (abyte0[j3 + j4 * 12 + 3] & 0xff) << 8;
				boolean flag = false;
				for (i5 = 0; i5 < objectImages.size(); i5 += 2) {
					if (k4 != ((Integer) objectImages.elementAt(i5)).intValue()) {
						continue;
					}
					objectData[j4 * 12] = (byte) (i5 + 1);
					flag = true;
					break;
				}

				if (!flag) {
					objectImages.addElement(new Integer(k4));
					objectImages.addElement(Image.createImage(abyte0, k4, l4));
					objectData[j4 * 12] = (byte) (objectImages.size() - 1);
				}
			}

		}
		int collisionCount = abyte0[14] & 0xff;
		int k1 = abyte0[16] & 0xff;
		i5 = k1 + ((abyte0[17] & 0xff) << 8);
		collisionData = new byte[collisionCount * 4];
		System.arraycopy(abyte0, i5, collisionData, 0, collisionData.length);
		mapCols = abyte0[18];
		mapRows = abyte0[19];
		tileData = new byte[mapCols * mapRows * 4];
		System.arraycopy(abyte0, 20, tileData, 0, tileData.length);
		for (int j5 = 0; j5 < mapRows; j5++) {
			for (int l5 = 0; l5 < mapCols; l5++) {
				int i6 = (j5 * mapCols + l5) * 4;
				int j6;
				if ((j6 = tileData[i6] & 0xf) >= 15) {
					if ((j6 = tileData[(j5 * mapCols + l5) * 4 + 1] & 0xff) < 255 && (tileData[i6 + 3] & 0x80) == 0 && tileAnimCounts[j6] > 0) {
						byte abyte3[] = new byte[2];
						abyte3[0] = (byte) l5;
						abyte3[1] = (byte) j5;
						blockedTiles.addElement(abyte3);
						continue;
					}
				} else if (tileSets[j6].columns > 1) {
					byte abyte1[] = new byte[2];
					abyte1[0] = (byte) l5;
					abyte1[1] = (byte) j5;
					blockedTiles.addElement(abyte1);
					continue;
				}
				if ((j6 = tileData[(j5 * mapCols + l5) * 4 + 2] & 0xff) < 255 && (tileData[i6 + 3] & 0x80) == 0 && tileAnimCounts[j6] > 0) {
					byte abyte4[] = new byte[2];
					abyte4[0] = (byte) l5;
					abyte4[1] = (byte) j5;
					blockedTiles.addElement(abyte4);
				}
			}

		}

		viewWidth = 16 * mapCols <= GameMain.screenWidth ? 16 * mapCols : GameMain.screenWidth;
		viewHeight = 16 * mapRows <= GameMain.screenHeight ? 16 * mapRows : GameMain.screenHeight;
		if (16 * mapRows < GameMain.screenHeight) {
			offsetY = (GameMain.screenHeight - 16 * mapRows) / 2;
		} else {
			offsetY = 0;
		}
		if (16 * mapCols < GameMain.screenWidth) {
			offsetX = (GameMain.screenWidth - 16 * mapCols) / 2;
		} else {
			offsetX = 0;
		}
		GameMain.graphics.setFont(GameMain.font);
		GameMain.graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		GameMain.graphics.setColor(0xffffff);
		GameMain.graphics.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
	}

	public final int handleKey (int i) {
		if (pendingStory != null) {
			if (advanceStory() < 0) {
				pendingStory = null;
				hintImage = null;
			}
			i = -1000;
		}
		for (int j = 0; j < actors.size(); j++) {
			ButtonFactory button;
			if ((button = (ButtonFactory) actors.elementAt(j)).npcId < 1000) {
				if (button.processCommands(this) == 2) {
					stepActor(button);
				}
				if (button.npcId == playerId && pendingStory == null) {
					setCamera(button.mapX * 8 - viewWidth / 2, button.mapY * 8 - viewHeight / 2);
				}
				continue;
			}
			if (button.dirty && GameMain.frameCount % 40 == 0) {
				button.facing = (byte) (Math.abs(GameMain.random.nextInt() % 4) * 2);
			}
		}

		if (i != -1000) {
			int k = GameMain.mapKeyAction(i);
			if (!GameMain.inputLocked) {
				int l = 0;
				if ((l = i - 48) != 0 && l != 1 && l != 3 && l != 7 && l != 9) {
					if (l == 5) {
						GameMain.enqueueMessage((new StringBuffer()).append("~").append(l).toString());
					} else if (i == -6) {
						lastBinaryKey = "1";
						GameMain.enqueueMessage("\034".concat(String.valueOf("1")));
					} else if (i == -7) {
						lastBinaryKey = "r";
						GameMain.enqueueMessage("\034".concat(String.valueOf("r")));
					} else if (k == 1 || k == 6 || k == 2 || k == 5) {
						if (player == null) {
							player = findActor(playerId);
						}
						if (player != null && player.active && stateCode == 0 && player.mapX == player.xOffset && player.mapY == player.yOffset) {
							player.moveTo(k, this, true, GameMain.keyHeld, false);
							lastActionTime = GameMain.frameCount;
						}
					}
				} else {
					GameMain.enqueueMessage("\034".concat(String.valueOf(String.valueOf(l))));
					lastBinaryKey = String.valueOf(l);
				}
				i = -1000;
			} else if (GameMain.controller.pageStack.size() == 0) {
				GameMain.pendingLines.addElement((new StringBuffer()).append("<").append("pmg").append(">").append("你现在还不能走动").toString());
			}
		}
		if (!GameMain.keyHeld && lastActionTime > 0 && GameMain.frameCount > lastActionTime) {
			lastActionTime = -1;
			if (player != null) {
				player.processCommands(this);
			}
			i = -1000;
		}
		if (lastActionTime > 0 && stateCode == 0) {
			if (GameMain.inputLocked) {
				lastActionTime = -1;
			} else if (GameMain.frameCount > lastActionTime + 1) {
				if (player == null) {
					player = findActor(playerId);
				}
				if (player != null && player.mapX % 2 == 0 && player.mapY % 2 == 0) {
					player.moveTo(player.direction, this, true, false, false);
				}
			}
		}
		return i;
	}

	public final int[] handlePointer (int ai1[]) {
		if (ai1 != null && player != null) {
			int i = player.mapX * 8 + offsetX - cameraX;
			int j = player.mapY * 8 + offsetY - cameraY;
			int k = 0;
			if (GameMain.handleMenuTap(this)) {
				return null;
			}
			if (GameMain.controller.pageStack.size() == 0) {
				if (GameMain.inLeftSoftKey(ai1)) {
					handleKey(-6);
					return null;
				}
				if (GameMain.inRightSoftKey(ai1)) {
					handleKey(-7);
					return null;
				}
			}
			if (GameMain.inRect(ai1, i, j - 16, 16, 32)) {
				k = setActorPose(player);
			} else {
				if (checkPickup(ai1)) {
					return null;
				}
				if (checkActorTouch(ai1)) {
					return null;
				}
				int l = ai1[0];
				int i1 = ai1[1];
				if (i1 < j && Math.abs(i - l) <= Math.abs(j - i1)) {
					k = 1;
				} else if (i1 > j && Math.abs(i - l) <= Math.abs(j - i1)) {
					k = 6;
				} else if (l < i && Math.abs(i - l) > Math.abs(j - i1)) {
					k = 2;
				} else if (l > i && Math.abs(i - l) > Math.abs(j - i1)) {
					k = 5;
				} else {
					return ai1;
				}
			}
			if (k != -1000) {
				int j1 = GameMain.instance.getKeyCode(k);
				if (j1 != -1000) {
					handleKey(j1);
				}
			}
			if (GameMain.dragPos != null) {
				lastActionTime = GameMain.frameCount;
			}
		}
		return null;
	}

	private boolean checkPickup (int ai[]) {
		for (int i = 0; i < collisionData.length / 4; i++) {
			if (GameMain.inRect(ai, collisionData[i * 4] * 16 + offsetX - cameraX, collisionData[i * 4 + 1] * 16 + offsetY - cameraY, 16, 16)) {
				if (Math.abs(player.mapX / 2 - collisionData[i * 4]) < 3 && Math.abs(player.mapY / 2 - collisionData[i * 4 + 1]) < 3 && GameMain.pointerMoved) {
					short word0;
					if ((word0 = (short) ((collisionData[i * 4 + 2] >= 0 ? collisionData[i * 4 + 2] : 256 + collisionData[i * 4 + 2]) + ((collisionData[i * 4 + 3] >= 0 ? collisionData[i * 4 + 3] : 256 + collisionData[i * 4 + 3]) << 8))) % 10 != 0) {
						GameMain.inputLocked = true;
						GameMain.enqueueMessage((new StringBuffer()).append("t").append(" ").append("l").append(" ").append(word0).toString());
						if (blockedNotice == null || blockedNotice.indexOf((new StringBuffer()).append("").append(word0).toString()) == -1) {
							GameMain.controller.pageStack.addElement(new SceneTransition(1));
						}
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		}

		return false;
	}

	private boolean checkActorTouch (int ai[]) {
		for (int i = actors.size() - 1; i >= 0; i--) {
			ButtonFactory button = (ButtonFactory) actors.elementAt(i);
			if (GameMain.inRect(ai, button.columnIndex * 16 + offsetX - cameraX, button.rowIndex * 16 + offsetY - cameraY - 16, 16, 32) && button.npcId >= 1000 && Math.abs(player.mapX / 2 - button.columnIndex) < 4 && Math.abs(player.mapY / 2 - button.rowIndex) < 4) {
				String s = button.buildText();
				GameMain.dragPos = null;
				lastActionTime = -1;
				if (s != null) {
					if (GameMain.controller.pageStack.size() == 0) {
						GameMain.pendingLines.addElement(s);
					}
				} else {
					GameMain.inputLocked = true;
					GameMain.enqueueMessage((new StringBuffer()).append("o").append(" ").append("1").append(" ").append(button.npcId).toString());
					GameMain.loadingProgress = 60;
				}
				return true;
			}
		}

		return false;
	}

	public final void paint (Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		int i = cameraX / 16 - 1;
		int j = (cameraX + viewWidth) / 16 + 1;
		int k = cameraY / 16 - 1;
		int l = (cameraY + viewHeight) / 16 + 1;
		drawView(g, i, j, k, l);
		drawBlockedTiles(g);
		if (objectData != null) {
			drawLayers(g);
		}
		sortByY(actors);
		int i2 = 0;
		for (int l2 = 0; l2 < actors.size(); l2++) {
			ButtonFactory button;
			int i3 = (button = (ButtonFactory) actors.elementAt(l2)).mapX * 8 - cameraX;
			int j3 = button.mapY * 8 - cameraY;
			if (i3 >= -button.spriteWidth && i3 <= viewWidth && j3 >= 0 && j3 <= viewHeight && (!cameraLocked || button.npcId >= 1000 || button.equals(player))) {
				if (button.equals(player) || button.npcId >= 1000) {
					drawActorLabel(g, button, i3 + offsetX, j3 + offsetY);
				} else {
					if (Math.abs(button.xOffset - player.xOffset) <= 8 && Math.abs(button.yOffset - player.yOffset) <= 8 || i2 < maxVisibleBubbles) {
						drawActorLabel(g, button, i3 + offsetX, j3 + offsetY);
					} else {
						drawBubble(g, button, i3 + offsetX, j3 + offsetY);
					}
					i2++;
				}
			}
		}

		drawForeground(g, i, j, k, l);
		if (GameMain.viewState < 2) {
			for (int k3 = 0; k3 < actors.size(); k3++) {
				ButtonFactory button1;
				int l3 = (button1 = (ButtonFactory) actors.elementAt(k3)).mapX * 8 - cameraX;
				int i4 = button1.mapY * 8 - cameraY;
				if (l3 >= -button1.spriteWidth && l3 <= viewWidth && i4 >= 0 && i4 <= viewHeight && button1.active && button1.lines != null) {
					drawBubble(g, button1, l3 + offsetX, i4 + offsetY);
				}
			}

		} else if (player != null) {
			drawBubble(g, player, player.mapX * 8 - cameraX + offsetX, player.mapY * 8 - cameraY + offsetY);
		}
		if (shakeParams != null) {
			moveObject(shakeParams, false);
		}
		if (autoAdvance && pendingStory != null && GameMain.frameCount / 3 % 2 == 0) {
			g.setClip(GameMain.screenWidth / 2 - 20, 5, 41, 20);
			g.drawImage(hintImage, GameMain.screenWidth / 2 - 20, 5, 20);
		}
		if (overlayName != null) {
			GameMain.instance.drawTiledBackground(g, overlayName, 0, 0, GameMain.screenWidth, GameMain.screenHeight);
			g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		}
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		g.setColor(0);
		String s = "EXP";
		int j4 = GameMain.screenWidth - 15;
		g.setColor(0xffffff);
		g.drawRect(j4 - 2, 2, 7, 23);
		g.setColor(0);
		g.drawRect(j4 - 1, 3, 5, 21);
		g.setColor(20602);
		g.fillRect(j4 + 0, 4, 4, 20);
		g.setColor(11573);
		g.fillRect(j4 + 2, 4, 2, 20);
		g.setColor(65535);
		g.fillRect(j4 + 0, 24 - expValue * 20 / expMax, 4, expValue * 20 / expMax);
		g.setColor(34263);
		g.fillRect(j4 + 2, 24 - expValue * 20 / expMax, 2, expValue * 20 / expMax);
		g.setColor(0xffffff);
		g.drawString(s, j4 + 3 + 1, 28, 17);
		g.drawString(s, j4 + 3 - 1, 28, 17);
		g.drawString(s, j4 + 3 + 1, 26, 17);
		g.drawString(s, j4 + 3 - 1, 26, 17);
		g.setColor(0);
		g.drawString(s, j4 + 3, 27, 17);
		if (player != null && player.mapX % 2 == 0 && player.mapY % 2 == 0) {
			hoverText = hoverTextAt(player.mapX, player.mapY);
		}
		if (hoverText != null) {
			int k4 = GameMain.font.stringWidth(hoverText);
			GameMain.instance.drawPanel(g, GameMain.screenWidth / 2 - k4 / 2 - 3, GameMain.screenHeight / 3 - GameMain.fontHeight - 3, k4 + 6, GameMain.fontHeight + 6, 1);
			g.setColor(0xffffff);
			g.drawString(hoverText, GameMain.screenWidth >> 1, GameMain.screenHeight / 3, 33);
		}
		if (waitCount > 0) {
			StringBuffer stringbuffer = new StringBuffer(pendingText);
			String s1;
			int i5;
			if ((i5 = pendingText.indexOf("*")) != -1) {
				stringbuffer.deleteCharAt(i5);
				stringbuffer.insert(i5, waitCount / 10 + 1);
			}
			s1 = stringbuffer.toString();
			GameMain.instance.drawTiledBackground(g, "tou7", 0, GameMain.screenHeight * 3 / 4 - 20, GameMain.screenWidth, 25);
			g.setFont(GameMain.font);
			g.setColor(0);
			g.drawString(s1, GameMain.screenWidth / 2 + 1, GameMain.screenHeight * 3 / 4 - 2, 33);
			g.setColor(0xffffff);
			g.drawString(s1, GameMain.screenWidth / 2, GameMain.screenHeight * 3 / 4 - 3, 33);
			g.drawImage(GameMain.getImage("jd0"), GameMain.screenWidth / 2, GameMain.screenHeight * 3 / 4, 33);
			g.setClip(GameMain.screenWidth / 2 - 43, 0, ((waitTotal - waitCount) * 87) / waitTotal, GameMain.screenHeight);
			g.drawImage(GameMain.getImage("jd1"), GameMain.screenWidth / 2, GameMain.screenHeight * 3 / 4, 33);
			waitCount--;
		} else if (noticeText != null) {
			waitCount = -1;
			GameMain.enqueueMessage(noticeText);
			GameMain.inputLocked = false;
			pendingText = null;
			noticeText = null;
		}
		for (int l4 = 0; l4 < actors.size(); l4++) {
			ButtonFactory button3;
			int j5 = (button3 = (ButtonFactory) actors.elementAt(l4)).mapY * 8 - cameraY + offsetY - button3.spriteHeight;
			int k1;
			if ((k1 = button3.mapX * 8 - cameraX + offsetX) < -button3.spriteWidth || k1 > viewWidth || j5 < 0 || j5 > viewHeight) {
				continue;
			}
			if (button3.segments != null) {
				if ((k1 = (k1 -= button3.segments[0].lineWidth / 2) + 8) < 5) {
					k1 = 5;
				}
				if (k1 > GameMain.screenWidth - button3.segments[0].lineWidth - 9) {
					k1 = GameMain.screenWidth - button3.segments[0].lineWidth - 9;
				}
				int k5 = 0;
				if (button3.markCode != null) {
					k5 += ButtonFactory.loadEntry(button3.markCode).frameHeight + 2;
				}
				g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
				int l5;
				if (button3.segments[1] == null) {
					l5 = button3.segments[0].lineHeight;
				} else {
					l5 = 40;
				}
				g.setColor(0xffffff);
				g.fillRoundRect(k1 - 4, (j5 - k5 - l5) - 4, button3.segments[0].lineWidth + 8, l5 + 4, 8, 8);
				g.setColor(0);
				g.drawRoundRect(k1 - 4, (j5 - k5 - l5) - 4, button3.segments[0].lineWidth + 8, l5 + 4, 8, 8);
				int i6 = 0;
				for (int j6 = 0; j6 < 2 && button3.segments[j6] != null; j6++) {
					button3.segments[j6].drawText(g, 0xffffff, k1, (j5 - k5 - l5) + i6, false);
					i6 += button3.segments[j6].lineHeight;
				}

				g.drawImage(GameMain.getImage("sa"), button3.mapX * 8 - cameraX + 8 + offsetX, j5 - k5, 17);
				continue;
			}
			button3.segments = null;
		}

	}

	public final byte getType (Vector vector) {
		if (GameMain.menuVisible) {
			if (GameMain.pendingKey == null || GameMain.pendingData == null) {
				return -1;
			}
			applyMap(GameMain.pendingData);
			GameMain.saveMapCache();
			GameMain.menuVisible = false;
		}
		int i = 0;
		while (i < vector.size()) {
			Object obj1;
			byte byte0;
			if ((obj1 = vector.elementAt(i)).getClass().isArray()) {
				byte0 = handlePacket((byte[]) obj1);
			} else {
				byte0 = handleCommand((String) obj1);
			}
			if (byte0 != 0) {
				if (vector.size() > i) {
					vector.removeElementAt(i);
				}
				if (byte0 < 0) {
					return byte0;
				}
				continue;
			}
			i++;
		}
		return 0;
	}

	private byte handleCommand (String s) {
		if (SceneTransition.transitionActive) {
			return 0;
		}
		if (waitCount > 0) {
			return 0;
		}
		if (s.startsWith("<a>")) {
			if (pendingStory == null) {
				GameMain.hasPendingChange = true;
				pendingStory = new Vector();
				hintImage = GameMain.loadImage("dh");
				GameMain.loadingProgress = -1;
			}
			pendingStory.addElement(s);
			return 1;
		}
		if (s.startsWith("<r>cdcp")) {
			GameMain.instance.setTokens(s, 8, ",");
			int i = Integer.parseInt(GameMain.instance.nextToken());
			if (i < 0 || i >= textQueues.length) {
				return 1;
			}
			textQueues[i] = new Vector();
			queueFlags[i] = 1;
			String s2;
			while ((s2 = GameMain.instance.nextToken()) != null) {
				int j = s2.indexOf("|");
				textQueues[i].addElement(s2.substring(0, j));
				textQueues[i].addElement(s2.substring(j + 1));
			}
			return 1;
		}
		if (s.startsWith("<r>cdc")) {
			GameMain.instance.setTokens(s, 7, ",");
			for (int k = 0; k < 3; k++) {
				cdcValues[k] = Integer.parseInt(GameMain.instance.nextToken());
			}

			return 1;
		}
		if (s.startsWith("<r>ctc")) {
			turnCounter = Integer.parseInt(s.substring(7)) - 1;
			return 1;
		}
		if (s.startsWith("<cid")) {
			GameMain.statusText = s.substring(5);
			GameMain.saveCounter = 0;
			for (int l = 0; l < GameMain.statusText.length(); l++) {
				GameMain.saveCounter += GameMain.statusText.charAt(l);
			}

			return 1;
		}
		if (s.startsWith("<r>bird")) {
			return 1;
		}
		if (s.startsWith("<r>tns")) {
			nameTexts = new Vector();
			GameMain.instance.setTokens(s, 7, ",");
			String s3;
			while ((s3 = GameMain.instance.nextToken()) != null) {
				int i1 = s3.indexOf("|");
				nameTexts.addElement(new Integer(Integer.parseInt(s3.substring(0, i1))));
				nameTexts.addElement(s3.substring(i1 + 1));
			}
			return 1;
		}
		if (s.startsWith("<r>wait")) {
			GameMain.instance.setTokens(s, 8, ",");
			waitCount = GameMain.instance.nextInt() * 10;
			waitTotal = waitCount;
			noticeText = GameMain.instance.nextToken();
			pendingText = GameMain.instance.nextToken();
			GameMain.loadingProgress = -1;
			GameMain.inputLocked = true;
			return 1;
		}
		if (s.equals("<r>stop")) {
			stateCode = -4;
			return 1;
		}
		if (s.equals("<r>noenter")) {
			GameMain.inputLocked = false;
			GameMain.loadingProgress = -1;
			GameMain.controller.pageStack.removeElement(SceneTransition.instance);
			GameMain.controller.pageStack.addElement(new SceneTransition(0));
			return 1;
		}
		if (s.startsWith("<r>notl")) {
			blockedNotice = s.substring(7);
			return 1;
		}
		if (s.equals("<r>cnt")) {
			GameMain.inputLocked = false;
			GameMain.loadingProgress = -1;
			return 1;
		}
		if (s.startsWith("<r>intros")) {
			ButtonFactory.loadPageMessages(s);
			return 1;
		}
		if (s.startsWith("<r>npc")) {
			int j1 = s.indexOf(":");
			int k2 = Integer.parseInt(s.substring(7, j1));
			ButtonFactory button;
			if ((button = findActor(k2)) != null) {
				if (j1 == s.length() - 1) {
					button.scriptText = null;
				} else {
					button.scriptText = s.substring(j1 + 1);
				}
			}
			return 1;
		}
		if (s.startsWith("<r>auto")) {
			if (s.charAt(8) == '1') {
				GameMain.autoBattle = true;
			} else {
				GameMain.autoBattle = false;
			}
			return 1;
		}
		if (s.startsWith("<r>turn")) {
			GameMain.instance.setTokens(s, 8, ",");
			String s7;
			while ((s7 = GameMain.instance.nextToken()) != null) {
				ButtonFactory button2;
				if ((button2 = findActor(Integer.parseInt(s7))) != null) {
					button2.dirty = true;
				}
			}
			return 1;
		}
		if (s.startsWith("<r>walk")) {
			playerId = (short) Integer.parseInt(s.substring(8));
			player = findActor(playerId);
			if (player != null) {
				centerOn(player);
			}
			stateCode = 0;
			return 1;
		}
		if (s.startsWith("<r>follow")) {
			playerId = (short) Integer.parseInt(s.substring(10));
			player = findActor(playerId);
			if (player != null) {
				centerOn(player);
			}
			stateCode = -3;
			return 1;
		}
		if (s.startsWith("<r>monster")) {
			monsterId = Integer.parseInt(s.substring(11));
			return 1;
		}
		if (s.startsWith("<r>killcycle ")) {
			killCycleLimit = (Integer.parseInt(s.substring(13)) * 1000) / 150;
			return 1;
		}
		if (s.startsWith("<r>combat")) {
			GameMain.controller.pageStack.addElement(new SceneTransition(Math.abs(GameMain.random.nextInt() % 3) * 2 + 3));
			SceneTransition.transitionActive = true;
			SceneTransition.combatSelfId = (short) Integer.parseInt(s.substring(10));
			return 1;
		}
		if (s.startsWith("<r>rombat")) {
			CombatView combatview;
			(combatview = new CombatView()).anchorX = offsetX;
			combatview.anchorY = offsetY;
			GameMain.controller.title = null;
			combatview.selfId = SceneTransition.combatSelfId;
			Graphics g = null;
			if (viewWidth > 0 && viewHeight > 0) {
				setCamera(mapCols / 2 * 16 - viewWidth / 2, mapRows / 2 * 16 - viewHeight / 2);
				rebuildView(cameraX, cameraY);
				combatview.background = backBuffer;
				g = combatview.background.getGraphics();
				int k3 = cameraX / 16 - 1;
				int j4 = (cameraX + viewWidth) / 16 + 1;
				int k4 = cameraY / 16 - 1;
				int l4 = (cameraY + viewHeight) / 16 + 1;
				drawForeground(g, k3, j4, k4, l4);
			} else {
				viewWidth = GameMain.screenWidth;
				viewHeight = GameMain.screenHeight;
				combatview.background = Image.createImage(viewWidth, viewHeight);
				g = combatview.background.getGraphics();
			}
			GameMain.instance.drawBackPanel(g, GameMain.screenWidth / 2 - 72, GameMain.screenHeight / 2 - 49);
			GameMain.instance.drawTiledBackground(g, "tou5", offsetX, offsetY, viewWidth, viewHeight);
			GameMain.activeScreen = combatview;
			GameMain.controller.pageStack.removeAllElements();
			int k5 = SceneTransition.instance.type - 1;
			GameMain.controller.pageStack.addElement(new SceneTransition(k5));
			return -2;
		}
		if (s.startsWith("<r>hide")) {
			setVisibility(s, (byte) 0);
			return 1;
		}
		if (s.startsWith("<r>show")) {
			setVisibility(s, (byte) 1);
			return 1;
		}
		if (s.startsWith("<r>anim")) {
			setAnimParams(s);
			return 1;
		}
		if (s.startsWith("<r>exp")) {
			GameMain.instance.setTokens(s, 7, ",");
			expValue = Integer.parseInt(GameMain.instance.nextToken());
			expMax = Integer.parseInt(GameMain.instance.nextToken());
			return 1;
		} else {
			return (byte) (!s.startsWith("<r>") ? 0 : 1);
		}
	}

	private byte handlePacket (byte abyte0[]) {
		if (abyte0.length < 3) {
			return 1;
		}
		if (abyte0.length < abyte0[0] * 256 + (abyte0[1] & 0xff) + 2) {
			return 1;
		}
		scrollX = 3;
		if (abyte0[2] == 1) {
			if (abyte0[scrollX] == 0 || abyte0.length < 7) {
				return 1;
			}
			String s = (new String(abyte0, 4, (abyte0[3] & 0xff) - 128)).trim();
			if ("".equals(s)) {
				return 1;
			}
			nameTexts = new Vector();
			s = s.substring(0, s.length() - 2);
			s = (new StringBuffer()).append(s).append("sj").toString();
			byte abyte2[] = null;
			if (GameMain.pendingKey == null || GameMain.pendingData == null) {
				abyte2 = GameMain.getCachedBytes(s);
			} else if (s.equals(GameMain.pendingKey)) {
				abyte2 = GameMain.pendingData;
				GameMain.saveMapCache();
			}
			if (abyte2 != null) {
				applyMap(abyte2);
				return 1;
			} else {
				GameMain.enqueueMessage((new StringBuffer()).append("#map ").append("60").append(" ").append(s).toString());
				GameMain.menuVisible = true;
				GameMain.loadingProgress = 60;
				return -1;
			}
		}
		if (abyte0[2] == 4) {
			while (scrollX < abyte0.length - 6) {
				String s1 = readString(abyte0, scrollX);
				int i1 = readUnsigned(abyte0, scrollX);
				int ai1[] = null;
				if (i1 > 65500) {
					ai1 = new int[i1 - 65500];
					for (int j1 = 0; j1 < ai1.length; j1++) {
						ai1[j1] = readUnsigned(abyte0, scrollX);
					}

					i1 = ai1[2];
				}
				byte byte5 = (byte) readUnsigned(abyte0, scrollX);
				short word1 = (short) readUnsigned(abyte0, scrollX);
				int i4 = readUnsigned(abyte0, scrollX);
				int j4 = readUnsigned(abyte0, scrollX);
				int k4 = 0;
				int l4 = 0;
				if (ai1 != null) {
					k4 = ai1[0];
					l4 = ai1[1];
				}
				if (i1 >= 10) {
					addMonster(s1, i1, byte5, word1, i4, j4, k4, l4);
				}
			}

			return 1;
		}
		if (abyte0[2] == 5) {
			readUnsigned(abyte0, scrollX);
			while (scrollX < abyte0.length) {
				short word2 = (short) readUnsigned(abyte0, scrollX);
				byte byte0 = (byte) readUnsigned(abyte0, scrollX);
				ButtonFactory button;
				if ((button = findActor(word2)) != null) {
					if (button.commandQueue == null) {
						button.commandQueue = "";
					}
					button.commandQueue = (new StringBuffer()).append(button.commandQueue).append(byte0).toString();
				}
			}
			return 1;
		}
		if (abyte0[2] == 6) {
			while (scrollX < abyte0.length) {
				int k1 = readUnsigned(abyte0, scrollX);
				removeActorById(k1);
			}
		} else if (abyte0[2] == 7) {
			int l1 = readUnsigned(abyte0, scrollX);
			byte byte2 = (byte) readUnsigned(abyte0, scrollX);
			byte byte3 = (byte) readUnsigned(abyte0, scrollX);
			readUnsigned(abyte0, scrollX);
			readUnsigned(abyte0, scrollX);
			byte byte4 = (byte) readUnsigned(abyte0, scrollX);
			ButtonFactory button1;
			if ((button1 = findActor(l1)) != null) {
				placeActor(button1, byte2, byte3);
				button1.facing = byte4;
				setActorPose(button1);
				if (button1 == player) {
					centerOn(button1);
				}
			}
		} else if (abyte0[2] == 13) {
			ButtonFactory button2;
			if ((button2 = findActor(readUnsigned(abyte0, scrollX))) != null) {
				button2.parseLines(readString(abyte0, scrollX), button2.npcId);
			}
		} else if (abyte0[2] == 15) {
			ButtonFactory button3 = findActor(readUnsigned(abyte0, scrollX));
			ButtonFactory button6 = findActor(readUnsigned(abyte0, scrollX));
			readUnsigned(abyte0, scrollX);
			readUnsigned(abyte0, scrollX);
			byte byte1 = (byte) readUnsigned(abyte0, scrollX);
			if (button3 != null && button6 != null) {
				placeActor(button3, button6.columnIndex, button6.rowIndex);
				button3.facing = byte1;
				setActorPose(button3);
			}
		} else if (abyte0[2] == 19) {
			ButtonFactory button4 = findActor(readUnsigned(abyte0, scrollX));
			int k = readUnsigned(abyte0, scrollX);
			int ai[] = null;
			if (k > 65500) {
				ai = new int[k - 65500];
				for (int m = 0; m < ai.length; m++) {
					ai[m] = readUnsigned(abyte0, scrollX);
				}

				k = ai[2];
			}
			if (button4 != null) {
				if (k % 10 == 0) {
					button4.spriteCode = (new StringBuffer()).append("").append(k / 10).toString();
				} else {
					button4.spriteCode = (new StringBuffer()).append("").append(k / 10).append((char) (((k % 10 - 1) + 97))).toString();
				}
				if (ai != null) {
					button4.mountCode = (new StringBuffer()).append(ai[0]).append("").toString();
					button4.mountLift = ai[1];
				} else {
					button4.mountCode = null;
					button4.mountLift = 0;
				}
			}
		} else if (abyte0[2] == 23) {
			while (scrollX < abyte0.length) {
				byte col = (byte) readUnsigned(abyte0, scrollX);
				byte row = (byte) readUnsigned(abyte0, scrollX);
				byte value0 = (byte) readUnsigned(abyte0, scrollX);
				byte value1 = (byte) readUnsigned(abyte0, scrollX);
				if (isInMap(col, row)) {
					tileData[(row * mapCols + col) * 4] = value0;
					tileData[(row * mapCols + col) * 4 + 1] = value1;
				}
			}
		} else if (abyte0[2] == 25) {
			while (scrollX < abyte0.length) {
				byte col = (byte) readUnsigned(abyte0, scrollX);
				byte row = (byte) readUnsigned(abyte0, scrollX);
				byte value2 = (byte) readUnsigned(abyte0, scrollX);
				byte value3 = (byte) readUnsigned(abyte0, scrollX);
				if (isInMap(col, row)) {
					tileData[(row * mapCols + col) * 4 + 2] = value2;
					tileData[(row * mapCols + col) * 4 + 3] = value3;
				}
			}
		} else if (abyte0[2] == 27) {
			while (scrollX < abyte0.length) {
				byte col = (byte) readUnsigned(abyte0, scrollX);
				byte row = (byte) readUnsigned(abyte0, scrollX);
				byte value3 = (byte) readUnsigned(abyte0, scrollX);
				if (isInMap(col, row)) {
					tileData[(row * mapCols + col) * 4 + 3] = value3;
				}
			}
		} else if (abyte0[2] == 29) {
			while (scrollX < abyte0.length) {
				byte col = (byte) readUnsigned(abyte0, scrollX);
				byte row = (byte) readUnsigned(abyte0, scrollX);
				short word0 = (short) readUnsigned(abyte0, scrollX);
				boolean flag = false;
				for (int i5 = 0; i5 < collisionData.length / 4; i5++) {
					if (collisionData[i5 * 4] != col || collisionData[i5 * 4 + 1] != row) {
						continue;
					}
					collisionData[i5 * 4 + 2] = (byte) (word0 & 0xff);
					collisionData[i5 * 4 + 3] = (byte) ((word0 >> 8) & 0xff);
					flag = true;
					break;
				}

				if (!flag) {
					byte abyte1[] = new byte[collisionData.length + 4];
					System.arraycopy(collisionData, 0, abyte1, 0, collisionData.length);
					abyte1[collisionData.length] = col;
					abyte1[collisionData.length + 1] = row;
					abyte1[collisionData.length + 2] = (byte) (word0 & 0xff);
					abyte1[collisionData.length + 3] = (byte) ((word0 >> 8) & 0xff);
					collisionData = abyte1;
				}
			}
			return 1;
		} else {
			ButtonFactory button5;
			if (abyte0[2] == 31 && (button5 = findActor(readUnsigned(abyte0, scrollX))) != null) {
				if (scrollX < abyte0.length) {
					button5.markCode = (new StringBuffer()).append("").append(readUnsigned(abyte0, scrollX)).toString();
					button5.markAction = (byte) readUnsigned(abyte0, scrollX);
					button5.markOffsetX = (byte) readUnsigned(abyte0, scrollX);
				} else {
					button5.markCode = null;
				}
			}
		}
		return 1;
	}

	private byte advanceStory () {
		if (hintState != null) {
			if (hintState[0] == 1) {
				hintState[1]--;
				GameMain.graphics.translate(-shakeX, -shakeY);
				shakeX = GameMain.random.nextInt() % 4;
				shakeY = GameMain.random.nextInt() % 4;
				if (hintState[1] != 0) {
					GameMain.graphics.translate(shakeX, shakeY);
				} else {
					hintState = null;
					shakeX = 0;
					shakeY = 0;
				}
			} else if (hintState[0] == 2) {
				if (hintState[1] <= 0) {
					setCamera(hintState[2], hintState[3]);
					hintState = null;
				} else {
					setCamera(cameraX + (hintState[2] - cameraX) / hintState[1], cameraY + (hintState[3] - cameraY) / hintState[1]);
					hintState[1]--;
				}
			} else if (hintState[0] == 3) {
				hintState[1]--;
				if (hintState[1] == 0) {
					GameMain.controller.pageStack.removeAllElements();
					GameMain.controller.missionPending = false;
					hintState = null;
				}
				if (GameMain.controller.pageStack.size() == 0) {
					hintState = null;
				}
			} else if (hintState[0] == 4) {
				hintState[1]--;
				if (hintState[1] <= 0) {
					hintState = null;
				}
			}
		}
		if (hintState != null) {
			return 0;
		}
		if (pendingStory.size() <= 0) {
			autoAdvance = true;
			if (nextStoryName == null) {
				GameMain.enqueueMessage("storyend");
			} else {
				GameMain.enqueueMessage((new StringBuffer()).append("storyend ").append(nextStoryName).toString());
				nextStoryName = null;
			}
			GameMain.hasPendingChange = false;
			setCamera(player.mapX * 8 - viewWidth / 2, player.mapY * 8 - viewHeight / 2);
			return -1;
		}
		do {
			String s = (String) pendingStory.firstElement();
			hintState = parseStep(s);
			pendingStory.removeElement(s);
			if (hintState != null) {
				break;
			}
			if (pendingStory.size() <= 0) {
				break;
			}
		} while (true);
		return 0;
	}

	private int[] parseStep (String s) {
		char c;
		if ((c = s.charAt(3)) == 's') {
			int i = s.indexOf(" ", 5);
			int j = Integer.parseInt(s.substring(5, i));
			hintState = new int[2];
			hintState[0] = 3;
			hintState[1] = j <= 0 ? -1 : j;
			if ((s = s.substring(i + 1)).startsWith("<pmg")) {
				GameMain.controller.addSimplePanel(s);
			} else {
				GameMain.controller.processCommand(s);
			}
			GameMain.inputLocked = false;
		} else if (c == 'k') {
			hintState = new int[4];
			hintState[0] = 1;
			hintState[1] = Integer.parseInt(s.substring(5));
			if (hintState[1] < 1) {
				hintState[1] = 4;
			}
			hintState[2] = shakeX = 0;
			shakeY = 0;
			GameMain.inputLocked = true;
		} else if (c == 'f' || c == 'z') {
			int k = s.indexOf(" ", 5);
			hintState = new int[4];
			hintState[0] = 2;
			hintState[1] = Integer.parseInt(s.substring(5, k));
			if (hintState[1] < 1) {
				hintState[1] = 4;
			}
			int i1 = s.indexOf(" ", k + 1);
			hintState[2] = Integer.parseInt(s.substring(k + 1, i1));
			hintState[3] = Integer.parseInt(s.substring(i1 + 1));
			if (c == 'z') {
				hintState[2] = hintState[2] * 16 + cameraX;
				hintState[3] = hintState[3] * 16 + cameraY;
			} else {
				hintState[2] = hintState[2] * 16 - viewWidth / 2;
				hintState[3] = hintState[3] * 16 - viewHeight / 2;
			}
			if (hintState[2] != cameraX) {
				hintState[3] = cameraY;
			}
			GameMain.inputLocked = true;
		} else if (c == 'c') {
			int j1 = s.indexOf(" ", 5);
			String s2 = s.substring(5, j1);
			int i2 = s.indexOf(" ", j1 + 1);
			int l2 = Integer.parseInt(s.substring(j1 + 1, i2));
			j1 = s.indexOf(" ", i2 + 1);
			int k3 = Integer.parseInt(s.substring(i2 + 1, j1));
			i2 = s.indexOf(" ", j1 + 1);
			int j4 = Integer.parseInt(s.substring(j1 + 1, i2));
			j1 = s.indexOf(" ", i2 + 1);
			int i3 = Integer.parseInt(s.substring(i2 + 1, j1));
			i2 = s.indexOf(" ", j1 + 1);
			int k4 = 0;
			int l4 = 0;
			int k2;
			if (i2 != -1) {
				k2 = Integer.parseInt(s.substring(j1 + 1, i2));
				j1 = s.indexOf(" ", i2 + 1);
				k4 = Integer.parseInt(s.substring(i2 + 1, j1));
				l4 = Integer.parseInt(s.substring(j1 + 1));
			} else {
				k2 = Integer.parseInt(s.substring(j1 + 1));
			}
			addMonster(s2, l2, k3, j4, i3, k2, k4, l4);
		} else if (c == 'n') {
			nextStoryName = s.substring(5);
		} else if (c == 'd') {
			int l1 = Integer.parseInt(s.substring(5));
			removeActorById(l1);
		} else if (c == 'm') {
			int j2 = s.lastIndexOf(32);
			int k1 = Integer.parseInt(s.substring(5, j2));
			ButtonFactory button;
			if ((button = findActor(k1)) != null) {
				if (button.commandQueue == null) {
					button.commandQueue = "";
				}
				button.commandQueue = (new StringBuffer()).append(button.commandQueue).append(s.substring(j2 + 1)).toString();
			}
			GameMain.inputLocked = true;
		} else if (c == 'a') {
			GameMain.enqueueMessage((new StringBuffer()).append("~").append("t").append(" ").append("l").append(" ").append(s.substring(5)).toString());
			GameMain.controller.pageStack.addElement(new SceneTransition(1));
			GameMain.inputLocked = true;
			hintState = new int[2];
			hintState[0] = 5;
		} else if (c == 'w') {
			hintState = new int[2];
			hintState[0] = 4;
			hintState[1] = Integer.parseInt(s.substring(5));
			GameMain.inputLocked = true;
		} else if (c == 'p') {
			if (player == null) {
				player = findActor(playerId);
			}
			if (player != null) {
				if (player.commandQueue == null) {
					player.commandQueue = "";
				}
				StringBuffer stringbuffer = new StringBuffer();
				player.commandQueue = stringbuffer.append(player.commandQueue).append(s.substring(5)).toString();
			}
			GameMain.inputLocked = true;
		} else if (c == 'l') {
			GameMain.inputLocked = false;
		} else if (c == 't') {
			if ((c = s.charAt(5)) == '0') {
				overlayName = null;
				GameMain.imageCache.remove("tou3");
				GameMain.imageCache.remove("tou7");
				GameMain.imageCache.remove("toua");
			} else {
				overlayName = (new StringBuffer()).append("tou").append(c).toString();
			}
		} else if (c == 'r') {
			GameMain.enqueueMessage(s.substring(5));
		} else if (c == 'h') {
			autoAdvance = false;
		}
		return hintState;
	}

	private void addMonster (String s, int i, int j, int k, int l, int i1, int j1, int k1) {
		ButtonFactory button;
		(button = new ButtonFactory()).active = true;
		button.parseLines(s, k);
		if (i > 0) {
			if (i % 10 == 0) {
				button.spriteCode = (new StringBuffer()).append("").append(i / 10).toString();
			} else {
				button.spriteCode = (new StringBuffer()).append("").append(i / 10).append((char) (((i % 10 - 1) + 97))).toString();
			}
		}
		if (j1 == 0) {
			button.mountCode = null;
		} else {
			button.mountCode = (new StringBuffer()).append(j1).append("").toString();
		}
		button.mountLift = k1;
		button.facing = (byte) j;
		button.npcId = (short) k;
		button.columnIndex = l;
		button.rowIndex = i1;
		button.mapX = button.columnIndex * 2;
		button.mapY = button.rowIndex * 2;
		button.xOffset = button.mapX;
		button.yOffset = button.mapY;
		if (button.npcId < 0 || button.npcId > 4096) {
			button.lineColors[0] = colorForIndex((button.npcId >> 12) & 0xf);
			button.npcId &= 0xfff;
		}
		if (button.npcId < 999) {
			setActorPose(button);
		}
		actors.addElement(button);
	}

	private static int setActorPose (ButtonFactory button) {
		if (button.facing < 2) {
			button.direction = 6;
		} else if (button.facing < 4) {
			button.direction = 1;
		} else if (button.facing < 6) {
			button.direction = 2;
		} else {
			button.direction = 5;
		}
		return button.direction;
	}

	private void setVisibility (String s, byte byte0) {
		GameMain.instance.setTokens(s, 8, ",");
		String s2;
		while ((s2 = GameMain.instance.nextToken()) != null) {
			int i = Integer.parseInt(s2);
			for (int j = 0; j < objectData.length / 12; j++) {
				if ((objectData[12 * j + 11] & 0xff) != i) {
					continue;
				}
				objectData[12 * j + 10] = byte0;
				break;
			}

		}

	}

	private void setAnimParams (String s) {
		shakeParams = new int[4];
		GameMain.instance.setTokens(s, 8, ",");
		for (int i = 0; i < shakeParams.length; i++) {
			shakeParams[i] = Integer.parseInt(GameMain.instance.nextToken());
		}

	}

	private void moveObject (int ai[], boolean flag) {
		int i = -1;
		for (int j = 0; j < objectData.length / 12; j++) {
			if ((objectData[j * 12 + 11] & 0xff) != ai[0]) {
				continue;
			}
			// byte offset of the matching 12-byte record
			i = j * 12;
			break;
		}

		if (i == -1) {
			return;
		}
		int k = (objectData[i + 4] & 0xff) + ((objectData[i + 5] & 0xff) << 8);
		int l = (objectData[i + 6] & 0xff) + ((objectData[i + 7] & 0xff) << 8);
		if (ai[1] == 0 && !flag) {
			if (Math.abs(k - ai[2]) >= 8) {
				k += k <= ai[2] ? 8 : -8;
			}
			if (Math.abs(l - ai[3]) >= 8) {
				l += l <= ai[3] ? 8 : -8;
			}
		} else {
			k = ai[2];
			l = ai[3];
		}
		objectData[i + 4] = (byte) (k & 0xff);
		objectData[i + 5] = (byte) ((k >> 8) & 0xff);
		objectData[i + 6] = (byte) (l & 0xff);
		objectData[i + 7] = (byte) ((l >> 8) & 0xff);
		if (Math.abs(k - ai[2]) <= 8) {
			Math.abs(l - ai[3]);
		}
	}

	private void rebuildView (int i, int j) {
		bufferDirty = false;
		backGraphics = backBuffer.getGraphics();
		backGraphics.setFont(GameMain.font);
		frontGraphics = frontBuffer.getGraphics();
		frontGraphics.setFont(GameMain.font);
		drawBackdrop(backGraphics);
		int k = i / 16 - 1;
		int l = (i + viewWidth) / 16 + 1;
		int i1 = j / 16 - 1;
		int k1 = (j + viewHeight) / 16 + 1;
		int i2 = i1;
		do {
			if (i2 >= k1) {
				break;
			}
			if (i2 >= 0 && i2 < mapRows) {
				int j1 = i2 * 16 - j;
				for (int l1 = k; l1 < l; l1++) {
					int j2;
					if (l1 >= 0 && l1 < mapCols && (j2 = l1 * 16 - i) >= -16 && j2 <= viewWidth && j1 >= -16 && j1 <= viewHeight) {
						drawTile(backGraphics, l1, i2, j2 + offsetX, j1 + offsetY);
					}
				}

			}
			i2++;
		} while (true);
		if (GameMain.loadingProgress > 0) {
			GameMain.loadingProgress = -1;
		}
		hintState = null;
	}

	private void drawBackdrop (Graphics g) {
		g.setColor(57);
		g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		Image aimage[] = new Image[4];
		Random random = GameMain.random;
		for (int i = 0; i < 4; i++) {
			aimage[i] = GameMain.getImage((new StringBuffer()).append("frame").append(i + 1).toString());
		}

		for (int j = 0; j < GameMain.screenWidth / 16 + 1; j++) {
			g.drawImage(aimage[0], j * 16, 0, 20);
		}

		for (int k = 0; k < 5; k++) {
			int l = 0;
			l = random.nextInt();
			if (k == 4) {
				GameMain.drawRegion(g, aimage[2], fadeOffsets[k], 0, 33, 38, 0, l / Math.abs(l) * viewWidth / 2 - 20 + GameMain.screenWidth / 2 + l % (GameMain.screenWidth / 2 - viewWidth / 2 + 1), Math.abs(l) % GameMain.screenHeight, 20);
			} else {
				GameMain.drawRegion(g, aimage[2], fadeOffsets[k], 0, 40, 38, 0, l / Math.abs(l) * viewWidth / 2 - 20 + GameMain.screenWidth / 2 + l % (GameMain.screenWidth / 2 - viewWidth / 2 + 1), Math.abs(l) % GameMain.screenHeight, 20);
			}
			l = random.nextInt();
			if (k == 4) {
				GameMain.drawRegion(g, aimage[2], fadeOffsets[k], 0, 33, 38, 0, Math.abs(l) % GameMain.screenWidth, l / Math.abs(l) * viewHeight / 2 - 20 + GameMain.screenHeight / 2 + l % (GameMain.screenHeight / 2 - viewHeight / 2 + 1), 20);
			} else {
				GameMain.drawRegion(g, aimage[2], fadeOffsets[k], 0, 40, 38, 0, Math.abs(l) % GameMain.screenWidth, l / Math.abs(l) * viewHeight / 2 - 20 + GameMain.screenHeight / 2 + l % (GameMain.screenHeight / 2 - viewHeight / 2 + 1), 20);
			}
		}

		g.setClip(offsetX - 4, offsetY - 4, viewWidth + 8, viewHeight + 8);
		for (int l1 = 0; l1 < viewWidth / 30 + 1; l1++) {
			GameMain.drawRegion(g, aimage[1], 14, 0, 30, 4, 0, offsetX + 30 * l1 - 4, offsetY - 4, 20);
			GameMain.drawRegion(g, aimage[1], 14, 61, 30, 4, 0, offsetX + 30 * l1 - 4, offsetY + viewHeight, 20);
		}

		for (int i2 = 0; i2 < viewHeight / 37 + 1; i2++) {
			GameMain.drawRegion(g, aimage[1], 0, 14, 4, 37, 0, offsetX - 4, offsetY + 37 * i2 - 4, 20);
			GameMain.drawRegion(g, aimage[1], 54, 14, 4, 37, 0, offsetX + viewWidth, offsetY + 37 * i2 - 4, 20);
		}

		GameMain.drawRegion(g, aimage[1], 0, 0, 14, 14, 0, offsetX - 4, offsetY - 4, 20);
		GameMain.drawRegion(g, aimage[1], 44, 0, 14, 14, 0, offsetX + viewWidth - 10, offsetY - 4, 20);
		GameMain.drawRegion(g, aimage[1], 0, 51, 14, 14, 0, offsetX - 4, offsetY + viewHeight - 10, 20);
		GameMain.drawRegion(g, aimage[1], 44, 51, 14, 14, 0, offsetX + viewWidth - 10, offsetY + viewHeight - 10, 20);
	}

	private void drawEffect (Graphics g) {
		if (GameMain.screenHeight == viewHeight || GameMain.screenWidth == viewWidth) {
			return;
		}
		if (animFrame > 0) {
			animFrame--;
			if (animFrame == 3 || animFrame == 1) {
				GameMain.drawRegion(g, GameMain.getImage("frame4"), 24, 0, 24, 24, 0, effectX - 12, effectY - 12, 20);
			} else if (animFrame == 2) {
				GameMain.drawRegion(g, GameMain.getImage("frame4"), 0, 0, 24, 24, 0, effectX - 12, effectY - 12, 20);
			}
		} else {
			animFrame = GameMain.random.nextInt() % 20 + 20;
			if (GameMain.random.nextInt() % 2 == 0) {
				int i = GameMain.random.nextInt();
				effectX = i / Math.abs(i) * (viewWidth / 2 + 12) + GameMain.screenWidth / 2 + i % (GameMain.screenWidth / 2 - viewWidth / 2 - 6);
				i = GameMain.random.nextInt();
				effectY = Math.abs(i) % GameMain.screenHeight;
			} else {
				int j = GameMain.random.nextInt();
				effectX = Math.abs(j) % GameMain.screenWidth;
				j = GameMain.random.nextInt();
				effectY = j / Math.abs(j) * (viewHeight / 2 + 12) + GameMain.screenHeight / 2 + j % (GameMain.screenHeight / 2 - viewHeight / 2 - 6);
			}
		}
	}

	private void drawView (Graphics g, int i, int j, int k, int l) {
		if (bufferDirty) {
			return;
		}
		if (cameraX != lastCameraX || cameraY != lastCameraY) {
			if (frontGraphics == null) {
				frontGraphics = frontBuffer.getGraphics();
				frontGraphics.setFont(GameMain.font);
			}
			frontGraphics.drawImage(backBuffer, 0, 0, 20);
			frontGraphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
			frontGraphics.drawImage(backBuffer, lastCameraX - cameraX, lastCameraY - cameraY, 20);
			if (cameraX != lastCameraX) {
				if (lastCameraX - cameraX > 0) {
					j = lastCameraX / 16;
				} else {
					i = (lastCameraX + viewWidth) / 16;
				}
				lastCameraX = cameraX;
			}
			if (cameraY != lastCameraY) {
				if (lastCameraY - cameraY > 0) {
					l = lastCameraY / 16;
				} else {
					k = (lastCameraY + viewHeight) / 16;
				}
				lastCameraY = cameraY;
			}
			for (int i1 = k; i1 <= l; i1++) {
				if (i1 >= 0 && i1 < mapRows) {
					int j1 = i1 * 16 - cameraY;
					for (int l1 = i; l1 <= j; l1++) {
						int k1;
						if (l1 >= 0 && l1 < mapCols && (k1 = l1 * 16 - cameraX) > -16 && k1 < viewWidth && j1 > -16 && j1 < viewHeight) {
							drawTile(frontGraphics, l1, i1, k1 + offsetX, j1 + offsetY);
						}
					}

				}
			}

			Image image = backBuffer;
			backBuffer = frontBuffer;
			frontBuffer = image;
			Graphics g2 = backGraphics;
			backGraphics = frontGraphics;
			frontGraphics = g2;
		}
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		g.drawImage(backBuffer, 0, 0, 20);
		drawEffect(g);
	}

	private void drawTile (Graphics g, int i, int j, int k, int l) {
		int i1 = (j * mapCols + i) * 4;
		int j1 = 0;
		if ((j1 = tileData[i1] & 0xf) < 15) {
			tileSets[j1].draw(g, k, l, tileData[i1 + 1], GameMain.frameCount);
		} else {
			g.setClip(k, l, 16, 16);
			if ((j1 = tileData[i1 + 1] & 0xff) < 255) {
				if ((j1 = tileIndices[j1]) >= 192) {
					j1 -= 192;
					g.drawImage(tileImages[j1 / 16], k - 16 * (j1 % 16), l, 20);
				} else {
					g.drawImage(frameImages[j1 >> 6], k - 16 * ((j1 &= 0x3f) & 7), l - 16 * (j1 >> 3), 20);
				}
			}
		}
		if ((tileData[i1 + 3] & 0x80) == 0) {
			drawAnimTile(g, i, j, k, l, GameMain.frameCount);
		}
	}

	private void drawBlockedTiles (Graphics g) {
		int i = blockedTiles.size();
		for (int i2 = 0; i2 < i; i2++) {
			byte abyte0[];
			int l = (abyte0 = (byte[]) blockedTiles.elementAt(i2))[1] * 16 - cameraY;
			int j = 0;
			if ((j = abyte0[0] * 16 - cameraX) > -16 && j < viewWidth && l > -16 && l < viewHeight) {
				drawTile(g, abyte0[0], abyte0[1], j + offsetX, l + offsetY);
			}
		}

	}

	private void drawLayers (Graphics g) {
		for (int i = 0; i < objectData.length / 12; i++) {
			int j = i * 12;
			if (objectData[j + 10] == 0) {
				continue;
			}
			int k = (objectData[j + 4] & 0xff) + ((objectData[j + 5] & 0xff) << 8) - cameraX;
			int l = (objectData[j + 6] & 0xff) + ((objectData[j + 7] & 0xff) << 8) - cameraY;
			if (k > -(objectData[j + 8] & 0xff) && k < viewWidth && l > -(objectData[j + 9] & 0xff) && l < viewHeight) {
				int i1 = objectData[j + 8] & 0xff;
				int j1 = objectData[j + 9] & 0xff;
				g.setClip(k, l, i1, j1);
				Image image = (Image) objectImages.elementAt(objectData[j]);
				g.drawImage(image, k + offsetX, l + offsetY, 20);
				g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
				g.drawImage(image, k + offsetX, l + offsetY, 20);
			}
		}

	}

	private void drawForeground (Graphics g, int i, int j, int k, int l) {
		for (int i1 = k; i1 < l + 1; i1++) {
			if (i1 >= 0 && i1 < mapRows) {
				int j1 = i1 * 16 - cameraY;
				for (int i2 = i; i2 < j + 1; i2++) {
					int j2;
					if (i2 >= 0 && i2 < mapCols && (j2 = i2 * 16 - cameraX) > -16 && j2 < viewWidth && j1 > -16 && j1 < viewHeight && (tileData[(i1 * mapCols + i2) * 4 + 3] & 0x80) > 0) {
						drawAnimTile(g, i2, i1, j2 + offsetX, j1 + offsetY, GameMain.frameCount);
					}
				}

			}
		}

	}

	private void drawAnimTile (Graphics g, int i, int j, int k, int l, int i1) {
		int j1 = (j * mapCols + i) * 4;
		int k1 = 0;
		if ((k1 = tileData[j1 + 2] & 0xff) == 255) {
			return;
		}
		g.setClip(k, l, 16, 16);
		if (tileIndices[k1] >= 192) {
			if (tileAnimCounts[k1] > 0) {
				k1 = tileIndices[k1] - 192 + i1 / 2 % (tileAnimCounts[k1] + 1);
				g.drawImage(tileImages[k1 / 16], k - 16 * (k1 % 16), l, 20);
			} else {
				k1 = tileIndices[k1] - 192;
				g.drawImage(tileImages[k1 / 16], k - 16 * (k1 % 16), l, 20);
			}
		} else if (tileAnimCounts[k1] > 0) {
			k1 = tileIndices[k1] + i1 / 2 % (tileAnimCounts[k1] + 1);
			g.drawImage(frameImages[k1 >> 6], k - 16 * ((k1 &= 0x3f) & 7), l - 16 * (k1 >> 3), 20);
		} else {
			k1 = tileIndices[k1];
			g.drawImage(frameImages[k1 >> 6], k - 16 * ((k1 &= 0x3f) & 7), l - 16 * (k1 >> 3), 20);
		}
	}

	private void drawActorLabel (Graphics g, ButtonFactory button, int i, int j) {
		if (button.active && button.spriteCode != null) {
			int k;
			if ((k = tileData[(button.columnIndex + button.rowIndex * mapCols) * 4] >> 4 & 0xf) > 11) {
				k -= 15;
			}
			j += 16 - k;
			SpriteSheet sprite1 = ButtonFactory.loadEntry(button.spriteCode);
			if (button.mountCode != null) {
				SpriteSheet sprite2 = ButtonFactory.loadEntry(button.mountCode);
				if (sprite1 != null && sprite2 != null) {
					sprite2.drawToItem(g, button, i, j, GameMain.frameCount);
					sprite1.drawToItem(g, button, i, j - button.mountLift, GameMain.frameCount);
				}
			} else if (sprite1 != null) {
				sprite1.drawToItem(g, button, i, j - button.mountLift, GameMain.frameCount);
			}
			if (button.markCode != null && (sprite1 = ButtonFactory.loadEntry(button.markCode)) != null) {
				byte byte0 = button.markAction != Byte.MAX_VALUE ? button.markAction : button.facing;
				i += button.markOffsetX;
				if (GameMain.viewState < 2) {
					j = (j - button.spriteHeight) - GameMain.fontHeight - 2;
					sprite1.drawFrame(g, i, j, byte0, GameMain.frameCount);
				} else {
					sprite1.drawFrame(g, i, j - button.spriteHeight, byte0, GameMain.frameCount);
				}
			}
		}
	}

	private void drawBubble (Graphics g, ButtonFactory button, int i, int j) {
		int k;
		if ((k = tileData[(button.columnIndex + button.rowIndex * mapCols) * 4] >> 4 & 0xf) > 11) {
			k -= 15;
		}
		byte byte0;
		if ((byte0 = button.npcId >= 1000 ? (byte) 0 : GameMain.viewState) < 0 || byte0 >= 2) {
			byte0 = 0;
		}
		if (button.lines.length <= byte0) {
			return;
		}
		j -= button.mountLift;
		if (button.lines[byte0] != null) {
			j += 18 - k;
			i += 8;
			j = (j - button.spriteHeight) - GameMain.fontHeight;
			int l = GameMain.font.stringWidth(button.lines[byte0]) / 2;
			if (GameMain.screenWidth > mapCols * 16) {
				if (i + l > GameMain.screenWidth) {
					i = GameMain.screenWidth - l;
				}
				if (i - l < 0) {
					i = l;
				}
			} else {
				if (i + l > mapCols * 16 - cameraX) {
					i = (mapCols * 16 - l) - cameraX;
				}
				if (i - l < -cameraX) {
					i = l - cameraX;
				}
			}
			GameMain.drawColoredText(g, i + 1, j + 1, button.lines[byte0], 0, 17);
			GameMain.drawColoredText(g, i, j, button.lines[byte0], button.lineColors[byte0], 17);
		}
	}

	private void applyMap (byte abyte0[]) {
		loadMap(abyte0);
		if (stateCode != -4) {
			stateCode = 0;
		}
		lastActionTime = -1;
		GameMain.controller.title = null;
		monsterId = 0;
		GameMain.inputLocked = false;
		blockedNotice = null;
		GameMain.controller.pageStack.removeElement(SceneTransition.instance);
		GameMain.controller.pageStack.addElement(new SceneTransition(0));
	}

	private byte stepActor (ButtonFactory button) {
		if (button.xOffset < button.mapX) {
			if (button.mapX > 0) {
				button.mapX--;
				button.columnIndex = button.mapX / 2;
				button.facing = 5;
			}
		} else if (button.xOffset > button.mapX) {
			if (button.mapX < (mapCols - 1) * 2) {
				button.mapX++;
				button.columnIndex = button.mapX / 2;
				button.facing = 7;
			}
		} else if (button.yOffset < button.mapY) {
			if (button.mapY > 0) {
				button.mapY--;
				button.rowIndex = button.mapY / 2;
				button.facing = 3;
			}
		} else if (button.yOffset > button.mapY && button.mapY < (mapRows - 1) * 2) {
			button.mapY++;
			button.rowIndex = button.mapY / 2;
			button.facing = 1;
		}
		return 2;
	}

	private static byte placeActor (ButtonFactory button, int i, int j) {
		button.columnIndex = i;
		button.rowIndex = j;
		button.xOffset = i * 2;
		button.yOffset = j * 2;
		button.mapX = button.xOffset;
		button.mapY = button.yOffset;
		if (button.commandQueue != null) {
			button.commandQueue = "";
		}
		return 1;
	}

	private void removeActorById (int i) {
		for (int j = 0; j < actors.size(); j++) {
			ButtonFactory button;
			if ((button = (ButtonFactory) actors.elementAt(j)).npcId == i) {
				actors.removeElementAt(j);
				return;
			}
		}

	}

	private void setCamera (int i, int j) {
		cameraX = i;
		cameraY = j;
		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX > mapCols * 16 - viewWidth) {
			cameraX = mapCols * 16 - viewWidth;
		}
		if (cameraY < 0) {
			cameraY = 0;
		} else if (cameraY > mapRows * 16 - viewHeight) {
			cameraY = mapRows * 16 - viewHeight;
		}
	}

	private void centerOn (ButtonFactory button) {
		setCamera(button.columnIndex * 16 - viewWidth / 2, button.rowIndex * 16 - viewHeight / 2);
		rebuildView(cameraX, cameraY);
		lastCameraX = cameraX;
		lastCameraY = cameraY;
	}

	private ButtonFactory findActor (int i) {
		ButtonFactory button = null;
		for (int j = actors.size() - 1; j >= 0; j--) {
			if ((button = (ButtonFactory) actors.elementAt(j)).npcId == i) {
				return button;
			}
		}

		return null;
	}

	public final boolean tryInteract (int i, int j) {
		if (i % 2 != 1 && j % 2 != 1 || i <= 2 || j <= 2) {
			for (int k = 0; k < actors.size(); k++) {
				ButtonFactory button;
				if ((button = (ButtonFactory) actors.elementAt(k)).columnIndex != i / 2 || button.rowIndex != j / 2 || button.npcId < 1000) {
					continue;
				}
				String s = button.buildText();
				GameMain.dragPos = null;
				lastActionTime = -1;
				if (s != null) {
					if (GameMain.controller.pageStack.size() == 0) {
						GameMain.pendingLines.addElement(s);
					}
				} else {
					GameMain.inputLocked = true;
					GameMain.enqueueMessage((new StringBuffer()).append("o").append(" ").append("1").append(" ").append(button.npcId).toString());
					GameMain.loadingProgress = 60;
				}
				return true;
			}

		}
		return false;
	}

	public final int findTileWord (int i, int j, int k) {
		if (i % 2 != 1 && j % 2 != 1 || i <= 2 || j <= 2) {
			int l = i / 2;
			int i1 = j / 2;
			for (int j1 = 0; j1 < collisionData.length / 4; j1++) {
				if (collisionData[j1 * 4] != l || collisionData[j1 * 4 + 1] != i1) {
					continue;
				}
				short word0;
				if ((word0 = (short) ((collisionData[j1 * 4 + 2] >= 0 ? collisionData[j1 * 4 + 2] : 256 + collisionData[j1 * 4 + 2]) + ((collisionData[j1 * 4 + 3] >= 0 ? collisionData[j1 * 4 + 3] : 256 + collisionData[j1 * 4 + 3]) << 8))) > 1000 && word0 < 4000) {
					return word0;
				}
				if (word0 >= 4000 && word0 < 20000) {
					if (k == 5 && word0 >= 12000) {
						return word0;
					}
					if (k == 2 && word0 >= 8000 && word0 < 12000) {
						return word0;
					}
					if (k == 6 && word0 >= 6000 && word0 < 8000) {
						return word0;
					}
					if (k == 1 && word0 >= 5000 && word0 < 6000) {
						return word0;
					}
				}
			}

		}
		return 0;
	}

	private String hoverTextAt (int i, int j) {
		if (i % 2 != 1 && j % 2 != 1 || i <= 2 || j <= 2) {
			int k = i / 2;
			int l = j / 2;
			if (nameTexts == null) {
				return null;
			}
			for (int i1 = 0; i1 < collisionData.length / 4; i1++) {
				if (collisionData[i1 * 4] != k || collisionData[i1 * 4 + 1] != l) {
					continue;
				}
				Integer integer;
				int j1 = (integer = new Integer((collisionData[i1 * 4 + 2] >= 0 ? collisionData[i1 * 4 + 2] : 256 + collisionData[i1 * 4 + 2]) + ((collisionData[i1 * 4 + 3] >= 0 ? collisionData[i1 * 4 + 3] : 256 + collisionData[i1 * 4 + 3]) << 8))).intValue();
				if (player.facing / 2 == 0 && j1 / 1000 == 5 || player.facing / 2 == 1 && j1 / 1000 == 6 || player.facing / 2 == 2 && j1 / 1000 == 12 || player.facing / 2 == 3 && j1 / 1000 == 8) {
					return null;
				}
				for (int k1 = 0; k1 < nameTexts.size(); k1 += 2) {
					if (nameTexts.elementAt(k1).equals(new Integer(j1 / 100))) {
						return (String) nameTexts.elementAt(k1 + 1);
					}
				}

				return null;
			}

		}
		return null;
	}

	private boolean isInMap (int col, int row) {
		return tileData != null && col >= 0 && col < mapCols && row >= 0 && row < mapRows && (row * mapCols + col) * 4 + 3 < tileData.length;
	}

	private int readUnsigned (byte abyte0[], int i) {
		if (abyte0[i] == 127) {
			scrollX = i + 3;
			int j = ((abyte0[i + 2] & 0xff) << 8) + (abyte0[i + 1] & 0xff);
			return j;
		}
		if ((int) abyte0[i] < 127) {
			scrollX = i + 1;
			int k = abyte0[i];
			return k;
		}
		return -1;
	}

	private String readString (byte abyte0[], int i) {
		try {
			int j = (abyte0[i] & 0xff) - 128;
			byte abyte1[] = new byte[j - 1];
			System.arraycopy(abyte0, i + 1, abyte1, 0, j - 1);
			scrollX = i + j + 1;
			return new String(abyte1, "UTF-8");
		} catch (Exception exception) {
			return "";
		}
	}

	private static int colorForIndex (int i) {
		int ai[] = {
			0xffffff, 0xffff00, 65535, 65280, 0xff00ff, 0xc0c0c0, 0xff0000, 255
		};
		return ai[i % 8];
	}

	private static void sortByY (Vector vector) {
		int i = vector.size();
		for (int j = 0; j < i - 1; j++) {
			int k = j;
			int l = j;
			ButtonFactory button = (ButtonFactory) vector.elementAt(k);
			for (int i1 = j + 1; i1 < i; i1++) {
				ButtonFactory button1 = (ButtonFactory) vector.elementAt(i1);
				if (button.mapY > button1.mapY) {
					button = button1;
					l = i1;
				}
			}

			if (k != l) {
				ButtonFactory button2 = (ButtonFactory) vector.elementAt(k);
				vector.setElementAt(button, k);
				vector.setElementAt(button2, l);
			}
		}

	}

	public static byte[] readChunk (byte abyte0[], int i) {
		int j = 0;
		j = (abyte0[i - 4] & 0xff) << 24 | (abyte0[i - 3] & 0xff) << 16 | (abyte0[i - 2] & 0xff) << 8 | abyte0[i - 1] & 0xff;
		frameBytes = new byte[j + 4];
		System.arraycopy(abyte0, i, frameBytes, 0, frameBytes.length);
		return frameBytes;
	}

	public static byte[] loadResource (String s) {
		byte abyte0[] = null;
		try {
			DataInputStream datainputstream = new DataInputStream((new Object()).getClass().getResourceAsStream(s));
			byte abyte1[] = new byte[4];
			for (int i = 0; i < 4; i++) {
				abyte1[i] = datainputstream.readByte();
			}

			int j = (abyte1[0] & 0xff) << 24 | (abyte1[1] & 0xff) << 16 | (abyte1[2] & 0xff) << 8 | abyte1[3] & 0xff;
			abyte0 = new byte[j - 4];
			datainputstream.read(abyte0);
			datainputstream.close();
		} catch (Exception exception) {
			// a missing or unreadable resource leaves the result as it stands
		}
		return abyte0;
	}

	private static void initCrcTable () {
		crcTable = new int[256];
		for (int i = 0; i < 256; i++) {
			int j = i;
			for (int l = 0; l < 8; l++) {
				if ((j & 1) == 1) {
					j = 0xedb88320 ^ j >>> 1;
				} else {
					j >>>= 1;
				}
			}

			crcTable[i] = j;
		}

	}

	private static int crc32 (byte abyte0[], int i, int j) {
		int k = -1;
		if (crcTable == null) {
			initCrcTable();
		}
		for (int l = i; l < j + i; l++) {
			k = crcTable[(k ^ abyte0[l]) & 0xff] ^ k >>> 8;
		}

		return k;
	}

	private static int checksumOf (byte abyte0[], int i, int j) {
		return ~crc32(abyte0, i, j);
	}

	static {
		expMax = 1;
		waitCount = -1;
		textQueues = new Vector[3];
		queueFlags = new byte[3];
		prevCdcValues = new int[3];
		cdcValues = new int[3];
		turnCounter = -1;
		int[][] ai = new int[4][];
		ai[0] = new int[] {0, 5};
		ai[1] = new int[] {0, -5};
		ai[2] = new int[] {-5, 0};
		ai[3] = new int[] {5, 0};
	}
}
