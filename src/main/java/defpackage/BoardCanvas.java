package defpackage;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Face picker drawn as a grid of blocks, each block holding a 3x3 set of faces; a face index is
 * block * 9 + cell, with the cell numbered 0..8 row by row.
 */
public final class BoardCanvas extends Canvas {
    private final RichInputForm game;

    public int scrollY;
    public int screenWidth;
    public int columns;
    public int rowCount;
    public int cellSize;
    public int cellStep;
    /**
     * Holds the key being handled and is set back to -1000 once each press is done, so -1000 means
     * no key is pending.
     */
    public int keyCode;
    public int marginX;
    /**
     * selectedRow is the block index (0..rowCount-1) and selectedCol the cell inside it (0..8), so
     * the selected face is selectedRow * 9 + selectedCol.
     */
    public int selectedRow;
    public int selectedCol;
    /**
     * True while the next digit picks a block; false while it picks a cell inside that block.
     */
    public boolean selectingRow;
    public int contentHeight;

    public BoardCanvas(RichInputForm g) {
        this.game = g;
        this.scrollY = 0;
        this.screenWidth = GameMain.screenWidth;
        this.cellStep = 19;
        this.cellSize = 59;
        this.rowCount = 6;
        // at most three blocks side by side
        this.columns = screenWidth / cellSize <= 3 ? screenWidth / cellSize : 3;
        // Centres the grid. For a 240-pixel-wide screen: 240 / 59 = 4, capped to 3 columns, so
        // marginX = (240 - 177) / 2 = 31.
        this.marginX = (screenWidth - columns * cellSize) / 2;
        this.selectingRow = true;
        // Number of block lines times the block size, plus room for the shortcut line. With 6
        // blocks in 3 columns: (5 / 3 + 1) = 2 lines, so 118 + fontHeight + 4.
        this.contentHeight = ((rowCount - 1) / columns + 1) * cellSize + GameMain.fontHeight + 4;
        this.keyCode = -1000;
        setFullScreenMode(true);
    }

    public final void paint(Graphics g) {
        g.setFont(GameMain.font);
        // The order matters here. First stop scrolling past the top, then past the bottom when the
        // content is taller than the screen. Last, content shorter than the screen is centred, and
        // this overrides both earlier clamps.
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
        for (int row = 0; row < rowCount; row++) {
            int cellX = marginX + row % columns * cellSize;
            // A block's position comes from its index: the column is row % columns and the line is
            // row / columns, shifted by the current scroll.
            int cellY = row / columns * cellSize + 2 + scrollY;
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            g.setColor(6054237);
            g.drawRect(cellX - 2, cellY - 2, cellSize, cellSize);
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    int faceIdx = row * 9 + r * 3 + c;
                    if (faceIdx >= RichInputForm.faceCount) {
                        break;
                    }
                    // Faces below 18 are drawn by the drawer. Higher ones are 18-pixel frames cut
                    // from the "face" strip: the image is shifted left by (faceIdx - 18) * 18 and
                    // clipped to one cell. Anchor 20 is TOP | LEFT.
                    if (faceIdx < 18) {
                        GameMain.instance.drawIcon(g, cellX + c * cellStep, cellY + r * cellStep, row * 9 + r * 3 + c, true);
                    } else {
                        g.setClip(cellX + c * cellStep, cellY + r * cellStep, 18, 18);
                        g.drawImage(GameMain.loadImage("face"), cellX + c * cellStep - (faceIdx - 18) * 18, cellY + r * cellStep, 20);
                    }
                    // While a block is chosen and the cell digit is awaited, each other cell in
                    // that block shows its digit 1..9.
                    if (game.selectedFaceIndex >= 0 && selectedRow == row && faceIdx != game.selectedFaceIndex && !selectingRow) {
                        GameMain.instance.drawTinyIcon(g, cellX + c * cellStep, cellY + r * cellStep, r * 3 + c + 1);
                    }
                    if (game.selectedFaceIndex == faceIdx) {
                        // The clip must be reset because a strip face leaves it narrowed to one
                        // cell, which would cut off the selection frame.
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
        if (game.isShortcut && game.selectedFaceIndex >= 0 && !game.first_use_shortcut) {
            // Shows the two digits that reach the selected face directly: block number, then cell
            // number, both counted from 1.
            g.drawString(new StringBuffer().append("快捷键：").append(selectedRow + 1).append(selectedCol + 1).toString(), 0, contentHeight - GameMain.fontHeight - 2 + scrollY, 20);
        }
        int btnW = GameMain.font.stringWidth("确定");
        GameMain.instance.drawFramedBox(g, 2, GameMain.screenHeight - GameMain.fontHeight - 4, btnW + 12 + 16, GameMain.fontHeight + 4);
        GameMain.instance.drawIcon(g, 6, GameMain.screenHeight - 19, 34, false);
        g.setColor(0);
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        g.drawString("确定", 27, GameMain.screenHeight - GameMain.fontHeight - 1 + 1 - game.textBoxYDown, 20);
        g.setColor(16777215);
        g.drawString("确定", 26, GameMain.screenHeight - GameMain.fontHeight - 1 - game.textBoxYDown, 20);
        int backX = screenWidth - 2 - btnW - 12 - 16;
        GameMain.instance.drawFramedBox(g, backX, GameMain.screenHeight - GameMain.fontHeight - 4, btnW + 12 + 16, GameMain.fontHeight + 4);
        GameMain.instance.drawIcon(g, backX + 4, GameMain.screenHeight - 19, 35, false);
        g.setColor(0);
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        g.drawString("返回", backX + 24 + 1, GameMain.screenHeight - GameMain.fontHeight - 1 + 1 - game.textBoxYDown, 20);
        g.setColor(16777215);
        g.drawString("返回", backX + 24, GameMain.screenHeight - GameMain.fontHeight - 1 - game.textBoxYDown, 20);
    }

    public final void keyPressed(int key) {
        keyCode = key;
        // QWERTY devices: map letter keys onto the phone keypad
        if (game.isEnglish) {
            if (keyCode == 117) {     // 'u' -> '*'
                keyCode = 42;
            } else if (keyCode == 106) { // 'j' -> '#'
                keyCode = 35;
            } else if (keyCode == 109) { // 'm' -> '0'
                keyCode = 48;
            } else if (keyCode == 114) { // 'r' -> '1'
                keyCode = 49;
            } else if (keyCode == 116) { // 't' -> '2'
                keyCode = 50;
            } else if (keyCode == 121) { // 'y' -> '3'
                keyCode = 51;
            } else if (keyCode == 102) { // 'f' -> '4'
                keyCode = 52;
            } else if (keyCode == 103) { // 'g' -> '5'
                keyCode = 53;
            } else if (keyCode == 104) { // 'h' -> '6'
                keyCode = 54;
            } else if (keyCode == 118) { // 'v' -> '7'
                keyCode = 55;
            } else if (keyCode == 98) {  // 'b' -> '8'
                keyCode = 56;
            } else if (keyCode == 110) { // 'n' -> '9'
                keyCode = 57;
            }
        }
        int mappedKey = GameMain.mapKeyAction(keyCode);
        // Keys '1'..'9' (49..57). The first press picks a block, clamped to the last block. The
        // second press picks a cell and inserts the face at once, so a full shortcut needs no fire
        // key.
        if (keyCode >= 49 && keyCode <= 57) {
            // Digit: first press = block, second press = cell, then insert
            if (selectingRow) {
                selectedRow = keyCode - 49;
                if (selectedRow >= rowCount) {
                    selectedRow = rowCount - 1;
                }
                selectingRow = false;
                game.selectedFaceIndex = selectedRow * 9 + selectedCol;
            } else {
                selectedCol = keyCode - 49;
                selectingRow = true;
                game.selectedFaceIndex = selectedRow * 9 + selectedCol;
                // A cell past the last face falls back to the last face, keeping the index below
                // faceCount.
                if (game.selectedFaceIndex >= RichInputForm.faceCount) {
                    game.selectedFaceIndex = RichInputForm.faceCount - 1;
                    selectedRow = rowCount - 1;
                    selectedCol = RichInputForm.faceCount - selectedRow * 9 - 1;
                }
                game.insertFace();
                GameMain.setScreen(game.currentForm);
            }
            repaint();
            keyCode = -1000;
            return;
        }
        // Mapped keys: 1 = up, 6 = down, 2 = left, 5 = right, 8 = fire
        if (mappedKey == 1) {
            // Up moves one cell line within the block. From the top cell line it moves to the
            // block one line above, and adding 9 turns cells 0..2 into 6..8. On the top block line
            // with the top cells, nothing moves.
            scrollY += 5;
            if (selectedRow >= columns || selectedCol >= 3) {
                selectedCol -= 3;
                if (selectedCol < 0) {
                    selectedRow -= columns;
                    selectedCol += 9;
                }
            } else {
                repaint();
                keyCode = -1000;
                return;
            }
        }
        if (mappedKey == 6) {
            if (contentHeight > GameMain.screenHeight) {
                scrollY -= 5;
            }
            // Down moves one cell line. A move that would pass faceCount is undone. Past cell 8,
            // it moves to the block below; if there is none in that column on the next-to-last
            // line, it goes to the first block of the last line.
            selectedCol += 3;
            if (selectedRow * 9 + selectedCol >= RichInputForm.faceCount) {
                selectedCol -= 3;
            } else if (selectedCol > 8) {
                if (selectedRow / columns == (rowCount - 1) / columns) {
                    selectedCol -= 3;
                } else if (selectedRow / columns == (rowCount - 1) / columns - 1) {
                    if (selectedRow + columns >= rowCount) {
                        selectedRow = (rowCount - 1) / columns * columns;
                        selectedCol = 0;
                    } else {
                        selectedRow += columns;
                        selectedCol -= 9;
                    }
                } else {
                    selectedRow += columns;
                    selectedCol -= 9;
                }
            }
        }
        if (mappedKey == 2) {
            // Left from a cell in the left edge of a block goes to the right edge (+2) of the
            // previous block on the same line. From the first block on a line, cell 0 goes back to
            // cell 8 of the previous block, while other edge cells wrap to the last block of the
            // line.
            if (selectedCol % 3 == 0) {
                if (selectedRow % columns != 0) {
                    selectedRow--;
                    selectedCol += 2;
                } else if (selectedCol == 0) {
                    selectedRow--;
                    if (selectedRow < 0) {
                        selectedRow = 0;
                    } else {
                        selectedCol = 8;
                    }
                } else {
                    selectedRow = selectedRow + columns - 1 < rowCount
                            ? selectedRow + columns - 1
                            : rowCount - 1;
                    selectedCol--;
                }
            } else {
                selectedCol--;
            }
        }
        if (mappedKey == 5) {
            // Right on the very last face does nothing, so the selection cannot pass faceCount.
            if (selectedRow * 9 + selectedCol == RichInputForm.faceCount - 1) {
                repaint();
                keyCode = -1000;
                return;
            }
            if (selectedCol % 3 == 2) {
                if (selectedRow % columns != columns - 1) {
                    selectedRow++;
                    selectedCol -= 2;
                } else if (selectedCol == 8) {
                    selectedRow++;
                    if (selectedRow >= rowCount) {
                        selectedRow = rowCount - 1;
                    } else {
                        selectedCol = 0;
                    }
                } else {
                    selectedRow = selectedRow - columns + 1 >= 0
                            ? selectedRow - columns + 1
                            : 0;
                    selectedCol++;
                }
            } else {
                selectedCol++;
            }
        }
        // Recompute after any move and clamp into 0..faceCount-1, so later inserts always get a
        // valid index.
        game.selectedFaceIndex = selectedRow * 9 + selectedCol;
        if (game.selectedFaceIndex >= RichInputForm.faceCount) {
            game.selectedFaceIndex = RichInputForm.faceCount - 1;
            selectedRow = rowCount - 1;
            selectedCol = 8;
        }
        if (game.selectedFaceIndex < 0) {
            game.selectedFaceIndex = 0;
            repaint();
        }
        // Right soft key goes back; left soft key or fire inserts the face
        if (keyCode == -7) {
            GameMain.setScreen(game.currentForm);
        } else if (keyCode == -6 || mappedKey == 8) {
            game.insertFace();
            GameMain.setScreen(game.currentForm);
        }
        repaint();
        keyCode = -1000;
    }

    public final void pointerPressed(int x, int y) {
        int[] hitPt = {x, y};
        for (int i = 0; i < rowCount; i++) {
            int cellX = marginX + i % columns * cellSize;
            int cellY = i / columns * cellSize + 2 + scrollY;
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    int faceIdx = i * 9 + j * 3 + k;
                    if (faceIdx >= RichInputForm.faceCount) {
                        break;
                    }
                    // Each face is an 18x18 hit box. The first tap selects a face and a second tap
                    // on the same face inserts it. The break only leaves the cell loop of the
                    // current block.
                    if (GameMain.inRect(hitPt, cellX + k * cellStep, cellY + j * cellStep, 18, 18)) {
                        if (game.selectedFaceIndex != faceIdx) {
                            game.selectedFaceIndex = faceIdx;
                            selectedRow = i;
                            selectedCol = j * 3 + k;
                            repaint();
                        } else {
                            game.insertFace();
                            GameMain.setScreen(game.currentForm);
                        }
                        break;
                    }
                }
            }
        }
        // These 60x30 areas at the bottom corners match the confirm and back buttons drawn in
        // paint.
        if (GameMain.inRect(hitPt, 0, GameMain.screenHeight - GameMain.fontHeight - 4, 60, 30)) {
            game.insertFace();
            GameMain.setScreen(game.currentForm);
        } else if (GameMain.inRect(hitPt, GameMain.screenWidth - 60, GameMain.screenHeight - GameMain.fontHeight - 4, 60, 30)) {
            GameMain.setScreen(game.currentForm);
        }
    }

    public final void pointerReleased(int x, int y) {
    }
}
