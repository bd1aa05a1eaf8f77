/*
 * Shows a scrollable grid of face icons grouped into blocks of three by three cells and lets the
 * user pick one with keypad digits, direction keys or touch. The choice is kept both as
 * selectedBlock/selectedCell here and as form.selectedFaceIndex in the shared RichInputForm;
 * keyPressed and pointerPressed keep the two in step as block * 9 + cell. paint reads that index
 * to frame the chosen face, and it clamps scrollY before drawing. Confirming calls form.insertFace
 * and then GameMain.setScreen(form.currentForm), while going back only switches the screen.
 */
package defpackage;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BoardCanvas extends Canvas {
    /**
     * Holds the selected face index and insertFace; every confirm path writes selectedFaceIndex
     * before calling insertFace.
     */
    private final RichInputForm form;

    /**
     * Vertical offset added to each block's y; paint keeps it between screenHeight - contentHeight
     * and 0, or centres the grid when everything fits.
     */
    public int scrollY;
    public int screenWidth;
    public int columns;
    public int blockCount;
    public int blockSize;
    /**
     * 19 pixels between cell origins, an 18-pixel face plus a 1-pixel gap, so three cells take 57
     * of the 59-pixel blockSize.
     */
    public int cellStep;
    /**
     * Key being handled; letter keys are rewritten in place, and the value is reset to -1000 after
     * every handled press.
     */
    public int keyCode;
    public int marginX;
    /**
     * selectedBlock is the block index (0..blockCount-1) and selectedCell the cell inside it (0..8), so
     * the selected face is selectedBlock * 9 + selectedCell.
     */
    public int selectedBlock;
    public int selectedCell;
    /**
     * True when the next digit picks a block, false when it picks a cell inside selectedBlock.
     */
    public boolean selectingBlock;
    /**
     * All block lines plus one text line and 4 pixels, which leaves room for the shortcut label.
     */
    public int contentHeight;

    public BoardCanvas(RichInputForm form) {
        this.form = form;
        this.scrollY = 0;
        this.screenWidth = GameMain.screenWidth;
        this.cellStep = 19;
        this.blockSize = 59;
        this.blockCount = 6;
        // at most three blocks side by side
        this.columns = screenWidth / blockSize <= 3 ? screenWidth / blockSize : 3;
        // For example, screenWidth 176 gives 176 / 59 = 2 columns, so marginX = (176 - 118) / 2 =
        // 29; at width 240 the quotient 4 is capped at 3.
        this.marginX = (screenWidth - columns * blockSize) / 2;
        this.selectingBlock = true;
        // With 6 blocks in 2 columns this is (5 / 2 + 1) * 59 = 177 pixels, plus fontHeight + 4.
        this.contentHeight = ((blockCount - 1) / columns + 1) * blockSize + GameMain.fontHeight + 4;
        this.keyCode = -1000;
        setFullScreenMode(true);
    }

    public final void paint(Graphics g) {
        g.setFont(GameMain.font);
        // The checks run in order: no offset below the top, then no scrolling past the bottom when
        // the content is taller than the screen, and finally, when it is shorter, half the spare
        // height so the grid is centred.
        if (this.scrollY > 0) {
            this.scrollY = 0;
        }
        if (this.scrollY < GameMain.screenHeight - this.contentHeight && GameMain.screenHeight < this.contentHeight) {
            this.scrollY = GameMain.screenHeight - this.contentHeight;
        }
        if (this.contentHeight < GameMain.screenHeight) {
            this.scrollY = (GameMain.screenHeight - this.contentHeight) / 2;
        }
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        g.setColor(16777215);
        g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        for (int block = 0; block < blockCount; block++) {
            int cellX = marginX + block % columns * blockSize;
            // A block's position comes from its index: the column is block % columns and the line is
            // block / columns, shifted by the current scroll.
            int cellY = block / columns * blockSize + 2 + scrollY;
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            g.setColor(6054237);
            g.drawRect(cellX - 2, cellY - 2, blockSize, blockSize);
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    int faceIdx = block * 9 + r * 3 + c;
                    // This break leaves only the column loop; later rows have higher indexes, so
                    // they break as well.
                    if (faceIdx >= RichInputForm.faceCount) {
                        break;
                    }
                    // Faces below 18 are drawn by the drawer. Higher ones are 18-pixel frames cut
                    // from the "face" strip: the image is shifted left by (faceIdx - 18) * 18 and
                    // clipped to one cell.
                    if (faceIdx < 18) {
                        GameMain.instance.drawIcon(g, cellX + c * cellStep, cellY + r * cellStep, block * 9 + r * 3 + c, true);
                    } else {
                        g.setClip(cellX + c * cellStep, cellY + r * cellStep, 18, 18);
                        g.drawImage(GameMain.loadImage("face"), cellX + c * cellStep - (faceIdx - 18) * 18, cellY + r * cellStep, Graphics.TOP | Graphics.LEFT);
                    }
                    // While a cell is still to be chosen, every other cell of the chosen block
                    // gets a small digit 1 to 9, the key that selects it.
                    if (form.selectedFaceIndex >= 0 && selectedBlock == block && faceIdx != form.selectedFaceIndex && !selectingBlock) {
                        GameMain.instance.drawTinyIcon(g, cellX + c * cellStep, cellY + r * cellStep, r * 3 + c + 1);
                    }
                    // The selected face gets an inner coloured rectangle plus black ones 1 pixel
                    // outside and 1 pixel inside it.
                    if (form.selectedFaceIndex == faceIdx) {
                        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                        g.setColor(15469541);
                        g.drawRect(cellX + c * cellStep, cellY + r * cellStep, 17, 17);
                        g.setColor(0);
                        g.drawRect(cellX + c * cellStep - 1, cellY + r * cellStep - 1, 19, 19);
                        g.drawRect(cellX + c * cellStep + 1, cellY + r * cellStep + 1, 15, 15);
                    }
                }
            }
        }
        g.setClip(0, 0, screenWidth, GameMain.screenHeight);
        g.setColor(0);
        // The label shows block and cell as 1-based digits: block 1, cell 3 prints "24", the two
        // keys that pick this face again.
        if (form.isShortcut && form.selectedFaceIndex >= 0 && !form.first_use_shortcut) {
            g.drawString(new StringBuffer().append("快捷键：").append(selectedBlock + 1).append(selectedCell + 1).toString(), 0, contentHeight - GameMain.fontHeight - 2 + scrollY, Graphics.TOP | Graphics.LEFT);
        }
        // Both soft-key boxes are the width of the confirm text plus 28 pixels for padding and the
        // icon.
        int btnW = GameMain.font.stringWidth("确定");
        GameMain.instance.drawFramedBox(g, 2, GameMain.screenHeight - GameMain.fontHeight - 4, btnW + 12 + 16, GameMain.fontHeight + 4);
        GameMain.instance.drawIcon(g, 6, GameMain.screenHeight - 19, 34, false);
        g.setColor(0);
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        // Each label is drawn twice, black one pixel down-right and then white on top, to give a
        // shadow; form.textBoxYDown lifts both.
        g.drawString("确定", 27, GameMain.screenHeight - GameMain.fontHeight - 1 + 1 - form.textBoxYDown, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        g.drawString("确定", 26, GameMain.screenHeight - GameMain.fontHeight - 1 - form.textBoxYDown, Graphics.TOP | Graphics.LEFT);
        // Right-aligns the back box with a 2-pixel margin, mirroring the confirm box at x = 2.
        int backX = screenWidth - 2 - btnW - 12 - 16;
        GameMain.instance.drawFramedBox(g, backX, GameMain.screenHeight - GameMain.fontHeight - 4, btnW + 12 + 16, GameMain.fontHeight + 4);
        GameMain.instance.drawIcon(g, backX + 4, GameMain.screenHeight - 19, 35, false);
        g.setColor(0);
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        g.drawString("返回", backX + 24 + 1, GameMain.screenHeight - GameMain.fontHeight - 1 + 1 - form.textBoxYDown, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        g.drawString("返回", backX + 24, GameMain.screenHeight - GameMain.fontHeight - 1 - form.textBoxYDown, Graphics.TOP | Graphics.LEFT);
    }

    public final void keyPressed(int key) {
        keyCode = key;
        // QWERTY devices: map letter keys onto the phone keypad
        if (form.isEnglish) {
            if (keyCode == 117) {     // 'u' -> '*'
                keyCode = Canvas.KEY_STAR;
            } else if (keyCode == 106) { // 'j' -> '#'
                keyCode = Canvas.KEY_POUND;
            } else if (keyCode == 109) { // 'm' -> '0'
                keyCode = Canvas.KEY_NUM0;
            } else if (keyCode == 114) { // 'r' -> '1'
                keyCode = Canvas.KEY_NUM1;
            } else if (keyCode == 116) { // 't' -> '2'
                keyCode = Canvas.KEY_NUM2;
            } else if (keyCode == 121) { // 'y' -> '3'
                keyCode = Canvas.KEY_NUM3;
            } else if (keyCode == 102) { // 'f' -> '4'
                keyCode = Canvas.KEY_NUM4;
            } else if (keyCode == 103) { // 'g' -> '5'
                keyCode = Canvas.KEY_NUM5;
            } else if (keyCode == 104) { // 'h' -> '6'
                keyCode = Canvas.KEY_NUM6;
            } else if (keyCode == 118) { // 'v' -> '7'
                keyCode = Canvas.KEY_NUM7;
            } else if (keyCode == 98) {  // 'b' -> '8'
                keyCode = Canvas.KEY_NUM8;
            } else if (keyCode == 110) { // 'n' -> '9'
                keyCode = Canvas.KEY_NUM9;
            }
        }
        // Game action of the possibly remapped code; digit keys are tested on keyCode itself, so
        // they are handled before any action.
        int mappedKey = GameMain.mapKeyAction(keyCode);
        if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
            // Digit: first press = block, second press = cell, then insert
            if (selectingBlock) {
                // Digit 7 with 6 blocks gives 6, which is clamped to 5; selectedCell keeps its old
                // value, so the index joins the new block with the previous cell.
                selectedBlock = keyCode - Canvas.KEY_NUM1;
                if (selectedBlock >= blockCount) {
                    selectedBlock = blockCount - 1;
                }
                selectingBlock = false;
                form.selectedFaceIndex = selectedBlock * 9 + selectedCell;
            } else {
                // If the new index runs past faceCount, it is clamped to the last face and the
                // cell is recomputed from it, so the block and cell still match the index before
                // insertFace.
                selectedCell = keyCode - Canvas.KEY_NUM1;
                selectingBlock = true;
                form.selectedFaceIndex = selectedBlock * 9 + selectedCell;
                if (form.selectedFaceIndex >= RichInputForm.faceCount) {
                    form.selectedFaceIndex = RichInputForm.faceCount - 1;
                    selectedBlock = blockCount - 1;
                    selectedCell = RichInputForm.faceCount - selectedBlock * 9 - 1;
                }
                form.insertFace();
                GameMain.setScreen(form.currentForm);
            }
            repaint();
            keyCode = -1000;
            return;
        }
        if (mappedKey == Canvas.UP) {
            // From a block's top row UP moves to the bottom row of the block one line above: with
            // 3 columns, block 4 cell 1 gives cell -2, then block 1 cell 7. On the top line's top
            // row nothing moves.
            scrollY += 5;
            if (selectedBlock >= columns || selectedCell >= 3) {
                selectedCell -= 3;
                if (selectedCell < 0) {
                    selectedBlock -= columns;
                    selectedCell += 9;
                }
            } else {
                repaint();
                keyCode = -1000;
                return;
            }
        }
        if (mappedKey == Canvas.DOWN) {
            if (contentHeight > GameMain.screenHeight) {
                scrollY -= 5;
            }
            // A step that would pass faceCount is undone; a cell past 8 moves to the block one
            // line down, except on the last line, where it is undone.
            selectedCell += 3;
            if (selectedBlock * 9 + selectedCell >= RichInputForm.faceCount) {
                selectedCell -= 3;
            } else if (selectedCell > 8) {
                if (selectedBlock / columns == (blockCount - 1) / columns) {
                    selectedCell -= 3;
                } else if (selectedBlock / columns == (blockCount - 1) / columns - 1) {
                    // When the block below does not exist, the selection goes to the first block
                    // of the last line, cell 0.
                    if (selectedBlock + columns >= blockCount) {
                        selectedBlock = (blockCount - 1) / columns * columns;
                        selectedCell = 0;
                    } else {
                        selectedBlock += columns;
                        selectedCell -= 9;
                    }
                } else {
                    selectedBlock += columns;
                    selectedCell -= 9;
                }
            }
        }
        if (mappedKey == Canvas.LEFT) {
            // From a left-edge cell: inside a line it moves to the block on the left, right
            // column; at cell 0 of a line's first block it goes to cell 8 of the previous block;
            // block 0 stays put.
            if (selectedCell % 3 == 0) {
                if (selectedBlock % columns != 0) {
                    selectedBlock--;
                    selectedCell += 2;
                } else if (selectedCell == 0) {
                    selectedBlock--;
                    if (selectedBlock < 0) {
                        selectedBlock = 0;
                    } else {
                        selectedCell = 8;
                    }
                } else {
                    // For cells 3 or 6 in the first column it jumps to the line's last block, one
                    // cell back: with 3 columns, block 3 cell 3 gives block 5 cell 2.
                    selectedBlock = selectedBlock + columns - 1 < blockCount
                            ? selectedBlock + columns - 1
                            : blockCount - 1;
                    selectedCell--;
                }
            } else {
                selectedCell--;
            }
        }
        if (mappedKey == Canvas.RIGHT) {
            // RIGHT on the last face does nothing.
            if (selectedBlock * 9 + selectedCell == RichInputForm.faceCount - 1) {
                repaint();
                keyCode = -1000;
                return;
            }
            if (selectedCell % 3 == 2) {
                if (selectedBlock % columns != columns - 1) {
                    selectedBlock++;
                    selectedCell -= 2;
                } else if (selectedCell == 8) {
                    selectedBlock++;
                    if (selectedBlock >= blockCount) {
                        selectedBlock = blockCount - 1;
                    } else {
                        selectedCell = 0;
                    }
                } else {
                    // Mirror of LEFT: the last block of a line goes to its first block, one cell
                    // on, e.g. block 5 cell 5 gives block 3 cell 6.
                    selectedBlock = selectedBlock - columns + 1 >= 0
                            ? selectedBlock - columns + 1
                            : 0;
                    selectedCell++;
                }
            } else {
                selectedCell++;
            }
        }
        // After any move the index is rebuilt; an overshoot clamps to the last face with block
        // blockCount - 1 and cell 8, and a negative index becomes 0 without changing the block or
        // cell.
        form.selectedFaceIndex = selectedBlock * 9 + selectedCell;
        if (form.selectedFaceIndex >= RichInputForm.faceCount) {
            form.selectedFaceIndex = RichInputForm.faceCount - 1;
            selectedBlock = blockCount - 1;
            selectedCell = 8;
        }
        if (form.selectedFaceIndex < 0) {
            form.selectedFaceIndex = 0;
            repaint();
        }
        // Right soft key goes back; left soft key or fire inserts the face
        if (keyCode == -7) {
            GameMain.setScreen(form.currentForm);
        } else if (keyCode == -6 || mappedKey == Canvas.FIRE) {
            form.insertFace();
            GameMain.setScreen(form.currentForm);
        }
        repaint();
        keyCode = -1000;
    }

    public final void pointerPressed(int x, int y) {
        // Wrapped in an array for GameMain.inRect.
        int[] hitPt = {x, y};
        for (int i = 0; i < blockCount; i++) {
            int cellX = marginX + i % columns * blockSize;
            int cellY = i / columns * blockSize + 2 + scrollY;
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    int faceIdx = i * 9 + j * 3 + k;
                    if (faceIdx >= RichInputForm.faceCount) {
                        break;
                    }
                    if (GameMain.inRect(hitPt, cellX + k * cellStep, cellY + j * cellStep, 18, 18)) {
                        // A first tap only selects a face; a second tap on the same face inserts
                        // it and returns.
                        if (form.selectedFaceIndex != faceIdx) {
                            form.selectedFaceIndex = faceIdx;
                            selectedBlock = i;
                            selectedCell = j * 3 + k;
                            repaint();
                        } else {
                            form.insertFace();
                            GameMain.setScreen(form.currentForm);
                        }
                        break;
                    }
                }
            }
        }
        // The bottom-left and bottom-right 60 by 30 areas act as confirm and back, tested after
        // the grid and sized apart from the boxes that paint draws.
        if (GameMain.inRect(hitPt, 0, GameMain.screenHeight - GameMain.fontHeight - 4, 60, 30)) {
            form.insertFace();
            GameMain.setScreen(form.currentForm);
        } else if (GameMain.inRect(hitPt, GameMain.screenWidth - 60, GameMain.screenHeight - GameMain.fontHeight - 4, 60, 30)) {
            GameMain.setScreen(form.currentForm);
        }
    }

    /**
     * A release does nothing; all touch handling happens on press.
     */
    public final void pointerReleased(int x, int y) {
    }
}
