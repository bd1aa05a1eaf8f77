/*
 * Holds one map or combat actor's state and, in static members, a two-level sprite cache.
 * loadEntry looks a code up in recentEntries, then asks GameMain.loadSprite, then builds a
 * SpriteSheet from the raw bytes that storeBytes keeps in dataCache; only when all of these miss
 * does it queue a request message and record it in requestedName. For each actor, processCommands
 * runs one queued command character per call once mapX/mapY equal xOffset/yOffset. moveTo turns
 * the actor's facing or shifts xOffset/yOffset by two along tile flags, queuing messages for the
 * player. buildText, parseLines and parseSegments turn scriptText and name text into menu markup
 * and display lines.
 */
package defpackage;

import java.util.Vector;

public final class ButtonFactory {

    /**
     * Sheets with the most recently used last: findRecentEntry moves a hit to the end, and
     * rememberEntry evicts from the front once 30 are held.
     */
    public static Vector recentEntries = new Vector();
    /**
     * Base code of the single outstanding byte request; while it is non-null, loadEntry sends no
     * further request.
     */
    public static String requestedName;
    // name/bytes pairs, most recently used last
    public static Vector dataCache;
    public String mountCode;
    public int pendingAction;
    /**
     * Filled by loadPageMessages; pickPageMessage chooses one by frame count.
     */
    public static Vector pageMessages;
    public String spriteCode;
    public short npcId;
    public int spriteHeight;
    public int spriteIndex;
    /**
     * Set to 0, 2, 4 or 6 from the direction; processCommands lowers an odd value to the even one
     * below once the actor is at rest.
     */
    public byte facing;
    /**
     * Null when the text given to parseLines has no 0x1f markup section.
     */
    public MarkupText[] segments = null;
    public int lineCount;
    public int mountLift = -1000;
    public int lastSeed = -1000;
    /**
     * Parallel arrays sized by parseLines: the text, pixel width and RGB colour of each name line.
     */
    public String[] lines;
    public int[] lineWidths;
    public int[] lineColors;
    public int columnIndex;
    public int rowIndex;
    /**
     * mapX/mapY hold the coordinates the last move started from, and xOffset/yOffset hold where it
     * is headed. A cell is two units wide, so columnIndex is mapX / 2.
     */
    public int mapX;
    public int mapY;
    public int xOffset;
    public int yOffset;
    public boolean active;
    /**
     * One character per command: 'a'..'d' turn, '1'..'8' move; processCommands removes the head as
     * it runs it.
     */
    public String commandQueue;
    public String scriptText;
    public boolean dirty;
    /**
     * Direction codes: 1 and 6 move y by -2 and +2, and 2 and 5 move x by -2 and +2.
     */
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

    /**
     * The first construction creates the shared dataCache that storeBytes and copyCachedBytes use.
     */
    public ButtonFactory() {
        if (dataCache == null) {
            dataCache = new Vector();
        }
    }

    /**
     * Returns null on every miss, so callers must retry on later frames until storeBytes has
     * supplied the bytes.
     */
    public static SpriteSheet loadEntry(String code) {
        if (code != null && code.length() > 0) {
            String baseCode = code;
            // A code that exactly matches the outstanding request returns null at once, without
            // touching either cache.
            if (requestedName != null && code.equals(requestedName)) {
                return null;
            }
            // Names listed in PacketStream.missingSprites load entry "60" instead, so "60" itself
            // must never be listed or this recurses without end.
            for (int i = 0; i < PacketStream.missingSprites.size(); i++) {
                if (code.equals(PacketStream.missingSprites.elementAt(i))) {
                    return loadEntry("60");
                }
            }

            SpriteSheet sheet = null;
            if ((sheet = findRecentEntry(code)) != null) {
                return sheet;
            }
            if ((sheet = GameMain.loadSprite(code)) != null) {
                rememberEntry(code, sheet);
                return sheet;
            }
            // Any final character from 'A' upward marks a variant: "12B" reads the bytes stored
            // for "12", but the sheet is cached under "12B".
            if (code.charAt(code.length() - 1) >= 'A') {
                baseCode = code.substring(0, code.length() - 1);
            }
            byte bytes[];
            if ((bytes = copyCachedBytes(baseCode)) != null) {
                SpriteSheet loaded = new SpriteSheet(bytes, code);
                rememberEntry(code, loaded);
                return loaded;
            }
            // A variant whose base is already being requested waits as well.
            if (baseCode.equals(requestedName)) {
                return null;
            }
            // Only one byte request is outstanding at a time. Other misses return null without
            // asking until requestedName changes.
            if (requestedName == null) {
                // In CombatView demo mode a miss is never requested.
                if (GameMain.activeScreen instanceof CombatView &&
                        CombatView.isDemoMode) {
                    return null;
                }
                requestedName = baseCode;
                GameMain.messages.addElement("#ch 60 " + baseCode);
            }
        }
        return null;
    }

    /**
     * Storing the bytes of a name already present replaces them in place; a new name is appended
     * as a pair. Either way, "#chs " and the cached names are then queued. The names are
     * comma-separated: with {a, b} held, storing "c" sends "a,b,c", and storing "a" sends "a,b,"
     * with a trailing comma.
     */
    public static void storeBytes(String name, byte bytes[]) {
        if (dataCache == null) {
            dataCache = new Vector();
        }
        // At 30 pairs the oldest pair is dropped before the search, so a name that was oldest
        // comes back as a new pair at the end. Index 1 goes before index 0; the reverse order
        // would take the first name and then the second pair's name.
        if (dataCache.size() >= 60) {
            dataCache.removeElementAt(1);
            dataCache.removeElementAt(0);
        }
        StringBuffer names = new StringBuffer();
        boolean found = false;
        for (int i = 0; i < dataCache.size(); i += 2) {
            String cachedName;
            if ((cachedName = (String) dataCache.elementAt(i)).equals(name)) {
                found = true;
                dataCache.setElementAt(bytes, i + 1);
            }
            names.append(cachedName);
            names.append(",");
        }

        if (!found) {
            dataCache.addElement(name);
            dataCache.addElement(bytes);
            names.append(name);
        }
        GameMain.enqueueMessage("#chs " + names.toString());
    }

    /**
     * Searches only name slots, newest pair first. A hit is moved to the end to keep the
     * most-recent-last order. A fresh copy is returned, so changes to it do not reach the cached
     * array.
     */
    private static byte[] copyCachedBytes(String name) {
        if (dataCache == null) {
            return null;
        }
        byte copy[] = null;
        for (int i = dataCache.size() - 2; i >= 0; i -= 2) {
            if (name.equals(dataCache.elementAt(i))) {
                byte cached[] = (byte[]) dataCache.elementAt(i + 1);
                String cachedName = (String) dataCache.elementAt(i);
                dataCache.removeElementAt(i + 1);
                dataCache.removeElementAt(i);
                dataCache.addElement(cachedName);
                dataCache.addElement(cached);
                copy = new byte[cached.length];
                System.arraycopy(cached, 0, copy, 0, cached.length);
                break;
            }
        }

        return copy;
    }

    /**
     * A linear match on sheet.code; a hit is moved to the end of the list.
     */
    private static SpriteSheet findRecentEntry(String code) {
        if (recentEntries == null) {
            return null;
        }
        for (int i = 0; i < recentEntries.size(); i++) {
            SpriteSheet sheet = (SpriteSheet) recentEntries.elementAt(i);
            if (code.equals(sheet.code)) {
                recentEntries.removeElementAt(i);
                recentEntries.addElement(sheet);
                return sheet;
            }
        }

        return null;
    }

    /**
     * Above 20 entries, it drops the first sheet whose lastUsed is more than 100 frames old, if
     * one exists. At 30 or more entries it also drops the oldest. For example, 25 sheets all used
     * within 100 frames lose none, and the new sheet makes 26. An entry with the same code is
     * replaced; otherwise the sheet is appended.
     */
    private static void rememberEntry(String code, SpriteSheet sheet) {
        if (recentEntries == null) {
            recentEntries = new Vector();
        }
        if (recentEntries.size() > 20) {
            for (int i = 0; i < recentEntries.size(); i++) {
                if (GameMain.frameCount - ((SpriteSheet) recentEntries.elementAt(i)).lastUsed >
                        100L) {
                    recentEntries.removeElementAt(i);
                    break;
                }
            }

        }
        if (recentEntries.size() >= 30) {
            recentEntries.removeElementAt(0);
        }
        boolean replaced = false;
        for (int j = 0; j < recentEntries.size(); j++) {
            SpriteSheet entry = (SpriteSheet) recentEntries.elementAt(j);
            if (code.equals(entry.code)) {
                replaced = true;
                recentEntries.setElementAt(sheet, j);
            }
        }

        if (!replaced) {
            recentEntries.addElement(sheet);
        }
        System.gc();
    }

    /**
     * Returns 2 while commands remain or the actor has not reached xOffset/yOffset, and 0 when
     * idle. A command is taken only at rest, and only its character is consumed, even if moveTo
     * just turned.
     */
    public final int processCommands(ImageCodec imagecodec) {
        if (commandQueue != null && commandQueue.length() > 0) {
            if (mapX == xOffset && mapY == yOffset) {
                char command = commandQueue.charAt(0);
                String turnKey = null;
                switch (command) {
                    case 'a':
                        turnKey = "7";
                        break;

                    case 'b':
                        turnKey = "10";
                        break;

                    case 'c':
                        turnKey = "13";
                        break;

                    case 'd':
                        turnKey = "16";
                        break;
                }
                // The player also reports a turn command; this message is the same one moveTo
                // sends for the matching direction.
                if (turnKey != null && npcId == imagecodec.playerId) {
                    GameMain.enqueueMessage("#" + turnKey);
                }
                if (command >= 'a' && command <= 'd') {
                    setDirectionFrom(command);
                } else if (command >= '5' && command <= '8') {
                    if (npcId == imagecodec.playerId) {
                        if (GameMain.storyRunning) {
                            moveTo(directionFromKey(command - '0'), imagecodec, true, true, false);
                        } else {
                            moveTo(directionFromKey(command - '0'), imagecodec, true, true, true);
                        }
                    } else {
                        moveTo(directionFromKey(command - '0'), imagecodec, false, true, true);
                    }
                } else if (command >= '1' && command <= '4') {
                    if (npcId == imagecodec.playerId) {
                        moveTo(directionFromKey(command - '0'), imagecodec, true, true, false);
                    } else {
                        moveTo(directionFromKey(command - '0'), imagecodec, false, true, false);
                    }
                }
                commandQueue = commandQueue.substring(1);
            }
            return 2;
        }
        if (mapX == xOffset && mapY == yOffset) {
            // For example, facing 3 becomes 2 once the actor has stopped.
            if (facing % 2 == 1) {
                facing--;
            }
            return 0;
        } else {
            return 2;
        }
    }

    /**
     * Starts each move by snapping mapX/mapY to the current target and clamping the cell indices
     * into the map. It then turns only, or tries a one-cell step whose outcome is stored in
     * xOffset/yOffset.
     */
    public final void moveTo(int newDirection, ImageCodec imagecodec, boolean byPlayer,
            boolean stepAfterTurn, boolean scripted) {
        previousDirection = direction;
        direction = newDirection;
        mapX = xOffset;
        mapY = yOffset;
        columnIndex = (byte) (mapX / 2);
        rowIndex = (byte) (mapY / 2);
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
        if (!scripted && direction != previousDirection) {
            // Facing per direction: 1 gives 2, 6 gives 0, 2 gives 4 and 5 gives 6, the same pairs
            // setDirectionFrom uses for 'a'..'d'.
            if (direction == 1) {
                facing = 2;
            } else if (direction == 6) {
                facing = 0;
            } else if (direction == 2) {
                facing = 4;
            } else if (direction == 5) {
                facing = 6;
            }
            if (byPlayer) {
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
            // Only a call with both byPlayer and stepAfterTurn set goes on to step in the same
            // call. Every other call stops after the turn.
            if (!stepAfterTurn || !byPlayer) {
                return;
            }
        }
        // Index of byte 3 of the current cell's 4-byte record; a column neighbour is 4 away and a
        // row neighbour mapCols * 4 away.
        int cell = (rowIndex * imagecodec.mapCols + columnIndex) * 4 + 3;

        int tileWord;
        // For the player, a tile word above 2000 not ending in 0 (for example 2013, but not 2010)
        // stops the step. A SceneTransition is pushed unless blockedNotice contains the word.
        if (byPlayer && (tileWord = imagecodec.findTileWord(mapX, mapY, direction)) > 2000 &&
                tileWord % 10 != 0) {
            // While inputLocked stays set, further blocked attempts queue nothing.
            if (!GameMain.inputLocked) {
                GameMain.inputLocked = true;
                GameMain.enqueueMessage("t l " + tileWord);
                if (ImageCodec.blockedNotice == null ||
                        ImageCodec.blockedNotice.indexOf("" + tileWord) ==
                        -1) {
                    GameMain.controller.pageStack.addElement(new SceneTransition(1));
                }
            }
            // Words from 4000 to 19999 also drop the pending map data and key.
            if (tileWord >= 4000 && tileWord < 20000) {
                GameMain.pendingMapData = null;
                GameMain.pendingMapKey = null;
            }
            return;
        }
        // Each direction first needs the entry bit of the target neighbour: 4 going left, 2 right,
        // 8 up, 1 down. Failing that, bit 0x10 of the current tile allows a slide toward lower
        // coordinates and 0x20 toward higher ones, each also needing the slide target's entry bit.
        String step = null;
        if (direction == 2) {
            // At the map edge nothing moves, but the direction has already been recorded.
            if (columnIndex == 0) {
                return;
            }
            // When tryInteract on the target cell returns true, the step is replaced by that
            // interaction.
            if (byPlayer && imagecodec.tryInteract(mapX - 2, mapY)) {
                return;
            }
            if ((imagecodec.tileData[cell - 4] & 4) > 0) {
                xOffset -= 2;
                step = "#3";
            }
            if (step == null && (imagecodec.tileData[cell] & 0x10) > 0 &&
                    rowIndex > 0 &&
                    (imagecodec.tileData[cell - imagecodec.mapCols * 4] & 8) > 0) {
                yOffset -= 2;
                step = "#11";
            }
            if (step == null && (imagecodec.tileData[cell] & 0x20) > 0 &&
                    rowIndex < imagecodec.mapRows - 1 &&
                    (imagecodec.tileData[cell + imagecodec.mapCols * 4] & 1) > 0) {
                yOffset += 2;
                step = "#12";
            }
        } else if (direction == 5) {
            if (columnIndex == imagecodec.mapCols - 1) {
                return;
            }
            if (byPlayer && imagecodec.tryInteract(mapX + 2, mapY)) {
                return;
            }
            if ((imagecodec.tileData[cell + 4] & 2) > 0) {
                xOffset += 2;
                step = "#4";
            }
            if (step == null && (imagecodec.tileData[cell] & 0x10) > 0 &&
                    rowIndex > 0 &&
                    (imagecodec.tileData[cell - imagecodec.mapCols * 4] & 8) > 0) {
                yOffset -= 2;
                step = "#14";
            }
            if (step == null && (imagecodec.tileData[cell] & 0x20) > 0 &&
                    rowIndex < imagecodec.mapRows - 1 &&
                    (imagecodec.tileData[cell + imagecodec.mapCols * 4] & 1) > 0) {
                yOffset += 2;
                step = "#15";
            }
        } else if (direction == 1) {
            if (rowIndex == 0) {
                return;
            }
            if (byPlayer && imagecodec.tryInteract(mapX, mapY - 2)) {
                return;
            }
            if ((imagecodec.tileData[cell - imagecodec.mapCols * 4] & 8) > 0) {
                yOffset -= 2;
                step = "#1";
            }
            if (step == null && (imagecodec.tileData[cell] & 0x10) > 0 &&
                    columnIndex > 0 &&
                    (imagecodec.tileData[cell - 4] & 4) > 0) {
                xOffset -= 2;
                step = "#5";
            }
            if (step == null && (imagecodec.tileData[cell] & 0x20) > 0 &&
                    columnIndex < imagecodec.mapCols - 1 &&
                    (imagecodec.tileData[cell + 4] & 2) > 0) {
                xOffset += 2;
                step = "#6";
            }
        } else if (direction == 6) {
            if (rowIndex == imagecodec.mapRows - 1) {
                return;
            }
            if (byPlayer && imagecodec.tryInteract(mapX, mapY + 2)) {
                return;
            }
            if ((imagecodec.tileData[cell + imagecodec.mapCols * 4] & 1) > 0) {
                yOffset += 2;
                step = "#2";
            }
            if (step == null && (imagecodec.tileData[cell] & 0x10) > 0 &&
                    columnIndex > 0 &&
                    (imagecodec.tileData[cell - 4] & 4) > 0) {
                xOffset -= 2;
                step = "#8";
            }
            if (step == null && (imagecodec.tileData[cell] & 0x20) > 0 &&
                    columnIndex < imagecodec.mapCols - 1 &&
                    (imagecodec.tileData[cell + 4] & 2) > 0) {
                xOffset += 2;
                step = "#9";
            }
        }
        if (byPlayer) {
            // A blocked step leaves step null, so nothing is queued.
            if (step != null && !scripted) {
                GameMain.enqueueMessage(step);
            }
            // The random test passes with roughly 1 in monsterId odds, and only after
            // killCycleLimit frames since the last hit. A pass restarts the window even when
            // loadingProgress suppresses the message.
            if (imagecodec.monsterId > 0 &&
                    GameMain.frameCount - ImageCodec.killCycleOffset >
                    ImageCodec.killCycleLimit &&
                    GameMain.random.nextInt() % imagecodec.monsterId == 0 && !scripted) {
                ImageCodec.killCycleOffset = GameMain.frameCount;
                if (GameMain.loadingProgress < 0) {
                    GameMain.enqueueMessage("kill");
                }
            }
        }
    }

    /**
     * Any character other than 'a', 'b' or 'c' gives 6; processCommands only calls this with
     * 'a'..'d'.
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
     * Keys 1 and 5 give 1, keys 2 and 6 give 6, keys 3 and 7 give 2, and keys 4 and 8 give 5; for
     * example, '7' gives 7 % 4 = 3, which is direction 2.
     */
    private static int directionFromKey(int key) {
        if (key % 4 == 1) {
            return 1;
        }
        if (key % 4 == 2) {
            return 6;
        }
        return key % 4 != 3 ? 5 : 2;
    }

    /**
     * Null scriptText gives a page message, a "<pmg" text is returned as is, and an "x" prefix
     * yields "x". Otherwise a menu is built: "ab;[go]Go" with npcId 7 gives
     * "<menu(g:a)>{.S|32}N|[npc 7 a]A|[npc 7 b]B|[npc 7 go]Go". Here S is spriteCode, N is
     * lines[0], and A and B are the option labels.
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
        StringBuffer menu;
        (menu = new StringBuffer("<menu(g:a)>{.")).append(spriteCode);
        menu.append("|32}");
        menu.append(lines[0]);

        int pos;
        if ((pos = scriptText.indexOf(";")) < 0) {
            pos = scriptText.length();
        }
        for (int j = 0; j < pos;) {
            char option;
            // Option letters run from 'a' to 'r', indexing sceneNames 0..17; any other letter
            // makes the whole result null.
            if ((option = scriptText.charAt(j)) < 'a' || option >= 's') {
                return null;
            }
            menu.append("|[npc ");
            menu.append(npcId);
            menu.append(" ");
            menu.append(option);
            menu.append("]");
            String label;
            // A non-empty temp setting named by the letter overrides the scene name.
            if ((label = GameMain.getTempSetting("" + option)) == null || label.equals("")) {
                label = GameMain.sceneNames[option - 'a'];
            }
            menu.append(label);
            j++;
        }

        if (pos < scriptText.length()) {
            while (pos >= 0) {
                int open = scriptText.indexOf("[", pos);
                int close = scriptText.indexOf("]", pos);
                // the next entry starts at a ";[" separator
                for (pos = scriptText.indexOf(";", pos + 1); !scriptText.startsWith(";[", pos) && pos > 0;
                        pos = scriptText.indexOf(";", pos + 1)) {
                }
                String target;
                if ((target = scriptText.substring(open + 1, close)).charAt(0) == '~') {
                    menu.append("|[~npc ");
                    target = target.substring(1);
                } else {
                    menu.append("|[npc ");
                }
                menu.append(npcId);
                menu.append(" ");
                menu.append(target);
                menu.append("]");
                // An entry's text runs to the next ";[", so a ';' inside a label stays part of it.
                if (pos > 0) {
                    menu.append(scriptText.substring(close + 1, pos));
                } else {
                    menu.append(scriptText.substring(close + 1));
                }
            }
        }
        return menu.toString();
    }

    public final void parseLines(String text, int code) {
        byte maxLines = 2;
        if (code >= 1000) {
            maxLines = 1;
        }
        int markupStart;
        if ((markupStart = text.indexOf("\u001f")) != -1) {
            parseSegments(text.substring(markupStart + 1));
            text = text.substring(0, markupStart);
        } else {
            segments = null;
        }
        lines = new String[maxLines];
        lineColors = new int[maxLines];
        lineWidths = new int[maxLines];
        int line = 0;
        for (GameMain.instance.setTokens(text, 0, "\u001d"); (text = GameMain.instance.nextToken()) !=
                null; line++) {
            lines[line] = text;
            int colorStart;
            if ((colorStart = text.indexOf("\u001e")) > 0) {
                lines[line] = text.substring(0, colorStart);
                lineColors[line] = Integer.parseInt(text.substring(colorStart + 1), 16);
            } else {
                lineColors[line] = 0xffffff;
            }
            lineWidths[line] = GameMain.font.stringWidth(lines[line]);
            // Extra 0x1d pieces beyond maxLines are ignored.
            if (line + 1 >= maxLines) {
                break;
            }
        }

    }

    /**
     * Clears the list on every call. Messages are kept only when the character at index 10 is '<';
     * they are then split on 0x1f from there on. Text shorter than 11 characters throws
     * StringIndexOutOfBoundsException after the clear.
     */
    public static void loadPageMessages(String text) {
        if (pageMessages == null) {
            pageMessages = new Vector();
        }
        pageMessages.removeAllElements();
        if (text.charAt(10) != '<') {
            return;
        }
        for (GameMain.instance.setTokens(text, 10, "\u001f"); (text = GameMain.instance.nextToken()) !=
                null;) {
            pageMessages.addElement(text);
        }

    }

    private String pickPageMessage() {
        String message;
        if (pageMessages == null) {
            message = "<pmg>\u6211\u6B63\u5728\u601D\u8003\u95EE\u9898\uFF0C\u4F60\u53BB\u627E\u522B\u4EBA\u5427\u3002";
        } else if (pageMessages.size() == 0) {
            message = "<pmg>\u6211\u6B63\u5728\u601D\u8003\u95EE\u9898\uFF0C\u4F60\u53BB\u627E\u522B\u4EBA\u5427\u3002";
        } else {
            message = (String) pageMessages.elementAt(GameMain.frameCount %
                    pageMessages.size());
        }
        int tagEnd = message.indexOf(">");
        StringBuffer result = new StringBuffer();
        result.append(message.substring(0, tagEnd));
        result.append("(t:l)(w)>{." + spriteCode + "|32}" + lines[0] + "\u001d");
        result.append(message.substring(tagEnd + 1));
        return result.toString();
    }

    /**
     * Resets MarkupText's static style flags so earlier text cannot carry over. Up to two segments
     * are then formatted, each resuming at the position the previous formatMarkup returned, with
     * width wideCharWidth * 4.
     */
    public final void parseSegments(String text) {
        segments = new MarkupText[2];
        int pos = 0;
        int j = 0;
        MarkupText.charStyleActive = false;
        MarkupText.gradientActive = false;
        for (; pos < text.length() && j < 2; j++) {
            segments[j] = new MarkupText();
            pos = segments[j].formatMarkup(text, pos, GameMain.wideCharWidth * 4, ';', 'u');
        }

    }
}
