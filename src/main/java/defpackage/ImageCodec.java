/*
 * Loads and runs a tile-map screen. loadMap parses a binary map into tile sets, tile entries,
 * image strips, object records, event cells and a grid of four bytes per cell. paint draws the map
 * through two static screen-sized buffers that drawView swaps while scrolling, then adds actors
 * sorted by y, names, speech boxes and an EXP, place-name and wait display. Server input arrives
 * through getType, which sends text lines to handleCommand and byte packets to handlePacket; these
 * change the map, actors, cells, events and shared static state such as the palette variants used
 * by loadBaseTileImages. Story lines beginning "<a>" are queued and run one step per handleKey
 * call by advanceStory and parseStep, while handleKey and handlePointer turn keys and taps into
 * player steps or messages sent with GameMain.enqueueMessage.
 */
package defpackage;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageCodec implements Widget {

	/**
	 * Lookup table for crc32, built on first use by initCrcTable and then kept for every later
	 * checksum.
	 */
	private static int[] crcTable;

	/**
	 * One slot per base tile image (three slots), holding alternating from/to colour strings in
	 * hex filled by "<r>cdcp"; loadBaseTileImages consumes a slot's pairs and sets it back to
	 * null.
	 */
	public static Vector[] colorSwaps;

	/**
	 * Set to 1 by "<r>cdcp" for a slot whose colour pairs are waiting; loadBaseTileImages rebuilds
	 * that image and resets the flag to 0.
	 */
	public static byte[] colorSwapFlags;

	/**
	 * Scratch buffer shared by readChunk and loadBaseTileImages; it holds one chunk at a time and
	 * is set to null once each image is built.
	 */
	public static byte[] paletteBytes;

	/**
	 * Variant numbers for the three base tile images, set by "<r>cdc"; a non-zero value makes
	 * loadBaseTileImages patch the image with the resource whose path is the base path followed by
	 * that number.
	 */
	public static int[] cdcValues;

	/**
	 * Variant numbers last applied, compared with cdcValues so an image is rebuilt when its
	 * variant changes.
	 */
	public static int[] prevCdcValues;

	/**
	 * Set from "<r>ctc" as the given number minus one; the static initialiser starts it at -1.
	 */
	public static int tilePaletteSet;

	/**
	 * Both are static, so the constructor gives them defaults only while the offset is still 0;
	 * "<r>killcycle" later sets the limit to its argument times 1000 / 150, so 3 gives 20.
	 */
	public static int killCycleOffset;

	public static int killCycleLimit;

	public static int[][] tilePalettePatches = {
		{
		1, 1, 1, 1, 1, 1, 1, 1
	}
	, {
		2, 2, 0, 2, 0, 0, 0, 0
	}
	};

	/**
	 * Grid size in 16-pixel cells, read from bytes 18 and 19 of the map data.
	 */
	public byte mapCols;

	public byte mapRows;

	/**
	 * View size in pixels: the map's pixel size, capped at the screen size.
	 */
	public int viewWidth;

	public int viewHeight;

	/**
	 * Every character and entry on the map. Ids below 1000 are walking characters driven by
	 * processCommands; ids of 1000 and up are touchable entries that queue their text or send an
	 * "o" message.
	 */
	public Vector actors;

	public short playerId;

	/**
	 * Frame count at which the player last moved by key or drag; -1 or 0 stops the repeat walking
	 * in handleKey.
	 */
	public volatile int lastActionTime;

	/**
	 * frontBuffer and backBuffer are screen-sized and static, so every instance shares them;
	 * backBuffer holds the map picture that reaches the screen, frontBuffer is scratch for the
	 * next scrolled picture, and drawView swaps them.
	 */
	public static Image frontBuffer;

	public Graphics frontGraphics;

	public static Image backBuffer;

	public Graphics backGraphics;

	/**
	 * True until rebuildView has filled backBuffer; drawView draws no map while it is set.
	 */
	public static boolean bufferDirty;

	/**
	 * 0 lets keys move the player; "<r>follow" sets -3 and "<r>stop" sets -4, and applyMap resets
	 * it to 0 unless it is -4.
	 */
	private byte walkMode;

	public int monsterId;

	/**
	 * Read cursor into the packet being handled, moved forward by readUnsigned and readString.
	 */
	public int readPos;

	/**
	 * Top-left pixel of the map shown in the view, kept in range by setCamera.
	 */
	public int cameraX;

	public int cameraY;

	/**
	 * Camera position the back buffer was last drawn for; drawView compares it with cameraX and
	 * cameraY to decide how much to redraw.
	 */
	public int lastCameraX;

	public int lastCameraY;

	/**
	 * One TileSprite per tile set; a cell's low nibble below 15 picks one of these, and 15 means
	 * the cell's byte 1 indexes tileIndices instead.
	 */
	public TileSprite[] tileSets;

	public static Image[] baseTileImages;

	/**
	 * Per tile entry, its number of extra animation frames; a value n cycles the drawn index
	 * through n + 1 consecutive tiles, one step every two frames.
	 */
	public byte[] tileAnimCounts;

	/**
	 * Per tile entry, its index into the tile images: below 192 it addresses baseTileImages (64
	 * tiles per image, 8 per row), from 192 up it addresses the 16-tile strips in tileImages.
	 */
	public short[] tileIndices;

	public Image[] tileImages;

	/**
	 * Twelve bytes per object: byte 0 is the position of its Image in objectImages, bytes 4-5 and
	 * 6-7 are little-endian x and y in map pixels, bytes 8 and 9 width and height, byte 10 a
	 * visible flag and byte 11 its id.
	 */
	public byte[] objectData;

	/**
	 * Alternating pairs of an Integer PNG offset and the Image built from it, so objects that
	 * share an offset share one Image.
	 */
	public Vector objectImages;

	/**
	 * Four bytes per event cell: column, row and a little-endian 16-bit code.
	 */
	public byte[] eventData;

	/**
	 * Alternating Integer keys and String names; placeNameAt looks up an event code divided by
	 * 100.
	 */
	public Vector placeNames;

	public String placeName;

	/**
	 * Four bytes per cell in row-major order: byte 0 has the tile set in its low nibble and a
	 * height in its high nibble, byte 1 the ground tile, byte 2 the overlay tile entry (255 for
	 * none), and bit 0x80 of byte 3 moves the overlay above the actors.
	 */
	public byte[] tileData;

	/**
	 * Column and row pairs of cells whose tiles animate; the back buffer holds one frame, so paint
	 * redraws these cells on every frame.
	 */
	public Vector animatedCells;

	/**
	 * Object id, jump flag, target x and target y from "<r>anim"; paint passes it to moveObject on
	 * every frame while it is set.
	 */
	public int[] objectMove;

	/**
	 * Cached actor for playerId, looked up again wherever it is found to be null.
	 */
	public ButtonFactory player;

	/**
	 * Margins that centre a map smaller than the screen; zero on an axis where the map fills the
	 * screen.
	 */
	public int offsetX;

	public int offsetY;

	/**
	 * Queue of "<a>" story lines; while it is non-null, handleKey runs advanceStory instead of
	 * taking input.
	 */
	public Vector pendingStory;

	/**
	 * Current story step: element 0 is its kind (1 shake, 2 camera pan, 3 panel hold, 4 wait, 5
	 * wait for rebuild) and element 1 its counter; null when the next line may start.
	 */
	public int[] storyStep;

	/**
	 * Name added to the "storyend" message when the story queue runs out, then cleared.
	 */
	public String nextStoryName;

	public Image hintImage;

	public String overlayName;

	/**
	 * Numerator and denominator of the EXP bar; expMax starts at 1, so the bar's division has a
	 * non-zero divisor before "<r>exp" arrives.
	 */
	public static int expValue;

	public static int expMax;

	/**
	 * Paint frames left in a wait bar, set to ten per unit by "<r>wait"; -1 when idle, and
	 * handleCommand defers every line while it is above 0.
	 */
	public static int waitCount;

	public static int waitTotal;

	/**
	 * Cleared by the "h" story step, so the blinking story image stays hidden until the queue
	 * ends.
	 */
	public boolean storyHintShown;

	/**
	 * When set, paint skips characters below id 1000 other than the player.
	 */
	public static boolean othersHidden;

	/**
	 * Text searched for an event code; a code found in it still sends its message but pushes no
	 * SceneTransition. applyMap clears it.
	 */
	public static String blockedNotice;

	/**
	 * Number of other characters that get a full sprite regardless of distance before farther ones
	 * show only their name; taken from the "pisa" setting, or 12.
	 */
	public static int maxVisibleBubbles;

	public static String lastBinaryKey;

	/**
	 * Countdown and position of the sparkle drawn by drawEffect in the margins around the map.
	 */
	public int animFrame;

	public int effectX;

	public int effectY;

	/**
	 * X offsets of the five decoration pieces inside the frame3 image used by drawBackdrop.
	 */
	public int[] decorOffsets;

	/**
	 * Rows of colours parsed from "/t/ch.dat" by loadSuffixColors; null until that succeeds.
	 */
	public static int[][] suffixColors;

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

	/**
	 * Message sent, and caption shown, when the wait bar ends; a '*' in the caption is replaced by
	 * the units left.
	 */
	public String waitEndCommand;

	public String waitText;

	/**
	 * Offset currently applied to GameMain.graphics by a shake step; advanceStory translates back
	 * by it before choosing a new one.
	 */
	public int shakeX;

	public int shakeY;

	public ImageCodec () {
		decorOffsets = (new int[] {
			0, 40, 80, 120, 157
		});
		placeNames = new Vector();
		storyHintShown = true;
		// A non-numeric "pisa" value makes parseInt throw out of the constructor.
		if (GameMain.getSetting("pisa") != null) {
			maxVisibleBubbles = Integer.parseInt(GameMain.getSetting("pisa"));
		} else {
			maxVisibleBubbles = 12;
		}
		actors = new Vector();
		animatedCells = new Vector();
		// killCycleOffset is static and is 0 only before the first construction, so later
		// instances keep the values already set.
		if (killCycleOffset == 0) {
			killCycleLimit = 200;
			killCycleOffset = -200;
		}
		// The buffers are static, created once at the screen size of that moment and reused by all
		// instances.
		if (backBuffer == null) {
			backBuffer = Image.createImage(GameMain.screenWidth, GameMain.screenHeight);
		}
		if (frontBuffer == null) {
			frontBuffer = Image.createImage(GameMain.screenWidth, GameMain.screenHeight);
		}
		// Keeps drawView from showing the buffer until rebuildView has drawn the current map into
		// it.
		bufferDirty = true;
	}

	public static void loadSuffixColors () {
		try {
			String text;
			// Parses once; a later call returns at once while the table is loaded.
			if (suffixColors != null) {
				return;
			}
			byte data[] = GameMain.readResource("/t/ch.dat");
			// The resource bytes go through GameMain.chainXorBytes, seeded with the low byte of
			// their length, before being read as UTF-8 text.
			GameMain.chainXorBytes(data, (byte) (data.length & 255));
			text = new String(data, "UTF-8");
			Vector rows;
			Vector row;
			int i;
			rows = new Vector();
			row = new Vector();
			i = 0;
			// Each comma ends a value made of the six hex digits before it; a newline ends a row
			// and adds the last value unless the line ended with a comma. "ff0000,00ff00\n" gives
			// the row {0xff0000, 0x00ff00}; text after the last newline forms no row.
			do {
				if (i >= data.length) {
					break;
				}
				if (text.charAt(i) == ',') {
					row.addElement(new Integer(Integer.parseInt(text.substring(i - 6, i), 16)));
				}
				if (text.charAt(i) == '\n') {
					if (text.charAt(i - 1) != ',') {
						row.addElement(new Integer(Integer.parseInt(text.substring(i - 6, i), 16)));
					}
					rows.addElement(row);
					row = new Vector();
				}
				i++;
			} while (true);
			// The vectors become a ragged int array, one inner array per row.
			suffixColors = new int[rows.size()][];
			for (int j = 0; j < suffixColors.length; j++) {
				Vector rowColors = (Vector) rows.elementAt(j);
				suffixColors[j] = new int[rowColors.size()];
				for (int k = 0; k < rowColors.size(); k++) {
					Integer color = (Integer) rowColors.elementAt(k);
					suffixColors[j][k] = color.intValue();
				}

			}

		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private static void loadBaseTileImages () {
		// The array of three images is kept across maps, so only changed slots are rebuilt.
		if (baseTileImages == null) {
			baseTileImages = new Image[3];
		}
		for (int i = 0; i < 3; i++) {
			// An image is rebuilt when its variant changed, it was never built, or colour pairs
			// wait for it; otherwise the cached image stays.
			if (cdcValues[i] != prevCdcValues[i] || baseTileImages[i] == null || colorSwapFlags[i] != 0) {
				String path = (new StringBuffer()).append("/d/0").append(i).append(".dat").toString();
				byte png[] = GameMain.readResource(path);
				GameMain.chainXorBytes(png, (byte) (png.length & 255));
				// readChunk takes the length from the four bytes before offset 37 and copies that
				// many bytes plus four; the colour scan below starts at byte 4 of this copy and
				// moves in steps of three.
				paletteBytes = readChunk(png, 37);
				int chunkLength = paletteBytes.length;
				if (colorSwapFlags[i] == 1) {
					// For each from/to pair, the first three-byte colour equal to "from" is
					// overwritten with "to"; a colour not present is left alone. The pair
					// "ff0000","00ff00" changes one ff,00,00 triple to 00,ff,00.
					for (int pair = 0; pair < colorSwaps[i].size(); pair += 2) {
						int fromColor = Integer.parseInt((String) colorSwaps[i].elementAt(pair), 16);
						for (int at = 4; at < chunkLength; at += 3) {
							int color = ((paletteBytes[at] & 255) << 16) + ((paletteBytes[at + 1] & 255) << 8) + (paletteBytes[at + 2] & 255);
							if (fromColor != color) {
								continue;
							}
							int toColor = Integer.parseInt((String) colorSwaps[i].elementAt(pair + 1), 16);
							paletteBytes[at] = (byte) ((toColor & 0xff0000) >> 16);
							paletteBytes[at + 1] = (byte) ((toColor & 0xff00) >> 8);
							paletteBytes[at + 2] = (byte) (toColor & 0xff);
							break;
						}

					}

					// The edited chunk is written back with a checksum recomputed over the edited
					// bytes. In this branch a changed variant is recorded as applied without
					// loading its resource.
					appendChecksum(paletteBytes, png, chunkLength, 37);
					prevCdcValues[i] = cdcValues[i];
					colorSwaps[i] = null;
					colorSwapFlags[i] = 0;
				} else if (cdcValues[i] != prevCdcValues[i]) {
					if (cdcValues[i] != 0) {
						paletteBytes = loadResource((new StringBuffer()).append(path).append(cdcValues[i]).toString());
						if (paletteBytes != null) {
							System.arraycopy(paletteBytes, 0, png, 41, paletteBytes.length);
						}
					}
					prevCdcValues[i] = cdcValues[i];
				}
				// paletteBytes is cleared after each image, leaving no chunk held between images.
				baseTileImages[i] = Image.createImage(png, 0, png.length);
				paletteBytes = null;
			}
		}

	}

	/**
	 * Writes length bytes of chunk into png at offset and follows them with the big-endian
	 * checksum of those bytes. The caller must keep the chunk length unchanged, as the four bytes
	 * before offset still hold the old length.
	 */
	public static void appendChecksum (byte chunk[], byte png[], int length, int offset) {
		System.arraycopy(chunk, 0, png, offset, length);
		int crc = checksumOf(chunk, 0, length);
		png[offset + length] = (byte) ((crc & 0xff000000) >> 24);
		png[offset + length + 1] = (byte) ((crc & 0xff0000) >> 16);
		png[offset + length + 2] = (byte) ((crc & 0xff00) >> 8);
		png[offset + length + 3] = (byte) ((crc & 0xff) >> 0);
	}

	/**
	 * Parses one map blob. Header offsets in bytes 2-17 locate the tables and the cell grid starts
	 * at byte 20. Actors and animated cells are reset here, while the camera is left to the
	 * caller.
	 */
	private void loadMap (byte data[]) {
		int index;
		loadBaseTileImages();
		actors.removeAllElements();
		animatedCells.removeAllElements();
		objectData = new byte[0];
		objectImages = null;
		// Tile set table: count in the low nibble of byte 2, table offset little-endian in bytes
		// 4-5, four bytes per set (offset, size).
		int tileSetCount = data[2] & 0xf;
		int tableLow = data[4] & 0xff;
		int tileSetTable = tableLow + ((data[5] & 0xff) << 8);
		tileSets = new TileSprite[tileSetCount];
		for (int set = 0; set < tileSetCount; set++) {
			int offset = data[tileSetTable + set * 4] & 0xff;
			offset += (data[tileSetTable + set * 4 + 1] & 0xff) << 8;
			int size = data[tileSetTable + set * 4 + 2] & 0xff;
			size += (data[tileSetTable + set * 4 + 3] & 0xff) << 8;
			// Offset 0 means the set lives in its own resource "/d/<size>.tij", built from that
			// file minus its first two bytes with size passed as its number; otherwise the set is
			// embedded at offset with the given size.
			if (offset == 0) {
				byte tij[] = GameMain.readResource((new StringBuffer()).append("/d/").append(size).append(".tij").toString());
				tileSets[set] = new TileSprite(tij, 2, tij.length - 2, size);
			} else {
				tileSets[set] = new TileSprite(data, offset, size, -1);
			}
		}

		// Tile entry table: count in byte 6, offset in bytes 8-9, three bytes per entry (animation
		// count, little-endian index); the largest index decides how many strips to load.
		int entryCount = data[6] & 0xff;
		int entryLow = data[8] & 0xff;
		int entryTable = entryLow + ((data[9] & 0xff) << 8);
		tileAnimCounts = new byte[entryCount];
		tileIndices = new short[entryCount];
		int maxTileIndex = 0;
		for (int e = 0; e < entryCount; e++) {
			tileAnimCounts[e] = data[entryTable + e * 3];
			tileIndices[e] = (short) (data[entryTable + e * 3 + 1] & 0xff);
			tileIndices[e] += (data[entryTable + e * 3 + 2] & 0xff) << 8;
			if (tileIndices[e] > maxTileIndex) {
				maxTileIndex = tileIndices[e];
			}
		}

		// Strips hold 16 tiles each from index 192, so the count is rounded up: a largest index of
		// 220 gives 29 tiles and 2 strips. Their four-byte offset/length entries follow directly
		// after the tile entries.
		if (maxTileIndex >= 192) {
			int stripCount = (maxTileIndex - 192 + 1) / 16;
			if ((maxTileIndex - 192 + 1) % 16 != 0) {
				stripCount++;
			}
			tileImages = new Image[stripCount];
			entryTable += entryCount * 3;
			for (int strip = 0; strip < stripCount; strip++) {
				int stripOffset = data[entryTable + strip * 4] & 0xff;
				stripOffset += (data[entryTable + strip * 4 + 1] & 0xff) << 8;
				int len = data[entryTable + strip * 4 + 2] & 0xff;
				len += (data[entryTable + strip * 4 + 3] & 0xff) << 8;
				tileImages[strip] = Image.createImage(data, stripOffset, len);
			}

		} else {
			tileImages = null;
		}
		int objectCount;
		// Object table: count in byte 10, offset in bytes 12-13, 12 bytes per object, whose first
		// four bytes give the PNG offset and length.
		if ((objectCount = data[10] & 0xff) > 0) {
			objectImages = new Vector();
			int objectTable = data[12] & 0xff;
			objectTable += (data[13] & 0xff) << 8;
			objectData = new byte[objectCount * 12];
			System.arraycopy(data, objectTable, objectData, 0, objectData.length);
			for (int object = 0; object < objectCount; object++) {
				int pngOffset = data[objectTable + object * 12] & 0xff;
				pngOffset += (data[objectTable + object * 12 + 1] & 0xff) << 8;
				int pngLength = data[objectTable + object * 12 + 2] & 0xff;
				pngLength += (data[objectTable + object * 12 + 3] & 0xff) << 8;
				boolean shared = false;
				// objectImages alternates offset and Image, so a match at even position index
				// means the Image sits at index + 1; byte 0 of the record is overwritten with that
				// position.
				for (index = 0; index < objectImages.size(); index += 2) {
					if (pngOffset != ((Integer) objectImages.elementAt(index)).intValue()) {
						continue;
					}
					objectData[object * 12] = (byte) (index + 1);
					shared = true;
					break;
				}

				// A new offset adds a pair and points at the Image just added: the first object
				// gets 1, the next distinct one 3.
				if (!shared) {
					objectImages.addElement(new Integer(pngOffset));
					objectImages.addElement(Image.createImage(data, pngOffset, pngLength));
					objectData[object * 12] = (byte) (objectImages.size() - 1);
				}
			}

		}
		// Event table: count in byte 14, offset in bytes 16-17, four bytes per event.
		int eventCount = data[14] & 0xff;
		int eventLow = data[16] & 0xff;
		index = eventLow + ((data[17] & 0xff) << 8);
		eventData = new byte[eventCount * 4];
		System.arraycopy(data, index, eventData, 0, eventData.length);
		mapCols = data[18];
		mapRows = data[19];
		// The grid is copied out of data; packets 23, 25 and 27 later edit this copy.
		tileData = new byte[mapCols * mapRows * 4];
		System.arraycopy(data, 20, tileData, 0, tileData.length);
		// Each cell is listed at most once in animatedCells: a tile set with more than one column,
		// or an animated ground tile (low nibble 15) or overlay tile, the last two only when bit
		// 0x80 of byte 3 is clear.
		for (int row = 0; row < mapRows; row++) {
			for (int col = 0; col < mapCols; col++) {
				int cell = (row * mapCols + col) * 4;
				int tileRef;
				if ((tileRef = tileData[cell] & 0xf) >= 15) {
					// For a ground cell byte 1 is the tile entry; the continue keeps the overlay
					// test below from adding the same cell a second time.
					if ((tileRef = tileData[(row * mapCols + col) * 4 + 1] & 0xff) < 255 && (tileData[cell + 3] & 0x80) == 0 && tileAnimCounts[tileRef] > 0) {
						byte cellPos[] = new byte[2];
						cellPos[0] = (byte) col;
						cellPos[1] = (byte) row;
						animatedCells.addElement(cellPos);
						continue;
					}
				} else if (tileSets[tileRef].columns > 1) {
					byte cellPos[] = new byte[2];
					cellPos[0] = (byte) col;
					cellPos[1] = (byte) row;
					animatedCells.addElement(cellPos);
					continue;
				}
				if ((tileRef = tileData[(row * mapCols + col) * 4 + 2] & 0xff) < 255 && (tileData[cell + 3] & 0x80) == 0 && tileAnimCounts[tileRef] > 0) {
					byte cellPos[] = new byte[2];
					cellPos[0] = (byte) col;
					cellPos[1] = (byte) row;
					animatedCells.addElement(cellPos);
				}
			}

		}

		// A 10-column map on a 240-pixel screen is 160 pixels wide, so offsetX is (240 - 160) / 2
		// = 40.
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
		// Clears the whole screen to white through GameMain.graphics before the new map is shown.
		GameMain.graphics.setFont(GameMain.font);
		GameMain.graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		GameMain.graphics.setColor(0xffffff);
		GameMain.graphics.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
	}

	/**
	 * Called once per tick with the pressed key; returns -1000 when the key was consumed, or the
	 * key itself otherwise. A pending story swallows the key and advances one step, and when the
	 * story ends the queue and hint image are dropped.
	 */
	public final int handleKey (int keyCode) {
		if (pendingStory != null) {
			if (advanceStory() < 0) {
				pendingStory = null;
				hintImage = null;
			}
			keyCode = -1000;
		}
		// Characters below id 1000 run their command queue; a result of 2 moves them one half-cell
		// toward their target, and the camera follows the player except during a story. Entries of
		// 1000 and up marked dirty get a random facing of 0, 2, 4 or 6 every 40 frames.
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

		if (keyCode != -1000) {
			int action = GameMain.mapKeyAction(keyCode);
			if (!GameMain.inputLocked) {
				int digit = 0;
				// digit is the key's offset from KEY_NUM0: keys 0, 1, 3, 7 and 9 take the else
				// branch and send "\034" plus the digit; 5 sends "~5"; soft keys -6 and -7 send
				// "\0341" and "\034r"; arrow actions walk the player.
				if ((digit = keyCode - Canvas.KEY_NUM0) != 0 && digit != 1 && digit != 3 && digit != 7 && digit != 9) {
					if (digit == 5) {
						GameMain.enqueueMessage((new StringBuffer()).append("~").append(digit).toString());
					} else if (keyCode == -6) {
						lastBinaryKey = "1";
						GameMain.enqueueMessage("\034".concat("1"));
					} else if (keyCode == -7) {
						lastBinaryKey = "r";
						GameMain.enqueueMessage("\034".concat("r"));
					} else if (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT) {
						if (player == null) {
							player = findActor(playerId);
						}
						// The player starts a step only when active, in walk mode 0 and standing
						// on its target, so a key during a step does nothing.
						if (player != null && player.active && walkMode == 0 && player.mapX == player.xOffset && player.mapY == player.yOffset) {
							player.moveTo(action, this, true, GameMain.keyHeld, false);
							lastActionTime = GameMain.frameCount;
						}
					}
				} else {
					GameMain.enqueueMessage("\034".concat(String.valueOf(digit)));
					lastBinaryKey = String.valueOf(digit);
				}
				keyCode = -1000;
			} else if (GameMain.controller.pageStack.size() == 0) {
				GameMain.pendingLines.addElement((new StringBuffer()).append("<").append("pmg").append(">").append("你现在还不能走动").toString());
			}
		}
		// Once the key is released after a move, repeat walking stops and the player's queued
		// commands run once more.
		if (!GameMain.keyHeld && lastActionTime > 0 && GameMain.frameCount > lastActionTime) {
			lastActionTime = -1;
			if (player != null) {
				player.processCommands(this);
			}
			keyCode = -1000;
		}
		// While the key is held, more than one frame after the last move, the player keeps walking
		// in its current direction each time it stands on even half-cell coordinates, that is on a
		// whole cell. Locked input cancels the repeat.
		if (lastActionTime > 0 && walkMode == 0) {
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
		return keyCode;
	}

	/**
	 * Turns a tap into a key: menu taps and soft keys first, then a tap on the player, events,
	 * touchable entries and finally a direction.
	 */
	public final int[] handlePointer (int pos[]) {
		if (pos != null && player != null) {
			// The player's screen point: half-cell coordinates times 8, shifted by the margin and
			// the camera.
			int playerX = player.mapX * 8 + offsetX - cameraX;
			int playerY = player.mapY * 8 + offsetY - cameraY;
			int action = 0;
			if (GameMain.handleMenuTap(this)) {
				return null;
			}
			if (GameMain.controller.pageStack.size() == 0) {
				if (GameMain.inLeftSoftKey(pos)) {
					handleKey(-6);
					return null;
				}
				if (GameMain.inRightSoftKey(pos)) {
					handleKey(-7);
					return null;
				}
			}
			// A tap in the 16x32 box whose top is 16 pixels above that point presses the key for
			// the way the player faces, as setActorPose reports it.
			if (GameMain.inRect(pos, playerX, playerY - 16, 16, 32)) {
				action = setActorPose(player);
			} else {
				if (checkEventTap(pos)) {
					return null;
				}
				if (checkActorTouch(pos)) {
					return null;
				}
				int tapX = pos[0];
				int tapY = pos[1];
				// The axis with the larger distance wins, ties going vertical: with the player at
				// (100, 100) and a tap at (130, 110), dx 30 beats dy 10, so RIGHT.
				if (tapY < playerY && Math.abs(playerX - tapX) <= Math.abs(playerY - tapY)) {
					action = Canvas.UP;
				} else if (tapY > playerY && Math.abs(playerX - tapX) <= Math.abs(playerY - tapY)) {
					action = Canvas.DOWN;
				} else if (tapX < playerX && Math.abs(playerX - tapX) > Math.abs(playerY - tapY)) {
					action = Canvas.LEFT;
				} else if (tapX > playerX && Math.abs(playerX - tapX) > Math.abs(playerY - tapY)) {
					action = Canvas.RIGHT;
				} else {
					return pos;
				}
			}
			if (action != -1000) {
				int keyCode = GameMain.instance.getKeyCode(action);
				if (keyCode != -1000) {
					handleKey(keyCode);
				}
			}
			// During a drag the move time is refreshed, so handleKey keeps repeating the step.
			if (GameMain.dragPos != null) {
				lastActionTime = GameMain.frameCount;
			}
		}
		return null;
	}

	/**
	 * The first event square under the tap decides the result; later events are not tried. A code
	 * ending in 0 is not sent.
	 */
	private boolean checkEventTap (int pos[]) {
		for (int i = 0; i < eventData.length / 4; i++) {
			if (GameMain.inRect(pos, eventData[i * 4] * 16 + offsetX - cameraX, eventData[i * 4 + 1] * 16 + offsetY - cameraY, 16, 16)) {
				// Fires only on a double tap with the player within two cells on each axis (player
				// half-cells divided by 2).
				if (Math.abs(player.mapX / 2 - eventData[i * 4]) < 3 && Math.abs(player.mapY / 2 - eventData[i * 4 + 1]) < 3 && GameMain.doubleTap) {
					short code;
					// The code is rebuilt from two unsigned bytes, low byte first: 0x39, 0x30 give
					// 0x3039 = 12345, and 12345 % 10 = 5, so it is sent as "t l 12345".
					if ((code = (short) ((eventData[i * 4 + 2] >= 0 ? eventData[i * 4 + 2] : 256 + eventData[i * 4 + 2]) + ((eventData[i * 4 + 3] >= 0 ? eventData[i * 4 + 3] : 256 + eventData[i * 4 + 3]) << 8))) % 10 != 0) {
						GameMain.inputLocked = true;
						GameMain.enqueueMessage((new StringBuffer()).append("t").append(" ").append("l").append(" ").append(code).toString());
						// The scene transition is skipped when the code appears in blockedNotice;
						// input stays locked either way until a later command frees it.
						if (blockedNotice == null || blockedNotice.indexOf((new StringBuffer()).append("").append(code).toString()) == -1) {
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

	/**
	 * Searches from the end of actors, which paint keeps sorted by y, so the entry drawn on top is
	 * found first.
	 */
	private boolean checkActorTouch (int pos[]) {
		for (int i = actors.size() - 1; i >= 0; i--) {
			ButtonFactory button = (ButtonFactory) actors.elementAt(i);
			// Needs the tap inside the entry's 16x32 box, an id of 1000 or more, and the player
			// within three cells on each axis.
			if (GameMain.inRect(pos, button.columnIndex * 16 + offsetX - cameraX, button.rowIndex * 16 + offsetY - cameraY - 16, 16, 32) && button.npcId >= 1000 && Math.abs(player.mapX / 2 - button.columnIndex) < 4 && Math.abs(player.mapY / 2 - button.rowIndex) < 4) {
				String menuLine = button.buildText();
				GameMain.dragPos = null;
				lastActionTime = -1;
				// A text line from buildText is queued when no page is open; without one the
				// server is asked with "o 1 <id>", input is locked and loadingProgress is set to
				// 60.
				if (menuLine != null) {
					if (GameMain.controller.pageStack.size() == 0) {
						GameMain.pendingLines.addElement(menuLine);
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

	/**
	 * Draws one frame back to front: map buffer, animated cells, objects, actors sorted by y,
	 * raised overlay tiles and names, then the story hint, overlay, EXP bar, place name, wait bar
	 * and speech boxes.
	 */
	public final void paint (Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		// The tile range reaches one tile past each edge, so partly visible tiles at the borders
		// are covered.
		int firstCol = cameraX / 16 - 1;
		int lastCol = (cameraX + viewWidth) / 16 + 1;
		int firstRow = cameraY / 16 - 1;
		int lastRow = (cameraY + viewHeight) / 16 + 1;
		drawView(g, firstCol, lastCol, firstRow, lastRow);
		drawAnimatedCells(g);
		if (objectData != null) {
			drawObjects(g);
		}
		// Sorting by mapY draws actors lower on the map later, so they cover those behind them.
		sortByY(actors);
		int otherCount = 0;
		for (int n = 0; n < actors.size(); n++) {
			ButtonFactory button;
			int x = (button = (ButtonFactory) actors.elementAt(n)).mapX * 8 - cameraX;
			int y = button.mapY * 8 - cameraY;
			if (x >= -button.spriteWidth && x <= viewWidth && y >= 0 && y <= viewHeight && (!othersHidden || button.npcId >= 1000 || button.equals(player))) {
				if (button.equals(player) || button.npcId >= 1000) {
					drawActorLabel(g, button, x + offsetX, y + offsetY);
				} else {
					// Other characters get a full sprite when their target lies within 8
					// half-cells (four cells) of the player's on both axes, or while fewer than
					// maxVisibleBubbles have been counted; otherwise only the name is drawn. With
					// 12, the 13th distant character in view shows just its name.
					if (Math.abs(button.xOffset - player.xOffset) <= 8 && Math.abs(button.yOffset - player.yOffset) <= 8 || otherCount < maxVisibleBubbles) {
						drawActorLabel(g, button, x + offsetX, y + offsetY);
					} else {
						drawBubble(g, button, x + offsetX, y + offsetY);
					}
					otherCount++;
				}
			}
		}

		drawForeground(g, firstCol, lastCol, firstRow, lastRow);
		// With viewState below 2, every active actor with lines gets its name drawn; otherwise
		// only the player's is drawn.
		if (GameMain.viewState < 2) {
			for (int n = 0; n < actors.size(); n++) {
				ButtonFactory button;
				int x = (button = (ButtonFactory) actors.elementAt(n)).mapX * 8 - cameraX;
				int y = button.mapY * 8 - cameraY;
				if (x >= -button.spriteWidth && x <= viewWidth && y >= 0 && y <= viewHeight && button.active && button.lines != null) {
					drawBubble(g, button, x + offsetX, y + offsetY);
				}
			}

		} else if (player != null) {
			drawBubble(g, player, player.mapX * 8 - cameraX + offsetX, player.mapY * 8 - cameraY + offsetY);
		}
		if (objectMove != null) {
			moveObject(objectMove, false);
		}
		// The hint blinks: frameCount / 3 % 2 is 0 for three frames and 1 for the next three.
		if (storyHintShown && pendingStory != null && GameMain.frameCount / 3 % 2 == 0) {
			g.setClip(GameMain.screenWidth / 2 - 20, 5, 41, 20);
			g.drawImage(hintImage, GameMain.screenWidth / 2 - 20, 5, Graphics.TOP | Graphics.LEFT);
		}
		if (overlayName != null) {
			GameMain.instance.drawTiledBackground(g, overlayName, 0, 0, GameMain.screenWidth, GameMain.screenHeight);
			g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		}
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		g.setColor(0);
		String expLabel = "EXP";
		int barX = GameMain.screenWidth - 15;
		g.setColor(0xffffff);
		g.drawRect(barX - 2, 2, 7, 23);
		g.setColor(0);
		g.drawRect(barX - 1, 3, 5, 21);
		g.setColor(20602);
		g.fillRect(barX + 0, 4, 4, 20);
		g.setColor(11573);
		g.fillRect(barX + 2, 4, 2, 20);
		g.setColor(65535);
		// The bar height is expValue * 20 / expMax pixels, growing up from y 24: 30 of 120 gives 5
		// pixels starting at y 19.
		g.fillRect(barX + 0, 24 - expValue * 20 / expMax, 4, expValue * 20 / expMax);
		g.setColor(34263);
		g.fillRect(barX + 2, 24 - expValue * 20 / expMax, 2, expValue * 20 / expMax);
		g.setColor(0xffffff);
		// Four white copies offset by one pixel around a black copy give the label an outline.
		g.drawString(expLabel, barX + 3 + 1, 28, Graphics.TOP | Graphics.HCENTER);
		g.drawString(expLabel, barX + 3 - 1, 28, Graphics.TOP | Graphics.HCENTER);
		g.drawString(expLabel, barX + 3 + 1, 26, Graphics.TOP | Graphics.HCENTER);
		g.drawString(expLabel, barX + 3 - 1, 26, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0);
		g.drawString(expLabel, barX + 3, 27, Graphics.TOP | Graphics.HCENTER);
		// The place name is looked up only when the player stands on a whole cell, so it is kept
		// while walking between cells.
		if (player != null && player.mapX % 2 == 0 && player.mapY % 2 == 0) {
			placeName = placeNameAt(player.mapX, player.mapY);
		}
		if (placeName != null) {
			int nameWidth = GameMain.font.stringWidth(placeName);
			GameMain.instance.drawPanel(g, GameMain.screenWidth / 2 - nameWidth / 2 - 3, GameMain.screenHeight / 3 - GameMain.fontHeight - 3, nameWidth + 6, GameMain.fontHeight + 6, 1);
			g.setColor(0xffffff);
			g.drawString(placeName, GameMain.screenWidth >> 1, GameMain.screenHeight / 3, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (waitCount > 0) {
			StringBuffer text = new StringBuffer(waitText);
			String waitLine;
			int star;
			// The first '*' becomes the units left, rounded up: waitCount 25 shows 25 / 10 + 1 =
			// 3.
			if ((star = waitText.indexOf("*")) != -1) {
				text.deleteCharAt(star);
				text.insert(star, waitCount / 10 + 1);
			}
			waitLine = text.toString();
			GameMain.instance.drawTiledBackground(g, "tou7", 0, GameMain.screenHeight * 3 / 4 - 20, GameMain.screenWidth, 25);
			g.setFont(GameMain.font);
			g.setColor(0);
			g.drawString(waitLine, GameMain.screenWidth / 2 + 1, GameMain.screenHeight * 3 / 4 - 2, Graphics.BOTTOM | Graphics.HCENTER);
			g.setColor(0xffffff);
			g.drawString(waitLine, GameMain.screenWidth / 2, GameMain.screenHeight * 3 / 4 - 3, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawImage(GameMain.getImage("jd0"), GameMain.screenWidth / 2, GameMain.screenHeight * 3 / 4, Graphics.BOTTOM | Graphics.HCENTER);
			// The clip reveals jd1 over jd0 as the wait runs down: with waitTotal 30 and waitCount
			// 15 it is 15 * 87 / 30 = 43 pixels wide.
			g.setClip(GameMain.screenWidth / 2 - 43, 0, ((waitTotal - waitCount) * 87) / waitTotal, GameMain.screenHeight);
			g.drawImage(GameMain.getImage("jd1"), GameMain.screenWidth / 2, GameMain.screenHeight * 3 / 4, Graphics.BOTTOM | Graphics.HCENTER);
			waitCount--;
		} else if (waitEndCommand != null) {
			waitCount = -1;
			GameMain.enqueueMessage(waitEndCommand);
			GameMain.inputLocked = false;
			waitText = null;
			waitEndCommand = null;
		}
		for (int n = 0; n < actors.size(); n++) {
			ButtonFactory button;
			// Speech box pass: y is the top of the actor's sprite, and actors outside the view are
			// skipped.
			int y = (button = (ButtonFactory) actors.elementAt(n)).mapY * 8 - cameraY + offsetY - button.spriteHeight;
			int x;
			if ((x = button.mapX * 8 - cameraX + offsetX) < -button.spriteWidth || x > viewWidth || y < 0 || y > viewHeight) {
				continue;
			}
			if (button.segments != null) {
				// The box is centred over the sprite and kept at least 5 pixels from the left edge
				// and 9 from the right edge of the screen.
				if ((x = (x -= button.segments[0].lineWidth / 2) + 8) < 5) {
					x = 5;
				}
				if (x > GameMain.screenWidth - button.segments[0].lineWidth - 9) {
					x = GameMain.screenWidth - button.segments[0].lineWidth - 9;
				}
				// A mark icon above the head pushes the box up by its frame height plus 2.
				int hintHeight = 0;
				if (button.markCode != null) {
					hintHeight += ButtonFactory.loadEntry(button.markCode).frameHeight + 2;
				}
				g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
				int boxHeight;
				// One line uses its own height; two lines use a fixed 40 pixels.
				if (button.segments[1] == null) {
					boxHeight = button.segments[0].lineHeight;
				} else {
					boxHeight = 40;
				}
				g.setColor(0xffffff);
				g.fillRoundRect(x - 4, (y - hintHeight - boxHeight) - 4, button.segments[0].lineWidth + 8, boxHeight + 4, 8, 8);
				g.setColor(0);
				g.drawRoundRect(x - 4, (y - hintHeight - boxHeight) - 4, button.segments[0].lineWidth + 8, boxHeight + 4, 8, 8);
				int lineY = 0;
				for (int line = 0; line < 2 && button.segments[line] != null; line++) {
					button.segments[line].drawText(g, 0xffffff, x, (y - hintHeight - boxHeight) + lineY, false);
					lineY += button.segments[line].lineHeight;
				}

				g.drawImage(GameMain.getImage("sa"), button.mapX * 8 - cameraX + 8 + offsetX, y - hintHeight, Graphics.TOP | Graphics.HCENTER);
				continue;
			}
			button.segments = null;
		}

	}

	/**
	 * Runs queued server lines in order, strings through handleCommand and byte arrays through
	 * handlePacket. A handled line (non-zero result) is removed and the same index is tried again;
	 * 0 leaves the line for a later call; a negative result stops at once and is returned.
	 */
	public final byte getType (Vector lines) {
		// After a map request it returns -1 until GameMain holds both the key and the data, then
		// applies and caches that map before going on.
		if (GameMain.mapRequested) {
			if (GameMain.pendingMapKey == null || GameMain.pendingMapData == null) {
				return -1;
			}
			applyMap(GameMain.pendingMapData);
			GameMain.saveMapCache();
			GameMain.mapRequested = false;
		}
		int i = 0;
		while (i < lines.size()) {
			Object line;
			byte result;
			if ((line = lines.elementAt(i)).getClass().isArray()) {
				result = handlePacket((byte[]) line);
			} else {
				result = handleCommand((String) line);
			}
			if (result != 0) {
				if (lines.size() > i) {
					lines.removeElementAt(i);
				}
				if (result < 0) {
					return result;
				}
				continue;
			}
			i++;
		}
		return 0;
	}

	/**
	 * Returns 1 when the line is used up, 0 to keep it for later, and -2 when a combat view takes
	 * over the screen. Lines wait while a transition runs or a wait bar counts down.
	 */
	private byte handleCommand (String s) {
		if (SceneTransition.transitionActive) {
			return 0;
		}
		if (waitCount > 0) {
			return 0;
		}
		// The first "<a>" line starts a story: it sets storyRunning, loads the blinking image and
		// sets loadingProgress to -1.
		if (s.startsWith("<a>")) {
			if (pendingStory == null) {
				GameMain.storyRunning = true;
				pendingStory = new Vector();
				hintImage = GameMain.loadImage("dh");
				GameMain.loadingProgress = -1;
			}
			pendingStory.addElement(s);
			return 1;
		}
		// Must be tested before "<r>cdc", which is its prefix. Tokens start after "<r>cdcp,":
		// "<r>cdcp,1,ff0000|00ff00" stores that pair for image 1, and an index outside 0-2 is
		// ignored.
		if (s.startsWith("<r>cdcp")) {
			GameMain.instance.setTokens(s, 8, ",");
			int i = Integer.parseInt(GameMain.instance.nextToken());
			if (i < 0 || i >= colorSwaps.length) {
				return 1;
			}
			colorSwaps[i] = new Vector();
			colorSwapFlags[i] = 1;
			String swap;
			while ((swap = GameMain.instance.nextToken()) != null) {
				int bar = swap.indexOf("|");
				colorSwaps[i].addElement(swap.substring(0, bar));
				colorSwaps[i].addElement(swap.substring(bar + 1));
			}
			return 1;
		}
		// Reads three variant numbers, as in "<r>cdc,0,2,0"; they take effect when
		// loadBaseTileImages runs for the next map.
		if (s.startsWith("<r>cdc")) {
			GameMain.instance.setTokens(s, 7, ",");
			for (int k = 0; k < 3; k++) {
				cdcValues[k] = Integer.parseInt(GameMain.instance.nextToken());
			}

			return 1;
		}
		if (s.startsWith("<r>ctc")) {
			// "<r>ctc 3" stores 2.
			tilePaletteSet = Integer.parseInt(s.substring(7)) - 1;
			return 1;
		}
		if (s.startsWith("<cid")) {
			GameMain.sessionId = s.substring(5);
			GameMain.sessionKey = 0;
			// The session key is the sum of the id's char codes: "AB" gives 65 + 66 = 131.
			for (int l = 0; l < GameMain.sessionId.length(); l++) {
				GameMain.sessionKey += GameMain.sessionId.charAt(l);
			}

			return 1;
		}
		if (s.startsWith("<r>bird")) {
			return 1;
		}
		// Replaces the place names with "number|name" pairs; "12|Harbour" is stored under the key
		// 12.
		if (s.startsWith("<r>tns")) {
			placeNames = new Vector();
			GameMain.instance.setTokens(s, 7, ",");
			String entry;
			while ((entry = GameMain.instance.nextToken()) != null) {
				int bar = entry.indexOf("|");
				placeNames.addElement(new Integer(Integer.parseInt(entry.substring(0, bar))));
				placeNames.addElement(entry.substring(bar + 1));
			}
			return 1;
		}
		if (s.startsWith("<r>wait")) {
			GameMain.instance.setTokens(s, 8, ",");
			// The count is ten paint frames per unit; the tokens are count, end command and
			// caption, and input stays locked until the bar ends.
			waitCount = GameMain.instance.nextInt() * 10;
			waitTotal = waitCount;
			waitEndCommand = GameMain.instance.nextToken();
			waitText = GameMain.instance.nextToken();
			GameMain.loadingProgress = -1;
			GameMain.inputLocked = true;
			return 1;
		}
		if (s.equals("<r>stop")) {
			walkMode = -4;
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
		// "<r>npc 12:text" sets actor 12's script text, and nothing after the colon clears it;
		// unknown ids are ignored.
		if (s.startsWith("<r>npc")) {
			int colon = s.indexOf(":");
			int id = Integer.parseInt(s.substring(7, colon));
			ButtonFactory button;
			if ((button = findActor(id)) != null) {
				if (colon == s.length() - 1) {
					button.scriptText = null;
				} else {
					button.scriptText = s.substring(colon + 1);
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
		// Listed ids are marked dirty, which gives them random facings in handleKey.
		if (s.startsWith("<r>turn")) {
			GameMain.instance.setTokens(s, 8, ",");
			String id;
			while ((id = GameMain.instance.nextToken()) != null) {
				ButtonFactory actor;
				if ((actor = findActor(Integer.parseInt(id))) != null) {
					actor.dirty = true;
				}
			}
			return 1;
		}
		// Makes the given id the player, centres and redraws the view on it, and allows key
		// walking; "<r>follow" does the same with walk mode -3.
		if (s.startsWith("<r>walk")) {
			playerId = (short) Integer.parseInt(s.substring(8));
			player = findActor(playerId);
			if (player != null) {
				centerOn(player);
			}
			walkMode = 0;
			return 1;
		}
		if (s.startsWith("<r>follow")) {
			playerId = (short) Integer.parseInt(s.substring(10));
			player = findActor(playerId);
			if (player != null) {
				centerOn(player);
			}
			walkMode = -3;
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
			// Picks one of the transitions 3, 5 or 7 and records the id for the following
			// "<r>rombat".
			GameMain.controller.pageStack.addElement(new SceneTransition(Math.abs(GameMain.random.nextInt() % 3) * 2 + 3));
			SceneTransition.transitionActive = true;
			SceneTransition.combatSelfId = (short) Integer.parseInt(s.substring(10));
			return 1;
		}
		// Builds the combat screen: with a map loaded, the camera moves to the map centre and the
		// full redraw in backBuffer becomes its background with raised overlay tiles on top;
		// without one a blank screen-sized image is used. The page stack is replaced by a
		// transition one below the running one, and -2 ends getType.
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
				int firstCol = cameraX / 16 - 1;
				int lastCol = (cameraX + viewWidth) / 16 + 1;
				int firstRow = cameraY / 16 - 1;
				int lastRow = (cameraY + viewHeight) / 16 + 1;
				drawForeground(g, firstCol, lastCol, firstRow, lastRow);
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
			int wipeType = SceneTransition.instance.type - 1;
			GameMain.controller.pageStack.addElement(new SceneTransition(wipeType));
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
			// Any other "<r>" line is dropped as handled; lines without that prefix stay in the
			// queue.
			return (byte) (!s.startsWith("<r>") ? 0 : 1);
		}
	}

	/**
	 * Packets are two length bytes (high first), a type byte, then values read by readUnsigned and
	 * readString from offset 3. Short packets are dropped as handled.
	 */
	private byte handlePacket (byte packet[]) {
		if (packet.length < 3) {
			return 1;
		}
		// The declared length plus the two length bytes must fit: 00 0A needs at least 12 bytes.
		if (packet.length < packet[0] * 256 + (packet[1] & 0xff) + 2) {
			return 1;
		}
		readPos = 3;
		// Type 1 changes the map. Byte 3 minus 128 is the key length, and the key's last two
		// characters become "sj", so "town01ab" turns into "town01sj".
		if (packet[2] == 1) {
			if (packet[readPos] == 0 || packet.length < 7) {
				return 1;
			}
			String key = (new String(packet, 4, (packet[3] & 0xff) - 128)).trim();
			if ("".equals(key)) {
				return 1;
			}
			placeNames = new Vector();
			key = key.substring(0, key.length() - 2);
			key = (new StringBuffer()).append(key).append("sj").toString();
			byte mapData[] = null;
			// With no pending download the cache is used; a pending download is used only when its
			// key matches. Otherwise the map is requested with "#map 60 <key>", and -1 stops
			// getType until it arrives.
			if (GameMain.pendingMapKey == null || GameMain.pendingMapData == null) {
				mapData = GameMain.getCachedBytes(key);
			} else if (key.equals(GameMain.pendingMapKey)) {
				mapData = GameMain.pendingMapData;
				GameMain.saveMapCache();
			}
			if (mapData != null) {
				applyMap(mapData);
				return 1;
			} else {
				GameMain.enqueueMessage((new StringBuffer()).append("#map ").append("60").append(" ").append(key).toString());
				GameMain.mapRequested = true;
				GameMain.loadingProgress = 60;
				return -1;
			}
		}
		// Type 4 adds actors: label, sprite, facing, id, column and row each. A sprite above 65500
		// is followed by sprite - 65500 extra values giving mount, mount lift and the real sprite;
		// sprites below 10 are not added.
		if (packet[2] == 4) {
			while (readPos < packet.length - 6) {
				String label = readString(packet, readPos);
				int sprite = readUnsigned(packet, readPos);
				int extra[] = null;
				if (sprite > 65500) {
					extra = new int[sprite - 65500];
					for (int n = 0; n < extra.length; n++) {
						extra[n] = readUnsigned(packet, readPos);
					}

					sprite = extra[2];
				}
				byte facing = (byte) readUnsigned(packet, readPos);
				short id = (short) readUnsigned(packet, readPos);
				int col = readUnsigned(packet, readPos);
				int row = readUnsigned(packet, readPos);
				int mount = 0;
				int mountOffset = 0;
				if (extra != null) {
					mount = extra[0];
					mountOffset = extra[1];
				}
				if (sprite >= 10) {
					addActor(label, sprite, facing, id, col, row, mount, mountOffset);
				}
			}

			return 1;
		}
		// Type 5 skips one value, then appends each step value as decimal digits to the matching
		// actor's command queue.
		if (packet[2] == 5) {
			readUnsigned(packet, readPos);
			while (readPos < packet.length) {
				short id = (short) readUnsigned(packet, readPos);
				byte step = (byte) readUnsigned(packet, readPos);
				ButtonFactory button;
				if ((button = findActor(id)) != null) {
					if (button.commandQueue == null) {
						button.commandQueue = "";
					}
					button.commandQueue = (new StringBuffer()).append(button.commandQueue).append(step).toString();
				}
			}
			return 1;
		}
		if (packet[2] == 6) {
			while (readPos < packet.length) {
				int id = readUnsigned(packet, readPos);
				removeActorById(id);
			}
		} else if (packet[2] == 7) {
			int id = readUnsigned(packet, readPos);
			byte col = (byte) readUnsigned(packet, readPos);
			byte row = (byte) readUnsigned(packet, readPos);
			readUnsigned(packet, readPos);
			readUnsigned(packet, readPos);
			byte facing = (byte) readUnsigned(packet, readPos);
			ButtonFactory actor;
			if ((actor = findActor(id)) != null) {
				placeActor(actor, col, row);
				actor.facing = facing;
				setActorPose(actor);
				if (actor == player) {
					centerOn(actor);
				}
			}
		} else if (packet[2] == 13) {
			ButtonFactory actor;
			if ((actor = findActor(readUnsigned(packet, readPos))) != null) {
				actor.parseLines(readString(packet, readPos), actor.npcId);
			}
		} else if (packet[2] == 15) {
			ButtonFactory actor = findActor(readUnsigned(packet, readPos));
			ButtonFactory target = findActor(readUnsigned(packet, readPos));
			readUnsigned(packet, readPos);
			readUnsigned(packet, readPos);
			byte facing = (byte) readUnsigned(packet, readPos);
			if (actor != null && target != null) {
				placeActor(actor, target.columnIndex, target.rowIndex);
				actor.facing = facing;
				setActorPose(actor);
			}
		} else if (packet[2] == 19) {
			ButtonFactory actor = findActor(readUnsigned(packet, readPos));
			int sprite = readUnsigned(packet, readPos);
			int extra[] = null;
			if (sprite > 65500) {
				extra = new int[sprite - 65500];
				for (int m = 0; m < extra.length; m++) {
					extra[m] = readUnsigned(packet, readPos);
				}

				sprite = extra[2];
			}
			if (actor != null) {
				// A sprite code is the number without its last digit, plus a letter for that
				// digit: 123 gives "12c" and 120 gives "12".
				if (sprite % 10 == 0) {
					actor.spriteCode = (new StringBuffer()).append("").append(sprite / 10).toString();
				} else {
					actor.spriteCode = (new StringBuffer()).append("").append(sprite / 10).append((char) (((sprite % 10 - 1) + 97))).toString();
				}
				if (extra != null) {
					actor.mountCode = (new StringBuffer()).append(extra[0]).append("").toString();
					actor.mountLift = extra[1];
				} else {
					actor.mountCode = null;
					actor.mountLift = 0;
				}
			}
		} else if (packet[2] == 23) {
			while (readPos < packet.length) {
				byte col = (byte) readUnsigned(packet, readPos);
				byte row = (byte) readUnsigned(packet, readPos);
				byte value0 = (byte) readUnsigned(packet, readPos);
				byte value1 = (byte) readUnsigned(packet, readPos);
				if (isInMap(col, row)) {
					tileData[(row * mapCols + col) * 4] = value0;
					tileData[(row * mapCols + col) * 4 + 1] = value1;
				}
			}
		} else if (packet[2] == 25) {
			while (readPos < packet.length) {
				byte col = (byte) readUnsigned(packet, readPos);
				byte row = (byte) readUnsigned(packet, readPos);
				byte value2 = (byte) readUnsigned(packet, readPos);
				byte value3 = (byte) readUnsigned(packet, readPos);
				if (isInMap(col, row)) {
					tileData[(row * mapCols + col) * 4 + 2] = value2;
					tileData[(row * mapCols + col) * 4 + 3] = value3;
				}
			}
		} else if (packet[2] == 27) {
			while (readPos < packet.length) {
				byte col = (byte) readUnsigned(packet, readPos);
				byte row = (byte) readUnsigned(packet, readPos);
				byte value3 = (byte) readUnsigned(packet, readPos);
				if (isInMap(col, row)) {
					tileData[(row * mapCols + col) * 4 + 3] = value3;
				}
			}
		} else if (packet[2] == 29) {
			while (readPos < packet.length) {
				byte col = (byte) readUnsigned(packet, readPos);
				byte row = (byte) readUnsigned(packet, readPos);
				short code = (short) readUnsigned(packet, readPos);
				boolean found = false;
				for (int e = 0; e < eventData.length / 4; e++) {
					if (eventData[e * 4] != col || eventData[e * 4 + 1] != row) {
						continue;
					}
					eventData[e * 4 + 2] = (byte) (code & 0xff);
					eventData[e * 4 + 3] = (byte) ((code >> 8) & 0xff);
					found = true;
					break;
				}

				if (!found) {
					byte grown[] = new byte[eventData.length + 4];
					System.arraycopy(eventData, 0, grown, 0, eventData.length);
					grown[eventData.length] = col;
					grown[eventData.length + 1] = row;
					grown[eventData.length + 2] = (byte) (code & 0xff);
					grown[eventData.length + 3] = (byte) ((code >> 8) & 0xff);
					eventData = grown;
				}
			}
			return 1;
		} else {
			ButtonFactory actor;
			// Type 31 sets an actor's mark (code, action, x offset), or clears it when no more
			// bytes follow the id.
			if (packet[2] == 31 && (actor = findActor(readUnsigned(packet, readPos))) != null) {
				if (readPos < packet.length) {
					actor.markCode = (new StringBuffer()).append("").append(readUnsigned(packet, readPos)).toString();
					actor.markAction = (byte) readUnsigned(packet, readPos);
					actor.markOffsetX = (byte) readUnsigned(packet, readPos);
				} else {
					actor.markCode = null;
				}
			}
		}
		return 1;
	}

	/**
	 * Runs one tick of the current step or starts the next one; returns 0 while the story goes on
	 * and -1 once the queue is empty.
	 */
	private byte advanceStory () {
		if (storyStep != null) {
			if (storyStep[0] == 1) {
				storyStep[1]--;
				// Shake: the last offset is undone before a new one from -3 to 3 on each axis is
				// applied, and the last tick leaves the graphics untranslated.
				GameMain.graphics.translate(-shakeX, -shakeY);
				shakeX = GameMain.random.nextInt() % 4;
				shakeY = GameMain.random.nextInt() % 4;
				if (storyStep[1] != 0) {
					GameMain.graphics.translate(shakeX, shakeY);
				} else {
					storyStep = null;
					shakeX = 0;
					shakeY = 0;
				}
			} else if (storyStep[0] == 2) {
				if (storyStep[1] <= 0) {
					setCamera(storyStep[2], storyStep[3]);
					storyStep = null;
				} else {
					// Pan: each tick moves 1/n of the remaining distance, so from 0 to 64 in 4
					// ticks the camera goes 16, 32, 48, 64, and the next tick ends the step.
					setCamera(cameraX + (storyStep[2] - cameraX) / storyStep[1], cameraY + (storyStep[3] - cameraY) / storyStep[1]);
					storyStep[1]--;
				}
			} else if (storyStep[0] == 3) {
				storyStep[1]--;
				if (storyStep[1] == 0) {
					GameMain.controller.pageStack.removeAllElements();
					GameMain.controller.dialogOpen = false;
					storyStep = null;
				}
				if (GameMain.controller.pageStack.size() == 0) {
					storyStep = null;
				}
			} else if (storyStep[0] == 4) {
				storyStep[1]--;
				if (storyStep[1] <= 0) {
					storyStep = null;
				}
			}
		}
		// Kind 5 has no branch above, so such a step stays until rebuildView clears storyStep, and
		// the story waits.
		if (storyStep != null) {
			return 0;
		}
		// At the end "storyend" is sent, with the next story name if one is set, and the camera
		// returns to the player.
		if (pendingStory.size() <= 0) {
			storyHintShown = true;
			if (nextStoryName == null) {
				GameMain.enqueueMessage("storyend");
			} else {
				GameMain.enqueueMessage((new StringBuffer()).append("storyend ").append(nextStoryName).toString());
				nextStoryName = null;
			}
			GameMain.storyRunning = false;
			setCamera(player.mapX * 8 - viewWidth / 2, player.mapY * 8 - viewHeight / 2);
			return -1;
		}
		// Steps that finish at once (actors, messages, names) run in this same call until one
		// returns a lasting step or the queue is empty.
		do {
			String step = (String) pendingStory.firstElement();
			storyStep = parseStep(step);
			pendingStory.removeElement(step);
			if (storyStep != null) {
				break;
			}
			if (pendingStory.size() <= 0) {
				break;
			}
		} while (true);
		return 0;
	}

	/**
	 * Story lines look like "<a>X args": X at index 3 picks the action and arguments start at
	 * index 5. Returns the new step array, or the current storyStep (null here) for actions that
	 * finish at once.
	 */
	private int[] parseStep (String s) {
		char op;
		// "<a>s 30 <pmg>..." shows the rest as a panel, or runs it as a command, and holds for 30
		// ticks.
		if ((op = s.charAt(3)) == 's') {
			int space = s.indexOf(" ", 5);
			int ticks = Integer.parseInt(s.substring(5, space));
			storyStep = new int[2];
			storyStep[0] = 3;
			storyStep[1] = ticks <= 0 ? -1 : ticks;
			if ((s = s.substring(space + 1)).startsWith("<pmg")) {
				GameMain.controller.addSimplePanel(s);
			} else {
				GameMain.controller.processCommand(s);
			}
			GameMain.inputLocked = false;
		} else if (op == 'k') {
			storyStep = new int[4];
			storyStep[0] = 1;
			storyStep[1] = Integer.parseInt(s.substring(5));
			if (storyStep[1] < 1) {
				storyStep[1] = 4;
			}
			storyStep[2] = shakeX = 0;
			shakeY = 0;
			GameMain.inputLocked = true;
		} else if (op == 'f' || op == 'z') {
			int space = s.indexOf(" ", 5);
			storyStep = new int[4];
			storyStep[0] = 2;
			storyStep[1] = Integer.parseInt(s.substring(5, space));
			if (storyStep[1] < 1) {
				storyStep[1] = 4;
			}
			int space2 = s.indexOf(" ", space + 1);
			storyStep[2] = Integer.parseInt(s.substring(space + 1, space2));
			storyStep[3] = Integer.parseInt(s.substring(space2 + 1));
			if (op == 'z') {
				storyStep[2] = storyStep[2] * 16 + cameraX;
				storyStep[3] = storyStep[3] * 16 + cameraY;
			} else {
				storyStep[2] = storyStep[2] * 16 - viewWidth / 2;
				storyStep[3] = storyStep[3] * 16 - viewHeight / 2;
			}
			// When the x target differs from the camera, the y target is replaced by the current
			// y, so when both differ only the horizontal move is made.
			if (storyStep[2] != cameraX) {
				storyStep[3] = cameraY;
			}
			GameMain.inputLocked = true;
		} else if (op == 'c') {
			int pos1 = s.indexOf(" ", 5);
			String name = s.substring(5, pos1);
			int pos2 = s.indexOf(" ", pos1 + 1);
			int sprite = Integer.parseInt(s.substring(pos1 + 1, pos2));
			pos1 = s.indexOf(" ", pos2 + 1);
			int facing = Integer.parseInt(s.substring(pos2 + 1, pos1));
			pos2 = s.indexOf(" ", pos1 + 1);
			int id = Integer.parseInt(s.substring(pos1 + 1, pos2));
			pos1 = s.indexOf(" ", pos2 + 1);
			int col = Integer.parseInt(s.substring(pos2 + 1, pos1));
			pos2 = s.indexOf(" ", pos1 + 1);
			int mount = 0;
			int mountOffset = 0;
			int row;
			if (pos2 != -1) {
				row = Integer.parseInt(s.substring(pos1 + 1, pos2));
				pos1 = s.indexOf(" ", pos2 + 1);
				mount = Integer.parseInt(s.substring(pos2 + 1, pos1));
				mountOffset = Integer.parseInt(s.substring(pos1 + 1));
			} else {
				row = Integer.parseInt(s.substring(pos1 + 1));
			}
			addActor(name, sprite, facing, id, col, row, mount, mountOffset);
		} else if (op == 'n') {
			nextStoryName = s.substring(5);
		} else if (op == 'd') {
			int id = Integer.parseInt(s.substring(5));
			removeActorById(id);
		} else if (op == 'm') {
			int space = s.lastIndexOf(32);
			int id = Integer.parseInt(s.substring(5, space));
			ButtonFactory button;
			if ((button = findActor(id)) != null) {
				if (button.commandQueue == null) {
					button.commandQueue = "";
				}
				button.commandQueue = (new StringBuffer()).append(button.commandQueue).append(s.substring(space + 1)).toString();
			}
			GameMain.inputLocked = true;
		} else if (op == 'a') {
			GameMain.enqueueMessage((new StringBuffer()).append("~").append("t").append(" ").append("l").append(" ").append(s.substring(5)).toString());
			GameMain.controller.pageStack.addElement(new SceneTransition(1));
			GameMain.inputLocked = true;
			storyStep = new int[2];
			storyStep[0] = 5;
		} else if (op == 'w') {
			storyStep = new int[2];
			storyStep[0] = 4;
			storyStep[1] = Integer.parseInt(s.substring(5));
			GameMain.inputLocked = true;
		} else if (op == 'p') {
			if (player == null) {
				player = findActor(playerId);
			}
			if (player != null) {
				if (player.commandQueue == null) {
					player.commandQueue = "";
				}
				player.commandQueue = (new StringBuffer()).append(player.commandQueue).append(s.substring(5)).toString();
			}
			GameMain.inputLocked = true;
		} else if (op == 'l') {
			GameMain.inputLocked = false;
		} else if (op == 't') {
			if ((op = s.charAt(5)) == '0') {
				overlayName = null;
				GameMain.imageCache.remove("tou3");
				GameMain.imageCache.remove("tou7");
				GameMain.imageCache.remove("toua");
			} else {
				overlayName = (new StringBuffer()).append("tou").append(op).toString();
			}
		} else if (op == 'r') {
			GameMain.enqueueMessage(s.substring(5));
		} else if (op == 'h') {
			storyHintShown = false;
		}
		return storyStep;
	}

	/**
	 * Builds an actor standing on its cell: half-cell position and target are both col * 2 and row
	 * * 2, so it does not walk until given a new target.
	 */
	private void addActor (String label, int sprite, int facing, int id, int col, int row, int mount, int mountOffset) {
		ButtonFactory button;
		(button = new ButtonFactory()).active = true;
		button.parseLines(label, id);
		if (sprite > 0) {
			if (sprite % 10 == 0) {
				button.spriteCode = (new StringBuffer()).append("").append(sprite / 10).toString();
			} else {
				button.spriteCode = (new StringBuffer()).append("").append(sprite / 10).append((char) (((sprite % 10 - 1) + 97))).toString();
			}
		}
		if (mount == 0) {
			button.mountCode = null;
		} else {
			button.mountCode = (new StringBuffer()).append(mount).append("").toString();
		}
		button.mountLift = mountOffset;
		button.facing = (byte) facing;
		button.npcId = (short) id;
		button.columnIndex = col;
		button.rowIndex = row;
		button.mapX = button.columnIndex * 2;
		button.mapY = button.rowIndex * 2;
		button.xOffset = button.mapX;
		button.yOffset = button.mapY;
		// Ids outside 0-4096 carry a label colour in their top four bits: 0x3005 (12293) gets
		// colour index 3, 0x00ff00, and id 5.
		if (button.npcId < 0 || button.npcId > 4096) {
			button.lineColors[0] = colorForIndex((button.npcId >> 12) & 0xf);
			button.npcId &= 0xfff;
		}
		// Only ids below 999 get a walking direction from their facing.
		if (button.npcId < 999) {
			setActorPose(button);
		}
		actors.addElement(button);
	}

	/**
	 * Facing 0-1 maps to DOWN, 2-3 to UP, 4-5 to LEFT and anything higher to RIGHT; the chosen
	 * Canvas action is returned.
	 */
	private static int setActorPose (ButtonFactory button) {
		if (button.facing < 2) {
			button.direction = Canvas.DOWN;
		} else if (button.facing < 4) {
			button.direction = Canvas.UP;
		} else if (button.facing < 6) {
			button.direction = Canvas.LEFT;
		} else {
			button.direction = Canvas.RIGHT;
		}
		return button.direction;
	}

	/**
	 * "<r>hide,3,7" clears the visible flag of the first object with id 3 and the first with id 7;
	 * "<r>show" sets it.
	 */
	private void setVisibility (String s, byte visible) {
		GameMain.instance.setTokens(s, 8, ",");
		String token;
		while ((token = GameMain.instance.nextToken()) != null) {
			int id = Integer.parseInt(token);
			for (int j = 0; j < objectData.length / 12; j++) {
				if ((objectData[12 * j + 11] & 0xff) != id) {
					continue;
				}
				objectData[12 * j + 10] = visible;
				break;
			}

		}

	}

	private void setAnimParams (String s) {
		objectMove = new int[4];
		GameMain.instance.setTokens(s, 8, ",");
		for (int i = 0; i < objectMove.length; i++) {
			objectMove[i] = Integer.parseInt(GameMain.instance.nextToken());
		}

	}

	/**
	 * Uses the first object whose id is move[0]. Without the jump flag (move[1] is 0) each call
	 * steps 8 pixels toward the target on each axis still 8 or more away: from x 100 toward 130 it
	 * goes 108, 116, 124 and stops there. With the flag it jumps to the target.
	 */
	private void moveObject (int move[], boolean jump) {
		int record = -1;
		for (int j = 0; j < objectData.length / 12; j++) {
			if ((objectData[j * 12 + 11] & 0xff) != move[0]) {
				continue;
			}
			// byte offset of the matching 12-byte record
			record = j * 12;
			break;
		}

		if (record == -1) {
			return;
		}
		int x = (objectData[record + 4] & 0xff) + ((objectData[record + 5] & 0xff) << 8);
		int y = (objectData[record + 6] & 0xff) + ((objectData[record + 7] & 0xff) << 8);
		if (move[1] == 0 && !jump) {
			if (Math.abs(x - move[2]) >= 8) {
				x += x <= move[2] ? 8 : -8;
			}
			if (Math.abs(y - move[3]) >= 8) {
				y += y <= move[3] ? 8 : -8;
			}
		} else {
			x = move[2];
			y = move[3];
		}
		objectData[record + 4] = (byte) (x & 0xff);
		objectData[record + 5] = (byte) ((x >> 8) & 0xff);
		objectData[record + 6] = (byte) (y & 0xff);
		objectData[record + 7] = (byte) ((y >> 8) & 0xff);
		if (Math.abs(x - move[2]) <= 8) {
			Math.abs(y - move[3]);
		}
	}

	/**
	 * Full redraw of the back buffer for the given camera: backdrop first, then every tile in
	 * range including a one-tile border. It clears bufferDirty, a positive loadingProgress and the
	 * current story step.
	 */
	private void rebuildView (int camX, int camY) {
		bufferDirty = false;
		// Graphics for both buffers are taken from the images they currently name, pairing each
		// with its image before drawView's next swap.
		backGraphics = backBuffer.getGraphics();
		backGraphics.setFont(GameMain.font);
		frontGraphics = frontBuffer.getGraphics();
		frontGraphics.setFont(GameMain.font);
		drawBackdrop(backGraphics);
		int firstCol = camX / 16 - 1;
		int lastCol = (camX + viewWidth) / 16 + 1;
		int firstRow = camY / 16 - 1;
		int lastRow = (camY + viewHeight) / 16 + 1;
		int row = firstRow;
		do {
			if (row >= lastRow) {
				break;
			}
			if (row >= 0 && row < mapRows) {
				int y = row * 16 - camY;
				for (int col = firstCol; col < lastCol; col++) {
					int x;
					if (col >= 0 && col < mapCols && (x = col * 16 - camX) >= -16 && x <= viewWidth && y >= -16 && y <= viewHeight) {
						drawTile(backGraphics, col, row, x + offsetX, y + offsetY);
					}
				}

			}
			row++;
		} while (true);
		if (GameMain.loadingProgress > 0) {
			GameMain.loadingProgress = -1;
		}
		storyStep = null;
	}

	/**
	 * Fills the screen with dark blue (57), tiles frame1 along the top, scatters decoration and
	 * frames the map view with a 4-pixel border.
	 */
	private void drawBackdrop (Graphics g) {
		g.setColor(57);
		g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		Image frames[] = new Image[4];
		Random random = GameMain.random;
		for (int i = 0; i < 4; i++) {
			frames[i] = GameMain.getImage((new StringBuffer()).append("frame").append(i + 1).toString());
		}

		for (int j = 0; j < GameMain.screenWidth / 16 + 1; j++) {
			g.drawImage(frames[0], j * 16, 0, Graphics.TOP | Graphics.LEFT);
		}

		// Each of the five pieces is placed twice at random: once left or right of the view (the
		// sign of rnd picks the side) and once above or below it; piece 4 is 33 pixels wide, the
		// others 40.
		for (int piece = 0; piece < 5; piece++) {
			int rnd = random.nextInt();
			if (piece == 4) {
				GameMain.drawRegion(g, frames[2], decorOffsets[piece], 0, 33, 38, Sprite.TRANS_NONE, rnd / Math.abs(rnd) * viewWidth / 2 - 20 + GameMain.screenWidth / 2 + rnd % (GameMain.screenWidth / 2 - viewWidth / 2 + 1), Math.abs(rnd) % GameMain.screenHeight, Graphics.TOP | Graphics.LEFT);
			} else {
				GameMain.drawRegion(g, frames[2], decorOffsets[piece], 0, 40, 38, Sprite.TRANS_NONE, rnd / Math.abs(rnd) * viewWidth / 2 - 20 + GameMain.screenWidth / 2 + rnd % (GameMain.screenWidth / 2 - viewWidth / 2 + 1), Math.abs(rnd) % GameMain.screenHeight, Graphics.TOP | Graphics.LEFT);
			}
			rnd = random.nextInt();
			if (piece == 4) {
				GameMain.drawRegion(g, frames[2], decorOffsets[piece], 0, 33, 38, Sprite.TRANS_NONE, Math.abs(rnd) % GameMain.screenWidth, rnd / Math.abs(rnd) * viewHeight / 2 - 20 + GameMain.screenHeight / 2 + rnd % (GameMain.screenHeight / 2 - viewHeight / 2 + 1), Graphics.TOP | Graphics.LEFT);
			} else {
				GameMain.drawRegion(g, frames[2], decorOffsets[piece], 0, 40, 38, Sprite.TRANS_NONE, Math.abs(rnd) % GameMain.screenWidth, rnd / Math.abs(rnd) * viewHeight / 2 - 20 + GameMain.screenHeight / 2 + rnd % (GameMain.screenHeight / 2 - viewHeight / 2 + 1), Graphics.TOP | Graphics.LEFT);
			}
		}

		// Border edges are 30-pixel (horizontal) and 37-pixel (vertical) slices from frame2,
		// repeated to cover the view, finished with 14x14 corners.
		g.setClip(offsetX - 4, offsetY - 4, viewWidth + 8, viewHeight + 8);
		for (int n = 0; n < viewWidth / 30 + 1; n++) {
			GameMain.drawRegion(g, frames[1], 14, 0, 30, 4, Sprite.TRANS_NONE, offsetX + 30 * n - 4, offsetY - 4, Graphics.TOP | Graphics.LEFT);
			GameMain.drawRegion(g, frames[1], 14, 61, 30, 4, Sprite.TRANS_NONE, offsetX + 30 * n - 4, offsetY + viewHeight, Graphics.TOP | Graphics.LEFT);
		}

		for (int n = 0; n < viewHeight / 37 + 1; n++) {
			GameMain.drawRegion(g, frames[1], 0, 14, 4, 37, Sprite.TRANS_NONE, offsetX - 4, offsetY + 37 * n - 4, Graphics.TOP | Graphics.LEFT);
			GameMain.drawRegion(g, frames[1], 54, 14, 4, 37, Sprite.TRANS_NONE, offsetX + viewWidth, offsetY + 37 * n - 4, Graphics.TOP | Graphics.LEFT);
		}

		GameMain.drawRegion(g, frames[1], 0, 0, 14, 14, Sprite.TRANS_NONE, offsetX - 4, offsetY - 4, Graphics.TOP | Graphics.LEFT);
		GameMain.drawRegion(g, frames[1], 44, 0, 14, 14, Sprite.TRANS_NONE, offsetX + viewWidth - 10, offsetY - 4, Graphics.TOP | Graphics.LEFT);
		GameMain.drawRegion(g, frames[1], 0, 51, 14, 14, Sprite.TRANS_NONE, offsetX - 4, offsetY + viewHeight - 10, Graphics.TOP | Graphics.LEFT);
		GameMain.drawRegion(g, frames[1], 44, 51, 14, 14, Sprite.TRANS_NONE, offsetX + viewWidth - 10, offsetY + viewHeight - 10, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws only when the map leaves margins on both axes. Each countdown shows the sprite on its
	 * last three frames, then a new one starts 1 to 39 frames later at a random point in the
	 * margins.
	 */
	private void drawEffect (Graphics g) {
		if (GameMain.screenHeight == viewHeight || GameMain.screenWidth == viewWidth) {
			return;
		}
		if (animFrame > 0) {
			animFrame--;
			if (animFrame == 3 || animFrame == 1) {
				GameMain.drawRegion(g, GameMain.getImage("frame4"), 24, 0, 24, 24, Sprite.TRANS_NONE, effectX - 12, effectY - 12, Graphics.TOP | Graphics.LEFT);
			} else if (animFrame == 2) {
				GameMain.drawRegion(g, GameMain.getImage("frame4"), 0, 0, 24, 24, Sprite.TRANS_NONE, effectX - 12, effectY - 12, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			animFrame = GameMain.random.nextInt() % 20 + 20;
			if (GameMain.random.nextInt() % 2 == 0) {
				int rnd = GameMain.random.nextInt();
				effectX = rnd / Math.abs(rnd) * (viewWidth / 2 + 12) + GameMain.screenWidth / 2 + rnd % (GameMain.screenWidth / 2 - viewWidth / 2 - 6);
				rnd = GameMain.random.nextInt();
				effectY = Math.abs(rnd) % GameMain.screenHeight;
			} else {
				int rnd = GameMain.random.nextInt();
				effectX = Math.abs(rnd) % GameMain.screenWidth;
				rnd = GameMain.random.nextInt();
				effectY = rnd / Math.abs(rnd) * (viewHeight / 2 + 12) + GameMain.screenHeight / 2 + rnd % (GameMain.screenHeight / 2 - viewHeight / 2 - 6);
			}
		}
	}

	/**
	 * Draws nothing until rebuildView has run. After a camera move it reuses the old picture: the
	 * whole old buffer is copied, then, clipped to the view, copied again shifted by the camera
	 * change, and only tiles in the newly exposed strip are drawn before the buffers swap.
	 */
	private void drawView (Graphics g, int firstCol, int lastCol, int firstRow, int lastRow) {
		if (bufferDirty) {
			return;
		}
		if (cameraX != lastCameraX || cameraY != lastCameraY) {
			if (frontGraphics == null) {
				frontGraphics = frontBuffer.getGraphics();
				frontGraphics.setFont(GameMain.font);
			}
			frontGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			frontGraphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
			frontGraphics.drawImage(backBuffer, lastCameraX - cameraX, lastCameraY - cameraY, Graphics.TOP | Graphics.LEFT);
			if (cameraX != lastCameraX) {
				// Moving right by 8 from 32: lastCameraX - cameraX is -8, so firstCol becomes (32
				// + viewWidth) / 16 and only columns from the old right edge onward are redrawn.
				if (lastCameraX - cameraX > 0) {
					lastCol = lastCameraX / 16;
				} else {
					firstCol = (lastCameraX + viewWidth) / 16;
				}
				lastCameraX = cameraX;
			}
			if (cameraY != lastCameraY) {
				if (lastCameraY - cameraY > 0) {
					lastRow = lastCameraY / 16;
				} else {
					firstRow = (lastCameraY + viewHeight) / 16;
				}
				lastCameraY = cameraY;
			}
			for (int row = firstRow; row <= lastRow; row++) {
				if (row >= 0 && row < mapRows) {
					int y = row * 16 - cameraY;
					for (int col = firstCol; col <= lastCol; col++) {
						int x;
						if (col >= 0 && col < mapCols && (x = col * 16 - cameraX) > -16 && x < viewWidth && y > -16 && y < viewHeight) {
							drawTile(frontGraphics, col, row, x + offsetX, y + offsetY);
						}
					}

				}
			}

			Image swapImage = backBuffer;
			backBuffer = frontBuffer;
			frontBuffer = swapImage;
			Graphics swapGraphics = backGraphics;
			backGraphics = frontGraphics;
			frontGraphics = swapGraphics;
		}
		// The effect goes onto the screen, not into the buffer, so it does not carry into later
		// frames.
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawEffect(g);
	}

	/**
	 * Set cells (low nibble below 15) are drawn by their TileSprite with byte 1 and the frame
	 * count. A ground cell draws one static 16x16 tile by shifting the tile image under a clip.
	 */
	private void drawTile (Graphics g, int col, int row, int x, int y) {
		int cell = (row * mapCols + col) * 4;
		int tile = 0;
		if ((tile = tileData[cell] & 0xf) < 15) {
			tileSets[tile].draw(g, x, y, tileData[cell + 1], GameMain.frameCount);
		} else {
			g.setClip(x, y, 16, 16);
			if ((tile = tileData[cell + 1] & 0xff) < 255) {
				// Index 210 is 18 after subtracting 192, so strip 1, column 2, drawn 32 pixels
				// left. Index 75 is image 1, tile 11, at column 3 and row 1.
				if ((tile = tileIndices[tile]) >= 192) {
					tile -= 192;
					g.drawImage(tileImages[tile / 16], x - 16 * (tile % 16), y, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawImage(baseTileImages[tile >> 6], x - 16 * ((tile &= 0x3f) & 7), y - 16 * (tile >> 3), Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		// Overlay tiles without bit 0x80 are drawn here, under the actors; the others wait for
		// drawForeground.
		if ((tileData[cell + 3] & 0x80) == 0) {
			drawOverlayTile(g, col, row, x, y, GameMain.frameCount);
		}
	}

	/**
	 * Redraws the listed cells straight onto the screen each frame with the current frame count,
	 * over the static copy in the buffer.
	 */
	private void drawAnimatedCells (Graphics g) {
		int count = animatedCells.size();
		for (int n = 0; n < count; n++) {
			byte cellPos[];
			int y = (cellPos = (byte[]) animatedCells.elementAt(n))[1] * 16 - cameraY;
			int x = 0;
			if ((x = cellPos[0] * 16 - cameraX) > -16 && x < viewWidth && y > -16 && y < viewHeight) {
				drawTile(g, cellPos[0], cellPos[1], x + offsetX, y + offsetY);
			}
		}

	}

	/**
	 * Hidden objects (flag 0) and objects outside the view by their width and height are skipped;
	 * byte 0 of the record selects the Image in objectImages.
	 */
	private void drawObjects (Graphics g) {
		for (int i = 0; i < objectData.length / 12; i++) {
			int record = i * 12;
			if (objectData[record + 10] == 0) {
				continue;
			}
			int x = (objectData[record + 4] & 0xff) + ((objectData[record + 5] & 0xff) << 8) - cameraX;
			int y = (objectData[record + 6] & 0xff) + ((objectData[record + 7] & 0xff) << 8) - cameraY;
			if (x > -(objectData[record + 8] & 0xff) && x < viewWidth && y > -(objectData[record + 9] & 0xff) && y < viewHeight) {
				int width = objectData[record + 8] & 0xff;
				int height = objectData[record + 9] & 0xff;
				g.setClip(x, y, width, height);
				Image image = (Image) objectImages.elementAt(objectData[record]);
				g.drawImage(image, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
				g.drawImage(image, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
			}
		}

	}

	/**
	 * Draws overlay tiles with bit 0x80 after the actors so they cover them; the range includes
	 * lastCol and lastRow.
	 */
	private void drawForeground (Graphics g, int firstCol, int lastCol, int firstRow, int lastRow) {
		for (int row = firstRow; row < lastRow + 1; row++) {
			if (row >= 0 && row < mapRows) {
				int y = row * 16 - cameraY;
				for (int col = firstCol; col < lastCol + 1; col++) {
					int x;
					if (col >= 0 && col < mapCols && (x = col * 16 - cameraX) > -16 && x < viewWidth && y > -16 && y < viewHeight && (tileData[(row * mapCols + col) * 4 + 3] & 0x80) > 0) {
						drawOverlayTile(g, col, row, x + offsetX, y + offsetY, GameMain.frameCount);
					}
				}

			}
		}

	}

	/**
	 * Entry 255 means no overlay. An animated entry adds tick / 2 % (count + 1) to its index:
	 * count 3 at tick 10 gives 5 % 4 = 1, the second frame.
	 */
	private void drawOverlayTile (Graphics g, int col, int row, int x, int y, int tick) {
		int cell = (row * mapCols + col) * 4;
		int tile = 0;
		if ((tile = tileData[cell + 2] & 0xff) == 255) {
			return;
		}
		g.setClip(x, y, 16, 16);
		if (tileIndices[tile] >= 192) {
			if (tileAnimCounts[tile] > 0) {
				tile = tileIndices[tile] - 192 + tick / 2 % (tileAnimCounts[tile] + 1);
				g.drawImage(tileImages[tile / 16], x - 16 * (tile % 16), y, Graphics.TOP | Graphics.LEFT);
			} else {
				tile = tileIndices[tile] - 192;
				g.drawImage(tileImages[tile / 16], x - 16 * (tile % 16), y, Graphics.TOP | Graphics.LEFT);
			}
		} else if (tileAnimCounts[tile] > 0) {
			tile = tileIndices[tile] + tick / 2 % (tileAnimCounts[tile] + 1);
			g.drawImage(baseTileImages[tile >> 6], x - 16 * ((tile &= 0x3f) & 7), y - 16 * (tile >> 3), Graphics.TOP | Graphics.LEFT);
		} else {
			tile = tileIndices[tile];
			g.drawImage(baseTileImages[tile >> 6], x - 16 * ((tile &= 0x3f) & 7), y - 16 * (tile >> 3), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The cell's high nibble lifts the sprite, with values 12-15 becoming -3 to 0: height 4 draws
	 * 12 pixels below the given y and height 13 draws 18 below.
	 */
	private void drawActorLabel (Graphics g, ButtonFactory button, int x, int y) {
		if (button.active && button.spriteCode != null) {
			int height;
			if ((height = tileData[(button.columnIndex + button.rowIndex * mapCols) * 4] >> 4 & 0xf) > 11) {
				height -= 15;
			}
			y += 16 - height;
			SpriteSheet sheet = ButtonFactory.loadEntry(button.spriteCode);
			// With a mount, the mount is drawn first and the rider over it, raised by mountLift.
			if (button.mountCode != null) {
				SpriteSheet mountSheet = ButtonFactory.loadEntry(button.mountCode);
				if (sheet != null && mountSheet != null) {
					mountSheet.drawToItem(g, button, x, y, GameMain.frameCount);
					sheet.drawToItem(g, button, x, y - button.mountLift, GameMain.frameCount);
				}
			} else if (sheet != null) {
				sheet.drawToItem(g, button, x, y - button.mountLift, GameMain.frameCount);
			}
			if (button.markCode != null && (sheet = ButtonFactory.loadEntry(button.markCode)) != null) {
				// A mark action of Byte.MAX_VALUE means use the actor's facing.
				byte action = button.markAction != Byte.MAX_VALUE ? button.markAction : button.facing;
				x += button.markOffsetX;
				if (GameMain.viewState < 2) {
					y = (y - button.spriteHeight) - GameMain.fontHeight - 2;
					sheet.drawFrame(g, x, y, action, GameMain.frameCount);
				} else {
					sheet.drawFrame(g, x, y - button.spriteHeight, action, GameMain.frameCount);
				}
			}
		}
	}

	private void drawBubble (Graphics g, ButtonFactory button, int x, int y) {
		int height;
		if ((height = tileData[(button.columnIndex + button.rowIndex * mapCols) * 4] >> 4 & 0xf) > 11) {
			height -= 15;
		}
		byte mode;
		if ((mode = button.npcId >= 1000 ? 0 : GameMain.viewState) < 0 || mode >= 2) {
			mode = 0;
		}
		if (button.lines.length <= mode) {
			return;
		}
		y -= button.mountLift;
		if (button.lines[mode] != null) {
			y += 18 - height;
			x += 8;
			y = (y - button.spriteHeight) - GameMain.fontHeight;
			int halfWidth = GameMain.font.stringWidth(button.lines[mode]) / 2;
			// On a map narrower than the screen the name is kept inside the screen; otherwise it
			// is kept inside the map's pixel extent relative to the camera.
			if (GameMain.screenWidth > mapCols * 16) {
				if (x + halfWidth > GameMain.screenWidth) {
					x = GameMain.screenWidth - halfWidth;
				}
				if (x - halfWidth < 0) {
					x = halfWidth;
				}
			} else {
				if (x + halfWidth > mapCols * 16 - cameraX) {
					x = (mapCols * 16 - halfWidth) - cameraX;
				}
				if (x - halfWidth < -cameraX) {
					x = halfWidth - cameraX;
				}
			}
			// A black copy one pixel down and right gives the name a shadow.
			GameMain.drawColoredText(g, x + 1, y + 1, button.lines[mode], 0, Graphics.TOP | Graphics.HCENTER);
			GameMain.drawColoredText(g, x, y, button.lines[mode], button.lineColors[mode], Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Loads the map and resets repeat walking, the monster id, the notice list and the input lock,
	 * then swaps the current transition for a fresh SceneTransition(0). Walk mode -4 from
	 * "<r>stop" survives the change.
	 */
	private void applyMap (byte data[]) {
		loadMap(data);
		if (walkMode != -4) {
			walkMode = 0;
		}
		lastActionTime = -1;
		GameMain.controller.title = null;
		monsterId = 0;
		GameMain.inputLocked = false;
		blockedNotice = null;
		GameMain.controller.pageStack.removeElement(SceneTransition.instance);
		GameMain.controller.pageStack.addElement(new SceneTransition(0));
	}

	/**
	 * Moves one half-cell toward the target, x before y, updating the cell and facing (5 left, 7
	 * right, 3 up, 1 down) and staying inside the grid; it returns 2 in every case.
	 */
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

	/**
	 * Puts an actor on a cell with its target equal to its position, and empties an existing
	 * command queue so it does not walk off.
	 */
	private static byte placeActor (ButtonFactory button, int col, int row) {
		button.columnIndex = col;
		button.rowIndex = row;
		button.xOffset = col * 2;
		button.yOffset = row * 2;
		button.mapX = button.xOffset;
		button.mapY = button.yOffset;
		if (button.commandQueue != null) {
			button.commandQueue = "";
		}
		return 1;
	}

	private void removeActorById (int id) {
		for (int j = 0; j < actors.size(); j++) {
			ButtonFactory button;
			if ((button = (ButtonFactory) actors.elementAt(j)).npcId == id) {
				actors.removeElementAt(j);
				return;
			}
		}

	}

	/**
	 * Clamps to the map: a 40-column map (640 pixels) in a 240-pixel view keeps cameraX between 0
	 * and 400.
	 */
	private void setCamera (int x, int y) {
		cameraX = x;
		cameraY = y;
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

	/**
	 * Centres on the actor's cell, redraws the whole buffer and marks it current, so drawView does
	 * not scroll-copy on the next frame.
	 */
	private void centerOn (ButtonFactory button) {
		setCamera(button.columnIndex * 16 - viewWidth / 2, button.rowIndex * 16 - viewHeight / 2);
		rebuildView(cameraX, cameraY);
		lastCameraX = cameraX;
		lastCameraY = cameraY;
	}

	/**
	 * Searches from the end, so when ids repeat the most recently added actor is returned.
	 */
	private ButtonFactory findActor (int id) {
		ButtonFactory button = null;
		for (int j = actors.size() - 1; j >= 0; j--) {
			if ((button = (ButtonFactory) actors.elementAt(j)).npcId == id) {
				return button;
			}
		}

		return null;
	}

	/**
	 * Takes half-cell coordinates; it checks when both are even (a whole cell) or either is 2 or
	 * less, and handles the first entry of id 1000 or more on that cell like a tap on it.
	 */
	public final boolean tryInteract (int x, int y) {
		if (x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2) {
			for (int k = 0; k < actors.size(); k++) {
				ButtonFactory button;
				if ((button = (ButtonFactory) actors.elementAt(k)).columnIndex != x / 2 || button.rowIndex != y / 2 || button.npcId < 1000) {
					continue;
				}
				String menuLine = button.buildText();
				GameMain.dragPos = null;
				lastActionTime = -1;
				if (menuLine != null) {
					if (GameMain.controller.pageStack.size() == 0) {
						GameMain.pendingLines.addElement(menuLine);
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

	/**
	 * Returns an event code on the cell that applies to the direction: 1001-3999 for any
	 * direction, 12000-19999 for RIGHT, 8000-11999 LEFT, 6000-7999 DOWN and 5000-5999 UP;
	 * otherwise 0.
	 */
	public final int findTileWord (int x, int y, int direction) {
		if (x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2) {
			int col = x / 2;
			int row = y / 2;
			for (int e = 0; e < eventData.length / 4; e++) {
				if (eventData[e * 4] != col || eventData[e * 4 + 1] != row) {
					continue;
				}
				short code;
				if ((code = (short) ((eventData[e * 4 + 2] >= 0 ? eventData[e * 4 + 2] : 256 + eventData[e * 4 + 2]) + ((eventData[e * 4 + 3] >= 0 ? eventData[e * 4 + 3] : 256 + eventData[e * 4 + 3]) << 8))) > 1000 && code < 4000) {
					return code;
				}
				if (code >= 4000 && code < 20000) {
					if (direction == Canvas.RIGHT && code >= 12000) {
						return code;
					}
					if (direction == Canvas.LEFT && code >= 8000 && code < 12000) {
						return code;
					}
					if (direction == Canvas.DOWN && code >= 6000 && code < 8000) {
						return code;
					}
					if (direction == Canvas.UP && code >= 5000 && code < 6000) {
						return code;
					}
				}
			}

		}
		return 0;
	}

	/**
	 * Finds a name for the first event on the player's cell, keyed by code / 100 (1234 gives 12).
	 * No name is shown when the code's thousands match the facing group: facing 0-1 with 5xxx, 2-3
	 * with 6xxx, 4-5 with 12xxx, 6-7 with 8xxx.
	 */
	private String placeNameAt (int x, int y) {
		if (x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2) {
			int col = x / 2;
			int row = y / 2;
			if (placeNames == null) {
				return null;
			}
			for (int e = 0; e < eventData.length / 4; e++) {
				if (eventData[e * 4] != col || eventData[e * 4 + 1] != row) {
					continue;
				}
				int code = (eventData[e * 4 + 2] >= 0 ? eventData[e * 4 + 2] : 256 + eventData[e * 4 + 2]) + ((eventData[e * 4 + 3] >= 0 ? eventData[e * 4 + 3] : 256 + eventData[e * 4 + 3]) << 8);
				if (player.facing / 2 == 0 && code / 1000 == 5 || player.facing / 2 == 1 && code / 1000 == 6 || player.facing / 2 == 2 && code / 1000 == 12 || player.facing / 2 == 3 && code / 1000 == 8) {
					return null;
				}
				for (int n = 0; n < placeNames.size(); n += 2) {
					if (placeNames.elementAt(n).equals(new Integer(code / 100))) {
						return (String) placeNames.elementAt(n + 1);
					}
				}

				return null;
			}

		}
		return null;
	}

	/**
	 * Also checks that the cell's four bytes fit in tileData before packets write to it.
	 */
	private boolean isInMap (int col, int row) {
		return tileData != null && col >= 0 && col < mapCols && row >= 0 && row < mapRows && (row * mapCols + col) * 4 + 3 < tileData.length;
	}

	/**
	 * Values 0-126 take one byte; byte 127 is followed by a little-endian 16-bit value, so 7F 2C
	 * 01 gives 300 and moves three bytes on. Bytes from 0x80 up come back as negative numbers and
	 * move one byte.
	 */
	private int readUnsigned (byte data[], int pos) {
		if (data[pos] == 127) {
			readPos = pos + 3;
			return ((data[pos + 2] & 0xff) << 8) + (data[pos + 1] & 0xff);
		}
		if (data[pos] < 127) {
			readPos = pos + 1;
			return data[pos];
		}
		return -1;
	}

	/**
	 * The first byte minus 128 is n: n - 1 UTF-8 bytes follow, and reading continues one byte past
	 * them, so a prefix of 0x85 gives four text bytes and the next read at pos + 6. On any error
	 * "" is returned and readPos is not moved.
	 */
	private String readString (byte data[], int pos) {
		try {
			int length = (data[pos] & 0xff) - 128;
			byte bytes[] = new byte[length - 1];
			System.arraycopy(data, pos + 1, bytes, 0, length - 1);
			readPos = pos + length + 1;
			return new String(bytes, "UTF-8");
		} catch (Exception exception) {
			return "";
		}
	}

	/**
	 * Wraps the index into eight label colours.
	 */
	private static int colorForIndex (int index) {
		int colors[] = {
			0xffffff, 0xffff00, 65535, 65280, 0xff00ff, 0xc0c0c0, 0xff0000, 255
		};
		return colors[index % 8];
	}

	/**
	 * Selection sort by mapY ascending, done in place on the vector.
	 */
	private static void sortByY (Vector list) {
		int count = list.size();
		for (int j = 0; j < count - 1; j++) {
			int slot = j;
			int topmostIndex = j;
			ButtonFactory topmost = (ButtonFactory) list.elementAt(slot);
			for (int n = j + 1; n < count; n++) {
				ButtonFactory actor = (ButtonFactory) list.elementAt(n);
				if (topmost.mapY > actor.mapY) {
					topmost = actor;
					topmostIndex = n;
				}
			}

			if (slot != topmostIndex) {
				ButtonFactory swap = (ButtonFactory) list.elementAt(slot);
				list.setElementAt(topmost, slot);
				list.setElementAt(swap, topmostIndex);
			}
		}

	}

	/**
	 * Reads a big-endian length from the four bytes before offset, copies that many bytes plus
	 * four from offset into paletteBytes, and returns that same array.
	 */
	public static byte[] readChunk (byte png[], int offset) {
		int length = 0;
		length = (png[offset - 4] & 0xff) << 24 | (png[offset - 3] & 0xff) << 16 | (png[offset - 2] & 0xff) << 8 | png[offset - 1] & 0xff;
		paletteBytes = new byte[length + 4];
		System.arraycopy(png, offset, paletteBytes, 0, paletteBytes.length);
		return paletteBytes;
	}

	/**
	 * The first four bytes are a big-endian total length that counts themselves, so length - 4
	 * bytes follow. Returns null when opening the resource or reading its header fails.
	 */
	public static byte[] loadResource (String path) {
		byte data[] = null;
		try {
			DataInputStream in = new DataInputStream((new Object()).getClass().getResourceAsStream(path));
			byte header[] = new byte[4];
			for (int i = 0; i < 4; i++) {
				header[i] = in.readByte();
			}

			int length = (header[0] & 0xff) << 24 | (header[1] & 0xff) << 16 | (header[2] & 0xff) << 8 | header[3] & 0xff;
			data = new byte[length - 4];
			in.read(data);
			in.close();
		} catch (Exception exception) {
			// a missing or unreadable resource leaves the result as it stands
		}
		return data;
	}

	/**
	 * Builds the standard reflected CRC-32 table with polynomial 0xEDB88320.
	 */
	private static void initCrcTable () {
		crcTable = new int[256];
		for (int i = 0; i < 256; i++) {
			int c = i;
			for (int bit = 0; bit < 8; bit++) {
				if ((c & 1) == 1) {
					c = 0xedb88320 ^ c >>> 1;
				} else {
					c >>>= 1;
				}
			}

			crcTable[i] = c;
		}

	}

	/**
	 * Returns the raw register, started at -1; checksumOf inverts it to give the standard CRC-32
	 * value.
	 */
	private static int crc32 (byte data[], int start, int length) {
		int crc = -1;
		if (crcTable == null) {
			initCrcTable();
		}
		for (int pos = start; pos < length + start; pos++) {
			crc = crcTable[(crc ^ data[pos]) & 0xff] ^ crc >>> 8;
		}

		return crc;
	}

	private static int checksumOf (byte data[], int start, int length) {
		return ~crc32(data, start, length);
	}

	static {
		// Defaults: an EXP divisor of 1, an idle wait of -1, three slots for the base tile images
		// and no tile palette set.
		expMax = 1;
		waitCount = -1;
		colorSwaps = new Vector[3];
		colorSwapFlags = new byte[3];
		prevCdcValues = new int[3];
		cdcValues = new int[3];
		tilePaletteSet = -1;
	}
}
