package defpackage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Markup text ("rich text") renderer: lays out one line of tagged text into
 * tab-separated segments and draws them.
 */
public final class MarkupText {
	public String sourceText;
	public String renderedText;
	public int lineWidth;
	public int lineHeight;
	public boolean inlineRow;
	public static char styleChar;
	public static int[] colorPalette = { 16777215, 16719904, 16744448, 2817834, 13107200, 15990100, 16734927, 65535, 2817834, 16777215, 16710297, 0, 0, 0, 0, 0 };
	public byte scrollMode = 0;
	public int scrollX;
	public int scrollSpeed = 20;
	public int clipWidth;
	public int holdFrames;
	public int marqueeOffset;
	public int channelMsgNo = -1000;
	public int allMsgNo = -1000;
	public boolean adjustable;
	public int addedPoints = -1;
	public Dialog detailDialog;
	public boolean shadowEnabled = false;
	public static boolean outlineText;
	public static boolean charStyleActive = false;
	public static char outlineColorIndex;
	public static boolean gradientEnabled;
	public static boolean gradientActive = false;
	public static char gradientStartChar;
	public static char gradientEndChar;

	private static int colorForCode(int code) {
		if (code >= '0' && code <= '<')
			return colorPalette[code - '0'];
		if (code >= 'b' && code <= 'z') {
			try {
				return Integer.parseInt(GameMain.resolveItemName(String.valueOf((char) code)));
			} catch (NumberFormatException ex) {
				return 0;
			}
		}
		return 0;
	}

	public final int formatMarkup(String source, int startOffset, int maxWidth, char colorCode, char baseColorCode) {
		StringBuffer buf;
		int pos;
		char ch;
		int tagIdx;
		(buf = new StringBuffer(source.length() - startOffset + 1)).append('\33');
		buf.append(colorCode);
		buf.append('\t');
		pos = startOffset;
		this.holdFrames = 0;
		this.marqueeOffset = 0;
		this.lineWidth = 0;
		this.renderedText = "";
		this.lineHeight = GameMain.fontHeight + 2;
		styleChar = colorCode;
		while (pos < source.length()) {
			if ((ch = source.charAt(pos)) == '\33') {
				++pos;
				if (pos >= source.length()) {
					++pos;
					continue;
				}
				buf.append('\t');
				buf.append('\33');
				if ((ch = source.charAt(pos)) == 'a') {
					ch = baseColorCode;
				}
				buf.append(ch);
				buf.append('\t');
				styleChar = ch;
				++pos;
			} else {
				int endIdx;
				int glyphWidth;
				if (ch == '{') {
					if ((endIdx = source.indexOf('}', pos)) > pos) {
						if (endIdx > pos + 1) {
							String tag;
							String tagToken = null;
							glyphWidth = 18;
							int glyphHeight = 18;
							if (!(tag = source.substring(pos + 1, endIdx)).startsWith("@")) {
								String name;
								String badgeText;
								if (tag.startsWith("`")) {
									tag = tag.substring(1);
									Image image;
									if ((image = (Image) GameMain.imageCache.get(tag)) != null) {
										glyphWidth = image.getWidth();
										glyphHeight = image.getHeight();
										tagToken = "\u0003" + tag;
									}
								} else if (!tag.startsWith(".")) {
									boolean handled = false;
									if ((tagIdx = tag.indexOf("$")) == -1) {
										name = tag;
										badgeText = null;
									} else {
										name = tag.substring(0, tagIdx);
										badgeText = tag.substring(tagIdx + 1);
									}
									for (tagIdx = 0; tagIdx < GameMain.faceNames.length; ++tagIdx) {
										if (name.equals(GameMain.faceNames[tagIdx])) {
											tagToken = "\u0001" + tagIdx;
											handled = true;
											if (badgeText != null && !"".equals(badgeText)) {
												tagToken = tagToken + "\u0007" + badgeText;
											}
											break;
										}
									}
									if (!handled) {
										for (tagIdx = 0; tagIdx < GameMain.iconNames.length; ++tagIdx) {
											if (name.equals(GameMain.iconNames[tagIdx])) {
												handled = true;
												tagToken = "\u0002" + tagIdx;
												glyphWidth = 10;
												glyphHeight = 10;
												break;
											}
										}
									}
									if (!handled) {
										glyphWidth = 20;
										glyphHeight = 20;
										tagToken = "\u0005";
										int namePos = 0;
										String names = name;
										tagIdx = names.indexOf("&", 0);
										boolean isLast = false;
										// '&'-separated tag names, each emitted as its index
										for (;;) {
											if (tagIdx == -1) {
												name = names.substring(namePos);
												isLast = true;
											} else {
												name = names.substring(namePos, tagIdx);
											}
											for (int nameIdx = 0; nameIdx < GameMain.itemNames.length; ++nameIdx) {
												if (name.equals(GameMain.itemNames[nameIdx])) {
													tagToken += nameIdx + "\u0006";
													break;
												}
											}
											namePos = tagIdx + 1;
											tagIdx = names.indexOf("&", namePos);
											if (isLast) {
												tagToken += "\u0007";
												if (badgeText != null && !"".equals(badgeText)) {
													tagToken += badgeText;
												} else {
													tagToken += "n";
												}
												break;
											}
										}
									}
								} else {
									if ((tagIdx = tag.indexOf("|")) == -1) {
										name = tag.substring(1);
									} else {
										name = tag.substring(1, tagIdx);
									}
									glyphHeight = 24;
									glyphWidth = 0;
									SpriteSheet sprite = ButtonFactory.loadEntry(name);
									if (tagIdx == -1) {
										if (sprite != null) {
											glyphWidth = sprite.frameWidth;
										} else {
											glyphWidth = 32;
										}
									} else {
										glyphWidth = Integer.parseInt(tag.substring(tagIdx + 1));
									}
									tagToken = "\u0010" + glyphWidth + "\u0011" + name;
								}
							}
							if (tagToken != null) {
								if (this.lineHeight < glyphHeight) {
									this.lineHeight = glyphHeight;
								}
								if (this.lineWidth + glyphWidth >= maxWidth && this.lineWidth != 0) {
									break;
								}
								buf.append('\t');
								buf.append(tagToken);
								buf.append('\t');
								this.lineWidth += glyphWidth;
							}
						}
						pos = endIdx;
						++pos;
					} else {
						pos = source.length();
						++pos;
					}
				} else if (ch == '\30') {
					buf.append('\t');
					buf.append(source.substring(pos));
					++pos;
					break;
				} else if (ch == '\32') {
					++pos;
					break;
				} else if (ch == '\24') {
					buf.append('\t');
					buf.append('\24');
					buf.append('\t');
					if (!charStyleActive) {
						try {
							outlineColorIndex = source.charAt(++pos);
						} catch (Exception e) {
							outlineColorIndex = '0';
						}
					} else {
						++pos;
					}
					charStyleActive = true;
					++pos;
				} else if (ch == '\26') {
					buf.append('\t');
					buf.append('\26');
					buf.append('\t');
					if (!gradientActive) {
						try {
							gradientStartChar = source.charAt(++pos);
							gradientEndChar = source.charAt(++pos);
						} catch (Exception e) {
							gradientStartChar = '0';
							gradientEndChar = '1';
						}
					} else {
						pos += 2;
					}
					gradientActive = true;
					++pos;
				} else {
					if (ch == '\27') {
						buf.append('\t');
						buf.append('\27');
						buf.append('\t');
						gradientActive = false;
						charStyleActive = false;
					} else {
						if (ch >= ' ') {
							glyphWidth = GameMain.font.charWidth(ch);
						} else {
							glyphWidth = 0;
						}
						if (this.lineWidth + glyphWidth > maxWidth) {
							break;
						}
						this.lineWidth += glyphWidth;
						buf.append(ch);
						++pos;
						continue;
					}
					++pos;
				}
			}
		}
		buf.append('\t');
		this.renderedText = buf.toString();
		return pos;
	}

	public final void drawText(Graphics g, int baseColor, int baseOffsetX, int baseOffsetY, boolean animate) {
		String segment;
		String badge;
		int segStart;
		int delimIdx;
		int curColor;
		int curOffsetX;
		int lineY;
		if (this.scrollMode == 1) {
			g.setClip(baseOffsetX, baseOffsetY, this.scrollX, this.lineHeight);
		} else if (this.scrollMode == 2) {
			g.setClip(0, 0, 0, 0);
		} else {
			if (this.clipWidth == 0) {
				this.clipWidth = this.lineWidth;
			}
			g.setClip(baseOffsetX, 0, this.clipWidth, GameMain.screenHeight);
		}
		segStart = 0;
		curColor = baseColor;
		curOffsetX = baseOffsetX + this.marqueeOffset;
		if (this.scrollMode == 0) {
			this.scrollX = 1000;
		} else if (this.scrollMode == 1) {
			if (this.scrollX < this.lineWidth) {
				this.scrollX += this.scrollSpeed;
			} else {
				this.scrollMode = 0;
			}
		}
		while ((delimIdx = this.renderedText.indexOf('\t', segStart)) >= segStart) {
			// each segment is vertically centred from the line's top
			lineY = baseOffsetY;
			if (delimIdx <= segStart) {
				segStart = delimIdx + 1;
			} else {
				int compositeWidth;
				char segmentType;
				if ((segmentType = (segment = this.renderedText.substring(segStart, delimIdx)).charAt(0)) == '\33') {
					curColor = colorForCode(segment.charAt(1));
					segStart = delimIdx + 1;
				} else if (segmentType == '\3') {
					Image image;
					if (GameMain.imageCache != null && (image = (Image) GameMain.imageCache.get(segment.substring(1))) != null) {
						if (this.scrollMode == 0) {
							g.setClip(baseOffsetX, baseOffsetY, this.clipWidth, this.lineHeight);
						}
						lineY += this.lineHeight / 2 - image.getHeight() / 2;
						if (this.scrollX >= curOffsetX) {
							g.drawImage(image, curOffsetX, lineY, Graphics.TOP | Graphics.LEFT);
						}
						curOffsetX += image.getWidth();
						segStart = delimIdx + 1;
					} else {
						segStart = delimIdx + 1;
					}
				} else if (segmentType == '\1') {
					if (this.scrollMode == 0) {
						g.setClip(baseOffsetX, baseOffsetY, this.clipWidth, this.lineHeight);
					}
					lineY += this.lineHeight / 2 - 9;
					int badgePos = segment.indexOf("\u0007");
					if (this.scrollX >= curOffsetX) {
						GameMain.instance.drawIcon(g, curOffsetX, lineY, Integer.parseInt(segment.substring(1, badgePos != -1 ? badgePos : segment.length())), true);
					}
					if (badgePos != -1) {
						badge = segment.substring(badgePos + 1);
						for (int digit = 0; digit < badge.length() && badge.charAt(digit) != 'n'; ++digit) {
							if (badge.charAt(digit) != '?' && this.scrollX >= curOffsetX) {
								g.setClip(baseOffsetX, 0, GameMain.screenWidth, GameMain.screenHeight);
								GameMain.instance.drawTinyIcon(g, curOffsetX + 18 - badge.length() * 7 + digit * 7, lineY + 8, badge.charAt(digit) - '0');
							}
						}
					}
					curOffsetX += 18;
					segStart = delimIdx + 1;
				} else if (segmentType == '\5') {
					lineY += this.lineHeight / 2 - 10;
					int lastSep = 0;
					int sepPos = segment.indexOf('\6', 1);
					while (sepPos != -1) {
						if (this.scrollX >= curOffsetX) {
							GameMain.instance.drawItemSlot(g, curOffsetX, lineY, Integer.parseInt(segment.substring(lastSep + 1, sepPos)), baseOffsetX + 1, this.clipWidth);
						}
						lastSep = sepPos;
						sepPos = segment.indexOf('\6', lastSep + 1);
					}
					sepPos = segment.indexOf("\u0007");
					badge = segment.substring(sepPos + 1);
					for (int digit = 0; digit < badge.length() && badge.charAt(digit) != 'n'; ++digit) {
						if (badge.charAt(digit) != '?' && this.scrollX >= curOffsetX) {
							g.setClip(baseOffsetX, 0, GameMain.screenWidth, GameMain.screenHeight);
							GameMain.instance.drawTinyIcon(g, curOffsetX + 18 - badge.length() * 7 + digit * 7, lineY + 8, badge.charAt(digit) - '0');
						}
					}
					curOffsetX += 18;
					segStart = delimIdx + 1;
				} else if (segmentType == '\2') {
					lineY += this.lineHeight / 2 - 5;
					if (this.scrollX >= curOffsetX) {
						GameMain.instance.drawMiniIcon(g, curOffsetX, lineY, Integer.parseInt(segment.substring(1)));
					}
					curOffsetX += 10;
					segStart = delimIdx + 1;
				} else {
					if (segmentType == '\4' || segmentType == '\20') {
						lineY += this.lineHeight / 2 - 12;
						compositeWidth = 0;
						if (segmentType == '\20') {
							int tailStart = segment.indexOf("\u0011");
							compositeWidth = Integer.parseInt(segment.substring(1, tailStart));
							GameMain.drawInlineSprite(g, curOffsetX, lineY, segment.substring(tailStart + 1), baseOffsetX, this.clipWidth, this.scrollX >= curOffsetX, compositeWidth);
						} else {
							compositeWidth = GameMain.drawInlineSprite(g, curOffsetX, lineY, segment.substring(1), baseOffsetX, this.clipWidth, this.scrollX >= curOffsetX, 0);
						}
						curOffsetX += compositeWidth;
						segStart = delimIdx + 1;
						continue;
					}
					if (segmentType == '\30') {
						break;
					}
					if (segmentType == '\24') {
						outlineText = true;
						segStart = delimIdx + 1;
						continue;
					}
					if (segmentType == '\26') {
						gradientEnabled = true;
						segStart = delimIdx + 1;
						continue;
					}
					if (segmentType == '\27') {
						outlineText = false;
						gradientEnabled = false;
						segStart = delimIdx + 1;
						continue;
					}
					if (this.scrollMode == 0) {
						g.setClip(baseOffsetX, baseOffsetY, this.clipWidth, 128);
					}
					if (this.scrollMode == 1) {
						g.setClip(baseOffsetX, baseOffsetY, this.scrollX, this.lineHeight);
					}
					lineY += this.lineHeight / 2 - GameMain.fontHeight / 2;
					if (outlineText) {
						g.setColor(colorForCode(outlineColorIndex));
						g.drawString(segment, curOffsetX + 1, lineY, Graphics.TOP | Graphics.LEFT);
						g.drawString(segment, curOffsetX - 1, lineY, Graphics.TOP | Graphics.LEFT);
						g.drawString(segment, curOffsetX, lineY + 1, Graphics.TOP | Graphics.LEFT);
						g.drawString(segment, curOffsetX, lineY - 1, Graphics.TOP | Graphics.LEFT);
					} else if (this.shadowEnabled) {
						g.setColor(0);
						g.drawString(segment, curOffsetX + 1, lineY + 1, Graphics.TOP | Graphics.LEFT);
					}
					if (gradientEnabled) {
						if (GameMain.frameCount % 4 < 2) {
							g.setColor(colorForCode(gradientStartChar));
						} else {
							g.setColor(colorForCode(gradientEndChar));
						}
					} else {
						g.setColor(curColor);
					}
					g.drawString(segment, curOffsetX, lineY, Graphics.TOP | Graphics.LEFT);
					curOffsetX += GameMain.font.stringWidth(segment);
					segStart = delimIdx + 1;
				}
			}
		}
		if (animate) {
			if (this.holdFrames < 13) {
				++this.holdFrames;
			} else if (this.marqueeOffset >= this.clipWidth - this.lineWidth) {
				this.marqueeOffset -= 8;
			} else if (this.holdFrames < 26) {
				++this.holdFrames;
			} else {
				this.holdFrames = 0;
				this.marqueeOffset = 0;
			}
		} else {
			this.marqueeOffset = 0;
			this.holdFrames = 0;
		}
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
	}
}
