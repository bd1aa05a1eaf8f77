/*
 * Shows a scrollable page of formatted text lines with up to two soft-key commands. parseCommands
 * reads header tags and body text, builds lines through appendText and sets the soft-key labels.
 * It jumps to the end when lastVisible is 0 or was the old last item. paint draws the lines that
 * fit from scrollIndex and records lastVisible and the arrow positions, which handleKey and
 * handlePointer read, so input acts on the last painted state. A soft-key command goes through
 * runCommand, which also removes the list from the controller's page stack.
 */
package defpackage;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class RichTextList implements Widget {
    public int topY;
    public int bottomY;
    public int downArrowY;
    public int upArrowY;
    public int totalHeight;
    public int scrollIndex;
    public int lastVisible;
    public int itemWidth;
    public int runningHeight;
    public Vector items;
    public char groupLevel;
    public String[] menuLabels;
    public String[] pendingCommands;
    public String commandPrefix = "";

    public RichTextList() {
        this.itemWidth = GameMain.screenWidth - 20;
        this.items = new Vector();
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        GameMain.instance.drawPanel(g, 2, this.topY - 2, this.itemWidth + 4, this.bottomY - this.topY + 4, 0);
        this.runningHeight = 0;

        int i = 0;
        // A negative scrollIndex is treated as 0.
        if (0 < this.scrollIndex) {
            i = this.scrollIndex;
        }
        // Draws items from scrollIndex until the next one would pass bottomY. When no item fits,
        // lastVisible keeps its old value.
        for (; this.runningHeight <= this.bottomY - this.topY && i != this.items.size(); ++i) {
            MarkupText item = (MarkupText) this.items.elementAt(i);

            if (this.topY + this.runningHeight + item.lineHeight > this.bottomY) {
                break;
            }

            g.setClip(5, this.topY, this.itemWidth, this.bottomY - this.topY);
            // allMsgNo receives the list width before every draw.
            item.allMsgNo = this.itemWidth;
            item.drawText(g, 0, 5, this.topY + this.runningHeight, false);
            this.runningHeight += item.lineHeight;
            // The last item drawn, which the down arrow and paging use.
            this.lastVisible = i;
        }

        // -1000 marks an arrow as hidden; handlePointer only tests arrows whose Y is 0 or more.
        this.upArrowY = this.downArrowY = -1000;

        if (this.totalHeight > this.bottomY - this.topY) {
            // The frame count modulo 4 bobs the arrows by 0 to 3 pixels, in opposite directions
            // for up and down.
            int offset = GameMain.frameCount % 4;

            if (this.scrollIndex > 0) {
                this.upArrowY = this.topY - offset + 3;
                GameMain.instance.drawMiniIcon(g, this.itemWidth, this.upArrowY, 2);
            }

            if (this.lastVisible < this.items.size() - 1) {
                this.downArrowY = this.bottomY - 12 + offset;
                GameMain.instance.drawMiniIcon(g, this.itemWidth, this.downArrowY, 3);
            }
        }

        if (this.menuLabels != null) {
            GameMain.instance.drawSoftLabels(g, this.menuLabels[1], this.menuLabels[3], true);
        }

        MarkupText.outlineText = false;
        MarkupText.gradientEnabled = false;
    }

    /**
     * Always returns -1000. Up and Down move one item, but only while the content overflows the
     * view; Left and Right page, and other keys reach the soft-key commands. Paging reads the
     * lastVisible and runningHeight left by the last paint.
     */
    public final int handleKey(int keyCode) {
        GameMain.leftHeld = false;
        GameMain.rightHeld = false;
        int action = GameMain.mapKeyAction(keyCode);
        if (action == Canvas.UP) {
            if (this.totalHeight > this.bottomY - this.topY && this.scrollIndex > 0) {
                --this.scrollIndex;
            }
        } else if (action == Canvas.DOWN) {
            if (this.totalHeight > this.bottomY - this.topY && this.lastVisible < this.items.size() - 1) {
                ++this.scrollIndex;
            }
        } else if (action == Canvas.LEFT) {
            if (this.scrollIndex > 0) {
                // Page up: walk back until a full page of height is collected.
                int height = 0;
                // With a 100 px view of 30 px items and scrollIndex 5, items 4, 3 and 2 add 90 px
                // and item 1 reaches 120, so scrollIndex becomes 2. lastVisible serves as the loop
                // index here and is set again by the next paint.
                for (this.lastVisible = this.scrollIndex - 1; this.lastVisible >= 0; --this.lastVisible) {
                    MarkupText item = (MarkupText) this.items.elementAt(this.lastVisible);

                    if ((height += item.lineHeight) > this.bottomY - this.topY) {
                        // Starts one item after the one that overflowed the page.
                        this.scrollIndex = this.lastVisible + 1;
                        return -1000;
                    }
                }
                // Everything above fits on one page, so the view returns to the top.
                this.scrollIndex = 0;
            }
        } else if (action == Canvas.RIGHT) {
            if (this.lastVisible < this.items.size() - 1) {
                this.scrollIndex = this.lastVisible + 1;

                // Bounds the page start by the number of font-height rows last painted. With 20
                // items, runningHeight 100 and fontHeight 20, the bound is 15, and a start of 17
                // becomes 16.
                if (this.scrollIndex > this.items.size() - this.runningHeight / GameMain.fontHeight) {
                    this.scrollIndex = this.items.size() - this.runningHeight / GameMain.fontHeight + 1;
                }
            }
        } else if (this.menuLabels != null) {
            // -6 and -7 are the codes handlePointer sends for the left and right soft keys. The
            // left command runs only when pendingCommands has been turned into two labelled
            // commands.
            if (this.menuLabels[1] != null && keyCode == -6) {
                if (this.pendingCommands == null) {
                    this.runCommand(this.commandPrefix + this.menuLabels[0]);
                }
            } else if (this.menuLabels[3] != null && keyCode == -7) {
                this.runCommand(this.commandPrefix + this.menuLabels[2]);
            }
        }

        return -1000;
    }

    /**
     * Escape pops a state using commandPrefix and groupLevel; any other command gets map keys
     * appended and is queued if non-empty. In every case the dialog flag is cleared and this list
     * is removed from the page stack, so running a command closes it.
     */
    private void runCommand(String cmd) {
        if (cmd.equals("\u001b")) {
            GameMain.popState(this.commandPrefix, this.groupLevel);
        } else if ((cmd = GameMain.appendMapKeys(cmd)).length() > 0) {
            GameMain.enqueueMessage(cmd);
        }

        GameMain.controller.dialogOpen = false;
        GameMain.controller.pageStack.removeElement(this);
    }

    /**
     * Every non-null point is consumed by returning null, whether or not it hit anything, and a
     * null point is passed back. Arrow taps send Left or Right, so they page rather than move one
     * item. The hit boxes are 40 px wide at the right edge and start 10 px above each arrow, 28 px
     * tall for up and 38 for down.
     */
    public final int[] handlePointer(int[] point) {
        if (point != null) {
            if (GameMain.inLeftSoftKey(point)) {
                GameMain.dragPos = null;
                this.handleKey(-6);
                return null;
            }
            if (GameMain.inRightSoftKey(point)) {
                GameMain.dragPos = null;
                this.handleKey(-7);
                return null;
            }
            if (this.upArrowY >= 0 && GameMain.inRect(point, GameMain.screenWidth - 40, this.upArrowY - 10, 40, 28)) {
                this.handleKey(GameMain.instance.getKeyCode(Canvas.LEFT));
                GameMain.dragPos = null;
                return null;
            }
            if (this.downArrowY >= 0 && GameMain.inRect(point, GameMain.screenWidth - 40, this.downArrowY - 10, 40, 38)) {
                this.handleKey(GameMain.instance.getKeyCode(Canvas.RIGHT));
                GameMain.dragPos = null;
                return null;
            }
            if (GameMain.handleMenuTap(this)) {
                return null;
            }
            return null;
        }

        return point;
    }

    /**
     * Returns 0 whatever lines are passed.
     */
    public final byte getType(Vector lines) {
        return 0;
    }

    /**
     * Splits text into MarkupText lines no wider than maxWidth, with each formatMarkup call
     * returning where the next line starts. The style char left by one line is passed into the
     * next, so colour carries across wraps while baseColorCode stays the first one. Returns the
     * added height; empty text adds nothing and returns 0.
     */
    private int appendText(String text, char colorCode, int maxWidth) {
        MarkupText.outlineText = false;
        MarkupText.gradientEnabled = false;
        int pos = 0;
        int height = 0;
        char baseColorCode = colorCode;
        MarkupText.charStyleActive = false;
        MarkupText.gradientActive = false;

        while (pos < text.length()) {
            MarkupText item = new MarkupText();
            pos = item.formatMarkup(text, pos, maxWidth, colorCode, baseColorCode);
            colorCode = MarkupText.styleChar;
            height += item.lineHeight;
            this.totalHeight += item.lineHeight;
            this.items.addElement(item);
        }

        return height;
    }

    /**
     * Reads header commands between index 5 and the tag end, then appends the body after the tag
     * end and sets the labels and scroll. Each command runs to the next ')'. If none is found,
     * indexOf gives -1, start becomes 0 and the loop stops.
     */
    public final void parseCommands(String data) {
        int end = CommandHandler.findTagEnd(data);

        // Header commands look like "(name:args)" and precede the text body.
        for (int start = 5; start > 0 && start < end; start = data.indexOf(')', start) + 1) {
            if (data.startsWith("(c:", start)) {
                String options = data.substring(start + 3, data.indexOf(')', start));
                Vector optionList = new Vector();
                // Tokens are split on '|' and '['. When there are none, pendingCommands keeps its
                // earlier value.
                GameMain.instance.setTokens(options, 0, "|[");
                String opt;
                while ((opt = GameMain.instance.nextToken()) != null) {
                    optionList.addElement(opt);
                }

                if (optionList.size() > 0) {
                    this.pendingCommands = new String[optionList.size()];
                    optionList.copyInto(this.pendingCommands);
                }
            } else if (data.startsWith("(x:", start)) {
                this.commandPrefix = data.substring(start + 3, data.indexOf(')', start));
            } else if (data.startsWith("(clr)", start)) {
                this.items.removeAllElements();
                this.totalHeight = 0;
                this.topY = 5;
                this.bottomY = 0;
                this.pendingCommands = null;
                this.menuLabels = null;
                this.scrollIndex = 0;
                this.lastVisible = 0;
            } else if (data.startsWith("(im:", start)) {
                // Passes the whole data string on, not just this command.
                CommandHandler.chatMessages.handleMessage(data, true);
            }
        }

        int oldCount = this.items.size();
        // appendText adds this height to totalHeight itself.
        this.appendText(data.substring(end + 1), '9', GameMain.screenWidth - 10);
        // Keeps 26 px below the list.
        this.bottomY = GameMain.screenHeight - 26;

        if (this.pendingCommands != null) {
            // Exactly two commands become soft keys: the text from index 1 up to ']' is the
            // command and the rest is the label, so "[ok]Yes" gives command "ok" and label "Yes".
            // Any other count gets default labels with empty commands. Since pendingCommands then
            // stays set, the left key does nothing.
            if (this.pendingCommands.length == 2) {
                this.menuLabels = new String[4];
                int close = this.pendingCommands[0].indexOf(']');
                this.menuLabels[0] = this.pendingCommands[0].substring(1, close);
                this.menuLabels[1] = this.pendingCommands[0].substring(close + 1);
                close = this.pendingCommands[1].indexOf(']');
                this.menuLabels[2] = this.pendingCommands[1].substring(1, close);
                this.menuLabels[3] = this.pendingCommands[1].substring(close + 1);
                this.pendingCommands = null;
            } else {
                this.menuLabels = new String[4];
                this.menuLabels[0] = "";
                this.menuLabels[1] = "菜单";
                this.menuLabels[2] = "";
                this.menuLabels[3] = "返回";
            }
        }

        this.itemWidth = GameMain.screenWidth - 10;

        // Only jump to the end when the view was already showing the last item.
        if (this.lastVisible > 0 && this.lastVisible != oldCount - 1) {
            return;
        }

        this.topY = 5;
        this.lastVisible = this.items.size() - 1;
        this.scrollIndex = this.lastVisible;
        int remaining = this.bottomY - this.topY;

        // Walks back from the last item until the space left is within one font height. With a 100
        // px view, fontHeight 20 and 30 px items, the last three items leave 70, 40 and 10, so the
        // view starts at the third from last.
        while (this.scrollIndex > 0) {
            MarkupText item = (MarkupText) this.items.elementAt(this.scrollIndex);

            if ((remaining -= item.lineHeight) <= GameMain.fontHeight) {
                return;
            }
            --this.scrollIndex;
        }
    }
}
