package defpackage;

import java.util.Vector;

/**
 * Holds shared sprite and byte caches plus one character's map position, movement commands and
 * dialogue text.
 */
public final class ButtonFactory {

    public static Vector recentEntries = new Vector();
    public static String requestedName;
    // name/bytes pairs, most recently used last
    public static Vector dataCache;
    public String mountCode;
    public int pendingAction;
    public static Vector pageMessages;
    public String spriteCode;
    public short npcId;
    public int spriteHeight;
    public int spriteIndex;
    public byte facing;
    public MarkupText[] segments = null;
    public int lineCount;
    public int mountLift = -1000;
    public int lastSeed = -1000;
    public String[] lines;
    public int[] lineWidths;
    public int[] lineColors;
    public int columnIndex;
    public int rowIndex;
    public int mapX;
    public int mapY;
    public int xOffset;
    public int yOffset;
    public boolean active;
    public String commandQueue;
    public String scriptText;
    public boolean dirty;
    public int direction;
    public int previousDirection;
    public String markCode;
    public byte markOffsetX;
    public byte markAction;
    public byte flagC;
    public byte flagD;
    public int timer;
    public int rowCount;
    public int rowSpacing;
    public boolean showHint;
    public boolean showMenu;
    public int lastMoveTick;
    public int score;
    public boolean paused;
    public boolean dispatching;
    public int energy;
    public int cursorIndex;
    public int lineSpacing;
    public int fontSize;
    public int tickCounter = -1;
    public int frameCount;
    public int stepCount;
    public String titleText = null;
    // frame width of the actor's sheet, written by SpriteSheet.drawToItem
    public int spriteWidth;
    // combat unit state, used by CombatView only
    public byte side;
    public byte combatFacing;
    public boolean hidden;
    public boolean selected;
    public boolean animating;
    public boolean hpIncreasing;
    public int x;
    public int y;
    public int baseX;
    public int baseY;
    public int overrideX = -1;
    public int overrideY = -1;
    public int hp;
    public int targetHp;
    public int mp;
    public int hpStep;
    public int holdTicks;
    public int damageTimer;
    public int damageValue;
    public int damageX;
    public int damageY;
    public int defaultFrame;
    public int emotionTicks;
    public int stepX;
    public int stepY;

    public ButtonFactory() {
        // The byte cache is static and shared, so only the first instance creates it.
        if (dataCache == null) {
            dataCache = new Vector();
        }
    }

    /**
     * Returns null for a null or empty name. While a byte request is outstanding, returns null for
     * any name it cannot serve.
     */
    public static SpriteSheet loadEntry(String s) {
        if (s != null && s.length() > 0) {
            String s1 = s;
            if (requestedName != null && s.equals(requestedName)) {
                return null;
            }
            // Names listed in PacketStream.headers load entry "60" instead, so "60" itself must
            // never be listed or this recurses without end.
            for (int i = 0; i < PacketStream.loadedResources.size(); i++) {
                if (s.equals((String) PacketStream.loadedResources.elementAt(i))) {
                    return loadEntry("60");
                }
            }

            SpriteSheet spritesheet = null;
            if ((spritesheet = findRecentEntry(s)) != null) {
                return spritesheet;
            }
            if ((spritesheet = GameMain.loadSprite(s)) != null) {
                rememberEntry(s, spritesheet);
                return spritesheet;
            }
            // A trailing letter is a variant suffix sharing its base bytes, e.g. "12b" reads bytes
            // stored under "12" but the sheet keeps the code "12b".
            if (s.charAt(s.length() - 1) >= 'A') {
                s1 = s.substring(0, s.length() - 1);
            }
            byte abyte0[];
            if ((abyte0 = copyCachedBytes(s1)) != null) {
                SpriteSheet spritesheet1 = new SpriteSheet(abyte0, s);
                rememberEntry(s, spritesheet1);
                return spritesheet1;
            }
            if (s1.equals(requestedName)) {
                return null;
            }
            // Only one byte request is outstanding at a time. Other misses return null without
            // asking until requestedName changes.
            if (requestedName == null) {
                // The combat demo never sends a request.
                if (GameMain.activeScreen instanceof CombatView &&
                        CombatView.isDemoMode) {
                    return null;
                }
                requestedName = s1;
                GameMain.messages.addElement((new StringBuffer()).append("#ch 60 ").append(s1).toString());
            }
        }
        return null;
    }

    /**
     * Stores or replaces the bytes for a name, then reports every cached name in one "#chs"
     * message.
     */
    public static void storeBytes(String s, byte abyte0[]) {
        if (dataCache == null) {
            dataCache = new Vector();
        }
        // At 30 pairs the oldest pair is dropped. Index 1 goes before index 0 so the second
        // removal still hits the name.
        if (dataCache.size() >= 60) {
            dataCache.removeElementAt(1);
            dataCache.removeElementAt(0);
        }
        StringBuffer stringbuffer = new StringBuffer();
        boolean flag = false;
        // A name that is already cached keeps its slot and gets new bytes, but it is not moved to
        // the end.
        for (int i = 0; i < dataCache.size(); i += 2) {
            String s1;
            if ((s1 = (String) dataCache.elementAt(i)).equals(s)) {
                flag = true;
                dataCache.setElementAt(abyte0, i + 1);
            }
            stringbuffer.append(s1);
            stringbuffer.append(",");
        }

        if (!flag) {
            dataCache.addElement(s);
            dataCache.addElement(abyte0);
            stringbuffer.append(s);
        }
        GameMain.enqueueMessage((new StringBuffer()).append("#chs ").append(stringbuffer.toString()).toString());
    }

    /**
     * Searches from the newest pair backwards. A hit moves its pair to the end as most recently
     * used.
     */
    private static byte[] copyCachedBytes(String s) {
        if (dataCache == null) {
            return null;
        }
        byte abyte0[] = null;
        for (int i = dataCache.size() - 2; i >= 0; i -= 2) {
            if (s.equals((String) dataCache.elementAt(i))) {
                byte abyte1[] = (byte[]) dataCache.elementAt(i + 1);
                String s1 = (String) dataCache.elementAt(i);
                dataCache.removeElementAt(i + 1);
                dataCache.removeElementAt(i);
                dataCache.addElement(s1);
                dataCache.addElement(abyte1);
                // Returns a copy, so the caller can change its array without touching the cache.
                abyte0 = new byte[abyte1.length];
                System.arraycopy(abyte1, 0, abyte0, 0, abyte1.length);
                break;
            }
        }

        return abyte0;
    }

    /**
     * A hit is moved to the end, so index 0 always holds the least recently used sheet.
     */
    private static SpriteSheet findRecentEntry(String s) {
        if (recentEntries == null) {
            return null;
        }
        for (int i = 0; i < recentEntries.size(); i++) {
            SpriteSheet spritesheet = (SpriteSheet) recentEntries.elementAt(i);
            if (s.equals(spritesheet.code)) {
                recentEntries.removeElementAt(i);
                recentEntries.addElement(spritesheet);
                return spritesheet;
            }
        }

        return null;
    }

    private static void rememberEntry(String s, SpriteSheet spritesheet) {
        if (recentEntries == null) {
            recentEntries = new Vector();
        }
        // Above 20 entries, one sheet unused for more than 100 frames is evicted (the first
        // found). At 30 the oldest goes anyway, so the list holds at most 30.
        if (recentEntries.size() > 20) {
            for (int i = 0; i < recentEntries.size(); i++) {
                SpriteSheet spritesheet1;
                if (GameMain.frameCount - (spritesheet1 =
                        (SpriteSheet) recentEntries.elementAt(i)).lastUsed >
                        100L) {
                    recentEntries.removeElementAt(i);
                    break;
                }
            }

        }
        if (recentEntries.size() >= 30) {
            recentEntries.removeElementAt(0);
        }
        boolean flag = false;
        for (int j = 0; j < recentEntries.size(); j++) {
            SpriteSheet spritesheet2 = (SpriteSheet) recentEntries.elementAt(j);
            if (s.equals(spritesheet2.code)) {
                flag = true;
                recentEntries.setElementAt(spritesheet, j);
            }
        }

        if (!flag) {
            recentEntries.addElement(spritesheet);
        }
        System.gc();
    }

    /**
     * Runs one queued command only once the previous step has landed (position equals target).
     * Returns 2 while moving or commands remain, and 0 when idle.
     */
    public final int processCommands(ImageCodec imagecodec) {
        if (commandQueue != null && commandQueue.length() > 0) {
            if (mapX == xOffset && mapY == yOffset) {
                char c = commandQueue.charAt(0);
                String s = null;
                // These turn messages match the ones moveTo sends for directions 1, 6, 2 and 5.
                switch (c) {
                    case 97:
                        s = "7";
                        break;

                    case 98:
                        s = "10";
                        break;

                    case 99:
                        s = "13";
                        break;

                    case 100:
                        s = "16";
                        break;
                }
                if (s != null && npcId == imagecodec.playerId) {
                    GameMain.enqueueMessage((new StringBuffer()).append("#").append(s).toString());
                }
                if (c >= 'a' && c <= 'd') {
                    setDirectionFrom(c);
                } else if (c >= '5' && c <= '8') {
                    if (npcId == imagecodec.playerId) {
                        if (GameMain.hasPendingChange) {
                            moveTo(directionFromKey(c - 48), imagecodec, true, true, false);
                        } else {
                            moveTo(directionFromKey(c - 48), imagecodec, true, true, true);
                        }
                    } else {
                        moveTo(directionFromKey(c - 48), imagecodec, false, true, true);
                    }
                } else if (c >= '1' && c <= '4') {
                    if (npcId == imagecodec.playerId) {
                        moveTo(directionFromKey(c - 48), imagecodec, true, true, false);
                    } else {
                        moveTo(directionFromKey(c - 48), imagecodec, false, true, false);
                    }
                }
                // Unknown characters are dropped as well, so they never block the queue.
                commandQueue = commandQueue.substring(1);
            }
            return 2;
        }
        if (mapX == xOffset && mapY == yOffset) {
            // When idle, an odd facing is lowered to the even value of the same direction.
            if (facing % 2 == 1) {
                facing--;
            }
            return 0;
        } else {
            return 2;
        }
    }

    /**
     * Directions are 1, 6, 2 and 5 (moved along y-, y+, x- and x+). Each cell is 2 coordinate
     * units, so a step adds or subtracts 2.
     */
    public final void moveTo(int i, ImageCodec imagecodec, boolean flag,
            boolean flag1, boolean flag2) {
        previousDirection = direction;
        direction = i;
        mapX = xOffset;
        mapY = yOffset;
        columnIndex = (byte) (mapX / 2);
        rowIndex = (byte) (mapY / 2);
        // Clamps to the map, so the tileData index below stays in range.
        if (columnIndex < 0) {
            columnIndex = 0;
        } else if (columnIndex > imagecodec.mapCols - 1) {
            columnIndex = imagecodec.mapCols - 1;
        }
        if (rowIndex < 0) {
            rowIndex = 0;
        } else if (rowIndex > imagecodec.mapRows - 1) {
            rowIndex = imagecodec.mapRows - 1;
        }
        // a change of direction first only turns the facing
        if (!flag2 && direction != previousDirection) {
            if (direction == 1) {
                facing = 2;
            } else if (direction == 6) {
                facing = 0;
            } else if (direction == 2) {
                facing = 4;
            } else if (direction == 5) {
                facing = 6;
            }
            if (flag) {
                if (direction == 2) {
                    GameMain.enqueueMessage("#13");
                } else if (direction == 5) {
                    GameMain.enqueueMessage("#16");
                } else if (direction == 1) {
                    GameMain.enqueueMessage("#7");
                } else if (direction == 6) {
                    GameMain.enqueueMessage("#10");
                }
            }
            // Only a call with both flag and flag1 set goes on to step in the same call. Every
            // other call stops after the turn.
            if (!flag1 || !flag) {
                return;
            }
        }
        // Each cell has 4 bytes and byte 3 holds the passage bits. Example: 10 columns, row 2,
        // column 3 gives (23)*4+3 = 95. Adding or subtracting 4 reaches the neighbour in the same
        // row, and mapCols*4 reaches the same column in the next row.
        int k = (rowIndex * imagecodec.mapCols + columnIndex) * 4 + 3;

        int j;
        // Codes above 2000 that are not multiples of 10 trigger an event instead of a step. Input
        // is locked, so it fires once.
        if (flag && (j = imagecodec.findTileWord(mapX, mapY, direction)) > 2000 &&
                j % 10 != 0) {
            if (!GameMain.inputLocked) {
                GameMain.inputLocked = true;
                GameMain.enqueueMessage((new StringBuffer()).append("t l ")
                        .append(j).toString());
                // blockedNotice is matched as a substring, so code 123 is also found inside
                // "1234".
                if (ImageCodec.blockedNotice == null ||
                        ImageCodec.blockedNotice.indexOf((
                        new StringBuffer()).append("").append(j).toString()) ==
                        -1) {
                    GameMain.controller.pageStack.addElement(new SceneTransition(1));
                }
            }
            // Codes 4000 to 19999 also drop the pending data and key.
            if (j >= 4000 && j < 20000) {
                GameMain.pendingData = null;
                GameMain.pendingKey = null;
            }
            return;
        }
        Object obj = null;
        if (direction == 2) {
            if (columnIndex == 0) {
                return;
            }
            if (flag && imagecodec.tryInteract(mapX - 2, mapY)) {
                return;
            }
            // The target cell's bits tell which side it can be entered from: 4 from x+, 2 from x-,
            // 8 from y+, 1 from y-.
            if ((imagecodec.tileData[k - 4] & 4) > 0) {
                xOffset -= 2;
                obj = "#3";
            }
            // If the straight step fails, bit 0x10 on this cell allows a slide toward lower
            // coordinates and 0x20 toward higher ones. The slide is checked only while nothing has
            // moved.
            if (obj == null && (imagecodec.tileData[k] & 0x10) > 0 &&
                    rowIndex > 0 &&
                    (imagecodec.tileData[k - imagecodec.mapCols * 4] & 8) > 0) {
                yOffset -= 2;
                obj = "#11";
            }
            if (obj == null && (imagecodec.tileData[k] & 0x20) > 0 &&
                    rowIndex < imagecodec.mapRows - 1 &&
                    (imagecodec.tileData[k + imagecodec.mapCols * 4] & 1) > 0) {
                yOffset += 2;
                obj = "#12";
            }
        } else if (direction == 5) {
            if (columnIndex == imagecodec.mapCols - 1) {
                return;
            }
            if (flag && imagecodec.tryInteract(mapX + 2, mapY)) {
                return;
            }
            if ((imagecodec.tileData[k + 4] & 2) > 0) {
                xOffset += 2;
                obj = "#4";
            }
            if (obj == null && (imagecodec.tileData[k] & 0x10) > 0 &&
                    rowIndex > 0 &&
                    (imagecodec.tileData[k - imagecodec.mapCols * 4] & 8) > 0) {
                yOffset -= 2;
                obj = "#14";
            }
            if (obj == null && (imagecodec.tileData[k] & 0x20) > 0 &&
                    rowIndex < imagecodec.mapRows - 1 &&
                    (imagecodec.tileData[k + imagecodec.mapCols * 4] & 1) > 0) {
                yOffset += 2;
                obj = "#15";
            }
        } else if (direction == 1) {
            if (rowIndex == 0) {
                return;
            }
            if (flag && imagecodec.tryInteract(mapX, mapY - 2)) {
                return;
            }
            if ((imagecodec.tileData[k - imagecodec.mapCols * 4] & 8) > 0) {
                yOffset -= 2;
                obj = "#1";
            }
            if (obj == null && (imagecodec.tileData[k] & 0x10) > 0 &&
                    columnIndex > 0 &&
                    (imagecodec.tileData[k - 4] & 4) > 0) {
                xOffset -= 2;
                obj = "#5";
            }
            if (obj == null && (imagecodec.tileData[k] & 0x20) > 0 &&
                    columnIndex < imagecodec.mapCols - 1 &&
                    (imagecodec.tileData[k + 4] & 2) > 0) {
                xOffset += 2;
                obj = "#6";
            }
        } else if (direction == 6) {
            if (rowIndex == imagecodec.mapRows - 1) {
                return;
            }
            if (flag && imagecodec.tryInteract(mapX, mapY + 2)) {
                return;
            }
            if ((imagecodec.tileData[k + imagecodec.mapCols * 4] & 1) > 0) {
                yOffset += 2;
                obj = "#2";
            }
            if (obj == null && (imagecodec.tileData[k] & 0x10) > 0 &&
                    columnIndex > 0 &&
                    (imagecodec.tileData[k - 4] & 4) > 0) {
                xOffset -= 2;
                obj = "#8";
            }
            if (obj == null && (imagecodec.tileData[k] & 0x20) > 0 &&
                    columnIndex < imagecodec.mapCols - 1 &&
                    (imagecodec.tileData[k + 4] & 2) > 0) {
                xOffset += 2;
                obj = "#9";
            }
        }
        if (flag) {
            if (obj != null && !flag2) {
                GameMain.enqueueMessage(((String) (obj)));
            }
            // Random encounter. It needs at least killCycleLimit frames since the last roll,
            // passes with about 1 in monsterId, and is recorded even when "kill" is not sent.
            if (imagecodec.monsterId > 0 &&
                    GameMain.frameCount - ImageCodec.killCycleOffset >
                    ImageCodec.killCycleLimit &&
                    GameMain.random.nextInt() % imagecodec.monsterId == 0 && !flag2) {
                ImageCodec.killCycleOffset = GameMain.frameCount;
                if (GameMain.loadingProgress < 0) {
                    GameMain.enqueueMessage("kill");
                }
            }
        }
    }

    /**
     * a, b, c and d set the facings used for directions 1, 6, 2 and 5.
     */
    private void setDirectionFrom(char c) {
        if (c == 'a') {
            facing = 2;
        } else if (c == 'b') {
            facing = 0;
        } else if (c == 'c') {
            facing = 4;
        } else {
            facing = 6;
        }
    }

    /**
     * Keys 1/5 give 1, 2/6 give 6, 3/7 give 2 and 4/8 give 5.
     */
    private static int directionFromKey(int i) {
        if (i % 4 == 1) {
            return 1;
        }
        if (i % 4 == 2) {
            return 6;
        }
        return i % 4 != 3 ? 5 : 2;
    }

    /**
     * Example: "ab;[x1]Go;[~y]Back" gives options a and b, then "|[npc id x1]Go|[~npc id y]Back".
     */
    public final String buildText() {
        if (scriptText == null) {
            return pickPageMessage();
        }
        if (scriptText.startsWith("<pmg")) {
            return scriptText;
        }
        if (scriptText.startsWith("x")) {
            return "x";
        }
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer("<menu(g:a)>{.")).append(spriteCode);
        stringbuffer.append("|32}");
        stringbuffer.append(lines[0]);

        int i;
        // Before the first ';' each character names one option, from 'a' to 'r'. Any other
        // character makes the result null.
        if ((i = scriptText.indexOf(";")) < 0) {
            i = scriptText.length();
        }
        for (int j = 0; j < i;) {
            char c;
            if ((c = scriptText.charAt(j)) < 'a' || c >= 's') {
                return null;
            }
            stringbuffer.append("|[npc ");
            stringbuffer.append(npcId);
            stringbuffer.append(" ");
            stringbuffer.append(c);
            stringbuffer.append("]");
            String s;
            if ((s = GameMain.getTempSetting((new StringBuffer()).append("").
                    append(c).toString())) == null || s.equals("")) {
                // With no temporary setting for the letter, the label comes from sceneNames, which
                // must cover index 17 ('r').
                s = GameMain.sceneNames[c - 97];
            }
            stringbuffer.append(s);
            j++;
        }

        if (i < scriptText.length()) {
            while (i >= 0) {
                int k = scriptText.indexOf("[", i);
                int l = scriptText.indexOf("]", i);
                // the next entry starts at a ";[" separator
                for (i = scriptText.indexOf(";", i + 1); !scriptText.startsWith(";[", i) && i > 0;
                        i = scriptText.indexOf(";", i + 1)) {
                }
                String s1;
                if ((s1 = scriptText.substring(k + 1, l)).charAt(0) == '~') {
                    stringbuffer.append("|[~npc ");
                    s1 = s1.substring(1);
                } else {
                    stringbuffer.append("|[npc ");
                }
                stringbuffer.append(npcId);
                stringbuffer.append(" ");
                stringbuffer.append(s1);
                stringbuffer.append("]");
                if (i > 0) {
                    stringbuffer.append(scriptText.substring(l + 1, i));
                } else {
                    stringbuffer.append(scriptText.substring(l + 1));
                }
            }
        }
        return stringbuffer.toString();
    }

    public final void parseLines(String s, int i) {
        byte byte0 = 2;
        if (i >= 1000) {
            byte0 = 1;
        }
        int j;
        if ((j = s.indexOf("\u001f")) != -1) {
            parseSegments(s.substring(j + 1));
            s = s.substring(0, j);
        } else {
            segments = null;
        }
        lines = new String[byte0];
        lineColors = new int[byte0];
        lineWidths = new int[byte0];
        int k = 0;
        for (GameMain.instance.setTokens(s, 0, "\u001d"); (s = GameMain.instance.nextToken()) !=
                null; k++) {
            lines[k] = s;
            int l;
            if ((l = s.indexOf("\u001e")) > 0) {
                lines[k] = s.substring(0, l);
                lineColors[k] = Integer.parseInt(s.substring(l + 1), 16);
            } else {
                lineColors[k] = 0xffffff;
            }
            lineWidths[k] = GameMain.font.stringWidth(lines[k]);
            if (k + 1 >= byte0) {
                break;
            }
        }

    }

    public static void loadPageMessages(String s) {
        if (pageMessages == null) {
            pageMessages = new Vector();
        }
        pageMessages.removeAllElements();
        if (s.charAt(10) != '<') {
            return;
        }
        for (GameMain.instance.setTokens(s, 10, "\u001f"); (s = GameMain.instance.nextToken()) !=
                null;) {
            pageMessages.addElement(s);
        }

    }

    private String pickPageMessage() {
        String s;
        if (pageMessages == null) {
            s = "<pmg>\u6211\u6B63\u5728\u601D\u8003\u95EE\u9898\uFF0C\u4F60\u53BB\u627E\u522B\u4EBA\u5427\u3002";
        } else if (pageMessages.size() == 0) {
            s = "<pmg>\u6211\u6B63\u5728\u601D\u8003\u95EE\u9898\uFF0C\u4F60\u53BB\u627E\u522B\u4EBA\u5427\u3002";
        } else {
            // Rotates through messages by frame count.
            s = (String) pageMessages.elementAt(GameMain.frameCount %
                    pageMessages.size());
        }
        int j = s.indexOf(">");
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(s.substring(0, j));
        stringbuffer.append((new StringBuffer()).append("(t:l)(w)>{.").append(
                spriteCode).append("|32}").append(lines[0]).append("\u001d").
                toString());
        stringbuffer.append(s.substring(j + 1));
        return stringbuffer.toString();
    }

    public final void parseSegments(String s) {
        segments = new MarkupText[2];
        int i = 0;
        int j = 0;
        // The shared style flags are reset, so an earlier text's style does not leak in. Each
        // formatMarkup call returns where the next segment starts.
        MarkupText.charStyleActive = false;
        MarkupText.gradientActive = false;
        for (; i < s.length() && j < 2; j++) {
            segments[j] = new MarkupText();
            i = segments[j].formatMarkup(s, i, GameMain.emptyTextWidth * 4, ';', 'u');
        }

    }
}
