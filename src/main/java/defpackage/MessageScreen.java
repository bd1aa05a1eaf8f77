/*
 * Shows a scrollable form built from a markup string. parseContent splits the string into plain
 * text lines and bracketed input fields, packs them left to right into RichText rows kept in
 * pages, and numbers the fields from 1. paint stacks the rows from scrollOffset, or draws a 3x3
 * emoticon picker instead while editing is set. handleKey moves the selection and the scroll
 * position, or opens a TextBox for the selected field, and commandAction receives that TextBox's
 * commands. The left soft key sends the header plus every row's text through
 * GameMain.enqueueMessage, and the right soft key sends the header plus "cancel"; both remove this
 * screen from the page stack.
 */
package defpackage;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class MessageScreen implements Widget, CommandListener {
    private Display display;
    private RichText[] pages;
    private String[] buttonLabels;
    private String header;
    /**
     * Vertical pixel offset of the first row; it changes only in 16 pixel steps, from the UP and
     * DOWN keys and from adjustScroll.
     */
    private int scrollOffset;
    /**
     * Screen y just below the last row, set on each paint; the DOWN key uses it to tell whether
     * content lies below the visible band, which ends 22 pixels above the screen bottom.
     */
    private int contentBottom;
    private boolean lineMode;
    /**
     * Style character handed from each formatted text line to the next; it starts as '9'.
     */
    private char lastAlign;
    /**
     * Collects finished rows only while parseContent runs, and is set to null once the pages array
     * is built.
     */
    private Vector pageList;
    private RichText currentPage;
    private TextBlock selectedItem;
    /**
     * 1-based number of the selected field, compared with TextBlock.index; the keys keep it
     * between 1 and itemCount.
     */
    private int selectedIndex;
    /**
     * Set by findItem to the row that holds selectedItem, so commandAction can enlarge that row
     * after an edit.
     */
    private int selectedPage;
    /**
     * Set when the selection moves; each paint then calls adjustScroll until the selected row fits
     * on screen.
     */
    private boolean needsScroll;
    private int itemCount;
    /**
     * True while the emoticon picker is open; editBox is kept meanwhile so its text survives.
     */
    private boolean editing;
    /**
     * Picker page, 0 or 1, switched by LEFT and RIGHT.
     */
    private int keypadPage;
    private TextBox editBox;
    private static String numberKeyHint = "按数字键选择";
    private static String pageKeyHint = "左右键翻页";

    public MessageScreen(Display display) {
        this.display = display;
        lastAlign = '9';
        pageList = new Vector();
        selectedIndex = 1;
    }

    public final byte getType(Vector vec) {
        return 0;
    }

    public final void parseContent(String content) {
        // Options sit between index 5 and the first '>', and each ( ... ) group is tested in turn.
        // When indexOf finds no ')', pos becomes 0 and the loop stops. Without a '>', the option
        // scan is skipped and the body starts at index 0.
        int contentStart = content.indexOf('>');

        for (int pos = 5; pos > 0 && pos < contentStart; pos = content.indexOf(')', pos) + 1) {
            if (content.startsWith("(x:", pos)) {
                header = content.substring(pos + 3, content.indexOf(')', pos));
            } else if (content.startsWith("(c:", pos)) {
                buttonLabels = CommandHandler.splitPair(
                    content.substring(pos + 3, content.indexOf(')', pos)));
            } else if (content.startsWith("(line", pos)) {
                lineMode = true;
            }
        }

        // Without a (c:) option, the default OK and back labels are used.
        if (buttonLabels == null) {
            buttonLabels = CommandHandler.splitPair("[]{ok}确定|[]{del}返回");
        }

        int bracketStart = contentStart + 1;
        // Each pass handles the text before the next [ ... ] pair and then the pair itself, so
        // fields are numbered 1, 2, 3 in order of appearance through itemCount.
        while (true) {
            int bracketOpen = content.indexOf('[', bracketStart);
            int bracketClose = content.indexOf(']', bracketOpen + 1);

            // With no complete bracket pair left, the rest is plain text. The open row is flushed
            // and pageList becomes the pages array and is dropped, so parseContent runs once per
            // instance.
            if (bracketOpen < 0 || bracketClose <= bracketOpen) {
                appendPlainText(content.substring(bracketStart));
                if (currentPage != null) {
                    pageList.addElement(currentPage);
                    currentPage = null;
                }
                pages = new RichText[pageList.size()];
                pageList.copyInto(pages);
                pageList = null;
                currentPage = null;
                return;
            }

            if (bracketOpen > 0) {
                appendPlainText(content.substring(bracketStart, bracketOpen));
                // Character 26 just before '[' closes the current row, so the field starts a new
                // row.
                if (content.charAt(bracketOpen - 1) == 26 && currentPage != null) {
                    pageList.addElement(currentPage);
                    currentPage = null;
                }
            }

            TextBlock block = new TextBlock();
            itemCount++;
            block.parseMarkup(content, bracketOpen, bracketClose, itemCount);
            appendToPage(block);

            // Character 26 just after ']' also closes the row, and advancing bracketClose skips
            // it. The test is made only while at least three characters follow ']'.
            if (bracketClose < content.length() - 3
                    && content.charAt(bracketClose + 1) == 26
                    && currentPage != null) {
                pageList.addElement(currentPage);
                currentPage = null;
                bracketClose++;
            }
            bracketStart = bracketClose + 1;
        }
    }

    public final void paint(Graphics g) {
        GameMain.instance.drawPanel(g, 5, 5, GameMain.screenWidth - 10, GameMain.screenHeight - 10, 0);

        // The picker is a fixed 100x100 box centred on screen, with a hint bar at the top and the
        // bottom and 3x3 keys between them. Each key row gets a third of what is left after two
        // line heights; for example, fontHeight 12 gives keySize 28 and rowHeight 24.
        if (editing) {
            int lineHeight = GameMain.fontHeight + 2;
            int keySize = (GameMain.fontHeight + 2) * 2;
            int rowHeight = (100 - keySize) / 3;
            int boxX = (GameMain.screenWidth - 100) / 2;
            int boxY = (GameMain.screenHeight - 100) / 2;

            // Background
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            g.setColor(0xFFFFFF);
            g.fillRect(boxX, boxY, 100, 100);
            g.setColor(0);
            g.drawRect(boxX, boxY, 99, 99);

            // Top hint
            g.fillRect(boxX + 2, boxY + 2, 96, lineHeight);
            g.setColor(0xFFFFFF);
            g.drawString(numberKeyHint, GameMain.screenWidth / 2, boxY + 2, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0);
            g.fillRect(boxX + 2, boxY + (100 - lineHeight), 96, lineHeight);
            g.setColor(0xFFFFFF);
            g.drawString(pageKeyHint, GameMain.screenWidth / 2 - 6, boxY + (100 - lineHeight), Graphics.TOP | Graphics.HCENTER);

            // Key rows
            int drawY = boxY + 4 + lineHeight;
            g.setColor(0);
            int rows = 3;
            int cols = 3;
            for (int row = 0; row < rows; row++) {
                int drawX = boxX + 2;
                for (int col = 0; col < cols; col++) {
                    g.setClip(drawX, drawY, 33, rowHeight);
                    int keyLabel = rows * row + col + 1;
                    g.drawString(String.valueOf(keyLabel), drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    drawX += 10;
                    // The icon index (2 + keypadPage) * 9 + position matches the faceNames index
                    // handleKey uses for the same digit: key 5 on page 1 is 27 + 4 = 31 in both.
                    GameMain.instance.drawIcon(g, drawX, drawY, (2 + keypadPage) * 9
                        + rows * row + col, true);
                    drawX += 23;
                }
                drawY += rowHeight;
            }
            GameMain.instance.drawMiniIcon(g, boxX + 2, boxY + 100 - 11, 0);
            GameMain.instance.drawMiniIcon(g, boxX + 100 - 13, boxY + 100 - 11, 1);
            return;
        }

        // Paint pages
        if (pages != null) {
            // Only rows overlapping the band from 0 to screenHeight - 22 are drawn. Every row's
            // height is still added, so contentBottom covers all of the content.
            int drawY = scrollOffset;
            for (int i = 0; i < pages.length; i++) {
                if (drawY + pages[i].maxHeight > 0
                    && drawY < GameMain.screenHeight - 22) {
                    pages[i].drawAll(g, 0, drawY, selectedIndex, lineMode);
                }
                drawY += pages[i].maxHeight;
            }
            contentBottom = drawY;
        }

        // Runs after contentBottom is updated and moves the view at most 16 pixels per frame.
        if (needsScroll) {
            adjustScroll();
        }

        // Scroll indicators
        if (scrollOffset < 0) {
            // The scroll arrows bob 0 to 5 pixels with frameCount % 6.
            GameMain.instance.drawMiniIcon(g, GameMain.screenWidth - 20, GameMain.frameCount % 6, 2);
        }
        if (contentBottom > GameMain.screenHeight - 22) {
            GameMain.instance.drawMiniIcon(g, GameMain.screenWidth - 20,
                GameMain.screenHeight - 22 - 20 + GameMain.frameCount % 6, 3);
        }

        if (buttonLabels != null) {
            // Only entries 1 and 3 of the splitPair result are shown, as the two soft key labels.
            GameMain.instance.drawSoftLabels(g, buttonLabels[1], buttonLabels[3], false);
        }
    }

    public final int handleKey(int key) {
        // The method returns -1000 for every key.
        if (key == -1000) {
            return -1000;
        }

        int action = (key != -1000) ? GameMain.instance.getGameAction(key) : -1000;

        // In the picker, digits 1 to 9 append {name} taken from GameMain.faceNames at key -
        // KEY_NUM1 + keypadPage * 9 + 18, which covers indices 18 to 35. The text is left
        // unchanged if the result would exceed the box's maximum size, and the TextBox is shown
        // again either way.
        if (editing) {
            if (key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM9) {
                // Number key selection
                String text = editBox.getString()
                    + "{" + GameMain.faceNames[key - Canvas.KEY_NUM1 + keypadPage * 9 + 18] + "}";
                if (text.length() <= editBox.getMaxSize()) {
                    editBox.setString(text);
                }
                display.setCurrent(editBox);
            } else if (key == -6 || key == -7) {
                display.setCurrent(editBox);
            } else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
                keypadPage = 1 - keypadPage;
            }
            return -1000;
        }

        // UP scrolls back only while content lies above the top, and it selects the previous
        // field; adjustScroll then brings that field's row into view.
        if (action == Canvas.UP) {
            if (scrollOffset < 0) {
                scrollOffset += 16;
            }
            if (selectedIndex > 1) {
                selectedIndex--;
                needsScroll = true;
            }
        } else if (action == Canvas.DOWN) {
            if (contentBottom > GameMain.screenHeight - 22) {
                scrollOffset -= 16;
            }
            if (selectedIndex < itemCount) {
                selectedIndex++;
                needsScroll = true;
            }
        } else if (key == -6) {
            StringBuffer sb = new StringBuffer();
            if (header != null) {
                sb.append(header);
            }
            for (int i = 0; i < pages.length; i++) {
                sb.append(pages[i].toString());
            }
            GameMain.enqueueMessage(sb.toString());
            GameMain.controller.pageStack.removeElement(this);
        } else if (key == -7) {
            GameMain.enqueueMessage((header != null ? header : "") + "cancel");
            GameMain.controller.pageStack.removeElement(this);
        } else {
            // Any other key, such as fire, opens a TextBox on the selected field, limited to the
            // field's maxChars and constraints. The third command appears only for fields marked
            // (t:s), and the command labels must match the strings compared in commandAction.
            selectedItem = findItem(selectedIndex);
            if (selectedItem != null) {
                editBox = new TextBox("输入最多" + selectedItem.maxChars + "字", selectedItem.text,
                    selectedItem.maxChars, selectedItem.constraints);
                editBox.addCommand(new Command("确定", Command.SCREEN, 1));
                editBox.addCommand(new Command("返回", Command.BACK, 1));
                if (selectedItem.allowFaces) {
                    editBox.addCommand(new Command("表情", Command.SCREEN, 1));
                }
                editBox.setCommandListener(this);
                display.setCurrent(editBox);
            }
        }
        return -1000;
    }

    /**
     * Finds the row that holds the selected field by summing each row's itemCount; for example,
     * rows of 2 and 2 fields put selectedIndex 3 in the second row. The row's top (targetY) and
     * bottom (drawY) are then compared with the visible band, and if the row sticks out, the view
     * moves 16 pixels toward it. When no row matches, both values stay 0 and scrolling stops.
     */
    private void adjustScroll() {
        int drawY = 0;
        int targetY = 0;
        int lineIndex = 0;
        int totalHeight = 0;

        for (int i = 0; i < pages.length; i++) {
            if (lineIndex + pages[i].itemCount >= selectedIndex) {
                targetY = scrollOffset + totalHeight;
                drawY = scrollOffset + totalHeight + pages[i].maxHeight;
                break;
            }
            totalHeight += pages[i].maxHeight;
            lineIndex += pages[i].itemCount;
        }

        if (targetY >= 0 && drawY < GameMain.screenHeight - 22) {
            needsScroll = false;
        } else if (targetY < 0) {
            scrollOffset += 16;
        } else if (drawY > GameMain.screenHeight - 22) {
            scrollOffset -= 16;
        }

        // Also stops scrolling when the bottom lands exactly on the band edge, which the strict
        // test above does not cover.
        if (targetY >= 0 && drawY <= GameMain.screenHeight - 22) {
            needsScroll = false;
        }
    }

    /**
     * Searches every row's items in order for the field with this index and records its row in
     * selectedPage. It returns null when no field matches, for example in a form without fields.
     */
    private TextBlock findItem(int index) {
        for (int p = 0; p < pages.length; p++) {
            for (int i = 0; i < pages[p].items.length; i++) {
                if (pages[p].items[i] instanceof TextBlock) {
                    TextBlock item = (TextBlock) pages[p].items[i];
                    if (item.index == index) {
                        selectedPage = p;
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Resets MarkupText's shared style flags, then cuts the text into lines that each fill the
     * space left in the current row. When less than half a wide character remains, the row is
     * closed first and the next pass gets the full screen width. Character 26 just before a cut
     * closes the row after that line.
     */
    private void appendPlainText(String text) {
        int offset = 0;
        MarkupText.charStyleActive = false;
        MarkupText.gradientActive = false;

        while (offset < text.length()) {
            MarkupText line = new MarkupText();
            int remaining = currentPage != null ? currentPage.totalWidth : 0;
            if (GameMain.screenWidth - remaining < GameMain.wideCharWidth / 2 && currentPage != null) {
                pageList.addElement(currentPage);
                currentPage = null;
            } else {
                offset = line.formatMarkup(text, offset, GameMain.screenWidth - remaining, lastAlign, lastAlign);
                lastAlign = MarkupText.styleChar;
                appendToPage(line);
                if (offset < text.length() - 1 && offset > 0
                    && text.charAt(offset - 1) == 26) {
                    pageList.addElement(currentPage);
                    currentPage = null;
                }
            }
        }
    }

    /**
     * Adds a field or a text line to the open row, starting a row if none is open. A piece that
     * would push totalWidth past screenWidth closes the row and is retried; the fresh row takes it
     * unconditionally, so the recursion goes one level deep even for pieces wider than the screen.
     */
    private void appendToPage(Object piece) {
        if (currentPage == null) {
            currentPage = new RichText();
            if (piece instanceof TextBlock) {
                currentPage.addSegment((TextBlock) piece);
            } else {
                currentPage.addItem((MarkupText) piece);
            }
            return;
        }

        if (piece instanceof TextBlock) {
            TextBlock block = (TextBlock) piece;
            if (currentPage.totalWidth + block.width > GameMain.screenWidth) {
                pageList.addElement(currentPage);
                currentPage = null;
                appendToPage(piece);
            } else {
                currentPage.addSegment(block);
            }
        } else {
            MarkupText text = (MarkupText) piece;
            if (currentPage.totalWidth + text.lineWidth <= GameMain.screenWidth) {
                currentPage.addItem(text);
            } else {
                pageList.addElement(currentPage);
                currentPage = null;
                appendToPage(piece);
            }
        }
    }

    public final void commandAction(Command cmd, Displayable screen) {
        // Only commands from the current editBox are handled.
        if (screen != editBox) {
            return;
        }

        String label = cmd.getLabel();
        // Rewraps the edited text and raises the row's maxHeight if the field grew; the height is
        // never lowered here.
        if (label.equals("确定")) {
            selectedItem.wrapText(editBox.getString());
            if (pages[selectedPage].maxHeight < selectedItem.height) {
                pages[selectedPage].maxHeight = selectedItem.height;
            }
            editBox = null;
            editing = false;
            display.setCurrent(GameMain.instance);
        } else if (label.equals("返回")) {
            editBox = null;
            editing = false;
            display.setCurrent(GameMain.instance);
        } else if (label.equals("表情")) {
            editing = true;
            display.setCurrent(GameMain.instance);
        }
    }

    public final int[] handlePointer(int[] event) {
        return null;
    }
}
