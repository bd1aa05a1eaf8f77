/*
 * Implements a scrollable text dialog: parseTags reads the parenthesised options before the tag
 * end, splits an optional header from the body at a '\035' character, cuts the body into
 * MarkupText lines in items, and sets the box geometry (x, width, scrollY, viewBottom). paint
 * draws the background, header, the lines from scrollIndex that fit, scroll arrows, a continue
 * prompt, soft-key labels and any option popup, and it records lastIndex and drawnHeight.
 * handleKey relies on those values from the last paint to scroll by line or by page. Whenever an
 * action runs, the dialog removes itself from GameMain.controller.pageStack and clears dialogOpen.
 * handlePointer turns taps and holds into calls to handleKey, so parseTags must run before the
 * first paint or input.
 */
package defpackage;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Dialog implements Widget {

    // 命令
    public String[] commands;
    // 弹出菜单选项
    public String[] options;
    public String iconName;     // 图片名称
    public static SpriteSheet buttonImage;
    public String buttonText;   // 默认值为15
    public char shortcut;       // 快捷键
    public String prefix;       // 命令前缀
    /**
     * parseTags sets this to 0 for (i) and to 1 when there is no header; paint only checks whether
     * it equals 2 when drawing the soft-key labels.
     */
    public byte mode;          // 模式设置
    public int x;            // 左边距
    public int width;          // 宽度
    public int viewBottom;          // 显示区域的底端坐标
    public int scrollY;          // 显示区域的顶边坐标
    public int kind;          // 背景类型：100 纯色框，-3 "tou5" 皮肤，-1 无背景
    public char align;          // 标题的水平排列方式
    public MarkupText headerItem;      // 标题内容信息
    public int headerHeight;     // 标题高度

    public String footerText;    // 最下面一行的提示文字
    public MenuPage popup;
    /**
     * The -1000 start value keeps the hit tests in handlePointer, which require a value of at
     * least 0, switched off until paint has placed an arrow.
     */
    public int upArrowY = -1000;         // 上下箭头的位置  在显示条目过长时用
    public int downArrowY = -1000;

    public int totalHeight;    // 包含标题的那行后的总高度

    public Vector items;       // 已经被解析的内容
    /**
     * Index of the first item drawn when not revealing line by line; UP and DOWN change it by one,
     * LEFT and RIGHT by a page.
     */
    public int scrollIndex;
    /**
     * Set by paint to the last item that fit, so handleKey can tell whether more content lies
     * below.
     */
    public int lastIndex;
    /**
     * Pixel height of the lines drawn in the last paint; the RIGHT page step divides it by
     * fontHeight to estimate how many lines fit.
     */
    public int drawnHeight;
    public int visibleCount; // 逐条显示时已显示的条数
    public boolean hasMark;
    /**
     * Set by the (a) option; appendText then gives each line scrollMode 2, paint promotes the
     * first visible such line to 1, and the next key press only clears the flag.
     */
    public boolean keepSelection = false;
    public boolean waiting = false; // 逐条显示内容
    /**
     * Each paint adds one before the check and the check resets it to 0, so the test always
     * passes; starting at 2, the first reveal happens on the first frame and one more item appears
     * on each later frame.
     */
    public int tickCounter = 2;      // 配合 waiting 延迟帧

    public String leftAction;
    public String rightAction;

    // 标题偏移是否已应用
    public boolean headerShifted;

    /**
     * parseTags later replaces x and width with 8 and screenWidth - 16; the defaults here hold
     * only until then.
     */
    public Dialog() {
        prefix = "";
        align = 'm';
        headerShifted = false;
        width = GameMain.screenWidth - 20;
        items = new Vector();
    }

    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);

        // The header is drawn above scrollY, so scrollY is moved down by headerHeight only once.
        // The headerShifted flag stops this shift from being added again on every later frame.
        if (headerItem != null && !headerShifted) {
            // 如果有标题，窗口起始位置后移标题高度
            scrollY += headerHeight;
            headerShifted = true;
        }

        // A visible area taller than 100 px puts the mark image 74 px above scrollY; otherwise it
        // sits 176 px above viewBottom. Example: scrollY 100, viewBottom 300 gives 200 > 100, so y
        // = 26.
        int y = viewBottom - scrollY > 100 ? scrollY - 74 : viewBottom - 176;

        if (y < 0) {
            y = 0;
        }

        if (hasMark) {
            // An hourOfDay in the range 6 to 17 selects the "mm1" image set and any other hour
            // selects "mm2"; the overlay is drawn only on 3 of every 50 frames.
            if (GameMain.hourOfDay >= 6 && GameMain.hourOfDay < 18) {
                graphics.drawImage(GameMain.getImage("mm1"), x + width - 136, y, Graphics.TOP | Graphics.LEFT);
                if (GameMain.frameCount % 50 < 3) {
                    graphics.drawImage(GameMain.getImage("mmy1"), x + width - 136 + 58, y + 42, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                graphics.drawImage(GameMain.getImage("mm2"), x + width - 136, y, Graphics.TOP | Graphics.LEFT);
                if (GameMain.frameCount % 50 < 3) {
                    graphics.drawImage(GameMain.getImage("mmy2"), x + width - 136 + 52, y + 39, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        //根据对齐设定位置
        if (headerItem != null) {
            headerItem.scrollMode = 0;
            int textStartX = x;
            int textWidth = width;
            int textScrollX = x;

            graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);

            // The default 'm' set in the constructor matches no case, so the header starts at x
            // and uses the full width. Example for 'c' with width 200 and lineWidth 120:
            // textScrollX = x + 40; for 'r' the panel and text both start at x + 80 with width
            // 120.
            switch (align) {
                case 'c': {
                    // 居中
                    textScrollX = x + (width - headerItem.lineWidth) / 2;
                    break;
                }
                case 'l': {
                    // 靠左
                    textWidth = headerItem.lineWidth;
                    break;
                }
                case 'r': {
                    // 靠右
                    textStartX = x + (width - headerItem.lineWidth);
                    textWidth = headerItem.lineWidth;
                    textScrollX = x + (width - headerItem.lineWidth);
                    break;
                }
            }

            // The panel behind the header is skipped for the skinned (-3) and bare (-1)
            // backgrounds.
            if (kind != -1 && kind != -3) {
                GameMain.instance.drawPanel(graphics, textStartX - 5, (scrollY - headerHeight) - 4, textWidth + 10, headerHeight, 1);
            }

            // 如果标题宽度超过屏幕区域宽度，则按照普通文字左对齐
            if (headerItem.lineWidth > width) {
                headerItem.clipWidth = width;
                headerItem.drawText(graphics, 0xffffff, x, scrollY - headerHeight, true);
            } else {
                headerItem.clipWidth = textWidth;
                headerItem.drawText(graphics, 0xffffff, textScrollX, scrollY - headerHeight, false);
            }
        }

        switch (kind) {
            case 100: {
                graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                graphics.setColor(0x584d1f);
                graphics.fillRect(x - 5, scrollY - 2, width + 10, viewBottom - (scrollY) + 2);
                graphics.setColor(0xfefa99);
                graphics.drawRect(x - 5, scrollY - 2, width + 10, viewBottom - (scrollY) + 2);
                break;
            }
            case -3: {
                GameMain.instance.drawTiledBackground(graphics, "tou5", x, scrollY - 2, width, viewBottom - (scrollY) + 2);
                break;
            }
            case -1: {
                break;
            }
            // With a continue prompt the panel is extended 22 px so the prompt strip below
            // viewBottom sits inside it.
            default: {
                if (footerText != null) {
                    GameMain.instance.drawPanel(graphics, x - 5, scrollY - 2, width + 10, (viewBottom - (scrollY) + 4) + 22, 0);
                } else {
                    GameMain.instance.drawPanel(graphics, x - 5, scrollY - 2, width + 10, viewBottom - (scrollY) + 4, 0);
                }
                break;
            }
        }

        // Reset on every frame because both branches below rebuild it from the lines they actually
        // draw.
        drawnHeight = 0;

        // 逐条显示内容
        if (waiting) {
            tickCounter++;
            if (tickCounter >= 0) {
                if (visibleCount < items.size()) {
                    // drawnHeight was just reset to 0, so this holds whenever viewBottom is not
                    // above scrollY, and each check that passes reveals one more item.
                    if (drawnHeight <= (viewBottom - (scrollY))) {
                        visibleCount++;
                    }
                } else {
                    waiting = false;
                }
                tickCounter = 0;
            }
            // Only the revealed items are drawn, each forced to scrollMode 1 with scrollX 1000,
            // and drawing stops at the first line that would pass the bottom of the area.
            for (int i = 0; i < visibleCount; i++) {
                MarkupText markupText = (MarkupText) items.elementAt(i);
                markupText.scrollMode = 1;
                markupText.scrollX = 1000;
                markupText.clipWidth = width;
                if ((drawnHeight + markupText.lineHeight) > (viewBottom - (scrollY))) {
                    break;
                }
                markupText.drawText(graphics, 0, x, (scrollY + drawnHeight), false);
                drawnHeight += markupText.lineHeight;
            }


            // Pointing lastIndex at the final item hides the down arrow and blocks DOWN and RIGHT
            // paging while lines are still being revealed.
            lastIndex = items.size() - 1;
        } else {
            boolean selectionExists = false;
            int startIndex = 0;
            if (startIndex < scrollIndex) {
                startIndex = scrollIndex;
            }
            for (int i = startIndex; (drawnHeight <= (viewBottom - (scrollY))) && (i != items.size()); i++) {
                MarkupText markupText = (MarkupText) items.elementAt(i);
                // Without keepSelection every line is drawn unselected. With it, the first visible
                // line in mode 2 becomes the single selected line (mode 1) unless one is already
                // selected. Example: modes [2,2,2] become [1,2,2].
                if (!keepSelection) {
                    markupText.scrollMode = 0;
                }
                if (markupText.scrollMode == 1) {
                    selectionExists = true;
                }
                if (markupText.scrollMode == 2 && !selectionExists) {
                    markupText.scrollMode = 1;
                    selectionExists = true;
                }
                if ((scrollY + drawnHeight + markupText.lineHeight) > viewBottom) {
                    break;
                }
                // 裁剪到对话框显示区域内
                graphics.setClip(x, scrollY, width, viewBottom - (scrollY));
                markupText.clipWidth = width;
                markupText.drawText(graphics, 0, x, (scrollY + drawnHeight), false);
                drawnHeight += markupText.lineHeight;
                lastIndex = i;
            }
            // When no visible line is selected, the selection state is dropped, so the next key
            // press is handled normally.
            if (!selectionExists) {
                keepSelection = false;
            }
        }

        //画出上下箭头
        if (totalHeight > (viewBottom - (scrollY))) {
            // The arrows bob 0 to 3 px with the frame count; the up arrow appears only when lines
            // are scrolled off above, and the down arrow only when the last item was not reached.
            int offsetY = GameMain.frameCount % 4;
            if (scrollIndex > 0) {
                upArrowY = scrollY - offsetY + 3;
                GameMain.instance.drawMiniIcon(graphics, width, upArrowY, 2);
            }
            if (lastIndex < items.size() - 1) {
                downArrowY = (viewBottom - 12) + offsetY;
                GameMain.instance.drawMiniIcon(graphics, width, downArrowY, 3);
            }
        }

        // 绘制下方继续提示
        if (footerText != null) {
            // The prompt is clipped to a 25 px strip just below viewBottom, which parseTags leaves
            // room for when it sets the footer.
            graphics.setClip(x, viewBottom, width, 25);
            graphics.drawImage(GameMain.getImage("5back"), x + width / 2, (viewBottom - 2), Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0xffffff);
            graphics.drawString(footerText, GameMain.screenWidth / 2, viewBottom + 1, Graphics.TOP | Graphics.HCENTER);
            // 绘制继续按钮
            graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            // An empty or missing "button" setting falls back to "15".
            buttonText = GameMain.getSetting("button");
            if (buttonText == null || "".equals(buttonText)) {
                buttonText = "15";
            }
            // buttonImage is static and shared by all dialogs; the frame that loads it draws
            // nothing, and later frames draw it near the bottom right.
            if (buttonImage == null) {
                buttonImage = ButtonFactory.loadEntry(buttonText);
            } else {
                buttonImage.drawFrame(graphics, GameMain.screenWidth - 33, 12 + (viewBottom + 2), 0, GameMain.frameCount);
            }
        }

        if (commands != null) {
            // Slots 1 and 3 are the left and right labels; handleKey pairs them with the actions
            // in slots 0 and 2.
            GameMain.instance.drawSoftLabels(graphics, commands[1], commands[3], (mode == 2));
        }

        if (popup != null) {
            popup.paint(graphics);
        }

        // These static style flags are shared by all MarkupText drawing, so they are reset to keep
        // styles used here from leaking into the next widget.
        MarkupText.outlineText = false;
        MarkupText.gradientEnabled = false;
    }

    /**
     * Always returns -1000, whatever the key does.
     */
    public final int handleKey(int key) {
        GameMain.leftHeld = false;
        GameMain.rightHeld = false;
        int action = GameMain.mapKeyAction(key);
        // While a selection is held or lines are still being revealed, a key press only ends that
        // state and is not acted on further.
        if (keepSelection) {
            keepSelection = false;
            return -1000;
        }
        if (waiting) {
            waiting = false;
            return -1000;
        }
        MarkupText entry;
        if (popup != null) {
            // Keys -6 and -7 are the left and right soft keys (handlePointer sends these codes for
            // soft-key taps): -7 closes the popup, -6 or FIRE runs the chosen entry, and any other
            // key moves the popup cursor.
            if (key == -7) {
                popup = null;
            } else if (key == -6 || action == Canvas.FIRE) {
                String link = prefix;
                // The selected entry's absolute index is cursor + headerCount. The
                // resolved text is written back into the entry before it is prefixed and executed.
                // Afterwards the dialog removes itself.
                entry = (MarkupText) popup.entries.elementAt(popup.cursor + popup.headerCount);
                entry.sourceText = GameMain.appendMapKeys(entry.sourceText);
                link += entry.sourceText;
                GameMain.enqueueMessage(link);
                popup = null;
                GameMain.controller.dialogOpen = false;
                GameMain.controller.pageStack.removeElement(this);
            } else {
                popup.scroll(popup, action);
            }
        } else if (action == Canvas.UP) {
            // UP and DOWN move by one item and only when the content is taller than the visible
            // area.
            if (totalHeight > viewBottom - (scrollY) && scrollIndex > 0) {
                scrollIndex--;
            }
        } else if (action == Canvas.DOWN) {
            if (totalHeight > viewBottom - (scrollY) && lastIndex < items.size() - 1) {
                scrollIndex++;
            }
        } else if (action == Canvas.LEFT) {
            // LEFT at the top runs leftAction once: the text after its first character goes to
            // ImageCodec.lastBinaryKey, the whole action is queued, and the dialog closes.
            if (scrollIndex <= 0) {
                if (leftAction != null) {
                    ImageCodec.lastBinaryKey = leftAction.substring(1);
                    GameMain.enqueueMessage(leftAction);
                    leftAction = null;
                    GameMain.controller.pageStack.removeElement(this);
                    GameMain.controller.dialogOpen = false;
                }
            } else {
                int linesAccumulatedHeight = 0;
                for (lastIndex = scrollIndex - 1; lastIndex >= 0; lastIndex--) {
                    MarkupText markupText = (MarkupText) items.elementAt(lastIndex);
                    linesAccumulatedHeight += markupText.lineHeight;
                    if (linesAccumulatedHeight > (viewBottom - (scrollY))) {
                        scrollIndex = lastIndex + 1;
                        break;
                    }
                }
                if (lastIndex < 0) {
                    scrollIndex = 0;
                }
            }
        } else if (action == Canvas.RIGHT) {
            // Page down starts at the first item not drawn, then is limited using the line count
            // from the last frame. Example: 20 items, drawnHeight 80, fontHeight 16 (5 lines),
            // lastIndex 17: 18 > 15, so scrollIndex becomes 16.
            if (lastIndex < items.size() - 1) {
                scrollIndex = lastIndex + 1;
                if (scrollIndex > items.size() - (drawnHeight / GameMain.fontHeight)) {
                    scrollIndex = (items.size() - (drawnHeight / GameMain.fontHeight)) + 1;
                }
            } else if (rightAction != null) {
                ImageCodec.lastBinaryKey = rightAction.substring(1);
                GameMain.enqueueMessage(rightAction);
                rightAction = null;
                GameMain.controller.pageStack.removeElement(this);
                GameMain.controller.dialogOpen = false;
            }
        } // 其他按键：无命令时关闭对话框，有命令时识别确认与取消键 -6 -7
        else {
            // Without commands, any other key closes the dialog, first popping the saved state
            // when a shortcut was set.
            if (commands == null) {
                if (shortcut > 0) {
                    GameMain.popState(prefix, shortcut);
                }
                GameMain.controller.pageStack.removeElement(this);
                GameMain.controller.dialogOpen = false;
            } else {
                // With commands, -6 opens the option menu when (cc:) supplied options and
                // otherwise runs slot 0; -7 runs slot 2. Each runs only if its label is present,
                // and the prefix goes in front of the action.
                if (commands != null && commands[1] != null && key == -6) {
                    if (options != null) {
                        popup = GameMain.controller.addOptionPanel(buildOptionsKey(), false);
                    } else {
                        runAction(prefix + commands[0]);
                    }
                } else if (commands != null && commands[3] != null && key == -7) {
                    runAction(prefix + commands[2]);
                }
            }
        }
        return -1000;
    }

    /**
     * Example: options {"a","b"} give "<menu(s)(nonum)>|a|b".
     */
    private String buildOptionsKey() {
        StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
        for (int i = 0; i < options.length; i++) {
            sb.append('|');
            sb.append(options[i]);
        }
        return sb.toString();
    }

    /**
     * A full action, prefix included, equal to the single ESC character pops the saved state
     * instead of sending a message; an action that appendMapKeys reduces to empty sends nothing.
     * The dialog closes in every case.
     */
    private void runAction(String fullAction) {
        if (fullAction.equals("\u001b")) {
            GameMain.popState(prefix, shortcut);
        } else {
            fullAction = GameMain.appendMapKeys(fullAction);
            if (fullAction.length() > 0) {
                GameMain.enqueueMessage(fullAction);
            }
        }
        GameMain.controller.dialogOpen = false;
        GameMain.controller.pageStack.removeElement(this);
    }

    public final int[] handlePointer(int[] pointer) {
        // A null pointer means there is no new touch: holding on a popup row for more than 7 ticks
        // confirms that row. The pointer is returned unchanged only when nothing is held.
        if (pointer == null) {
            // 无新触点时处理按住的位置
            if (GameMain.dragPos != null) {
                if (popup != null) {
                    int rowY = 0;
                    for (int i = 0; i < popup.entries.size(); i++) {
                        MarkupText markupText = (MarkupText) popup.entries.elementAt(i);
                        if (GameMain.inRect(GameMain.dragPos, 0, popup.lastLineTop + rowY, popup.width,
                                markupText.lineHeight) && GameMain.pointerHold > 7) {
                            handleKey(-6);
                            GameMain.dragPos = null;
                            return null;
                        }
                        rowY += markupText.lineHeight;
                    }
                }
                return null;
            } else {
                return pointer;
            }
        } else if (GameMain.inLeftSoftKey(pointer)) {
            GameMain.dragPos = null;
            handleKey(-6);
        } else if (GameMain.inRightSoftKey(pointer)) {
            GameMain.dragPos = null;
            handleKey(-7);
        } else if (upArrowY >= 0 && GameMain.inRect(pointer,
                (GameMain.screenWidth - 40), upArrowY - 10, 40, 28)) {
            handleKey(GameMain.instance.getKeyCode(Canvas.LEFT));
            GameMain.dragPos = null;
        } else if (downArrowY >= 0 && GameMain.inRect(pointer,
                (GameMain.screenWidth - 40), downArrowY - 10, 40, 38)) {
            handleKey(GameMain.instance.getKeyCode(Canvas.RIGHT));
            GameMain.dragPos = null;
        } else if (popup == null) {
            handleKey(Canvas.KEY_NUM5);
        } else {
            if (popup != null) {
                // Popup rows are stacked from lastLineTop by their line heights across the full
                // popup width; a first tap on a row moves the cursor there, and a second tap on
                // the same row confirms it.
                int rowY = 0;
                for (int i = 0; i < popup.entries.size(); i++) {
                    MarkupText markupText = (MarkupText) popup.entries.elementAt(i);
                    if (GameMain.inRect(pointer, 0,
                            popup.lastLineTop + rowY, popup.width,
                            markupText.lineHeight)) {
                        if (popup.cursor != i) {
                            popup.cursor = i;
                        } else {
                            handleKey(-6);
                        }
                        return null;
                    }
                    rowY += markupText.lineHeight;
                }
            }
            if (GameMain.handleMenuTap(this)) {
                return null;
            }
        }
        return null;
    }

    public final byte getType(Vector parts) {
        return 0;
    }

    /**
     * @param text 信息文本
     * @param style 起始样式字符
     * @param maxLineWidth 内容对应的可折行宽度
     * @return 最终消耗高度
     */
    public final int appendText(String text, char style, int maxLineWidth) {
        // All style state is reset so that text from an earlier dialog cannot change the style of
        // this one.
        MarkupText.outlineText = false;
        MarkupText.gradientEnabled = false;
        int offset = 0;
        int height = 0;
        char initialStyle = style;
        MarkupText.charStyleActive = false;
        MarkupText.gradientActive = false;
        // Text is cut into lines one MarkupText at a time. The style char left at the end of each
        // line starts the next, so markup carries across line breaks. totalHeight is increased
        // here, so callers do not add the return value again.
        while (offset < text.length()) {
            // The loop ends only when formatMarkup returns an offset at the end of the text, so
            // each call must consume at least one character.
            MarkupText markupText = new MarkupText();
            offset = markupText.formatMarkup(text, offset, maxLineWidth, style, initialStyle);
            style = MarkupText.styleChar;
            height += markupText.lineHeight;
            this.totalHeight += markupText.lineHeight;
            // Marks each line as selectable so that paint can pick the first one as the selection.
            if (keepSelection) {
                markupText.scrollMode = 2;
            }
            items.addElement(markupText);
        }
        return height;
    }

    /**
     * 解析对话框参数并排版内容
     * @param content 对话框内容
     */
    public final void parseTags(String content) {
        int i, tagEnd;
        String headerContent;
        int marker;
        String footerContent;
        // 获取文本框的参数
        tagEnd = CommandHandler.findTagEnd(content);
        boolean anchorBottom = false;
        // 解析参数键值对
        for (i = 4; i > 0 && i < tagEnd; i = content.indexOf(')', i) + 1) {
            if (content.startsWith("(c:", i)) {
                // 取命令参数，左右两组用 | 分开
                headerContent = content.substring(i + 3, content.indexOf(')', i));
                // The split on '|' into the left and right command groups skips a '|' that
                // is not followed by '[', looking for the next one instead. A '|' at index 0 or a
                // missing '|' gives one group and an empty right group.
                marker = headerContent.indexOf('|');
                if (marker > 0) {
                    if (marker < headerContent.length() - 1 && headerContent.charAt(marker + 1) != '[') {
                        marker = headerContent.indexOf('|', marker + 1);
                    }
                    commands = marker < 0 ? CommandHandler.splitTags(headerContent, "")
                            : CommandHandler.splitTags(headerContent.substring(0, marker),
                            headerContent.substring(marker + 1));
                } else {
                    commands = CommandHandler.splitTags(headerContent, "");
                }
            } else if (content.startsWith("(i)", i)) {
                // (i) sets the plain panel background and mode 0.
                kind = 0;
                mode = 0;
            } else if (content.startsWith("(mm)", i)) {
                hasMark = true;
                anchorBottom = true;
            } else if (content.startsWith("(x:", i)) {
                prefix = content.substring(i + 3, content.indexOf(')', i));
            } else if (content.startsWith("(g:", i)) {
                shortcut = content.charAt(i + 3);
            } else if (content.startsWith("(im:", i)) {
                // The whole content string, not just the option, is handed to the chat handler.
                CommandHandler.chatMessages.handleMessage(content, true);
            } else if (content.startsWith("(_)", i)) {
                anchorBottom = true;
            } else if (content.startsWith("(t:", i)) {
                align = content.charAt(i + 3);
            } else if (content.startsWith("(a)", i)) {
                keepSelection = true;
            } else if (content.startsWith("(w)", i)) {
                waiting = true;
                visibleCount = 0;
            } else if (content.startsWith("(tou:", i)) {
                iconName = content.substring(i + 5, content.indexOf(")", i));
                // Only the values 3, 5 and 7 are kept, as "tou3", "tou5" or "tou7"; any other
                // value clears iconName.
                if ("3".equals(iconName) || "7".equals(iconName) || "5".equals(iconName)) {
                    iconName = "tou" + iconName;
                } else {
                    iconName = null;
                }
            } else {
                // 左右键对应的动作与选项菜单
                if (content.startsWith("(u)", i)) {
                } else if (content.startsWith("(l:", i)) {
                    leftAction = content.substring(i + 3, content.indexOf(')', i));
                } else if (content.startsWith("(r:", i)) {
                    rightAction = content.substring(i + 3, content.indexOf(')', i));
                } else if (content.startsWith("(cc:", i)) {
                    // The option text is split on '|' and '[' into menu entries, and the commands
                    // are replaced by a fixed confirm and back pair, so the left soft key opens
                    // the option menu.
                    String optionsString = content.substring(i + 4, content.indexOf(')', i));
                    Vector v = new Vector();
                    GameMain.instance.setTokens(optionsString, 0, "|[");
                    while ((optionsString = GameMain.instance.nextToken()) != null) {
                        v.addElement(optionsString);
                    }
                    if (v.size() > 0) {
                        options = new String[v.size()];
                        v.copyInto(options);
                    }
                    commands = CommandHandler.splitTags("[]{ok}操作", "[cl]{del}返回");
                }
            }
        }
        // 处理快捷键
        boolean hasHeader = false;
        // No shortcut clears the whole state stack; 'X' clears the shortcut without saving
        // anything; any other character saves this content under it so popState can return to it.
        if (shortcut == 0) {
            GameMain.stateStack.removeAllElements();
        } else if (shortcut == 'X') {
            shortcut = 0;
        } else {
            GameMain.pushState(content, shortcut);
        }
        // 对话框控制
        x = 8;
        width = GameMain.screenWidth - x * 2;
        // Text between tagEnd and a '\035' becomes a one-line header (the 10000 px width keeps it
        // from wrapping); its height plus 5 is counted in totalHeight, and it is logged with the
        // same '9' style as the body.
        if ((marker = content.indexOf('\035', tagEnd)) > -1) {
            headerItem = new MarkupText();
            headerItem.formatMarkup(content.substring(tagEnd + 1, marker), 0, 10000, '0', '0');
            headerHeight = headerItem.lineHeight + 5;
            totalHeight += headerHeight;
            headerContent = content.substring(tagEnd + 1, marker);
            CommandHandler.channelList.addMessage(headerContent, '9', 0, null,null);
            tagEnd = marker;
        } else {
            headerItem = null;
            mode = 1;
        }
        footerContent = content.substring(tagEnd + 1);
        // appendText has already added the body to totalHeight.
        appendText(footerContent, '0', width);
        // 记录正文文本
        CommandHandler.channelList.addMessage(footerContent, '9', 0, null,null);
        // Example: screen height 320 and fontHeight 16 give viewBottom 295.
        viewBottom = GameMain.screenHeight - GameMain.fontHeight - 9;
        // 内容高于四行时按总高度定位
        if (totalHeight > GameMain.fontHeight * 4) {
            scrollY = (viewBottom - totalHeight);
        } else {
            scrollY = (viewBottom - GameMain.fontHeight * 4);
            if (headerItem != null) {
                scrollY -= headerHeight;
            }
        }
        // 确定文本对话框位置
        int spare = GameMain.screenHeight - 30 - (viewBottom - (scrollY));
        if (commands == null) {
            footerText = "按 5 键继续";
            spare -= GameMain.fontHeight;
        }

        // 未设置 (_) 或 (mm) 时垂直居中
        if (!anchorBottom && spare > 0) {
            scrollY -= spare / 2;
            viewBottom -= spare / 2;
        }
        // 设置了 (_) 或 (mm) 且底端超出时上移
        if (anchorBottom && footerText != null && viewBottom > GameMain.screenHeight - 2 * GameMain.fontHeight - 5) {
            scrollY -= viewBottom - (GameMain.screenHeight - (2 * GameMain.fontHeight) - 5);
            viewBottom = GameMain.screenHeight - (2 * GameMain.fontHeight) - 5;
        }
        // The minimum height is three lines, plus the header line and the prompt line when
        // present; a shorter box grows upward. Otherwise the top is reset to fit the full content
        // exactly, header included, which paint later splits by moving scrollY down by
        // headerHeight once.
        int min = GameMain.fontHeight * 3;
        if (headerItem != null) {
            min += headerItem.lineHeight;
        }
        if (commands == null) {
            min += GameMain.fontHeight;
        }
        if (viewBottom - scrollY < min) {
            scrollY = viewBottom - min;
        } else {
            scrollY = (viewBottom - totalHeight);
        }
        // The top is kept at least 10 px below the screen edge; content that then overflows is
        // reached by scrolling.
        if (scrollY < 10) {
            scrollY = 10;
        }
    }
}
