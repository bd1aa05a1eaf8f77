/*
 * Turns text lines from the server into game actions and draws the overlays that sit above the
 * active screen. getType walks a batch of incoming lines and passes each string to processCommand,
 * which matches its prefix, then changes GameMain state or settings, or pushes a widget onto
 * pageStack. handleKey and handlePointer deal with the star and pound keys first, then pass input
 * to the top widget on pageStack. paint must run once per frame, because the ticker, bubble, title
 * countdown and timer counters each advance by one step per paint call. The static chatMessages
 * and channelList are shared and are replaced every time a CommandHandler is built.
 */
package defpackage;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Acts as a Widget so it can sit in the draw and input chain, and it keeps its own stack of child
 * widgets.
 */
public final class CommandHandler implements Widget {

    /**
     * Horizontal offset of the current bubble; it becomes negative while a bubble wider than the
     * screen scrolls left.
     */
    public int bubbleX;
    /**
     * Bubble state: 0 to 12 counts frames of holding still, -1 means scrolling, and -10 down to
     * -20 counts frames until removal.
     */
    public int bubbleAnim;
    public static ChatMessages chatMessages;
    public ScrollText scrollText;
    /**
     * Counts painted frames while the ticker shows; the oldest ticker line is dropped when it
     * reaches 30 and then again each time it passes 39.
     */
    public int tickerTicks;
    public boolean tickerActive;

    /**
     * A single reusable page for "<qmsg" lines; showMenu pushes it only when it is not already on
     * the stack.
     */
    public RichTextList textPage;
    /**
     * Stack of modal widgets. The last element gets input, and only the top two are painted.
     */
    public Vector pageStack;
    /**
     * Timer in tenths of a second, read as paint calls; -1 hides the timer icon.
     */
    private int countdownTicks = -1;
    public static ChannelMenu channelList;
    /**
     * Chat overlay phase cycled by advanceChannel: 0 none, 1 channel list on the stack, 2 private
     * chat open.
     */
    public byte phase;
    /**
     * Seconds appended to the title; lowered once every 10 frames while above zero.
     */
    public int countdown;
    public String title;
    /**
     * Set by the "<enter>" line; it gates the unread icon and the pound-key reply shortcut.
     */
    public boolean netReady;
    public MapScreen pilotPage;
    public String pilotMenuText;
    public MarkupText currentBubble;
    public int bubbleY;
    /**
     * Keeps a second Dialog from opening; in this class only the "<ua>finish" branch clears it.
     */
    public boolean dialogOpen;
    public int titleColor;
    /**
     * Queue of MarkupText bubbles waiting to show; queueMessage caps it at 10 by dropping the
     * oldest.
     */
    public Vector pendingMessages;
    public SellMenu sellPanel;
    /**
     * Three host entries from an "<autoConn>" line, or null when that line was too short.
     */
    public String[] autoConnectHosts = null;

    /**
     * Each construction replaces the static chatMessages and channelList, so any earlier instance
     * loses its shared chat state.
     */
    public CommandHandler() {
        pageStack = new Vector();
        channelList = new ChannelMenu();
        scrollText = new ScrollText();
        textPage = new RichTextList();
        pendingMessages = new Vector();
        chatMessages = new ChatMessages();
        chatMessages.buildMenu();
        titleColor = 0xffffff;
    }

    /**
     * Returns -1000 when the key is used here or by the top widget; any other return is a key for
     * the caller to handle.
     */
    public final int handleKey(int key) {
        // Star toggles pilot map names when a map page exists; otherwise it cycles viewState,
        // except in CombatView, where the key falls through and is returned.
        if (key == Canvas.KEY_STAR && !(GameMain.activeScreen instanceof LoginMenu)) {
            if (pilotPage != null) {
                pilotPage.showNames = !pilotPage.showNames;
                return -1000;
            }
            if (GameMain.activeScreen instanceof CombatView) {
            } else {
                int modes = 2;
                String starKey;
                // The stored value must be a decimal count of view modes. With 2, viewState
                // toggles between 0 and 2; with 3, it cycles 0, 1, 2, 0.
                if ((starKey = GameMain.getSetting("setStarKey")) != null) {
                    modes = Integer.parseInt(starKey);
                }
                if (modes == 2) {
                    if (GameMain.viewState > 0) {
                        GameMain.viewState = 0;
                    } else {
                        GameMain.viewState = 2;
                    }
                } else {
                    GameMain.viewState++;
                    if (GameMain.viewState >= modes) {
                        GameMain.viewState = 0;
                    }
                }
                return -1000;
            }
        } else {
            // Pound is always used, even while input is locked, so it never reaches the top
            // widget.
            if (key == Canvas.KEY_POUND && !(GameMain.activeScreen instanceof LoginMenu)) {
                if (!GameMain.inputLocked)
                    if (chatMessages.unreadTotal > 0 && netReady && this.phase == 0 && chatMessages.state == 0) {
                        chatMessages.replyPending = true;
                        chatMessages.buildMenu();
                        GameMain.pendingLines.addElement((new StringBuffer()).append("<imAcc ").append(chatMessages.lastUnreadName).append(" look").toString());
                    } else if (chatMessages.state != 2) {
                        advanceChannel();
                        chatMessages.replyPending = false;
                    } else {
                        this.phase = 0;
                        chatMessages.state = 0;
                        chatMessages.clearCurrent();
                        chatMessages.replyPending = false;
                    }
                return -1000;
            }
            // The top widget's return value replaces key, so a remapped key is what gets returned.
            if (pageStack.size() > 0 && (key = ((Widget) pageStack.lastElement()).handleKey(key)) == -1000)
                return -1000;
        }
        return key;
    }

    public final int[] handlePointer(int point[]) {
        // In the channel list phase, a tap in the 40x30 box at x 0, y screenHeight+30 acts like
        // pressing 7.
        if (point != null && this.phase == 1)
            if (GameMain.inRect(point, 0, GameMain.screenHeight + 30, 40, 30))
                handleKey(Canvas.KEY_NUM7);
        // The top widget uses the pointer, and null tells the caller that it was handled.
        if (pageStack.size() > 0) {
            ((Widget) pageStack.lastElement()).handlePointer(point);
            return null;
        }
        return point;
    }

    public final void paint(Graphics g) {
        // Ticker: 30 frames after it starts, the oldest line is dropped, then the second 10 frames
        // later, and then one every 9 frames, because the counter resets to 31 after passing 39.
        if (tickerActive && scrollText.items.size() > 0) {
            if (tickerTicks == 30 || tickerTicks > 39) {
                if (tickerTicks > 39)
                    tickerTicks = 31;
                scrollText.items.removeElementAt(0);
                int i = 0;
                // Sums the heights of up to four lines so that they end at the screen bottom;
                // three lines of height 20 give offsetY = screenHeight - 60.
                for (int j = 0; j < (scrollText.items.size() <= 4 ? scrollText.items.size() : 4); j++)
                    i += ((MarkupText) scrollText.items.elementAt(j)).lineHeight;

                scrollText.offsetY = GameMain.screenHeight - i;
            }
            if (scrollText.items.size() == 0) {
                tickerTicks = 0;
                tickerActive = false;
            } else {
                scrollText.paint(g);
            }
            tickerTicks++;
        }
        // Paints only indexes size-2 and up. If a widget removes itself during paint, l is stepped
        // back so the widget that moved into that slot is still painted.
        if (pageStack.size() > 0) {
            int count = pageStack.size();
            for (int l = 0; l < pageStack.size(); l++)
                if (l >= pageStack.size() - 2) {
                    ((Widget) pageStack.elementAt(l)).paint(g);
                    if (count > pageStack.size()) {
                        l--;
                        count = pageStack.size();
                    }
                }
        }
        // Starts the next queued bubble above the top edge (bubbleY = -lineHeight) so that it
        // slides down 2 pixels per frame.
        if (pendingMessages.size() > 0 && currentBubble == null) {
            currentBubble = (MarkupText) pendingMessages.elementAt(0);
            pendingMessages.removeElementAt(0);
            bubbleAnim = 0;
            bubbleY = -currentBubble.lineHeight;
            bubbleX = 0;
        }
        if (currentBubble != null) {
            if (bubbleY < 0) {
                bubbleY += 2;
            } else if (bubbleAnim >= 0) {
                bubbleAnim++;
                if (bubbleAnim > 12)
                    bubbleAnim = -1;
            }
            // A bubble wider than the screen scrolls left 8 pixels per frame until its right edge
            // fits.
            if (bubbleAnim == -1)
                if (bubbleX + currentBubble.lineWidth > GameMain.screenWidth)
                    bubbleX -= 8;
                else
                    bubbleAnim = -20;
            // The background strip is drawn first so the text sits on top of it.
            GameMain.instance.drawTiledBackground(g, "tou5", 0, bubbleY, GameMain.screenWidth, currentBubble.lineHeight);
            currentBubble.drawText(g, 0xffffff, bubbleX, bubbleY, false);
            // A bubble that already fits when the hold ends is set to -20 above and is removed in
            // the same frame. One that had to scroll is set to -10 below and lingers 11 more
            // frames.
            if (bubbleAnim <= -10) {
                bubbleAnim--;
                if (bubbleAnim < -20)
                    currentBubble = null;
            } else if (bubbleAnim < 0 && bubbleX + currentBubble.lineWidth <= GameMain.screenWidth)
                bubbleAnim = -10;
        }
        if (pageStack.size() == 0) {
            // Title and unread icon are drawn only with no page open, and are shifted down by the
            // bubble's height when a bubble shows.
            int top = currentBubble != null ? currentBubble.lineHeight : 0;
            if (title != null) {
                if (countdown > 0) {
                    // Each text is drawn twice, black at a one-pixel offset and then in
                    // titleColor, to give a shadow.
                    GameMain.drawColoredText(g, 1, top + 1, (new StringBuffer()).append(title).append("").append(countdown).append("").toString(), 0, Graphics.TOP | Graphics.LEFT);
                    GameMain.drawColoredText(g, 0, top, (new StringBuffer()).append(title).append("").append(countdown).append("").toString(), titleColor, Graphics.TOP | Graphics.LEFT);
                    if (GameMain.frameCount % 10 == 0)
                        countdown--;
                } else {
                    GameMain.drawColoredText(g, 1, top + 1, title, 0, Graphics.TOP | Graphics.LEFT);
                    GameMain.drawColoredText(g, 0, top, title, titleColor, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            // The unread icon alternates between two icons every 4 frames.
            if (chatMessages.unreadTotal > 0 && netReady && !(GameMain.activeScreen instanceof LoginMenu))
                if (GameMain.frameCount % 8 > 3)
                    GameMain.instance.drawIcon(g, GameMain.screenWidth - 20, top, 23, false);
                else
                    GameMain.instance.drawIcon(g, GameMain.screenWidth - 20, top, 42, false);
        }
        if (countdownTicks >= 0) {
            // The icon swings on a 60-frame cycle: at f = frameCount % 60, f 0 gives x =
            // screenWidth-124, f 30 gives screenWidth-64, and f 45 gives screenWidth-94.
            int iconX = GameMain.frameCount % 60 - 30 <= 0 ? (GameMain.screenWidth - 64 - 60) + GameMain.frameCount % 60 * 2 : GameMain.screenWidth - 64 - (GameMain.frameCount % 60 - 30) * 2;
            int iconDy = GameMain.frameCount % 6 - 3;
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            g.drawImage(GameMain.loadImage("deplugin"), iconX, 30 + iconDy, Graphics.TOP | Graphics.LEFT);
            int seconds;
            int minutes;
            // Ten ticks make a shown second. countdownTicks 1250 gives 125 seconds, drawn as 2 and
            // 5.
            if ((minutes = (seconds = countdownTicks / 10) / 60) > 0)
                GameMain.instance.drawNumber(g, iconX - 1, 70 + iconDy, (new StringBuffer()).append("").append(minutes).toString(), 2, 2);
            GameMain.instance.drawNumber(g, iconX + 31, 70 + iconDy, (new StringBuffer()).append("").append(seconds % 60).toString(), 2, 2);
            countdownTicks--;
        }
    }

    /**
     * Processes lines in order. A result of 0 leaves the line in place, any nonzero result removes
     * it, and a negative result also stops the batch and is returned. For results 1, 0, -1 on a,
     * b, c, a is removed, b stays, c is removed and -1 is returned with later lines untouched.
     */
    public final byte getType(Vector lines) {
        int i = 0;
        do {
            if (i >= lines.size())
                break;
            Object line = lines.elementAt(i);
            byte result = 0;
            // Array elements are not commands; they are skipped and left in the vector.
            if (!line.getClass().isArray())
                result = processCommand((String) line);
            if (result == 0) {
                i++;
                continue;
            }
            if (lines.size() > i)
                lines.removeElementAt(i);
            if (result >= 0)
                continue;
            return result;
        } while (true);
        return 0;
    }

    /**
     * Returns 1 when the line is handled, 0 to keep it queued for a later batch, and -1 to stop
     * the batch after it. Prefixes are tested in this order, so the first match wins.
     */
    public final byte processCommand(String s) {
        if (NetworkSelector.active && NetworkSelector.handleServerReply(s) != 0)
            return 1;
        // Clears MarkupText's static style flags so that no style carries over from a previous
        // line into parsing this one.
        MarkupText.gradientActive = false;
        MarkupText.charStyleActive = false;
        if (s.startsWith("chn")) {
            // Digits at indexes 3 and 4 give the channel and the action: "chn31" opens channel 3
            // and "chn32" closes it. Any other action digit changes nothing, but the state is
            // still re-saved.
            int channel = s.charAt(3) - 48;
            int state;
            if ((state = s.charAt(4) - 48) == 1) {
                GameMain.channelOpen[channel] = true;
            } else if (state == 2) {
                GameMain.channelOpen[channel] = false;
            }
            GameMain.putTempSetting("channelSet", GameMain.describeChannels());
            GameMain.enqueueMessage("\u001cchannelSet");
            GameMain.saveChannels();
            return 1;
        }
        if (s.startsWith("fmode")) {
            int mode = s.charAt(5) - 48;
            int state;
            if ((state = s.charAt(6) - 48) == 1) {
                GameMain.modeEnabled[mode] = true;
            } else if (state == 2) {
                GameMain.modeEnabled[mode] = false;
            }
            GameMain.putTempSetting("fModeSet", GameMain.instance.describeModes());
            GameMain.enqueueMessage("\u001cfModeSet");
            GameMain.saveModes();
            return 1;
        }
        // "<r>" and "<a>" lines return 0, so getType keeps them in the queue.
        if (s.startsWith("<r>")) {
            return 0;
        }
        if (s.startsWith("<a>")) {
            return 0;
        }
        if (s.startsWith("map ")) {
            if (pilotPage == null) {
                return 1;
            } else {
                return pilotPage.handleEvent(s);
            }
        }
        if (s.startsWith("<msg")) {
            processMessage(s);
            return 1;
        }
        if (s.startsWith("<cnt>")) {
            GameMain.loadingProgress = -1;
            GameMain.inputLocked = false;
            return 1;
        }
        if (s.startsWith("<pmg")) {
            // While input is locked or images are pending, it returns 0 so the panel is retried on
            // a later batch.
            if (!GameMain.inputLocked && ImageCodec.waitCount <= 0) {
                GameMain.loadingProgress = -1;
                GameMain.inputLocked = false;
                return addSimplePanel(s);
            }
            return 0;
        }
        if (s.startsWith("<qmsg")) {
            GameMain.loadingProgress = -1;
            showMenu(textPage, s, true);
            return 1;
        }
        if (s.startsWith("<lucky")) {
            GameMain.loadingProgress = -1;
            loadLucky(s);
            return 1;
        }
        if (s.startsWith("<menu")) {
            GameMain.loadingProgress = -1;
            GameMain.inputLocked = false;
            addOptionPanel(s, true);
            return 1;
        }
        if (s.startsWith("<mission")) {
            ChatMenuHandler mission;
            (mission = new ChatMenuHandler()).parseTags(s);
            pageStack.addElement(mission);
            return 1;
        }
        if (s.startsWith("<addp")) {
            addPointsPage(s);
            return 1;
        }
        if (s.startsWith("<sell")) {
            sellPanel = new SellMenu();
            // An optional "(g:...)" group right after "<sell" is kept with its parentheses:
            // "<sell(g:7)>..." gives "(g:7)".
            if (s.startsWith("(g:", 5)) {
                sellPanel.menuParam = s.substring(5, s.indexOf(")", 5) + 1);
            } else {
                sellPanel.menuParam = "";
            }
            sellPanel.openMenu(s);
            return 1;
        }
        if (s.startsWith("<pop")) {
            GameMain.popState(null, s.charAt(5));
            return 1;
        }
        if (s.startsWith("<input")) {
            GameMain.loadingProgress = -1;
            (new RichInputForm()).loadTemplate(s);
            return 1;
        }
        if (s.startsWith("<smg")) {
            queueMessage(s, '1', true);
            return 1;
        }
        if (s.startsWith("<pilot>")) {
            // Subcommands start at index 7, and the menu text starts after "menu:" at index 12.
            if (s.startsWith("delete", 7)) {
                pageStack.removeElement(pilotPage);
                pilotPage = null;
            } else if (s.startsWith("menu:", 7)) {
                pilotMenuText = s.substring(12);
            }
            return 1;
        }
        if (s.startsWith("<title")) {
            // Text after the first '>' is the title, with an optional hex color after "|#":
            // "<title>Arena|#ff0000" gives "Arena" in 0xff0000.
            title = s.substring(s.indexOf(">") + 1);
            int bar;
            if ((bar = title.indexOf("|#")) > 0) {
                titleColor = Integer.parseInt(title.substring(bar + 2), 16);
                title = title.substring(0, bar);
            } else {
                titleColor = 0xffffff;
            }
            return 1;
        }
        if (s.startsWith("<countdown>")) {
            countdown = Integer.parseInt(s.substring(11));
            return 1;
        }
        if (s.startsWith("<table(cells:")) {
            GridMenu grid;
            if ((grid = new GridMenu()).parseLayout(s)) {
                pageStack.addElement(grid);
            }
            return 1;
        }
        if (s.startsWith("<note>")) {
            GameMain.noteLines.removeAllElements();
            // noteLines is always cleared; it is refilled only when at least two characters follow
            // "<note>", split on '|'.
            if (s.length() >= 8) {
                GameMain.instance.setTokens(s, 6, "|");
                String note;
                while ((note = GameMain.instance.nextToken()) != null)
                    GameMain.noteLines.addElement(note);
                GameMain.noteLines.trimToSize();
            }
            return 1;
        }
        if (s.startsWith("<cid>")) {
            GameMain.sessionId = s.substring(5);
            GameMain.sessionKey = 0;
            // The key is the sum of the id's character codes, so "ab" gives 97 + 98 = 195.
            for (int j = 0; j < GameMain.sessionId.length(); j++)
                GameMain.sessionKey += GameMain.sessionId.charAt(j);

            return 1;
        }
        if (s.startsWith("<login")) {
            // The format is "<login>CITY" or "<login>CITY|SUFFIX"; the bar must come after the tag
            // for the suffix to be split off.
            String suffix = null;
            int bar;
            int start = s.indexOf('>') + 1;
            if ((bar = s.indexOf('|', start)) > 0) {
                suffix = s.substring(bar + 1);
                GameMain.cityId = s.substring(start, bar);
            } else {
                GameMain.cityId = s.substring(start);
            }
            // Closes every page and resets the chat overlay before logging in again.
            if (pageStack.size() > 0) {
                pageStack.removeAllElements();
                SceneTransition.transitionActive = false;
            }
            phase = 0;
            chatMessages.state = 0;
            GameMain.loginSuffix = suffix;
            GameMain.connectCountdown = 200;
            GameMain.login();
            // Returns -1 so no later line in the batch runs against the old session.
            return -1;
        }
        if (s.startsWith("<cover")) {
            GameMain.worker = null;
            title = null;
            System.gc();
            GameMain.activeScreen = new LoginMenu();
            return 1;
        }
        if (s.startsWith("<quitgame")) {
            GameMain.stopped = true;
            return 1;
        }
        if (s.startsWith("<ua>finish")) {
            GameMain.pendingLines.addElement("<r>finish_getua");
            // Pages are cleared only before "<enter>" has arrived.
            if (!netReady) {
                pageStack.removeAllElements();
                dialogOpen = false;
                GameMain.loadingProgress = -1;
            }
            // A "_0" ending also queues "<smg>" and records that the user-agent step finished.
            if (s.endsWith("_0")) {
                GameMain.pendingLines.addElement("<smg>");
                GameMain.putSetting("ua_finish", "yes");
            }
            return -1;
        }
        if (s.startsWith("<jump>timeout")) {
            return 1;
        }
        if (s.startsWith("<photo")) {
            GameMain.loadingProgress = -1;
            (new PhotoUploader()).reset();
            return 1;
        }
        if (s.startsWith("<delc>")) {
            GameMain.removeTempSetting(s.substring(6));
            return 1;
        }
        if (s.startsWith("<closeim>")) {
            chatMessages.state = 0;
            phase = 0;
            return 1;
        }
        if (s.startsWith("<cach")) {
            // This one cached menu line is replaced by a fixed menu of the channel, mode and quit
            // entries.
            if (s.startsWith("<cache>9:<menu"))
                s = "<cache>9:<menu>|[\u001cchannelSet]|[\u001cfModeSet]|[\u001b<quitgame]";
            int colon;
            // The key runs from index 7 to the colon. An 'e' at index 5 (as in "<cache") stores it
            // persistently; any other character there stores it as a temporary setting.
            if ((colon = s.indexOf(':', 7)) > 0) {
                String key = s.substring(7, colon);
                String value = s.substring(colon + 1);
                if ('e' == s.charAt(5))
                    GameMain.putSetting(key, value);
                else
                    GameMain.putTempSetting(key, value);
            } else {
                // With no colon, the name after index 7 is sent as a message with the same prefix
                // used for "channelSet".
                GameMain.enqueueMessage((new StringBuffer()).append("\u001c").append(s.substring(7)).toString());
            }
            return 1;
        }
        if (s.startsWith("<enter>")) {
            // Marks the session as entered, moves to the ImageCodec screen and saves the
            // credentials, line, server and city from this login.
            netReady = true;
            if (!(GameMain.activeScreen instanceof ImageCodec)) {
                GameMain.activeScreen = null;
                GameMain.activeScreen = new ImageCodec();
            }
            // Temporary credentials are saved only when both user and password are present.
            if (GameMain.getTempSetting("usr") != null && GameMain.getTempSetting("pwd") != null) {
                GameMain.putSetting("usr", GameMain.getTempSetting("usr"));
                GameMain.putSetting("pwd", GameMain.getTempSetting("pwd"));
            }
            GameMain.putSetting("line", (new StringBuffer()).append("").append(LoginMenu.lineNo).toString());
            GameMain.putSetting("server", LoginMenu.serverName);
            GameMain.putSetting("cityID", GameMain.cityId);
            GameMain.saveRecords();
            System.gc();
            if ("105".equals(GameMain.getSetting("servertype")))
                GameMain.pendingLines.addElement("<smg>");
            else if ("81".equals(GameMain.getSetting("servertype")))
                GameMain.pendingLines.addElement("<smg>");
            GameMain.enqueueMessage("update menu");
            if (GameMain.loginSuffix != null) GameMain.putSetting("lastID", GameMain.loginSuffix);
            GameMain.saveRecords();
            return -1;
        }
        if (s.startsWith("<newproxy")) {
            GameMain.putSetting("newproxy", s);
            return 1;
        }
        if (s.startsWith("<newacc")) {
            int colon = s.indexOf(":");
            // The account runs from index 8 up to the first ':', and the password is everything
            // after it.
            String account = s.substring(8, colon);
            String password = s.substring(colon + 1);
            GameMain.putSetting("usr", account);
            GameMain.putSetting("pwd", password);
            GameMain.putTempSetting("usr", account);
            GameMain.putTempSetting("pwd", password);
            GameMain.saveRecords();
            return 1;
        }
        if (s.startsWith("<setv>")) {
            if (s.length() > 6)
                GameMain.putSetting("uaver", s.substring(6));
            GameMain.saveRecords();
            return 1;
        }
        if (s.startsWith("<down>")) {
            GameMain.worker = null;
            try {
                // The game stops whether or not the platform accepts the request; a
                // ConnectionNotFoundException is ignored.
                GameMain.midlet.platformRequest(s.substring(6));
            } catch (ConnectionNotFoundException e) {
            }
            GameMain.stopped = true;
            return 1;
        }
        // These branches fall through to the final return 1.
        if (s.startsWith("<netstop")) {
            GameMain.setScreen(GameMain.instance);
            GameMain.worker = null;
            GameMain.loadingProgress = -1;
        } else if (s.startsWith("<sms(")) {
            (new FetchThread(this, s)).start();
        } else if (s.startsWith("<echo>")) {
            if (s.length() > 6) GameMain.enqueueMessage(s.substring(6));
        } else if (s.startsWith("<pisa>")) {
            // A non-numeric value leaves both the field and the setting unchanged.
            try {
                ImageCodec.maxVisibleBubbles = Integer.parseInt(s.substring(6));
                GameMain.putSetting("pisa", (new StringBuffer()).append(ImageCodec.maxVisibleBubbles).append("").toString());
            } catch (NumberFormatException e) {
            }
        } else {
            if (s.startsWith("<rule")) {
                // '0' also drops the worker and title before returning to the login screen.
                if (s.charAt(5) == '0') {
                    GameMain.worker = null;
                    title = null;
                    System.gc();
                    GameMain.activeScreen = new LoginMenu();
                } else {
                    GameMain.activeScreen = new LoginMenu();
                }
                return 1;
            }
            if (s.startsWith("<setting")) {
                // Only digits 0 to 4 at index 8 do anything. 3 opens the network selector, 4
                // queues a menu line, and the rest set networkMode and queue a notice.
                if (s.charAt(8) >= '0' && s.charAt(8) <= '4') {
                    int mode = s.charAt(8) - 48;
                    String netNames[] = {
                        "", "", "", "", ""
                    };
                    if (mode == 3) {
                        NetworkSelector.mode = 3;
                        new NetworkSelector();
                    } else if (mode == 4) {
                        GameMain.pendingLines.addElement("<menu(x:\u001b<setting)>|[0]|[3]");
                    } else {
                        GameMain.networkMode = mode;
                        GameMain.pendingLines.addElement((new StringBuffer()).append("<pmg>").append(netNames[GameMain.networkMode]).append("\uFF0C\u5982\u679C\u6B64\u8FDE\u63A5\u65E0\u6CD5\u8FDB\u5165\u6E38\u620F\uFF0C\u8BF7\u518D\u5C1D\u8BD5\u5176\u4ED6\u8FDE\u63A5\u65B9\u5F0F\u3002").toString());
                    }
                    // networkMode is saved in every accepted case; for 3 and 4 that is its
                    // existing value.
                    GameMain.putSetting("setting", (new StringBuffer()).append("").append(GameMain.networkMode).toString());
                    GameMain.saveRecords();
                }
            } else {
                if (s.startsWith("<im")) {
                    return chatMessages.handleCommand(s);
                }
                if (s.startsWith("sell")) {
                    return sellPanel.handleCommand(s);
                }
                if (s.startsWith("<setStarKey>")) {
                    GameMain.putSetting("setStarKey", s.substring(12));
                    GameMain.saveRecords();
                } else if (s.startsWith("<getua>")) {
                    String url = null;
                    // The net mode digit is at index 7, and a URL starting at index 9 is used only
                    // when the line is longer than 10 characters.
                    if (s.length() > 10) {
                        url = s.substring(9);
                    }
                    sendUserAgent(s.charAt(7) - 48, url);
                } else if (s.startsWith("<fetch>")) {
                    Vector urls = new Vector();
                    GameMain.instance.setTokens(s, 7, "|");
                    // Only the first '|' token gets "&tdusrname=" and the saved user name
                    // appended.
                    for (boolean first = true; true; first = false) {
                        String url;
                        if ((url = GameMain.instance.nextToken()) == null) {
                            break;
                        }
                        if (first) {
                            urls.addElement((new StringBuffer()).append(url).append("&tdusrname=").append(GameMain.getSetting("usr")).toString());
                        } else {
                            urls.addElement(url);
                        }
                    }
                    GameMain.loadingProgress = 60;
                    new ConnectionHandler(urls, "URL", 0, 0L);
                } else {
                    if (s.startsWith("<mp>")) {
                        return openPilotMap(s.substring(4));
                    }
                    if (s.startsWith("<dp>")) {
                        if (s.length() > 4) {
                            // The value is in seconds, and times 10 it gives paint ticks; an empty
                            // value hides the timer.
                            countdownTicks = Integer.parseInt(s.substring(4)) * 10;
                        } else {
                            countdownTicks = -1;
                        }
                    } else if (s.startsWith("<channel>")) {
                        s = s.substring(9);
                        channelList.setChannels(s);
                    } else if (s.startsWith("<autoConn>")) {
                        if (s.length() < 12) {
                            autoConnectHosts = null;
                        } else {
                            // Exactly three tokens are read from index 10; with fewer commas, the
                            // later slots get whatever nextToken returns at the end, which the
                            // other loops here treat as null.
                            autoConnectHosts = new String[3];
                            GameMain.instance.setTokens(s, 10, ",");
                            for (int i = 0; i < 3; i++) {
                                autoConnectHosts[i] = GameMain.instance.nextToken();
                            }
                        }
                    } else if (s.startsWith("<page")) {
                        MessageScreen booklet;
                        (booklet = new MessageScreen(GameMain.display)).parseContent(s);
                        pageStack.addElement(booklet);
                    } else if (s.startsWith("<rolename>")) {
                        GameMain.loginSuffix = s.substring(10);
                    }
                }
            }
        }
        return 1;
    }

    static class FetchThread extends Thread {

        /**
         * Runs on its own thread with the handler and line given at construction.
         */
        public final void run() {
            CommandHandler.discardWith(owner, resourceName);
        }

        private final String resourceName;
        private final CommandHandler owner;

        public FetchThread(CommandHandler outer, String name) {
            owner = outer;
            resourceName = name;
        }
    }

    /**
     * The new MapScreen is loaded here but is not stored in pilotPage.
     */
    private static byte openPilotMap(String s) {
        (new MapScreen()).loadMap(s);
        return 1;
    }

    /**
     * An explicit URL is used as is. Otherwise the "uaurl" setting is used, with "?ua=" and the
     * build version appended when that version is under 30 characters.
     */
    public static void sendUserAgent(int netMode, String url) {
        Vector urls = new Vector();
        if (url != null) {
            urls.addElement(url);
        } else {
            String uaUrl = GameMain.getSetting("uaurl");
            String version;
            if ((version = GameMain.buildVersion(null)).length() < 30) {
                uaUrl = (new StringBuffer()).append(uaUrl).append("?ua=").append(version).toString();
            } else {
                uaUrl = (new StringBuffer()).append(uaUrl).append("").toString();
            }
            urls.addElement(uaUrl);
        }
        // Only one server type opens a 60-second user-agent request. Others queue "<ua>finish_1"
        // at once, which processCommand handles as a finish without the "_0" extras.
        if ("gongwang".equals(GameMain.getSetting("servertype")))
            new ConnectionHandler(urls, "CLIENTUA", netMode, 60000L);
        else
            GameMain.pendingLines.addElement("<ua>finish_1");
    }

    public final byte processMessage(String s) {
        // The text starts after the tag end found by findTagEnd, so a nested tag inside the header
        // is skipped.
        String text = s.substring(findTagEnd(s) + 1);
        int i;
        // An "(im:" group inside the header goes to private chat; otherwise, while a chat overlay
        // is open, the message shows as a bubble.
        if ((i = s.indexOf("(im:")) > 0 && i < s.indexOf(">")) {
            chatMessages.handleMessage(s, true);
        } else if (chatMessages.state > 0 && phase > 0) {
            queueMessage(s, '9', false);
        }
        // parseChannel's return value is used as the channel index for channelOpen and addMessage.
        i = channelList.parseChannel(s);
        String user = null;
        String name = null;
        if (channelList.tabIds != null) {
            if (s.indexOf("id:") != -1)
                user = s.substring(s.indexOf("id:") + 3, s.indexOf(")", s.indexOf("id:")));
            if (s.indexOf("(name:") != -1)
                name = s.substring(s.indexOf("name:") + 5, s.indexOf(")", s.indexOf("name:")));
            // The ticker shows the message only when its channel is open and no chat overlay is in
            // front. A newly started ticker begins just below the screen.
            if ((chatMessages.state <= 0 || phase <= 0) && GameMain.channelOpen != null && GameMain.channelOpen[i]) {
                scrollText.layoutText(text, '9', GameMain.screenWidth);
                if (!tickerActive) {
                    scrollText.offsetY = GameMain.screenHeight;
                    tickerActive = true;
                }
            }
        }
        // Every message is logged in the channel list, whether or not it reached the ticker.
        channelList.addMessage(text, '9', i, user, name);
        i = 0;
        for (int j = 0; j < (scrollText.items.size() <= 4 ? scrollText.items.size() : 4); j++)
            i += ((MarkupText) scrollText.items.elementAt(j)).lineHeight;

        // Keeps the ticker's top four lines bottom-aligned after the new line is added.
        scrollText.offsetY = GameMain.screenHeight - i;
        return 1;
    }

    private byte addPointsPage(String s) {
        ItemMenu pointsPage;
        (pointsPage = new ItemMenu()).parseSpec(s);
        pageStack.addElement(pointsPage);
        return 1;
    }

    public final void showMenu(RichTextList page, String spec, boolean push) {
        page.parseCommands(spec);
        // Pushing is skipped when the page is already on the stack, so a reused page like textPage
        // never appears twice.
        if (push && !pageStack.contains(page))
            pageStack.addElement(page);
    }

    public final byte addSimplePanel(String s) {
        // Returning 0 keeps the "<pmg" line queued until the open dialog is gone.
        if (dialogOpen)
            return 0;
        Dialog dialog;
        (dialog = new Dialog()).parseTags(s);
        dialogOpen = true;
        pageStack.addElement(dialog);
        return 1;
    }

    private void loadLucky(String s) {
        LuckyRollScreen lucky = new LuckyRollScreen();
        int tagEnd = findTagEnd(s);
        // Walks the "(key:value)" groups from index 6 to the tag end. indexOf returning -1 makes
        // pos 0, which ends the loop.
        for (int pos = 6; pos > 0 && pos < tagEnd; pos = s.indexOf(")", pos) + 1)
            if (s.startsWith("(tou:", pos)) {
                lucky.background = s.substring(pos + 5, s.indexOf(")", pos));
                // Only "(tou:3)", "(tou:5)" and "(tou:7)" give a background, named "tou" plus the
                // digit; other values clear it.
                if (!"3".equals(lucky.background) && !"5".equals(lucky.background) && !"7".equals(lucky.background))
                    lucky.background = null;
                else
                    lucky.background = (new StringBuffer()).append("tou").append(lucky.background).toString();
            }

        int itemsStart;
        // 29 separates the heading from the '|'-separated item list
        if ((itemsStart = s.indexOf('\35')) == -1) {
            itemsStart = tagEnd + 1;
        }
        lucky.title = new MarkupText();
        // The heading is the text between the tag end and the separator.
        lucky.title.formatMarkup(s.substring(tagEnd + 1, itemsStart), 0, 1000, '0', '0');
        GameMain.instance.setTokens(s, itemsStart + 1, "|");
        String part;
        while ((part = GameMain.instance.nextToken()) != null) {
            MarkupText entry;
            (entry = new MarkupText()).formatMarkup(part, 0, 1000, '0', '0');
            // Each entry is given at least 30 pixels of height.
            if (entry.lineHeight < 30) {
                entry.lineHeight = 30;
            }
            lucky.items.addElement(entry);
        }

        pageStack.addElement(lucky);
    }

    public final MenuPage addOptionPanel(String content, boolean addToStack) {
        MenuPage optionPage;
        (optionPage = new MenuPage((byte) 3)).parseSpec(content, addToStack);
        if (addToStack) {
            pageStack.addElement(optionPage);
        }
        return optionPage;
    }

    private void queueMessage(String line, char style, boolean logToChannel) {
        MarkupText bubble = new MarkupText();
        // The text after the first '>' is laid out with style on both style arguments and a width
        // of 100000.
        String text = line.substring(line.indexOf(">") + 1);
        bubble.formatMarkup(text, 0, 100000, style, style);
        if (logToChannel) {
            // The channel log receives the plain text on channel 0 with no user or name.
            channelList.addMessage(text, '9', 0, null, null);
        }
        bubble.clipWidth = GameMain.screenWidth;
        pendingMessages.addElement(bubble);
        // The queue is capped at 10, and the oldest waiting bubble is dropped.
        if (pendingMessages.size() > 10) {
            pendingMessages.removeElementAt(0);
        }
    }

    /**
     * Each side is "[tag]{face}text" or "[tag]text": "[Bob]{smile}Hi" gives tag "Bob", text "Hi"
     * and the icon index of "smile" in faceNames. A side with no ']' after index 0 leaves its two
     * slots null and its icon index unchanged.
     */
    public static String[] splitTags(String left, String right) {
        String[] parts = new String[4];
        int i;
        if (left != null)
            if ((i = left.indexOf(']')) > 0 && i < left.length()) {
                parts[0] = left.substring(1, i);
                int j;
                if ((j = (left = left.substring(i + 1)).indexOf('}')) > 0) {
                    GameMain.leftIconIndex = findNameIndex(left.substring(1, j));
                    parts[1] = left.substring(j + 1);
                } else {
                    GameMain.leftIconIndex = -1;
                    parts[1] = left;
                }
            }
        if (right != null)
            if ((i = right.indexOf(']')) > 0 && i < right.length()) {
                parts[2] = right.substring(1, i);
                int k;
                if ((k = (right = right.substring(i + 1)).indexOf('}')) > 0) {
                    GameMain.rightIconIndex = findNameIndex(right.substring(1, k));
                    parts[3] = right.substring(k + 1);
                } else {
                    GameMain.rightIconIndex = -1;
                    parts[3] = right;
                }
            }
        return parts;
    }

    /**
     * Splits at the first '|'. Without one, the right side is "", which has no ']', so slots 2 and
     * 3 stay null and rightIconIndex is left as it was.
     */
    public static String[] splitPair(String s) {
        int bar;
        if ((bar = s.indexOf('|')) > 0) {
            return splitTags(s.substring(0, bar), s.substring(bar + 1));
        } else {
            return splitTags(s, "");
        }
    }

    /**
     * Returns the first exact match in faceNames, or -1.
     */
    private static int findNameIndex(String s) {
        for (int i = 0; i < GameMain.faceNames.length; i++) {
            if (s.equals(GameMain.faceNames[i])) {
                return i;
            }
        }

        return -1;
    }

    private static void discard(String line) {
    }

    public static void discardWith(CommandHandler owner, String line) {
        discard(line);
    }

    /**
     * If a '<' appears before the first '>', the tag is nested and the next '>' is used:
     * "<msg<b>>x" gives 7 rather than 6. With no '>', it returns -1, so callers that add 1 take
     * the whole string.
     */
    public static int findTagEnd(String s) {
        int i = s.indexOf('>');
        int j;
        if ((j = s.indexOf('<', 1)) >= 0 && j <= i && (j = s.indexOf('>', i + 1)) > i) {
            i = j;
        }
        return i;
    }

    /**
     * Cycles phase 0, 1, 2, 0, skipping 1 when the channel list has no tabs.
     */
    private void advanceChannel() {
        phase++;
        if (phase > 2) {
            phase = 0;
        }
        if (phase == 1 && channelList.tabNames == null)
            phase = 2;
        // Leaving phase 1 takes the channel list off the stack, and any phase other than 2 clears
        // the current chat.
        if (phase != 1) {
            pageStack.removeElement(channelList);
        }
        if (phase != 2) {
            chatMessages.clearCurrent();
        }
        if (phase == 1) {
            // Entering phase 1 selects the newest message and scrolls so the last full screen of
            // rows is visible.
            channelList.selectedIndex[ChannelMenu.selectedTab] = channelList.tabCounts[ChannelMenu.selectedTab] - 1;
            if (ChannelMenu.selectedTab == 0) {
                channelList.lastVisible = channelList.allMessages.size();
            } else {
                channelList.lastVisible = channelList.tabMessages[ChannelMenu.selectedTab].size();
            }
            // Rows = (screenHeight - 20 - listTop) / max(fontHeight, 20). With 320, 40 and 16,
            // that is 13 rows, so 50 messages scroll to 37.
            channelList.tabScroll[ChannelMenu.selectedTab] = channelList.lastVisible - (GameMain.screenHeight - 20 - channelList.listTop) / (GameMain.fontHeight >= 20 ? GameMain.fontHeight : 20);
            pageStack.addElement(channelList);
            if (channelList.tabScroll[ChannelMenu.selectedTab] < 0) {
                channelList.tabScroll[ChannelMenu.selectedTab] = 0;
            }
            if (channelList.firstVisible < 0) {
                channelList.firstVisible = 0;
            }
            // The ticker is emptied while the channel list shows, because both would show the same
            // messages.
            scrollText.items.removeAllElements();
        }
        if (phase == 2) {
            chatMessages.openNextChat();
        }
    }
}
