package defpackage;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen implements Widget {
    // Layout
    public int cellSize, originX, originY, minCol, minRow, maxCol, maxRow, mapAreaHeight, defaultCellSize;

    // Nodes/edges
    public byte[] nodeData, edgeData; // nodeData: per node [col,row,colour,flags,idHigh,idLow]
    public int nodeCount;
    public String[] nodeNames;
    public String nodeIcons;
    public String[] nodeNotes;  // per-node description/note shown in tooltip dialog
    public String title, mapName;
    public static Image markerIcon;

    // Selection state
    public int currentNode, startNode, endNode; // selected node and start/end nodes

    // UI
    public int[] palette = {16777215, 447400, 11134740, 15678762, 15987469, 12632256, 16220418};
    public MenuPage overlay;
    public int[] markers;
    public boolean readOnly, showNames;
    public Dialog tooltip;
    public int lastNodeIndex;

    public MapScreen() {
        // -1 means no start or end node.
        startNode = endNode = -1;
        nodeIcons = null;
        lastNodeIndex = -1;
        showNames = true;
    }

    /**
     * Loads a map from an encoded map string.
     * Parses the map header (title, node grid, edges, markers) and the body
     * (start/end ids, map name, flags, node icons), updates the map history,
     * builds the node and edge arrays, then opens the map viewer.
     *
     * @param mapSpec encoded map string
     * @return true on success, false if the map is not found in the history
     */
    public final boolean loadMap(String mapSpec) {
        // For example, screenHeight 320 with fontHeight 16 gives 292 pixels of map area.
        mapAreaHeight = GameMain.screenHeight - GameMain.fontHeight - 12;
        defaultCellSize = GameMain.fontHeight * 8 / 3;
        boolean skipHistory = false;

        // A 0x15 prefix skips the history handling
        if (mapSpec.charAt(0) == '\u0015') {
            skipHistory = true;
            mapSpec = mapSpec.substring(1);
        }

        // The spec must contain 0x16. Otherwise headerEnd is -1 and substring throws
        // StringIndexOutOfBoundsException.
        int headerEnd = mapSpec.indexOf("\u0016"); // 0x16 = header/body separator
        String mapHeader = mapSpec.substring(0, headerEnd);
        String nodeBody = mapSpec.substring(headerEnd + 1);

        // Handle map history: pairs of (key, header)
        int keyEnd = mapHeader.indexOf("\u0017"); // 0x17 = key/header separator
        if (!skipHistory) {
            if (keyEnd >= 0) { // header comes with a key: store it
                if (GameMain.mapHeaders.size() >= 20) { // limit history size
                    // Pairs are stored as key then header, so 20 entries hold 10 maps. Index 1 is
                    // removed before index 0 because removing 0 first would shift the header down
                    // into slot 0.
                    GameMain.mapHeaders.removeElementAt(1); // drop the oldest header
                    GameMain.mapHeaders.removeElementAt(0); // drop the oldest key
                }
                boolean replaced = false;
                for (int pos = 0; pos < GameMain.mapHeaders.size(); pos += 2) {
                    if (GameMain.mapHeaders.elementAt(pos).equals(mapHeader.substring(0, keyEnd))) { // replace stored header
                        mapHeader = mapHeader.substring(keyEnd + 1);
                        GameMain.mapHeaders.setElementAt(mapHeader, pos + 1);
                        replaced = true;
                        break;
                    }
                }
                if (!replaced) { // key not stored yet
                    GameMain.mapHeaders.addElement(mapHeader.substring(0, keyEnd));
                    mapHeader = mapHeader.substring(keyEnd + 1);
                    GameMain.mapHeaders.addElement(mapHeader);
                }
            } else { // header is only a key: look it up
                int i = GameMain.mapHeaders.size() - 2;
                for (; i >= 0; i -= 2) {
                    if (mapHeader.equals(GameMain.mapHeaders.elementAt(i))) {
                        String key = (String) GameMain.mapHeaders.elementAt(i);
                        mapHeader = (String) GameMain.mapHeaders.elementAt(i + 1);
                        // The first removal shifts the header into index i, so removing i twice
                        // drops the whole pair.
                        GameMain.mapHeaders.removeElementAt(i); // remove key
                        GameMain.mapHeaders.removeElementAt(i); // remove header
                        // move the pair to the end as the most recent entry
                        GameMain.mapHeaders.addElement(key);
                        GameMain.mapHeaders.addElement(mapHeader);
                        break;
                    }
                }
                // The loop leaves i at a negative value only when no key matched, since the break
                // keeps i at the match.
                if (i < 0) { // map not found
                    GameMain.enqueueMessage("mps e " + mapHeader);
                    return false;
                }
            }
        }
        // Header: title|grid|edges|markers
        GameMain.instance.setTokens(mapHeader, 0, "|");
        String mapTitle = GameMain.instance.nextToken();
        String mapGridData = GameMain.instance.nextToken();
        String edgeSpec = GameMain.instance.nextToken();
        String markerSpec = GameMain.instance.nextToken();
        // Body: startId|endId|mapName|flag|nodeIcons|markers override
        GameMain.instance.setTokens(nodeBody, 0, "|");
        int startId = Integer.parseInt(GameMain.instance.nextToken());
        int endId = Integer.parseInt(GameMain.instance.nextToken());
        mapName = GameMain.instance.nextToken();
        String token;
        // nextToken returns null when the body has fewer tokens, so a missing flag means not
        // read-only.
        if ((token = GameMain.instance.nextToken()) != null && token.equals("s")) {
            readOnly = true;
        } else {
            readOnly = false;
        }
        nodeIcons = GameMain.instance.nextToken();
        // A non-empty sixth body token overrides the header's marker list.
        if ((token = GameMain.instance.nextToken()) != null && !"".equals(token)) {
            markerSpec = token;
        }
        // Store title
        title = mapTitle;

        // Grid data: "nodeCount(hex),node,node,..."
        // each node: col,row,colour,flags as hex digits, id as 4 hex digits, then name[$note]
        GameMain.instance.setTokens(mapGridData, 0, ",");
        // The count is hex, e.g. "1a" gives 26 nodes and 156 bytes of nodeData.
        nodeCount = Integer.parseInt(GameMain.instance.nextToken(), 16);
        nodeData = new byte[nodeCount * 6];
        nodeNames = new String[nodeCount];
        // One byte per hex digit, four per edge. paint draws length / 4 edges, so a trailing
        // partial group is ignored.
        edgeData = new byte[edgeSpec.length()];
        nodeNotes = new String[nodeCount];

        String node;
        int idx = 0;
        // The number of node tokens must not exceed nodeCount, because idx steps 6 bytes per token
        // into an array of nodeCount * 6.
        for (; (node = GameMain.instance.nextToken()) != null; idx += 6) {
            for (int j = 0; j < 4; j++) {
                // Each of the first four characters is a single hex digit, so col, row, colour and
                // flags are each 0..15.
                nodeData[idx + j] = (byte) Integer.parseInt(String.valueOf(node.charAt(j)), 16);
            }
            nodeData[idx + 4] = (byte) Integer.parseInt(node.substring(4, 6), 16);
            nodeData[idx + 5] = (byte) Integer.parseInt(node.substring(6, 8), 16);
            // 65535 means no start/end node
            int nodeId;
            // Bytes are signed, so both halves are masked with 0xff. For example, "01f4" gives
            // 0x01 and 0xF4 (stored as -12), which combine to 500. If several nodes share the id,
            // the last one wins.
            if ((nodeId = (nodeData[idx + 5] & 0xff) + ((nodeData[idx + 4] & 0xff) << 8)) == startId
                && startId != 65535) {
                startNode = idx / 6;
            }
            if (nodeId == endId && endId != 65535) {
                endNode = idx / 6;
            }
            int dollarPos;
            String note;
            if ((dollarPos = node.indexOf("$")) != -1) {
                nodeNames[idx / 6] = node.substring(8, dollarPos);
                note = node.substring(dollarPos + 1);
            } else {
                nodeNames[idx / 6] = node.substring(8);
                note = "\u6ca1\u6709\u76f8\u5173\u4fe1\u606f"; // 没有相关信息 "No related info"
            }
            nodeNotes[idx / 6] = note;
        }

        // Edges: one hex digit per value, 4 values (x1,y1,x2,y2) per edge
        for (int i = 0; i < edgeSpec.length(); i++) {
            edgeData[i] = (byte) Integer.parseInt(String.valueOf(edgeSpec.charAt(i)), 16);
        }
        // The cursor starts on the end node if there is one, otherwise on the start node.
        if (endNode != -1) {
            currentNode = endNode;
        } else if (startNode != -1) {
            currentNode = startNode;
        }

        // Calculate scaling
        computeLayout();

        if (markerIcon == null) {
            markerIcon = GameMain.loadImage("mp"); // map pins
        }

        // Replace any previous map page
        if (GameMain.controller.pilotPage != null) {
            GameMain.controller.pageStack.removeElement(GameMain.controller.pilotPage);
        }

        // Item markers
        if (markerSpec != null && !"".equals(markerSpec)) // has item markers
        {
            GameMain.instance.setTokens(markerSpec, 0, "&");
            // There is one slot per node in node order. A name not found in itemNames gives -1.
            // There must be at most nodeCount tokens, and slots past the last token stay 0.
            markers = new int[nodeCount];
            int j = 0;
            while ((token = GameMain.instance.nextToken()) != null) {
                markers[j] = -1;
                for (int k = 0; k < GameMain.itemNames.length; k++) {
                    if (token.equals(GameMain.itemNames[k])) {
                        markers[j] = k;
                        break;
                    }
                }
                j++;
            }
        }
        // Registering as pilotPage lets the next load or the right soft key remove this page.
        GameMain.controller.pilotPage = this;
        GameMain.controller.pageStack.addElement(this);
        GameMain.loadingProgress = -1;
        return true;
    }

    /**
     * Handles key input: left/right steps through the node list with
     * wrap-around, up/down jumps to the nearest node in another row, '*'
     * toggles the note tooltip, fire or the left soft key opens the option
     * panel and the right soft key closes the map.
     *
     * @param k key code
     * @return -1000
     */
    public final int handleKey(int k) {
        // While the option panel is open it receives the keys, so the map ignores them.
        if (k == -1000 || overlay != null) {
            return -1000;
        }
        int keyAction;
        if ((keyAction = k != -1000 ? GameMain.instance.getGameAction(k) : -1000) == Canvas.LEFT) {
            // Left - previous node, wrapping to end of list
            currentNode--;
            if (currentNode < 0) {
                // For example, with 10 nodes, left from node 0 goes to node 9.
                currentNode = nodeCount - 1;
            }
        } else if (keyAction == Canvas.RIGHT) {
            // next node, wrapping to start of list
            currentNode++;
            if (currentNode > nodeCount - 1) {
                currentNode = 0;
            }
        } else if (keyAction == Canvas.UP)
        {
            moveToNeighbor(true);
        } else if (keyAction == Canvas.DOWN)
        {
            moveToNeighbor(false);
        } else if (k == Canvas.KEY_STAR) // Toggle note tooltip
        {
            showNames = !showNames;
        } else if (k == -7) { // Right soft key - close the map
            if (overlay != null) {
                GameMain.controller.pageStack.removeElement(overlay);
            }
            GameMain.controller.pageStack.removeElement(this);
            GameMain.controller.pilotPage = null;
        } else if (keyAction == Canvas.FIRE // Fire or left soft key - open option panel
                   || k == -6) {
            if (overlay != null) {
                GameMain.controller.pageStack.removeElement(overlay);
            }
            overlay = GameMain.controller.addOptionPanel(GameMain.controller.pilotMenuText, true);
            return -1000;
        }
        return -1000;
    }

    /**
     * Processes a vector of pending events; string entries are passed to
     * {@link #handleEvent(String)} and removed once handled.
     *
     * @param v list of events to process
     * @return the first negative result, or 0
     */
    public final byte getType(Vector v) {
        int i = 0;
        while (i < v.size()) {
            Object eventKey = v.elementAt(i);
            byte handled = 0; // 0=continue, positive=handled, negative=stop
            // Array entries are skipped and left in the vector.
            if (!eventKey.getClass().isArray()) {
                handled = handleEvent((String) eventKey);
            }
            // The entry is removed without advancing i, because the next entry shifts into slot i.
            // handleEvent only returns 1, so every string entry is removed and the loop never
            // stops early.
            if (handled != 0) {
                // The handler may have shrunk the vector, so the size is checked before removing.
                if (v.size() > i) {
                    v.removeElementAt(i);
                }
                if (handled < 0) {
                    return handled;
                }
                continue;
            }
            i++;
        }
        return 0;
    }

    /**
     * Handles a single map command string (e.g. "map move") for the
     * selected node and enqueues the matching message.
     *
     * @param event command string starting with "map "
     * @return always 1
     */
    public final byte handleEvent(String event) {
        // This check must come before the generic "map " branch, because "map move" also starts
        // with "map ".
        if (event.startsWith("map move")) {
            // The flags byte is compared as a whole value here, not as a bit.
            if (nodeData[currentNode * 6 + 3] == 5) { // 5 - undiscovered
                GameMain.pendingLines.addElement("<pmg>\u90a3\u4e2a\u5730\u65b9\u60a8\u5c1a\u672a\u63a2\u7d22\uff0c\u8bf7\u63a2\u7d22\u8fc7\u518d\u8bd5\u3002"); // 那个地方您尚未探索，请探索过再试。
            } else {
                int nodeId = ((nodeData[currentNode * 6 + 4] & 0xff) << 8) + (nodeData[currentNode * 6 + 5] & 0xff);
                // Message form is "~<event> <mapName> <id>", e.g. "~map move world 500".
                GameMain.enqueueMessage("~" + event + " " + mapName + " " + nodeId);
                // Only maps other than "world" add a scene transition.
                if (!mapName.equals("world")) {
                    GameMain.controller.pageStack.addElement(new SceneTransition(1));
                }
            }
        } else if (event.startsWith("map ") && !event.endsWith(" ?")) {
            int nodeId = ((nodeData[currentNode * 6 + 4] & 0xff) << 8) + (nodeData[currentNode * 6 + 5] & 0xff);
            GameMain.enqueueMessage("~" + event + " " + mapName + " " + nodeId);
        }
        // Clearing the overlay lets handleKey accept map input again.
        overlay = null;
        return 1;
    }

    /**
     * Calculates the cell size so the node grid fits within the
     * available screen area, and centres the grid.
     *
     * @return true if scaling succeeded, false if the scale is too small to display
     */
    private boolean computeLayout() {
        // 100 is above any coordinate, since coordinates are single hex digits (0..15).
        minCol = 100;
        maxCol = 0;
        minRow = 100;
        maxRow = 0;
        for (int i = 0; i < nodeCount; i++) {
            if (minCol > nodeData[i * 6]) {
                minCol = nodeData[i * 6];
            }
            if (maxCol < nodeData[i * 6]) {
                maxCol = nodeData[i * 6];
            }
            if (minRow > nodeData[i * 6 + 1]) {
                minRow = nodeData[i * 6 + 1];
            }
            if (maxRow < nodeData[i * 6 + 1]) {
                maxRow = nodeData[i * 6 + 1];
            }
        }
        // Calculate the cell size so it will fit in the screen
        int scrCols = maxCol - minCol + 1;
        int scrRows = maxRow - minRow + 1;
        // The cell is the smaller of the width and height fits, capped at 24. For example, a
        // screen width of 240 with 10 columns gives 24.
        cellSize = GameMain.screenWidth / scrCols;
        if (cellSize > mapAreaHeight / scrRows) {
            cellSize = mapAreaHeight / scrRows;
        }
        cellSize = cellSize <= 24 ? cellSize : 24;
        // Below 5 pixels the default size is used and the origin is not recomputed, so originX and
        // originY keep their previous values.
        if (cellSize < 5) {
            cellSize = defaultCellSize;
            return false;
        }
        // centre the grid on screen
        originX = GameMain.screenWidth / 2 - (scrCols * cellSize) / 2;
        originY = (GameMain.screenHeight - GameMain.fontHeight) / 2 - (scrRows * cellSize) / 2;
        return true;
    }

    /**
     * Moves the selection to the closest node in another row, scanning the
     * node list in the given direction. Used for up/down navigation;
     * wraps around at the top and bottom rows.
     *
     * @param goUp true to move up, false to move down
     */
    private void moveToNeighbor(boolean goUp) {
        // Pressing up on the top row wraps to the last node, and pressing down on the bottom row
        // wraps to the first.
        if ((nodeData[currentNode * 6 + 1]) == minRow && goUp) {
            currentNode = nodeCount - 1;
            return;
        }
        if ((nodeData[currentNode * 6 + 1]) == maxRow && !goUp) {
            currentNode = 0;
            return;
        }
        int[] dist = new int[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            // squared distance to the current node
            dist[i] = (nodeData[i * 6] - nodeData[currentNode * 6]) * (nodeData[i * 6] - nodeData[currentNode * 6])
                      + (nodeData[i * 6 + 1] - nodeData[currentNode * 6 + 1])
                      * (nodeData[i * 6 + 1] - nodeData[currentNode * 6 + 1]);
        }
        // Squared distances are at most 15*15 + 15*15 = 450, so 10000 is larger than any real
        // distance.
        int minDist = 10000;
        int nextNode = currentNode;
        // If no node in another row lies in the scan direction, the selection falls to node 0.
        int matchedNode = 0;
        // Only nodes after (down) or before (up) the current one in list order are considered. The
        // scan stops at either end.
        while ((nextNode += goUp ? -1 : 1) >= 0 && nextNode < nodeCount) {
            // The strict comparison keeps the first node found among equal distances.
            if (minDist > dist[nextNode] && nodeData[nextNode * 6 + 1] != nodeData[currentNode * 6 + 1]) {
                matchedNode = nextNode;
                minDist = dist[nextNode];
            }
        }
        currentNode = matchedNode;
    }

    /**
     * Draws one 16x16 icon from the map pin strip at the given position.
     *
     * @param g        graphics context
     * @param x        screen x position
     * @param y        screen y position
     * @param frame    icon index in the strip
     */
    private static void drawMarker(Graphics g, int x, int y, int frame) {
        // The clip limits drawing to one 16-pixel frame, and the strip is shifted left so frame n
        // lands at x. Callers reset the clip afterwards.
        g.setClip(x, y, 16, 16);
        g.drawImage(markerIcon, x - (frame * 16), y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints the map screen: background, edges, node squares, node icons,
     * item markers, cursor, start/end markers, title, node name, soft-key
     * bar and the note tooltip.
     *
     * @param g graphics context
     */
    public final void paint(Graphics g) {
        GameMain.instance.drawTiledBackground(g, "tou5", 0, 0, GameMain.screenWidth, GameMain.screenHeight);
        // paint the edges
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        g.setColor(16777215);
        for (int i = 0; i < edgeData.length / 4; i++) {
            // The offset moves line ends into the node square. For example, a cell size of 24
            // gives 8.
            int spacing = (cellSize / 3);
            int sx = (edgeData[i * 4] - minCol) * cellSize + spacing;
            int sy = (edgeData[i * 4 + 1] - minRow) * cellSize + spacing;

            int ex = (edgeData[i * 4 + 2] - minCol) * cellSize + spacing;
            int ey = (edgeData[i * 4 + 3] - minRow) * cellSize + spacing;

            g.drawLine(originX + sx, originY + sy, originX + ex, originY + ey);
        }
        // draw the nodes
        for (int j = 0; j < nodeCount; j++) {
            int slotX = (nodeData[j * 6] - minCol) * cellSize + originX; // slot top-left
            int slotY = (nodeData[j * 6 + 1] - minRow) * cellSize + originY; // slot left-top
            // coloured square for nodes without an item marker
            if (!readOnly && (markers == null || markers[j] == -1)) {
                // Flag bit 2 overrides the palette colour.
                if ((nodeData[j * 6 + 3] & 4) > 0) { // flag bit 2: grey
                    g.setColor(12632256);
                } else {
                    // The low nibble indexes a 7-entry palette, so colour values must be 0..6.
                    g.setColor(palette[nodeData[j * 6 + 2] & 0xf]);
                }
                g.fillRect(slotX, slotY, (cellSize * 3) / 4, (cellSize * 3) / 4);
                g.setColor(0);
                g.drawRect(slotX, slotY, (cellSize * 3) / 4, (cellSize * 3) / 4);
            }
            // flag bit 0: pin icon 1
            if ((nodeData[j * 6 + 3] & 1) > 0) {
                drawMarker(g, slotX + cellSize / 2, slotY + cellSize / 2, 1);
                g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            }
            // item markers
            if (markers != null)
            {
                GameMain.instance.drawItemSlot(g, slotX, slotY, markers[j], slotX + 1, GameMain.screenWidth);
                g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            }
            // per-node digit icons: two chars per node, '?' is skipped, 'n' ends
            if (nodeIcons != null && !"".equals(nodeIcons)) {
                // nodeIcons must hold at least two characters per node.
                String iconCode = nodeIcons.substring(j * 2, j * 2 + 2);
                for (int i = 0; i < iconCode.length() && iconCode.charAt(i) != 'n'; i++) {
                    if (iconCode.charAt(i) != '?') {
                        // Each character other than '?' and 'n' must be a decimal digit, or
                        // parseInt throws. With two characters, icons are placed at slotX + 4 and
                        // slotX + 11.
                        GameMain.instance.drawTinyIcon(g, slotX + 18 - (iconCode.length() * 7) + i * 7, slotY + 8, Integer.parseInt("" + iconCode.charAt(i)));
                    }
                }
            }
        }
        // Draw the blinking cursor
        int posx = (nodeData[currentNode * 6] - minCol) * cellSize + originX;
        int posy = (nodeData[currentNode * 6 + 1] - minRow) * cellSize + originY;
        // The cursor is shown in 3 of every 5 frames.
        if ((GameMain.frameCount % 5) < 3) {
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            // double border
            g.setColor(10551200);
            // For example, a cell size of 24 gives an 18-pixel square and a 22-pixel frame at -2,
            // leaving a 2-pixel gap around the square.
            int cursorRect = (cellSize * 3) / 4 + 4;
            g.drawRect(posx - 2, posy - 2, cursorRect, cursorRect);
            g.drawRect(posx - 3, posy - 3, cursorRect + 2, cursorRect + 2);
        }

        // Draw the start/end markers
        if (startNode >= 0) // there is a start node
        {
            int stx = (nodeData[startNode * 6] - minCol) * cellSize + originX;
            int sty = (nodeData[startNode * 6 + 1] - minRow) * cellSize + originY;
            drawMarker(g, stx + (cellSize / 4) - 12, sty + cellSize / 2, 0);
        }
        if (endNode >= 0) // there is an end node
        {
            int edx = (nodeData[endNode * 6] - minCol) * cellSize + originX;
            int edy = (nodeData[endNode * 6 + 1] - minRow) * cellSize + originY;
            drawMarker(g, edx + cellSize / 2 - 12, edy + cellSize / 2 - 8, 2);
        }
        // Draw the header title
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        g.setColor(0);
        // A black copy one pixel down and right acts as a shadow under the white text.
        g.drawString(title, 1, 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(16777215);
        g.drawString(title, 0, 0, Graphics.LEFT | Graphics.TOP);

        // Draw the selected node's name at the bottom
        int titleW = GameMain.font.stringWidth(nodeNames[currentNode]);
        int titleX = (GameMain.screenWidth - titleW) / 2;
        int titleY = GameMain.screenHeight - GameMain.fontHeight - 2;
        g.setColor(0);
        g.drawString(nodeNames[currentNode], titleX, titleY + 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(16777215);
        g.drawString(nodeNames[currentNode], titleX, titleY, Graphics.LEFT | Graphics.TOP);

        // Draw the footer commands
        if (overlay == null) {
            GameMain.leftIconIndex = -100;
            GameMain.rightIconIndex = -100;
            GameMain.instance.drawSoftLabels(g, "\u9009\u62e9", "\u9000\u51fa", false); // 选择(sel), 退出(exit)
        }
        if (!readOnly) {
            drawMarker(g, GameMain.screenWidth - 24, 8, 4);
        }
        // Rebuild the note tooltip when the selection changes
        if (lastNodeIndex != currentNode) {
            tooltip = new Dialog();
            tooltip.width = GameMain.screenWidth - 14;
            tooltip.appendText(nodeNotes[currentNode], '0', tooltip.width);
            tooltip.kind = 0;
            tooltip.x = 7;
            lastNodeIndex = currentNode;
        }
        // Show the tooltip at the bottom for nodes in the upper half, else at the top
        if (tooltip != null && showNames) {
            // For example, with rows 0..9 the midpoint is 4, so rows 0..4 show the tooltip at the
            // bottom.
            if ((nodeData[currentNode * 6 + 1]) <= (minRow + maxRow) / 2) {
                tooltip.scrollY = GameMain.screenHeight - 28 - tooltip.totalHeight;
                tooltip.viewBottom = GameMain.screenHeight - 28;
            } else {
                tooltip.scrollY = 20;
                tooltip.viewBottom = tooltip.scrollY + tooltip.totalHeight;
            }
            tooltip.paint(g);
        }
    }

    /**
     * Handles a pointer event on the map: soft-key taps, selecting a node,
     * and opening the option panel on a second tap or a long press.
     *
     * @param point touch point, or null when checking a held press
     * @return null if the event was consumed, otherwise point
     */
    public final int[] handlePointer(int[] point) {
        // Soft keys are checked first so taps on the key bar never select a node.
        if (point != null && GameMain.inLeftSoftKey(point)) {
            handleKey(-6);
            return null;
        }
        if (point != null && GameMain.inRightSoftKey(point)) {
            handleKey(-7);
            return null;
        }
        for (int i = 0; i < nodeCount; i++) {
            int slotX = (nodeData[i * 6] - minCol) * cellSize + originX; // slot top-left
            int slotY = (nodeData[i * 6 + 1] - minRow) * cellSize + originY; // slot left-top
            if (point != null) { // tap
                // The hit box is a fixed 18x18 regardless of cellSize.
                if (GameMain.inRect(point, slotX, slotY, 18, 18)) {
                    // The first tap selects a node, and a second tap on the same node opens the
                    // option panel.
                    if (currentNode != i) {
                        currentNode = i;
                    } else {
                        if (overlay != null) {
                            GameMain.controller.pageStack.removeElement(overlay);
                        }
                        overlay = GameMain.controller.addOptionPanel(GameMain.controller.pilotMenuText, true);
                        // Sending -6 into the new panel triggers its left soft key action.
                        overlay.handleKey(-6);// second tap on the selected node
                    }
                    return null;
                }
            } else if (GameMain.dragPos != null && GameMain.inRect(GameMain.dragPos, slotX, slotY, 18, 18)) {
                if (GameMain.pointerHold > 7) { // long press
                    if (overlay != null) {
                        GameMain.controller.pageStack.removeElement(overlay);
                    }
                    overlay = GameMain.controller.addOptionPanel(GameMain.controller.pilotMenuText, true);
                    overlay.handleKey(-6);
                    // Clearing dragPos makes a long press fire only once.
                    GameMain.dragPos = null;
                    return null;
                }
            }
        }
        return point != null && GameMain.handleMenuTap(this) ? null : point;
    }
}
