/*
 * Shows chat messages in tabs, one tab per channel, with tab 0 holding every message. setChannels
 * splits a "name,id|name,id" list into tab names and ids and sets up the per-tab arrays.
 * addMessage wraps each message into MarkupText lines, gives it a number in its channel and in the
 * overall count, and trims the history to 200 lines. paint draws the current tab starting at
 * tabScroll and records lastVisible, visibleCount and the highlighted line's player id and name.
 * handleKey relies on those values to scroll and to build the action menu it queues on
 * GameMain.pendingLines, so paint must run before keys are handled. selectedTab is static, so
 * every instance shares it, and the constructor resets it to 0.
 */
package defpackage;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ChannelMenu implements Widget {
    public MarkupText header;
    /**
     * Holds the wrapped lines for each tab. Element 0 is replaced by allMessages on every paint.
     */
    public Vector[] tabMessages;
    public Vector allMessages;
    /**
     * Holds, for each tab, the index of the first line drawn. handleKey clamps it so it never goes
     * below 0.
     */
    public int[] tabScroll;
    public int lastVisible;
    /**
     * Holds, for each tab, the lowest message number still kept after trimming. LEFT on the top
     * page moves the selection here.
     */
    public int[] tabBase;
    /**
     * Holds, for each tab, the message number of the highlighted message (channelMsgNo for channel
     * tabs, allMsgNo for tab 0), not a line index.
     */
    public int[] selectedIndex;
    public int drawY;
    public String selectedName;
    public String selectedId;
    public boolean hasSelection;
    public static int selectedTab;
    /**
     * Holds, for each tab, the next message number to assign. Tab 0 counts numbered messages
     * across all channels.
     */
    public int[] tabCounts;
    public String[] tabNames;
    public int firstVisible;
    public int listTop;
    public String[] tabIds;
    public int listBottom;
    public int visibleCount;

    public ChannelMenu() {
        this.header = new MarkupText();
        this.allMessages = new Vector();
        // The tab row sits above listTop. The bottom panel mirrors this margin because listBottom
        // is screenHeight - listTop.
        this.listTop = GameMain.fontHeight + 15;
        // Clears the shared static MarkupText flags before formatting the hint line.
        MarkupText.charStyleActive = false;
        MarkupText.gradientActive = false;
        selectedTab = 0;
        this.header.clipWidth = GameMain.screenWidth;
        this.header.formatMarkup("{info}<按左右翻页,按0换频道>{info}", 0, 1000, '1', '1');
    }

    public final int handleKey(int keyCode) {
        int action = GameMain.mapKeyAction(keyCode);
        // Key 0 moves to the next tab and wraps from the last tab back to 0.
        if (keyCode == Canvas.KEY_NUM0) {
            if (selectedTab < this.tabNames.length - 1) {
                selectedTab++;
            } else {
                selectedTab = 0;
            }
        } else if (keyCode == -7 || keyCode == Canvas.KEY_POUND) {
            GameMain.controller.pageStack.removeElement(this);
            GameMain.controller.phase = 0;
        }
        if (action == Canvas.UP) {
            this.selectedIndex[selectedTab]--;
            if (!hasSelectedInView()) {
                this.selectedIndex[selectedTab]++;
                this.tabScroll[selectedTab]--;
            }
        } else if (action == Canvas.DOWN) {
            this.selectedIndex[selectedTab]++;
            if (!hasSelectedInView()) {
                this.selectedIndex[selectedTab]--;
                if (this.lastVisible < this.tabMessages[selectedTab].size() - 1) {
                    this.tabScroll[selectedTab]++;
                }
            }
        } else if ((action == Canvas.FIRE || keyCode == -6) && this.hasSelection) {
            String tag;
            if ((tag = buildMenuText()) != null) {
                GameMain.pendingLines.addElement(tag);
            }
        } else if (action == Canvas.LEFT) {
            // LEFT at the top jumps to the oldest kept message. Otherwise it pages up by
            // min(visibleCount, tabScroll); for example, tabScroll 3 with visibleCount 8 gives a
            // step of 3 and a scroll of 0.
            if (this.tabScroll[selectedTab] == 0) {
                this.selectedIndex[selectedTab] = this.tabBase[selectedTab];
            } else {
                int step = this.visibleCount >= this.tabScroll[selectedTab] ? this.tabScroll[selectedTab] : this.visibleCount;
                this.tabScroll[selectedTab] -= step;
                this.lastVisible -= step;
                advanceSelection();
            }
        } else if (action == Canvas.RIGHT) {
            // RIGHT with the last line already shown selects the newest number, tabCounts - 1.
            // Otherwise it pages down by min(visibleCount, remaining lines); for example, size 20,
            // lastVisible 12 and visibleCount 5 leave 7 lines, so the step is 5.
            if (this.lastVisible == this.tabMessages[selectedTab].size() - 1) {
                this.selectedIndex[selectedTab] = this.tabCounts[selectedTab] - 1;
            } else {
                int step = this.visibleCount >= (this.tabMessages[selectedTab].size() - 1) - this.lastVisible ? (this.tabMessages[selectedTab].size() - 1) - this.lastVisible : this.visibleCount;
                this.tabScroll[selectedTab] += step;
                this.lastVisible += step;
                advanceSelection();
            }
        }
        if (this.tabScroll[selectedTab] < 0) {
            this.tabScroll[selectedTab] = 0;
        }
        // Every key returns -1000.
        return -1000;
    }

    /**
     * After a page jump, if the selected message left the view, selects the first line in
     * tabScroll up to min(tabScroll + visibleCount, size - 1), upper bound excluded, whose message
     * number is non-negative.
     */
    private void advanceSelection() {
        if (this.tabMessages[selectedTab].size() == 0) {
            return;
        }
        if (!hasSelectedInView()) {
            for (int i = this.tabScroll[selectedTab]; i < (this.tabScroll[selectedTab] + this.visibleCount >= this.tabMessages[selectedTab].size() - 1 ? this.tabMessages[selectedTab].size() - 1 : this.tabScroll[selectedTab] + this.visibleCount); i++) {
                MarkupText markupText = (MarkupText) this.tabMessages[selectedTab].elementAt(i);
                if (selectedTab == 0) {
                    if (markupText.allMsgNo >= 0) {
                        this.selectedIndex[selectedTab] = markupText.allMsgNo;
                        return;
                    }
                } else if (markupText.channelMsgNo >= 0) {
                    this.selectedIndex[selectedTab] = markupText.channelMsgNo;
                    return;
                }
            }
        }
    }

    public final void paint(Graphics g) {
        // These are cleared every frame, so only a line highlighted in this frame can be acted on.
        this.hasSelection = false;
        this.selectedId = null;
        this.selectedName = null;
        this.firstVisible = this.tabScroll[selectedTab];
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        GameMain.instance.drawTiledBackground(g, "tou5", 0, 0, GameMain.screenWidth, GameMain.screenHeight);
        int tabX = 5;
        String tabName = this.tabNames[selectedTab];
        int nameWidth;
        int tabWidth;
        int extraWidth;
        // the selected tab takes the width left over by the others
        if ((nameWidth = GameMain.font.stringWidth(tabName)) > (GameMain.screenWidth - 10) / this.tabNames.length) {
            tabWidth = (GameMain.screenWidth - 10 - nameWidth) / this.tabNames.length;
            extraWidth = GameMain.screenWidth - 11 - tabWidth * this.tabNames.length;
        } else {
            tabWidth = (GameMain.screenWidth - 10) / (this.tabNames.length + 1);
            extraWidth = GameMain.screenWidth - 11 - tabWidth * this.tabNames.length;
        }
        int tabHeight = GameMain.fontHeight + 4;
        int selectedX = 0;
        for (int tab = 0; tab < this.tabNames.length; tab++) {
            String name = this.tabNames[tab];
            // The selected tab is only reserved here and drawn after the loop, so its taller panel
            // (5 pixels higher) lies over its neighbours.
            if (selectedTab == tab) {
                selectedX = tabX;
                tabX += tabWidth + extraWidth;
            } else {
                nameWidth = GameMain.font.stringWidth(name);
                GameMain.instance.drawPanel(g, tabX, this.listTop - tabHeight - 1, tabWidth + 1, tabHeight, 2);
                g.setClip(tabX, this.listTop - tabHeight - 1, tabWidth, tabHeight);
                g.setColor(16777215);
                g.drawString(name, tabX + (tabWidth - nameWidth) / 2, this.listTop - tabHeight + 2, Graphics.TOP | Graphics.LEFT);
                tabX += tabWidth;
            }
        }
        tabName = this.tabNames[selectedTab];
        nameWidth = GameMain.font.stringWidth(tabName);
        GameMain.instance.drawPanel(g, selectedX, this.listTop - tabHeight - 6, tabWidth + extraWidth + 1, tabHeight + 5, 2);
        g.setClip(selectedX, this.listTop - tabHeight - 6, tabWidth + extraWidth, tabHeight + 5);
        g.setColor(16777215);
        g.drawString(tabName, selectedX + (tabWidth + extraWidth - nameWidth) / 2 + 2, this.listTop - tabHeight, Graphics.TOP | Graphics.LEFT);
        GameMain.instance.drawPanel(g, 5, this.listTop - 4, GameMain.screenWidth - 10, GameMain.screenHeight - this.listTop * 2 + 6, 1);
        this.tabMessages[0] = this.allMessages;
        Vector lines = this.tabMessages[selectedTab];
        this.drawY = 0;
        this.listBottom = GameMain.screenHeight - this.listTop;
        this.visibleCount = 0;
        for (int index = this.firstVisible; index < lines.size(); index++) {
            this.visibleCount++;
            if (this.drawY > this.listBottom - this.listTop - GameMain.fontHeight) {
                break;
            }
            MarkupText markupText = (MarkupText) lines.elementAt(index);
            this.lastVisible = index;
            // A wrapped message shares one number across all its lines, so every one of its drawn
            // lines is highlighted, and each overwrites selectedId and selectedName.
            if (markupText.channelMsgNo == this.selectedIndex[selectedTab] && selectedTab > 0 || markupText.allMsgNo == this.selectedIndex[0] && selectedTab == 0) {
                g.setColor(11047272);
                g.fillRect(10, this.listTop + this.drawY, GameMain.screenWidth - 20, markupText.lineHeight);
                // sourceText is "playerId ESC playerName" as built by addMessage, so the escape
                // character splits id from name.
                int separator = markupText.sourceText.indexOf("\u001b");
                this.selectedId = markupText.sourceText.substring(0, separator);
                this.selectedName = markupText.sourceText.substring(separator + 1);
                this.hasSelection = true;
                markupText.shadowEnabled = true;
            }
            markupText.drawText(g, 48, 15, this.listTop + this.drawY, false);
            markupText.shadowEnabled = false;
            this.drawY += markupText.lineHeight;
        }
        GameMain.instance.drawPanel(g, 5, this.listBottom + 2, GameMain.screenWidth - 10, this.listTop - 5, 1);
        this.header.drawText(g, 49, (GameMain.screenWidth - this.header.lineWidth) / 2, this.listBottom + 5, this.header.lineWidth > GameMain.screenWidth);
        if (this.tabMessages[selectedTab].size() == 0) {
            return;
        }
        // Both arrows bob by frameCount % 4. handlePointer tests the same moving rectangles.
        if (this.firstVisible > 0) {
            GameMain.instance.drawMiniIcon(g, GameMain.screenWidth - 15, (this.listTop + 2) - (GameMain.frameCount % 4), 2);
        }
        if (this.lastVisible < this.tabMessages[selectedTab].size() - 1) {
            GameMain.instance.drawMiniIcon(g, GameMain.screenWidth - 15, (GameMain.screenHeight - 20) + (GameMain.frameCount % 4), 3);
        }
        this.visibleCount -= 2;
    }

    /**
     * Scans the lines from tabScroll to lastVisible as left by the last paint. An empty tab counts
     * as in view, so UP and DOWN only change the number there.
     */
    private boolean hasSelectedInView() {
        if (this.tabMessages[selectedTab].size() == 0) {
            return true;
        }
        for (int i = this.tabScroll[selectedTab]; i < this.lastVisible + 1; i++) {
            MarkupText markupText = (MarkupText) this.tabMessages[selectedTab].elementAt(i);
            if (markupText.channelMsgNo == this.selectedIndex[selectedTab] && selectedTab > 0 || markupText.allMsgNo == this.selectedIndex[0] && selectedTab == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null point passes straight through. Taps taken by handleMenuTap, or on the top or bottom
     * arrow, are consumed and return null, and arrow taps are forwarded as keys 2 and 8. Any other
     * point is returned unchanged.
     */
    public final int[] handlePointer(int[] point) {
        if (point == null) {
            return point;
        }
        if (GameMain.handleMenuTap(this)) {
            return null;
        }
        if (GameMain.inRect(point, GameMain.screenWidth - 20, 20 - (GameMain.frameCount % 4), 20, 20)) {
            handleKey(Canvas.KEY_NUM2);
            return null;
        } else if (GameMain.inRect(point, GameMain.screenWidth - 20, (GameMain.screenHeight - 20) + (GameMain.frameCount % 4), 20, 20)) {
            handleKey(Canvas.KEY_NUM8);
            return null;
        } else {
            return point;
        }
    }

    /**
     * Returns 0 whatever lines it is given.
     */
    public final byte getType(Vector lines) {
        return 0;
    }

    /**
     * Splits on '|' and then on each entry's first comma. For example, "World,1|Team,5" gives
     * names World and Team and ids 1 and 5. An entry without a comma makes substring(0, -1) throw.
     */
    public final void setChannels(String str) {
        Vector names = new Vector();
        int i = 0;
        int pos = 0;
        while (pos < str.length()) {
            if (str.charAt(pos) == '|') {
                names.addElement(str.substring(i, pos));
                i = pos + 1;
            }
            pos++;
        }
        names.addElement(str.substring(i));
        this.tabNames = new String[names.size()];
        this.tabIds = new String[names.size()];
        names.copyInto(this.tabNames);
        i = 0;
        while (i < this.tabNames.length) {
            this.tabIds[i] = this.tabNames[i].substring(this.tabNames[i].indexOf(',') + 1);
            this.tabNames[i] = this.tabNames[i].substring(0, this.tabNames[i].indexOf(','));
            i++;
        }
        // The per-tab arrays are created only while GameMain.channelOpen is null, so a later call
        // keeps the existing message lists, counts and scroll positions.
        if (GameMain.channelOpen == null) {
            GameMain.channelOpen = new boolean[this.tabNames.length];
            this.tabCounts = new int[this.tabNames.length];
            this.tabBase = new int[this.tabNames.length];
            this.tabScroll = new int[this.tabNames.length];
            this.tabMessages = new Vector[this.tabNames.length];
            for (int tab = 0; tab < this.tabMessages.length; tab++) {
                this.tabMessages[tab] = new Vector();
            }
            this.selectedIndex = new int[this.tabNames.length];
        }
        GameMain.loadChannels();
        GameMain.putTempSetting("channelSet", GameMain.describeChannels());
    }

    /**
     * Reads the id in "(chnl:ID)" and returns the tab whose id matches; for example, "(chnl:5)"
     * with ids 1 and 5 returns 1. Missing markers, missing tabs and unknown ids all return 0, the
     * all-messages tab.
     */
    public final int parseChannel(String str) {
        int index;
        if (str.indexOf("(chnl:") != -1) {
            if (this.tabIds == null) {
                return 0;
            }
            String channelId = str.substring(str.indexOf("chnl:") + 5, str.indexOf(")", str.indexOf("chnl:")));
            index = 0;
            while (index < this.tabIds.length) {
                if (channelId.equals(this.tabIds[index])) {
                    return index;
                }
                index++;
            }
            return 0;
        }
        return 0;
    }

    /**
     * addMessage writes a null id or name into sourceText as the text "null", so both null and
     * "null" drop the related items. Whisper and add-friend need a name, and view-items needs an
     * id.
     */
    private String buildMenuText() {
        String menu;
        if (this.selectedName == null && this.selectedId == null) {
            return null;
        }
        menu = "<menu(tou:5)>请选择操作";
        if (!(this.selectedName == null || "null".equals(this.selectedName))) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(menu);
            buffer.append("|[\u001b<input(box)(t:你要对");
            buffer.append(this.selectedName);
            buffer.append("悄悄说什么？)(x:chatfb 1 ");
            buffer.append(this.selectedName);
            buffer.append(" )>请输入对话内容：]发悄悄话给");
            buffer.append(this.selectedName);
            buffer.append("|[chatfb 2 ");
            buffer.append(this.selectedName);
            buffer.append("]加");
            buffer.append(this.selectedName);
            buffer.append("为好友");
            menu = buffer.toString();
        }
        if (this.selectedId == null || "null".equals(this.selectedId)) {
            return menu;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(menu);
        buffer.append("|[chatfb 3 ");
        buffer.append(this.selectedId);
        buffer.append("]查看物品");
        return buffer.toString();
    }

    /**
     * Wraps the text into lines at most screenWidth - 30 wide, passing MarkupText.styleChar on so
     * a style carries across wrapped lines. Lines are numbered only when counts exist, the channel
     * is above 0 and an id or name is given. All lines of one message share its numbers, and the
     * counters rise once after the loop.
     */
    public final void addMessage(String text, char style, int channel, String playerId, String playerName) {
        char initialStyle;
        MarkupText markupText;
        int offset = 0;
        int maxWidth = GameMain.screenWidth - 30;
        initialStyle = style;
        MarkupText.charStyleActive = false;
        MarkupText.gradientActive = false;
        while (offset < text.length()) {
            markupText = new MarkupText();
            offset = markupText.formatMarkup(text, offset, maxWidth, style, initialStyle);
            style = MarkupText.styleChar;
            if (!(this.tabCounts == null || channel <= 0 || (playerId == null && playerName == null))) {
                markupText.channelMsgNo = this.tabCounts[channel];
                markupText.allMsgNo = this.tabCounts[0];
            }
            markupText.sourceText = new StringBuffer().append(playerId).append("\u001b").append(playerName).toString();
            this.allMessages.addElement(markupText);
            // Channel 0 lines go only to allMessages.
            if (channel > 0) {
                this.tabMessages[channel].addElement(markupText);
            }
        }
        if (!(this.tabCounts == null || channel <= 0 || (playerId == null && playerName == null))) {
            this.tabCounts[channel]++;
            this.tabCounts[0]++;
        }
        // keep at most 200 lines, moving each tab's first valid index past dropped lines
        while (this.allMessages.size() > 200) {
            markupText = (MarkupText) this.allMessages.elementAt(0);
            if (this.tabMessages != null) {
                for (int tab = 0; tab < this.tabMessages.length; tab++) {
                    Vector lines = this.tabMessages[tab];
                    if (lines.contains(markupText)) {
                        lines.removeElement(markupText);
                        if (tab == 0) {
                            // Raising tabBase past each dropped number keeps LEFT from selecting a
                            // message that is gone.
                            if (markupText.allMsgNo >= this.tabBase[0]) {
                                this.tabBase[0] = markupText.allMsgNo + 1;
                            }
                        } else if (markupText.channelMsgNo >= this.tabBase[tab]) {
                            this.tabBase[tab] = markupText.channelMsgNo + 1;
                        }
                    }
                }
            }
            this.allMessages.removeElement(markupText);
        }
    }
}
