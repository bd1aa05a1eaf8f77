/*
 * Drives a scrolling menu in which the player spreads a pool of points over rows of numeric
 * values. parseSpec reads a spec string: bracketed options, an optional header, leading text lines
 * and then one "[value]label" token per row. It sets the layout and must run before paint, which
 * dereferences buttonLabels. paint draws the header, the fixed leading lines, the rows from
 * scrollIndex down, the remaining points and the scroll arrows. handleKey and handlePointer move
 * the selection and shift points between pointsLeft and a row's addedPoints. Confirming sends
 * commandPrefix with each row's addedPoints; cancelling sends "cl". Both then remove the menu from
 * the page stack.
 */
package defpackage;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ItemMenu
  implements Widget
{
    /**
     * Holds headerCount leading text lines first, then one MarkupText per row, so a row's vector
     * index is selectedIndex + headerCount.
     */
    public Vector items;
    /**
     * Set from the "(x:" option; it begins the confirm message and is passed to popState on
     * cancel.
     */
    public String commandPrefix = null;
    /**
     * Unallocated points from the "(p:" option; each increment takes one from here and each
     * decrement gives one back.
     */
    public int pointsLeft;
    public int leftX;
    public int contentWidth;
    /**
     * Number of rows drawn by the last paint; handlePointer hit-tests only these rows.
     */
    public int visibleCount;
    /**
     * Screen y of the first scrolled row in the last paint; pointer hit boxes are stacked down
     * from it.
     */
    public int firstItemY;
    /**
     * Vector index of the last row drawn by the last paint; applyKey compares the selection with
     * it to scroll down.
     */
    public int lastDrawnIndex;
    /**
     * Row number counted from 0 after the leading lines, not a vector index.
     */
    public int selectedIndex;
    /**
     * Vector index of the first scrolled row; parseSpec starts it at headerCount.
     */
    public int scrollIndex;
    public String[] buttonLabels;
    /**
     * Count of leading text lines at the front of items; they are drawn above the rows and never
     * scroll.
     */
    public int headerCount;
    /**
     * parseSpec sets this to 1 when the spec has no header; paint passes whether it equals 2 to
     * drawSoftLabels.
     */
    public byte layoutMode;
    public MarkupText headerItem;
    /**
     * Header line height plus 5; paint moves scrollY down by this once to leave room for the
     * header.
     */
    public int headerHeight;
    public String pointsLabel = null;
    /**
     * Chooses the list frame in paint: 100 draws a filled and outlined rectangle, -3 tiles "tou5",
     * -1 draws nothing, and any other value draws a panel.
     */
    public int backgroundKind;
    /**
     * Name of a full-screen tiled background; parseSpec leaves only "tou3", "tou5", "tou7" or
     * null.
     */
    public String iconName;
    /**
     * Top of the list area; parseSpec sets it to 10 and the first paint adds headerHeight.
     */
    public int scrollY;
    /**
     * Bottom edge of the list area; rows that would cross it are not drawn.
     */
    public int bottomLimit;
    /**
     * Running y offset inside the list area while paint lays rows out.
     */
    public int contentOffset;
    /**
     * Sum of the header, leading line and row heights; paint shows scroll arrows only when it
     * exceeds the list area's height.
     */
    public int totalHeight;
    /**
     * From the "(g:" option: 0 clears the state stack, 'X' is reset to 0 without a push, and any
     * other key pushes the spec.
     */
    public char groupKey;
    /**
     * Header alignment from the "(t:" option. 'l', 'r' and 'c' are handled; the default 'm'
     * matches none of them, so the frame keeps the full width at leftX.
     */
    public char alignment;
    /**
     * Ensures the header offset is added to scrollY only once across repeated paints.
     */
    public boolean headerScrolled;
    /**
     * Set to -1000 when the arrow is hidden; otherwise it holds the y the arrow was last drawn at.
     */
    public int upArrowY;
    public int downArrowY;

    public ItemMenu() {
        this.headerItem = null;
        this.alignment = 'm';
        this.headerScrolled = false;
        // Provisional width; parseSpec recomputes it from leftX = 10.
        this.contentWidth = GameMain.screenWidth - 20;
        this.iconName = null;
        this.items = new Vector();
    }

    /**
     * Draws in this order: background, header, list frame, leading lines, rows with values and
     * icons, points line, arrows, soft labels. Later steps draw over earlier ones.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        int leadHeight = 0;
        if (this.iconName != null)
            GameMain.instance.drawTiledBackground(g, this.iconName, 0, 0, GameMain.screenWidth, GameMain.screenHeight);
        if ((this.headerItem != null) && (!this.headerScrolled)) {
            // With scrollY 10 and a header lineHeight of 15, headerHeight is 20, scrollY becomes
            // 30 and the header is drawn at y 10.
            this.scrollY += this.headerHeight;
            this.headerScrolled = true;
        }
        int k;
        int i;
        if (this.headerItem != null) {
            this.headerItem.scrollMode = 0;
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            // frame width (k), frame x (i) and text x (m) follow the header alignment
            k = this.contentWidth;
            i = this.leftX;
            int m = this.leftX;
            // With contentWidth 220 and a header lineWidth of 100: 'r' moves the frame and text to
            // leftX + 120 and narrows the frame to 100, while 'c' centres the text at leftX + 60
            // inside a full-width frame.
            switch (this.alignment) {
                case 'l':
                    k = this.headerItem.lineWidth;
                    break;
                case 'r':
                    i = this.leftX + (this.contentWidth - this.headerItem.lineWidth);
                    m = i;
                    k = this.headerItem.lineWidth;
                    break;
                case 'c':
                    m = this.leftX + (this.contentWidth - this.headerItem.lineWidth) / 2;
            }

            if ((this.backgroundKind != -1) && (this.backgroundKind != -3))
                GameMain.instance.drawPanel(g, i - 5, this.scrollY - this.headerHeight - 4, k + 10, this.headerHeight, 1);
            // A header wider than the list is clipped to contentWidth from leftX; otherwise it is
            // clipped to the frame width at its aligned x.
            if (this.headerItem.lineWidth > this.contentWidth) {
                this.headerItem.clipWidth = this.contentWidth;
                this.headerItem.drawText(g, 16777215, this.leftX, this.scrollY - this.headerHeight, true);
            } else {
                this.headerItem.clipWidth = k;
                this.headerItem.drawText(g, 16777215, m, this.scrollY - this.headerHeight, false);
            }
        }
        if (this.backgroundKind == 100) {
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            g.setColor(5786911);
            g.fillRect(this.leftX - 5, this.scrollY - 2, this.contentWidth + 10, this.bottomLimit - this.scrollY + 2);
            g.setColor(16710297);
            g.drawRect(this.leftX - 5, this.scrollY - 2, this.contentWidth + 10, this.bottomLimit - this.scrollY + 2);
        } else if (this.backgroundKind == -3) {
            GameMain.instance.drawTiledBackground(g, "tou5", this.leftX, this.scrollY - 2, this.contentWidth, this.bottomLimit - this.scrollY + 2);
        } else if (this.backgroundKind != -1) {
            GameMain.instance.drawPanel(g, this.leftX - 5, this.scrollY - 2, this.contentWidth + 10, this.bottomLimit - this.scrollY + 4, 0);
        }
        this.contentOffset = 0;
        // Clips to the list area so lines drawn below do not spill past leftX + contentWidth or
        // bottomLimit.
        g.setClip(this.leftX, this.scrollY, this.contentWidth, this.bottomLimit - this.scrollY);
        this.visibleCount = 0;
        // The leading lines are always drawn from the top of the list, whatever scrollIndex is.
        for (i = 0; i < this.headerCount; i++) {
            MarkupText line;
            (line = (MarkupText)this.items.elementAt(i)).clipWidth = this.contentWidth;
            line.drawText(g, 0, this.leftX, this.scrollY + this.contentOffset, true);
            this.contentOffset += line.lineHeight;
        }
        // leadHeight keeps the height of the leading lines so the up arrow can sit just under them.
        leadHeight = this.contentOffset;
        // k starts at the first row's vector index, or at scrollIndex if that is further down.
        k = i;
        if (k < this.scrollIndex)
            k = this.scrollIndex;
        this.firstItemY = (this.scrollY + this.contentOffset);
        // Stops at the end of items or when the next row would cross bottomLimit, so only whole
        // rows are drawn.
        while (this.contentOffset < this.bottomLimit - this.scrollY) {
            if (k >= this.items.size())
                break;
            MarkupText item;
            (item = (MarkupText)this.items.elementAt(k)).clipWidth = this.contentWidth;
            if ((this.scrollY + this.contentOffset + item.lineHeight > this.bottomLimit))
                break;
            g.setClip(this.leftX, this.scrollY, this.contentWidth, this.bottomLimit - this.scrollY);
            item = (MarkupText)this.items.elementAt(k);
            // The selected row gets a rounded highlight. Its detail dialog, if any, is pinned so
            // its bottom sits 28 pixels above the screen bottom.
            if (k == this.selectedIndex + this.headerCount) {
                g.setColor(11047272);
                g.fillRoundRect(this.leftX, this.scrollY + this.contentOffset, this.contentWidth, item.lineHeight, 5, 5);
                Dialog detail;
                if ((detail = item.detailDialog) != null) {
                    detail.scrollY = (GameMain.screenHeight - 28 - detail.totalHeight);
                    detail.viewBottom = (GameMain.screenHeight - 28);
                    detail.paint(g);
                }
                item.shadowEnabled = true;
            }
            // The label takes the left three quarters of the width less 12; the value is drawn
            // from the three-quarter mark.
            item.clipWidth = (this.contentWidth * 3 / 4 - 12);
            int rowY = this.scrollY + this.contentOffset;
            item.drawText(g, 0, this.leftX, this.scrollY + this.contentOffset, (k == this.selectedIndex + this.headerCount));
            item.shadowEnabled = false;
            this.contentOffset += item.lineHeight;
            g.setColor(0);
            // The value is drawn once a pixel down and right in colour 0, then on top in the
            // lighter colour, which gives it a shadow.
            g.drawString(item.sourceText, this.contentWidth * 3 / 4 + 1, rowY + item.lineHeight / 2 - GameMain.fontHeight / 2 + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(16777215);
            g.drawString(item.sourceText, this.contentWidth * 3 / 4, rowY + item.lineHeight / 2 - GameMain.fontHeight / 2, Graphics.TOP | Graphics.LEFT);
            // The clip is widened to full height so the icons beside the row are not cut off by
            // the list area.
            g.setClip(0, 0, this.contentWidth, GameMain.screenHeight);
            // Only rows whose adjustable flag is set show the decrease icon (when something is
            // allocated) and the increase icon (when points remain).
            if (item.adjustable) {
                if (item.addedPoints > 0) {
                    GameMain.instance.drawIcon(g, this.contentWidth * 3 / 4 + 15, rowY + item.lineHeight / 2 - 9, 43, false);
                }
                if (this.pointsLeft > 0) {
                    GameMain.instance.drawIcon(g, this.contentWidth * 3 / 4 + 30, rowY + item.lineHeight / 2 - 9, 44, false);
                }
            }
            // visibleCount counts the rows actually drawn.
            this.visibleCount++;
            this.lastDrawnIndex = k;
            k++;
        }
        // Default label used when the spec has no "(b:" option.
        if (this.pointsLabel == null)
            this.pointsLabel = "点数: ";
        g.setColor(0);
        g.drawString(this.pointsLabel + this.pointsLeft, GameMain.screenWidth / 2 + 1, GameMain.screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(16777215);
        g.drawString(this.pointsLabel + this.pointsLeft, GameMain.screenWidth / 2, GameMain.screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
        // Both arrows are reset each paint so handlers never see a stale arrow position.
        this.upArrowY = (this.downArrowY = -1000);
        if (this.totalHeight > this.bottomLimit - this.scrollY) {
            // frameCount % 4 gives the arrows a 0..3 pixel bob.
            k = GameMain.frameCount % 4;
            // The up arrow shows when rows above scrollIndex are hidden; the down arrow shows when
            // the last drawn row is not the last item.
            if (this.scrollIndex > this.headerCount) {
                this.upArrowY = (this.scrollY + leadHeight - k + 3);
                GameMain.instance.drawMiniIcon(g, this.contentWidth, this.upArrowY, 2);
            }
            if (this.lastDrawnIndex < this.items.size() - 1) {
                this.downArrowY = (this.bottomLimit - 12 + k);
                GameMain.instance.drawMiniIcon(g, this.contentWidth, this.downArrowY, 3);
            }
        }
        // buttonLabels is filled by parseSpec, so paint fails if parseSpec has not run.
        GameMain.instance.drawSoftLabels(g, this.buttonLabels[1], this.buttonLabels[3], this.layoutMode == 2);
        // Resets the shared MarkupText drawing flags so later text drawing starts plain.
        MarkupText.outlineText = false;
        MarkupText.gradientEnabled = false;
    }

    /**
     * Key -7 cancels and -6 confirms. Any other key is mapped to a game action and applied to the
     * selected row. The result is always -1000.
     */
    public final int handleKey(int keyCode) {
        int action = GameMain.mapKeyAction(keyCode);
        MarkupText item;
        if (keyCode == -7) {
            // On cancel, the state pushed for a non-zero groupKey is popped before "cl" is sent
            // and the menu leaves the page stack.
            if (this.groupKey > 0)
                GameMain.popState(this.commandPrefix, this.groupKey);
            GameMain.enqueueMessage("cl");
            GameMain.controller.pageStack.removeElement(this);
            GameMain.controller.dialogOpen = false;
        } else if (keyCode == -6) {
            // With prefix "s" and rows holding 2, 0 and 1 added points, the message is "s 2,0,1,"
            // with one value per row and a trailing comma.
            String str = this.commandPrefix + " ";
            for (int i = this.headerCount; i < this.items.size(); i++) {
                item = (MarkupText)this.items.elementAt(i);
                str = str + item.addedPoints + ",";
            }
            GameMain.enqueueMessage(str);
            GameMain.controller.pageStack.removeElement(this);
            GameMain.controller.dialogOpen = false;
        } else {
            // Any other key acts on the selected row, which assumes there is at least one row.
            item = (MarkupText)this.items.elementAt(this.selectedIndex + this.headerCount);
            applyKey(action, item);
        }
        return -1000;
    }

    /**
     * A non-null point is a tap. The soft keys come first, then the visible rows: a tap on an
     * unselected row selects it, and a tap on the selected row checks the two icon boxes. A null
     * point with dragPos set checks the icon boxes at dragPos. Returns null when the input was
     * used, otherwise the point.
     */
    public final int[] handlePointer(int[] point) {
        int base;
        if (point != null) {
            if (GameMain.inLeftSoftKey(point)) {
                GameMain.dragPos = null;
                handleKey(-6);
                return null;
            }
            if (GameMain.inRightSoftKey(point)) {
                GameMain.dragPos = null;
                handleKey(-7);
                return null;
            }
            int offset = 0;
            // base converts a vector index into a selectedIndex value; the drawn rows start at
            // scrollIndex.
            base = this.headerCount;
            for (int k = this.scrollIndex; k < this.scrollIndex + this.visibleCount; k++) {
                MarkupText item;
                // Row boxes span the whole screen width and stack down from firstItemY by
                // lineHeight, matching paint's layout.
                if (GameMain.inRect(point, 0, this.firstItemY + offset, GameMain.screenWidth, (item = (MarkupText)this.items.elementAt(k)).lineHeight)) {
                    if (this.selectedIndex != k - base) {
                        this.selectedIndex = (k - base);
                        return null;
                    }
                    // The 15-pixel boxes start at the same x as the icons paint draws at +15 and
                    // +30 past the three-quarter mark. They are turned into KEY_NUM4 and KEY_NUM6
                    // presses through handleKey.
                    if (GameMain.inRect(GameMain.pointerPos, this.contentWidth * 3 / 4 + 15, this.firstItemY + offset, 15, 15))
                        handleKey(Canvas.KEY_NUM4);
                    else if (GameMain.inRect(GameMain.pointerPos, this.contentWidth * 3 / 4 + 30, this.firstItemY + offset, 15, 15))
                        handleKey(Canvas.KEY_NUM6);
                    return point;
                }
                offset += item.lineHeight;
            }
        } else if (GameMain.dragPos != null) {
            int offset = 0;
            // Walks every row from scrollIndex to the end, but only the selected row's icon boxes
            // are tested.
            for (int n = this.scrollIndex; n < this.items.size(); n++) {
                MarkupText item = (MarkupText)this.items.elementAt(n);
                if (this.selectedIndex == n - this.headerCount) {
                    if (GameMain.inRect(GameMain.dragPos, this.contentWidth * 3 / 4 + 15, this.firstItemY + offset, 15, 15))
                        handleKey(Canvas.KEY_NUM4);
                    if (GameMain.inRect(GameMain.dragPos, this.contentWidth * 3 / 4 + 30, this.firstItemY + offset, 15, 15))
                        handleKey(Canvas.KEY_NUM6);
                }
                offset += item.lineHeight;
            }
            return null;
        }
        return point;
    }

    /**
     * UP and DOWN wrap: with 3 rows, UP from row 0 selects row 2 and DOWN from row 2 selects row
     * 0. LEFT or a held left key removes a point, and it takes precedence over a held right key.
     * RIGHT or a held right key adds a point only while pointsLeft is positive. Both need the row
     * to be adjustable.
     */
    private void applyKey(int action, MarkupText item) {
        if (action == Canvas.UP) {
            if (this.selectedIndex > 0)
                this.selectedIndex -= 1;
            else
                this.selectedIndex = (this.items.size() - this.headerCount - 1);
        } else if (action == Canvas.DOWN) {
            if (this.selectedIndex < this.items.size() - this.headerCount - 1)
                this.selectedIndex += 1;
            else
                this.selectedIndex = 0;
        } else if ((action != Canvas.LEFT) && (!GameMain.leftHeld)) {
            if (((action == Canvas.RIGHT) || (GameMain.rightHeld)) &&
                    (item.adjustable) && (this.pointsLeft > 0)) {
                item.addedPoints += 1;
                this.pointsLeft -= 1;
                // sourceText is shown as the row's value and parsed as a decimal integer, so a
                // non-numeric value makes parseInt throw.
                item.sourceText = ("" + (Integer.parseInt(item.sourceText) + 1));
            }
        } else if ((item.adjustable) && (item.addedPoints > 0)) {
            item.addedPoints -= 1;
            this.pointsLeft += 1;
            item.sourceText = ("" + (Integer.parseInt(item.sourceText) - 1));
        }
        // scrollIndex is first lowered until the selected row is not above it. It is then raised
        // once for each step the selected row lies past lastDrawnIndex from the last paint. For
        // example, lastDrawnIndex 7 and a selected vector index of 8 raise it by 1.
        while (this.scrollIndex > this.selectedIndex + this.headerCount) {
            this.scrollIndex -= 1;
        }
        for (int i = 0; this.lastDrawnIndex + i < this.selectedIndex + this.headerCount; i++)
            this.scrollIndex += 1;
    }

    /**
     * Reports type 0 whatever vector is passed.
     */
    public final byte getType(Vector vector)
    {
        return 0;
    }

    /**
     * Splits text into wrapped MarkupText lines and appends them to items. formatMarkup returns
     * the index where the next line begins, and MarkupText.styleChar carries the style into the
     * next line. Each line's height goes into totalHeight and into the returned sum; empty text
     * adds nothing.
     */
    private int layoutText(String text, char style, int width)
    {
        MarkupText.outlineText = false;
        MarkupText.gradientEnabled = false;
        MarkupText.charStyleActive = false;
        MarkupText.gradientActive = false;
        int i = 0;
        int height = 0;
        char initialStyle = style;
        while (i < text.length()) {
            MarkupText item;
            i = (item = new MarkupText()).formatMarkup(text, i, width, style, initialStyle);
            style = MarkupText.styleChar;
            height += item.lineHeight;
            this.totalHeight += item.lineHeight;
            this.items.addElement(item);
        }
        return height;
    }

    public final void parseSpec(String spec)
    {
        int end = CommandHandler.findTagEnd(spec);
        int i;
        // Options have the form "(k:value)" and are scanned from index 5 up to findTagEnd. After
        // each one, j jumps past the next ')'. If no ')' is left, indexOf gives -1, j becomes 0
        // and the loop ends. "(c:" is matched but ignored.
        for (int j = 5; (j > 0) && (j < end); j = spec.indexOf(")", j) + 1) {
            if (spec.startsWith("(c:", j)) {
            }
            else if (spec.startsWith("(x:", j))
                this.commandPrefix = spec.substring(j + 3, spec.indexOf(')', j));
            else if (spec.startsWith("(b:", j))
                this.pointsLabel = spec.substring(j + 3, spec.indexOf(')', j));
            else if (spec.startsWith("(g:", j))
                this.groupKey = spec.charAt(j + 3);
            else if (spec.startsWith("(t:", j))
                this.alignment = spec.charAt(j + 3);
            else if (spec.startsWith("(p:", j))
                this.pointsLeft = Integer.parseInt(spec.substring(j + 3, spec.indexOf(')', j)));
            else if (spec.startsWith("(tou:", j)) {
                this.iconName = spec.substring(j + 5, spec.indexOf(")", j));
                // Only the values 3, 5 and 7 give a background name; any other value clears it.
                if (("3".equals(this.iconName)) || ("5".equals(this.iconName)) || ("7".equals(this.iconName)))
                    this.iconName = ("tou" + this.iconName);
                else
                    this.iconName = null;
            }
        }
        if (this.groupKey == 0) {
            GameMain.stateStack.removeAllElements();
        } else if (this.groupKey == 'X') {
            this.groupKey = '\000';
        } else {
            GameMain.pushState(spec, this.groupKey);
        }
        // Fixes a 10-pixel margin on each side, so contentWidth is the screen width less 20.
        this.leftX = 10;
        this.contentWidth = (GameMain.screenWidth - this.leftX * 2);
        // Text after the options up to the first character 29 becomes the header. It is formatted
        // with width 10000 so it stays on one line. With no header, layoutMode is 1.
        if ((i = spec.indexOf('\035', end)) > -1) {
            this.headerItem = new MarkupText();
            this.headerItem.formatMarkup(spec.substring(end + 1, i), 0, 10000, '0', '0');
            this.headerHeight = (this.headerItem.lineHeight + 5);
            this.totalHeight += this.headerHeight;
            end = i;
        } else {
            this.layoutMode = 1;
        }
        // Text up to the first character 30 in the whole spec becomes the leading lines.
        if ((i = spec.indexOf("\u001e")) >= 0) {
            // layoutText already adds the leading lines to totalHeight.
            layoutText(spec.substring(end + 1, i), '0', this.contentWidth);
            end = i;
        }
        // Row tokens start two characters past the last separator.
        GameMain.instance.setTokens(spec, end + 2, "|[");
        // Everything added so far is a leading line, so this counts them, and scrolling starts at
        // the first row.
        this.headerCount = this.items.size();
        this.scrollIndex = this.headerCount;
        String str;
        while ((str = GameMain.instance.nextToken()) != null) {
            MarkupText item = new MarkupText();
            i = str.indexOf("]");
            // Each token has the form "[value]label"; a trailing character 31 makes the row fixed
            // (not adjustable), and text after '$' becomes its detail dialog.
            item.sourceText = str.substring(1, i);
            if ((str = str.substring(i + 1)).charAt(str.length() - 1) == '\037') {
                str = str.substring(0, str.length() - 1);
                item.adjustable = false;
            } else {
                item.adjustable = true;
            }
            item.addedPoints = 0;
            if ((i = str.indexOf("$")) != -1) {
                String detailText = str.substring(i + 1);
                str = str.substring(0, i);
                item.detailDialog = new Dialog();
                item.detailDialog.width = (GameMain.screenWidth - 14);
                item.detailDialog.appendText(detailText, '0', item.detailDialog.width);
                item.detailDialog.kind = 0;
                item.detailDialog.x = 7;
            } else {
                item.detailDialog = null;
            }
            item.formatMarkup(str, 0, 1000, '0', '0');
            // Rows are at least 20 pixels high, leaving room for the icons centred on them.
            if (item.lineHeight < 20)
                item.lineHeight = 20;
            this.totalHeight += item.lineHeight;
            this.items.addElement(item);
        }
        this.selectedIndex = 0;
        this.scrollY = 10;
        // The list area is clamped to between 60 and screenHeight - 25. With screenHeight 320, a
        // totalHeight of 400 gives 410, cut to 295; a totalHeight of 30 gives 40, raised to 60.
        this.bottomLimit = (this.scrollY + this.totalHeight);
        if (this.bottomLimit < 60)
            this.bottomLimit = 60;
        if (this.bottomLimit > GameMain.screenHeight - 25)
            this.bottomLimit = (GameMain.screenHeight - 25);
        // paint reads entries 1 and 3 of this array as the soft key labels.
        this.buttonLabels = CommandHandler.splitTags("[]{ok}确定", "[cl]{del}返回");
    }
}
