/*
 * TileSprite draws one animated 16×16 map tile as four 8×8 quarters cut from a single strip image.
 * The constructor reads a header byte, a table of 20 bytes per frame column and the embedded image
 * data, applying a palette patch file when ImageCodec selects one. draw turns eight neighbour bits
 * into one of five table entries for each quarter and shifts the image so that the chosen 8‑pixel
 * cell shows through a clip.
 */
package defpackage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class TileSprite{
	public Image image;
	public byte[] tileData;
	public byte[] corners = new byte[4];
	public byte columns;
	public boolean wide;
	/**
	 * The bit flags and corners are scratch state rewritten by every draw call.
	 */
	public boolean bit0Set;
	public boolean bit1Set;
	public boolean bit2Set;
	public boolean bit3Set;
	public boolean bit4Set;
	public boolean bit5Set;
	public boolean bit6Set;
	public boolean bit7Set;
	public int frameIndex;

	public TileSprite(final byte[] imageData, final int tileOffset, final int imageSize,
			int bankId) {
		// The low four bits give 1–16 frame columns; bit 4 marks a wide tile, which changes how
		// draw slows the frame counter.
		columns = (byte)((imageData[tileOffset] & 0b00001111) + 1);
		wide = (imageData[tileOffset] & 0b00010000) >= 0b00010000;
		
		this.tileData = new byte[columns * 20];
		// The per-frame table starts two bytes after the header byte, 20 bytes per column.
		System.arraycopy(imageData, tileOffset + 2, tileData, 0, columns * 20);
		if(ImageCodec.tilePaletteSet > -1 && bankId != -1 && ImageCodec.tilePalettePatches[ImageCodec.tilePaletteSet][bankId]>0){
			byte[] data = ImageCodec.loadResource("/d/"+ bankId +".tij" + ImageCodec.tilePalettePatches[ImageCodec.tilePaletteSet][bankId]);
			// The patch bytes overwrite imageData 41 bytes into the image data that follows the
			// table, before the image is built from it.
			System.arraycopy(data, 0, imageData, columns * 20 + tileOffset + 2 + 41, data.length);
		}
		image = Image.createImage(imageData, columns * 20 + tileOffset + 2, imageSize - (columns * 20 + 2));
	}

	final public void draw(final Graphics g, int x, int y, final byte edgeBits,
			int frameId) {
		if(wide == false){
			// The frame counter advances one tile frame every 4 ticks, or every 2 ticks when wide.
			frameId >>= 2;
		}else{
			frameId >>= 1;
		}
		this.bit0Set = (edgeBits & 0b00000001) > 0;
		this.bit1Set = (edgeBits & 0b00000010) > 0;
		this.bit2Set = (edgeBits & 0b00000100) > 0;
		this.bit3Set = (edgeBits & 0b00001000) > 0;
		this.bit4Set = (edgeBits & 0b00010000) > 0;
		this.bit5Set = (edgeBits & 0b00100000) > 0;
		this.bit6Set = (edgeBits & 0b01000000) > 0;
		this.bit7Set = (edgeBits & 0b10000000) > 0;
		// Each quarter picks one of five table slots from its two edge bits and one diagonal bit,
		// e.g. bits 1 and 0 both set give slot 12 for the top-left quarter, and no bits set give
		// slot 0.
		if (bit1Set && bit0Set)
			corners[0] = 12;
		else if (bit1Set && !bit0Set)
			corners[0] = 4;
		else if (!bit1Set && bit0Set)
			corners[0] = 8;
		else if (!bit1Set && !bit0Set) {
			if (bit4Set)
				corners[0] = 16;
			else
				corners[0] = 0;
		}

		if (bit2Set && bit0Set)
			corners[1] = 13;
		else if (bit2Set && !bit0Set)
			corners[1] = 5;
		else if (!bit2Set && bit0Set)
			corners[1] = 9;
		else if (!bit2Set && !bit0Set) {
			if (bit5Set)
				corners[1] = 17;
			else
				corners[1] = 1;
		}

		if (bit1Set && bit3Set)
			corners[2] = 14;
		else if (bit1Set && !bit3Set)
			corners[2] = 6;
		else if (!bit1Set && bit3Set)
			corners[2] = 10;
		else if (!bit1Set && !bit3Set) {
			if (bit6Set)
				corners[2] = 18;
			else
				corners[2] = 2;
		}

		if (bit2Set && bit3Set)
			corners[3] = 15;
		else if (bit2Set && !bit3Set)
			corners[3] = 7;
		else if (!bit2Set && bit3Set)
			corners[3] = 11;
		else if (!bit2Set && !bit3Set) {
			if (bit7Set)
				corners[3] = 19;
			else
				corners[3] = 3;
		}

		// The frame wraps over the columns, e.g. frameId 7 with 3 columns gives frame 1.
		this.frameIndex = columns <= 0 ? 0 : frameId % columns;

		g.setClip(x, y, 8, 8);
		// A table value times 8 is the cell's x offset in the image, e.g. value 3 shifts the image
		// 24 pixels left, and the 8×8 clip shows only that cell.
		g.drawImage(image, x - (tileData[frameIndex * 20 + corners[0]] << 3), y, Graphics.TOP+Graphics.LEFT);
		g.setClip(x + 8, y, 8, 8);
		g.drawImage(image, x + 8 - (tileData[frameIndex * 20 + corners[1]] << 3), y, Graphics.TOP+Graphics.LEFT);
		g.setClip(x, y + 8, 8, 8);
		g.drawImage(image, x - (tileData[frameIndex * 20 + corners[2]] << 3), y + 8, Graphics.TOP+Graphics.LEFT);
		g.setClip(x + 8, y + 8, 8, 8);
		g.drawImage(image, x + 8 - (tileData[frameIndex * 20 + corners[3]] << 3), y + 8, Graphics.TOP+Graphics.LEFT);
	}
}
