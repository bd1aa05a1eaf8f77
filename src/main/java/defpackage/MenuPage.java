/*
 * A scrollable menu page that parses a "<menu...>" spec string into MarkupText rows, paints them
 * with an optional header, tab bar, picture and scroll arrows, and turns key presses and pointer
 * taps into messages queued through GameMain. parseSpec must run before the first paint: it reads
 * the options in parentheses, fills entries, and sets the geometry (x, width, top, bottom,
 * contentHeight) that paint uses. paint then records lastLineTop, visibleCount, lastVisible and
 * the arrow positions, and handlePointer hit-tests taps against them. handleKey and handlePointer
 * route choices through select, which queues a message and removes the page from
 * GameMain.controller.pageStack, opens a sub menu, or expands a group inline. scroll moves the
 * cursor and the visible window of this page or of its sub menu.
 */
package defpackage;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * entries holds the headerCount header text rows first and the selectable items after them. cursor
 * counts items only, so the row under the cursor is entries[cursor + headerCount]. firstVisible
 * and lastVisible index entries directly.
 */
public final class MenuPage implements Widget {

    /**
     * The type byte picks behaviour throughout the class. parseSpec can later change it to 31
     * through the (s) option.
     */
    public MenuPage(byte type)
    {
        menuType = type;
        headerEntry = null;
        // 'm' matches none of the 'c', 'l' or 'r' cases in paint, so by default the header panel
        // spans the full width and its text starts at x.
        titleChar = 'm';
        headerShown = false;
        // This is screenWidth minus twice the margin of 10 that parseSpec sets, so for non-(s)
        // pages the width check against item widths and the final clamp leave it unchanged.
        width = GameMain.screenWidth - 20;
        entries = new Vector();
    }

    public final void paint(Graphics graphics)
    {
	// Type 50 pages are the inline group panels built by select. They skip the header, picture and
	// frame, and paint returns after drawing their rows, before the arrows and soft keys.
	if(menuType != 50){
        graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        // top moves down by headerHeight only on the first paint, so the header gets a band above
        // the item area. headerShown keeps later paints from shifting it again.
        if(headerEntry != null && !headerShown)
        {
            top += headerHeight;
            headerShown = true;
        }
        int mascotY;
        // Tall lists place the picture 74 px above top; short ones place it 176 px above bottom.
        // Example: top 60 and bottom 200 give a height of 140, which is over 100, so mascotY = 60
        // - 74 = -14, and the check below clamps it to 0.
        if(bottom - top > 100)
            mascotY = top - 74;
        else
            mascotY = bottom - 176;
        
        if(mascotY < 0)
            mascotY = 0;
        // hasMark comes from the (mm) option. The daytime pictures are used for hours 6 through
        // 17.
        if(hasMark)
            // day and night variants of the picture, with an occasional blink overlay
            if(GameMain.hourOfDay >= 6 && GameMain.hourOfDay < 18)
            {
                // The picture's left edge is 136 px inside the right edge of the content.
                graphics.drawImage(GameMain.getImage("mm1"), (x + width) - 136, mascotY, Graphics.TOP | Graphics.LEFT);
                // The overlay appears on 3 frames out of every 50, so it flickers briefly rather
                // than staying on.
                if(GameMain.frameCount % 50 < 3){
                    graphics.drawImage(GameMain.getImage("mmy1"), (x + width) - 136 + 58, mascotY + 42, Graphics.TOP | Graphics.LEFT);
                }
            } 
	    else
	    {
                graphics.drawImage(GameMain.getImage("mm2"), (x + width) - 136, mascotY, Graphics.TOP | Graphics.LEFT);
                if(GameMain.frameCount % 50 < 3){
                    graphics.drawImage(GameMain.getImage("mmy2"), (x + width) - 136 + 52, mascotY + 39, Graphics.TOP | Graphics.LEFT);
                }
            }
        if(headerEntry != null)
        {
            headerEntry.scrollMode = 0;
            graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            int panelWidth = width;
            int panelX = x;
            int textX = x;
            // 'c' centres only the text and keeps the full-width panel. 'l' shrinks the panel to
            // the text width at the left. 'r' moves both the panel and the text to the right edge.
            // Example: width 200 and lineWidth 80 with 'c' give textX = x + 60.
            switch(titleChar)
            {
            case 'c':
                textX = x + (width - headerEntry.lineWidth) / 2;
                break;

            case 'l':
                panelWidth = headerEntry.lineWidth;
                break;

            case 'r':
                panelX = x + (width - headerEntry.lineWidth);
                panelWidth = headerEntry.lineWidth;
                textX = x + (width - headerEntry.lineWidth);
                break;
            }
            if(!tabbed)
            {
                // Modes -1 (set by (bg)) and -3 draw the header text with no panel behind it.
                if(mode != -1 && mode != -3)
                    GameMain.instance.drawPanel(graphics, panelX - 5, (top - headerHeight) - 4, panelWidth + 10, headerHeight, 1);
                // A header wider than the content area is clipped to width and drawn from x with
                // the last flag set. Selected overlong item rows are drawn with the same flag.
                if(headerEntry.lineWidth > width)
                {
                    headerEntry.clipWidth = width;
                    headerEntry.drawText(graphics, 0xffffff, x, top - headerHeight, true);
                } else
                {
                    headerEntry.clipWidth = panelWidth;
                    headerEntry.drawText(graphics, 0xffffff, textX, top - headerHeight, false);
                }
            } else
            {
                // tab bar: the active tab is drawn wider and raised
                int tabX = x - 5;
                String shortLabel = null;
                String fullLabel;
                // This expects one soft key to equal ImageCodec.lastBinaryKey. The first five labels
                // drop everything up to and including their first '-'.
                for(int t = 0; t < GameMain.shortcutKeys.length; t++)
                    if(GameMain.shortcutKeys[t].equals(ImageCodec.lastBinaryKey))
                        if(t < 5)
                            shortLabel = GameMain.shortcutLabels[t].substring(GameMain.shortcutLabels[t].indexOf("-") + 1);
                        else
                            shortLabel = GameMain.shortcutLabels[t];

                int labelWidth = GameMain.font.stringWidth(shortLabel);
                int tabWidth;
                int extraWidth;
                // The active tab is sized for the wider of its label or a seventh of the row, and
                // the other six tabs share the rest. Example: width 230 gives 240 / 6 = 40. A 30
                // px label then takes the else branch, so tabWidth = 240 / 7 = 34 and extraWidth =
                // 239 - 204 = 35, making the active tab 69 px wide.
                if(labelWidth > (width + 10) / 6)
                {
                    tabWidth = (width + 10 - labelWidth) / 6;
                    extraWidth = (width + 9) - tabWidth * 6;
                } else
                {
                    tabWidth = (width + 10) / 7;
                    extraWidth = (width + 9) - tabWidth * 6;
                }
                int tabHeight = GameMain.fontHeight + 4;
                int activeTabX = 0;
                fullLabel = null;
                // Inactive tabs are drawn left to right. A gap of tabWidth + extraWidth is left
                // where the active key falls, and activeTabX remembers that gap.
                for(int t = 0; t < GameMain.shortcutKeys.length; t++)
                {
                    String label;
                    if(t < 5)
                        label = GameMain.shortcutLabels[t].substring(GameMain.shortcutLabels[t].indexOf("-") + 1);
                    else
                        label = GameMain.shortcutLabels[t];
                    if(GameMain.shortcutKeys[t].equals(ImageCodec.lastBinaryKey))
                    {
                        fullLabel = GameMain.shortcutLabels[t];
                        activeTabX = tabX;
                        tabX += tabWidth + extraWidth;
                    } else
                    {
                        labelWidth = GameMain.font.stringWidth(label);
                        GameMain.instance.drawPanel(graphics, tabX, top - tabHeight, tabWidth + 1, tabHeight, 2);
                        graphics.setColor(0xffffff);
                        graphics.setClip(tabX, top - tabHeight, tabWidth, tabHeight);
                        graphics.drawString(label, tabX + (tabWidth - labelWidth) / 2, (top - tabHeight) + 2, Graphics.TOP | Graphics.LEFT);
                        tabX += tabWidth;
                    }
                }

                // The active tab is drawn last, 5 px taller and raised, so it overlaps its
                // neighbours. It shows the full label, including any part before the '-'.
                labelWidth = GameMain.font.stringWidth(fullLabel);
                GameMain.instance.drawPanel(graphics, activeTabX, top - tabHeight - 5, tabWidth + extraWidth + 1, tabHeight + 5, 2);
                graphics.setColor(0xffffff);
                graphics.setClip(activeTabX, top - tabHeight - 5, tabWidth + extraWidth, tabHeight + 5);
                graphics.drawString(fullLabel, activeTabX + (tabWidth + extraWidth - labelWidth) / 2 + 2, top - tabHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The item-area background depends on mode. Mode 100 gets a flat fill with an outline,
        // mode -3 gets tiles, mode -1 gets nothing, and any other mode gets a panel in style 0, or
        // style 1 for type 31 and tabbed pages.
        if(mode == 100)
        {
            graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            graphics.setColor(0x584d1f);
            graphics.fillRect(x - 5, top - 2, width + 10, (bottom - top) + 2);
            graphics.setColor(0xfefa99);
            graphics.drawRect(x - 5, top - 2, width + 10, (bottom - top) + 2);
        } else
        if(mode == -3)
            GameMain.instance.drawTiledBackground(graphics, "tou5", x, top - 2, width, (bottom - top) + 2);
        else
        if(mode != -1)
            if(menuType != 31 && !tabbed)
                GameMain.instance.drawPanel(graphics, x - 5, top - 2, width + 10, (bottom - top) + 4, 0);
            else
                GameMain.instance.drawPanel(graphics, x - 5, top - 2, width + 10, (bottom - top) + 4, 1);
        }
        // itemsHeight is the running y offset from top while rows are drawn.
        itemsHeight = 0;
        lastLineTop = -1000;
        int index;
        // Header rows are always drawn from the top, whatever the scroll position, so only item
        // rows scroll.
        for(index = 0; index < headerCount; index++)
        {
            MarkupText line = (MarkupText)entries.elementAt(index);
            graphics.setClip(x, top, width, bottom - top);
            line.drawText(graphics, 0xffffff, x, top + itemsHeight, line.lineWidth > line.clipWidth);
            itemsHeight += line.lineHeight;
        }
        lastLineTop = top + itemsHeight;
        // lastLineTop is where the first item row is drawn. handlePointer uses it as the origin
        // when matching taps to rows.
        if(index < firstVisible)
            index = firstVisible;
        boolean reachedEnd = false;
        if(menuType == 50){
		graphics.setClip(x, top, width, contentHeight);
	}
        // visibleCount is incremented before the fit test, so a row that does not fit is counted
        // once too often. The decrement after the loop corrects this, except when the loop stopped
        // at the end of entries, where no extra count was made.
        for(visibleCount = 0; itemsHeight <= bottom - top; index++)
        {
            if(index == entries.size())
            {
                reachedEnd = true;
                break;
            }
            visibleCount++;
            MarkupText entry = (MarkupText)entries.elementAt(index);
            if(top + itemsHeight + entry.lineHeight > bottom)
                break;
            graphics.setClip(x, top, width, bottom - top);
            // Only types 3, 31, 8 and 50 highlight the cursor row. The shadow is enabled just for
            // this one draw and reset right after it.
            if(index == cursor + headerCount && (menuType == 3 || menuType == 31 || menuType == 8 || menuType == 50))
            {
                graphics.setColor(0xa89168);
                graphics.fillRoundRect(x, (top + itemsHeight + 1), width, entry.lineHeight - 2, 5, 5);
                entry.shadowEnabled = true;
            }
            entry.clipWidth = width;
            // Rows inserted from an inline panel are marked inlineRow and are indented 10 px, so
            // their width test subtracts 10.
            if(entry.inlineRow)
                entry.drawText(graphics, 0, x + 10, top + itemsHeight, index == cursor + headerCount && (menuType == 3 || menuType == 8 || menuType == 50) && entry.lineWidth > entry.clipWidth - 10);
            else
                entry.drawText(graphics, 0, x, top + itemsHeight, index == cursor + headerCount && (menuType == 3 || menuType == 8 || menuType == 50) && entry.lineWidth > entry.clipWidth);
            entry.shadowEnabled = false;
            itemsHeight += entry.lineHeight;
            // lastVisible ends as the last row fully drawn. scroll and the down arrow test both
            // rely on it.
            lastVisible = index;
        }


	if(menuType == 50)
	    return;

        if(!reachedEnd)
            visibleCount--;
        upArrowY = -1000;
        downArrowY = -1000;
        // Arrows appear only when the content is taller than the area and the type is not 6. phase
        // makes them bob by 0 to 3 px from frame to frame. Their y values are stored for taps, and
        // -1000 marks an arrow that is not shown.
        if(contentHeight > bottom - top && menuType != 6)
        {
            int phase = GameMain.frameCount % 4;
            if(firstVisible > headerCount)
            {
                upArrowY = (top + 0 - phase) + 3;
                GameMain.instance.drawMiniIcon(graphics, width, upArrowY, 2);
            }
            if(lastVisible < entries.size() - 1)
            {
                downArrowY = (bottom - 12) + phase;
                GameMain.instance.drawMiniIcon(graphics, width, downArrowY, 3);
            }
        }
        // parseSpec fills softKeys with the result of CommandHandler.splitTags. Elements 1 and 3
        // are the left and right labels drawn here.
        if(softKeys != null)
            GameMain.instance.drawSoftLabels(graphics, softKeys[1], softKeys[3], style == 2);
        if(subMenu != null)
            subMenu.paint(graphics);
        // These static text flags are cleared so that any text drawn after this page starts plain.
        MarkupText.outlineText = false;
        MarkupText.gradientEnabled = false;
    }

    public final int handleKey(int keyCode)
    {
        // Type 8 rows use left and right, so only that type keeps the held-direction flags.
        if(menuType != 8)
        {
            GameMain.leftHeld = false;
            GameMain.rightHeld = false;
        }
        int action = GameMain.mapKeyAction(keyCode);
        // While a sub menu is open it gets every key. -7 closes it, -6 or FIRE confirms, and other
        // actions scroll it.
        if(subMenu != null)
            if(keyCode == -7)
                subMenu = null;
            else
            if(keyCode == -6 || action == Canvas.FIRE)
            {
                // The message is prefix, then the selected main item's sourceText for type 3, then
                // the sub item's sourceText. It is queued, after which the dialog flag is cleared
                // and the page closes.
                String message = prefix;
                MarkupText entry = null;
                if(menuType == 3)
                {
                    entry = (MarkupText)entries.elementAt(cursor + headerCount);
                    message = message + entry.sourceText;
                }
                entry = (MarkupText)subMenu.entries.elementAt(subMenu.cursor + subMenu.headerCount);
                entry.sourceText = GameMain.appendMapKeys(entry.sourceText);
                message = message + entry.sourceText;
                GameMain.enqueueMessage(message);
                subMenu = null;
                GameMain.controller.dialogOpen = false;
                GameMain.controller.pageStack.removeElement(this);
            } else
            {
                scroll(subMenu, action);
            }
        else
        if(menuType == 3 || menuType == 31)
            if(keyCode == -7)
            {
                // The page's state is popped as it closes unless it is closable, or boxed with a
                // group letter no higher than 'a'.
                if(!closable && (!boxed || boxed && group > 'a'))
                {
                    GameMain.popState(prefix, group);
                    GameMain.controller.pageStack.removeElement(this);
                } else
                {
                    GameMain.controller.pageStack.removeElement(this);
                }
            } else
            if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
            {
                // digit keys pick an item directly; '0' is the tenth item
                int index;
                // KEY_NUM1 through KEY_NUM9 map to items 0 through 8. KEY_NUM0 gives -1, which
                // select ignores, unless itemNumber is 11, meaning ten numbered items were built;
                // the tenth item is then index 9.
                if(itemNumber == 11 && keyCode == Canvas.KEY_NUM0)
                    index = 9;
                else
                    index = keyCode - Canvas.KEY_NUM1;
                // When a group is expanded inline, digit keys for items after it skip over the
                // inserted rows. Example: lastGroupIndex 2 with 3 inserted rows turns key 5, index
                // 4, into 7.
                if(lastGroupIndex > -1 && index > lastGroupIndex)
                    index += subMenuPanel.entries.size();
                select(index);
            } else
            if(keyCode == -6 || action == Canvas.FIRE)
            {
                if(closable)
                {
                    LoginMenu.state = 0;
                    GameMain.loadingProgress = 60;
                }
                select(cursor);
            } else
            {
                scroll(this, action);
            }
        // The return value is -1000 for every key.
        return -1000;
    }

	/**
	 * A non-null pointerPress is a tap. Otherwise a pending press in GameMain.dragPos is checked
	 * for a long hold. The result is null except when a repeat tap lands on the selected row of a
	 * type 8 page; then the press is returned.
	 */
	public final int[] handlePointer(int[] pointerPress)
            {
            if(pointerPress!=null){
		if(tabbed){
		    int tabX = x - 5;
		    int tabWidth = ((width + 10) - 26 + 5) / 6;
		    int tabHeight = GameMain.fontHeight + 4;
		    for(int t = 0; t < GameMain.shortcutKeys.length; t++)
		        if(GameMain.shortcutKeys[t].equals(ImageCodec.lastBinaryKey))
		            tabX += tabWidth + 26 - 1;
		        else
		        if(GameMain.inRect(pointerPress, tabX, top - tabHeight, tabWidth, tabHeight))
		        {
		         GameMain.controller.pageStack.removeElement(this);
		         GameMain.enqueueMessage((new StringBuffer()).append("\u001c").append(GameMain.shortcutKeys[t]).toString());
		         ImageCodec.lastBinaryKey = String.valueOf(GameMain.shortcutKeys[t]);
		         return null;
		        }else
		        {
		         tabX += tabWidth - 1;
		        }
		   }
		 // -6 is the left soft key and -7 the right one. Type 5 pages do not take soft key
		 // taps.
		 if(GameMain.inLeftSoftKey(pointerPress) && menuType != 5)
		    {
		    GameMain.dragPos = null;
		    handleKey(-6);
		    return null;
		    }
		if(GameMain.inRightSoftKey(pointerPress) && menuType != 5)
		    {
		    GameMain.dragPos = null;
		    handleKey(-7);
		    return null;
		    }
                // The hit area is a 40 px strip at the right screen edge, starting 10 px above the
                // arrow. These taps are sent as LEFT and RIGHT, so they page through the list
                // rather than step one item.
                if(upArrowY >=0 && GameMain.inRect(pointerPress, (GameMain.screenWidth - 40), upArrowY - 10, 40,28))
                    {
                    handleKey(GameMain.instance.getKeyCode(Canvas.LEFT));
                    GameMain.dragPos = null;
                    return null;
                    }
                if(downArrowY >=0 && GameMain.inRect(pointerPress, (GameMain.screenWidth - 40), downArrowY - 10, 40,38))
                    {
                    handleKey(GameMain.instance.getKeyCode(Canvas.RIGHT));
                    GameMain.dragPos = null;
                    return null;
                    }
		// A first tap on a row moves the cursor to it. A second tap on the same row selects it
		// through -6. On type 8 pages the second tap instead checks the two 15 px controls at
		// three quarters of the width, which send KEY_NUM4 and KEY_NUM6.
		if((menuType==3||menuType==31||menuType==8)&&lastLineTop>=0&& subMenu==null)
		    {
		    int offset = 0;
		    // k - base turns the k-th row into an item index: (k - headerCount) rows into the view
		    // plus (firstVisible - headerCount) items scrolled off. Example: headerCount 1,
		    // firstVisible 4 and k 2 give base = -2, so the item is 4.
		    int base = headerCount - firstVisible + headerCount;
		    for(int k = headerCount; k < headerCount + visibleCount; k++)
		        {
		        MarkupText entry = (MarkupText)entries.elementAt(k);
                        if(GameMain.inRect(pointerPress, 0, lastLineTop+offset, GameMain.screenWidth, entry.lineHeight))
                            if(cursor != k - base)
                            {
                                cursor = k - base;
                                return null;
                            } else
                            if(menuType != 8)
                            {
                                handleKey(-6);
                                return null;
                            } else
                            {
                                if(GameMain.inRect(GameMain.pointerPos, (width * 3) / 4 + 15, lastLineTop+offset , 15, 15))
                                    handleKey(Canvas.KEY_NUM4);
                                else
                                if(GameMain.inRect(GameMain.pointerPos, (width * 3) / 4 + 30, lastLineTop+offset, 15, 15))
                                    handleKey(Canvas.KEY_NUM6);
                                return pointerPress;
                            }
                        offset +=entry.lineHeight;
                        }

                }else{
	        // Sub menu rows are matched from the sub menu's own lastLineTop. The first tap moves
	        // its cursor and a second tap on the same row confirms through -6.
	        if(subMenu != null)
    		    {
		    int offset = 0;
		    for(int k = 0; k < subMenu.entries.size(); k++)
		        {
		        MarkupText entry = (MarkupText)subMenu.entries.elementAt(k);
		        if(GameMain.inRect(pointerPress, 0, subMenu.lastLineTop + offset, subMenu.width, entry.lineHeight))
		        {
		        if(subMenu.cursor != k)
			    subMenu.cursor = k;
			else
			    handleKey(-6);
			return null;
		        }
		        offset += entry.lineHeight;
		        }
		    }
	        }
		// A tap not handled above goes to GameMain.handleMenuTap. null is returned either way.
		if(GameMain.handleMenuTap(this))
		    return null;
	        return null;
            }

            // With no new tap, a press held over a row for more than 7 counts of
            // GameMain.pointerHold acts as -6, and dragPos is cleared so the hold fires once.
            if(GameMain.dragPos != null) {
	     if((menuType==3||menuType==31)&&lastLineTop>=0&& subMenu==null)
	        {
		    int offset = 0;
		    for(int k = headerCount; k < entries.size(); k++)
		        {
		        MarkupText entry = (MarkupText)entries.elementAt(k);
                        if(GameMain.inRect(GameMain.dragPos, 0, lastLineTop+offset, GameMain.screenWidth, entry.lineHeight))
                           if(GameMain.pointerHold > 7) {
                                    handleKey(-6);
    				    GameMain.dragPos = null;
	    			    return null;
    				}
                        offset +=entry.lineHeight;
		        }
	        }else
		if(subMenu != null)
	        {
		    int offset = 0;
		    for(int k = 0; k < subMenu.entries.size(); k++)
		        {
		        MarkupText entry = (MarkupText)subMenu.entries.elementAt(k);
		        if(GameMain.inRect(GameMain.dragPos, 0, subMenu.lastLineTop + offset, subMenu.width, entry.lineHeight)){
			    if(GameMain.pointerHold > 7) {
				    handleKey(-6);
				    GameMain.dragPos = null;
				    return null;
				}
			}
		        offset += entry.lineHeight;
		        }
		    }else
	        if(menuType == 8)
	        {
		    // On type 8 pages, holding over a control of the cursor row sends KEY_NUM4 or KEY_NUM6
		    // on every call while the press lasts.
		    int offset = 0;
		    for(int k = headerCount; k < entries.size(); k++)
		        {
		        MarkupText entry = (MarkupText)entries.elementAt(k);
		        if(cursor == k - headerCount)
			    {
			    if(GameMain.inRect(GameMain.dragPos, (width * 3) / 4 + 15, lastLineTop+offset, 15, 15))
		                    handleKey(Canvas.KEY_NUM4);
		            if(GameMain.inRect(GameMain.dragPos, (width * 3) / 4 + 30, lastLineTop+offset, 15, 15))
		                    handleKey(Canvas.KEY_NUM6);
		            }
		        offset += entry.lineHeight;
		        }
	        }
            return null;
	    }
	    return pointerPress;
}


    /**
     * The same value, 0, is returned for any vector.
     */
    public final byte getType(Vector vector)
    {
       return 0;
    }

    /**
     * marker is the position of the '\030' marker in the rendered text. The built menu is queued in
     * pendingLines, not shown here.
     */
    private void buildMenuString(MarkupText entry, int marker)
    {
        // An 's' after the marker queues a select command instead of a menu. Example: rendered
        // text "1.Go\030s4", prefix "x" and source "go" give "<r>select4 xgo".
        if(entry.renderedText.charAt(marker + 1) == 's')
        {
            String line = (new StringBuffer()).append("<r>select").append(entry.renderedText.charAt(marker + 2)).append(" ").toString();
            if(prefix != null)
                line = line + prefix;
            line = line + entry.sourceText;
            GameMain.pendingLines.addElement(line);
            return;
        }
        // The new spec carries the next group letter, group + 1, and the tou style with its "tou"
        // stripped. Parsing the queued line then gives the same style one group level deeper.
        StringBuffer menu = new StringBuffer("<menu");
        if(group >= 'a')
        {
            menu.append("(g:");
            menu.append((char)(group + 1));
            menu.append(")");
        }
        if(touStyle != null)
        {
            menu.append("(tou:");
            menu.append(touStyle.substring(3));
            menu.append(")");
        }
        menu.append(">");
        // The menu header is the rendered text between the first '.' and the marker, so the item
        // number is dropped.
        menu.append(entry.renderedText.substring(entry.renderedText.indexOf(".") + 1, marker));
        int end = entry.renderedText.indexOf(";", marker + 1);
        if(end < 0)
            end = entry.renderedText.length();
        // Letters 'a' through 'r' after the marker, up to the first ';', each add an item. Its
        // label is the temporary setting named by the letter, or else sceneNames[c - 'a']; a
        // missing name abandons the whole menu without queueing anything.
        for(int k = marker + 1; k < end; k++)
        {
            char c;
            if((c = entry.renderedText.charAt(k)) >= 'a' && c <= 'r')
            {
                String label;
                if((label = GameMain.getTempSetting((new StringBuffer()).append("").append(c).toString())) == null || label.equals(""))
                    label = GameMain.sceneNames[c - 'a'];
                if(label == null)
                    return;
                menu.append("|[");
                if(prefix != null)
                    menu.append(prefix);
                menu.append(entry.sourceText);
                menu.append(" ");
                menu.append(c);
                menu.append("]");
                menu.append(label);
            }
        }
        // Tokens after the ';' have the form "[src]label" and become items whose source is prefix
        // + sourceText + " " + src. Example: ";[n]North" adds "|[" + prefix + sourceText + "
        // n]North".
        GameMain.instance.setTokens(entry.renderedText, end + 1, ";[");
        String token;
        while((token = GameMain.instance.nextToken()) != null)
        {
            int close = token.indexOf("]");
            menu.append("|[");
            if(prefix != null)
                menu.append(prefix);
            menu.append(entry.sourceText);
            menu.append(" ");
            menu.append(token.substring(1, close));
            menu.append("]");
            menu.append(token.substring(close + 1));
        }

        GameMain.pendingLines.addElement(menu.toString());
    }

    public final void parseSpec(String spec, boolean clearStates)
    {
        int pos;
        int tagEnd;
        boolean noNumbers = false;
        boolean randomize = false;
        // Options are read from index 5, just past "<menu". pos jumps past each ')' in turn, so
        // unknown options are skipped. The loop ends at the tag end or when no ')' remains,
        // because pos then becomes 0.
        tagEnd = CommandHandler.findTagEnd(spec);
        // options in parentheses follow the tag name up to the end of the tag
        for(pos = 5; pos > 0 && pos < tagEnd; pos = spec.indexOf(")", pos) + 1)
        {
            // The sub options are split on "|[" and kept only when at least one exists. They make
            // select open a sub menu for items that carry a marker.
            if(spec.startsWith("(c:", pos))
            {
                String options = spec.substring(pos + 3, spec.indexOf(')', pos));
                Vector vector = new Vector();
                for(GameMain.instance.setTokens(options, 0, "|["); (options = GameMain.instance.nextToken()) != null;)
                    vector.addElement(options);

                if(vector.size() > 0)
                {
                    subOptions = new String[vector.size()];
                    vector.copyInto(subOptions);
                }
                continue;
            }
            if(spec.startsWith("(x:", pos))
            {
                prefix = spec.substring(pos + 3, spec.indexOf(')', pos));
                continue;
            }
            if(spec.startsWith("(sel:", pos))
            {
                // Sets the starting cursor. Integer.parseInt throws if the text is not a number.
                cursor = Integer.parseInt(spec.substring(pos + 5, spec.indexOf(")", pos)));
                continue;
            }
            if(spec.startsWith("(g:", pos))
            {
                group = spec.charAt(pos + 3);
                continue;
            }
            // (s) gives a compact type 31 page. width 0 lets width grow to the widest item,
            // although a header resets it to the full width.
            if(spec.startsWith("(s)", pos))
            {
                menuType = 31;
                width = 0;
                x = 7;
                style = 1;
                mode = 0;
                continue;
            }
            if(spec.startsWith("(b)", pos))
            {
                boxed = true;
                mode = 0;
                continue;
            }
            if(spec.startsWith("(c)", pos))
            {
                closable = true;
                mode = 0;
                continue;
            }
            if(spec.startsWith("(nonum)", pos))
            {
                noNumbers = true;
                continue;
            }
            if(spec.startsWith("(ran)", pos))
            {
                randomize = true;
                continue;
            }
            // Mode -1 makes paint skip every panel and background.
            if(spec.startsWith("(bg)", pos))
            {
                mode = -1;
                style = 0;
                continue;
            }
            if(spec.startsWith("(mm)", pos))
            {
                hasMark = true;
                continue;
            }
            if(spec.startsWith("(u)", pos))
            {
                tabbed = true;
                continue;
            }
            if(spec.startsWith("(t:", pos))
            {
                titleChar = spec.charAt(pos + 3);
                continue;
            }
            if(spec.startsWith("(tou:", pos))
            {
                touStyle = spec.substring(pos + 5, spec.indexOf(")", pos));
                // Only 3, 5 and 7 are accepted, stored as "tou3" and so on. buildMenuString strips
                // the "tou" again with substring(3).
                if(!"3".equals(touStyle) && !"5".equals(touStyle) && !"7".equals(touStyle))
                    touStyle = null;
                else
                    touStyle = (new StringBuffer()).append("tou").append(touStyle).toString();
                continue;
            }
            if(spec.startsWith("(l:", pos))
            {
                leftLink = spec.substring(pos + 3, spec.indexOf(')', pos));
                continue;
            }
            if(spec.startsWith("(r:", pos))
            {
                rightLink = spec.substring(pos + 3, spec.indexOf(')', pos));
                continue;
            }
            // lineText is a comma-separated list of line codes. select indexes it by row on boxed
            // pages.
            if(spec.startsWith("(line:", pos))
                lineText = spec.substring(pos + 6, spec.indexOf(')', pos));
        }

        // Without a group, a top-level menu can clear the whole state stack. 'X' marks the page as
        // grouped without recording it. Any other letter pushes this spec so GameMain.popState can
        // return to it.
        if(group == 0)
        {
            if(clearStates)
                GameMain.stateStack.removeAllElements();
        } else
        if(group == 'X')
            group = 0;
        else
            GameMain.pushState(spec, group);
        // Boxed pages format their rows in text style '9' and all others in '0'.
        char textStyle = boxed ? '9' : '0';
        x = 10;
        pos = tagEnd + 1;
        // Text between the tag end and the first "|[" is the header. If the spec contains '\035',
        // the text before it becomes headerEntry and the text after it, up to the first item, is
        // wrapped into header rows in entries.
        if(!spec.startsWith("|[", tagEnd + 1))
        {
            // header text before the first item, optionally followed by extra lines after '\035'
            pos = spec.indexOf("|[", pos);
            width = GameMain.screenWidth - x * 2;
            int headerEnd;
            if((headerEnd = spec.indexOf('\035')) == -1)
                headerEnd = pos;
            headerEntry = new MarkupText();
            headerEntry.formatMarkup(spec.substring(tagEnd + 1, headerEnd), 0, 1000, '0', '0');
            if(headerEntry.lineHeight < 20)
                headerEntry.lineHeight = 20;
            // The header band is at least 25 px tall: the 20 px minimum line height plus 5.
            headerHeight = headerEntry.lineHeight + 5;
            contentHeight += headerHeight;
            if(headerEnd != pos)
                layoutEntries(spec.substring(headerEnd + 1, pos), textStyle, width);
            headerCount = entries.size();
            firstVisible = headerCount;
        }
        // The remaining tokens have the form "src]label": the part before ']' becomes sourceText
        // and the rest becomes the shown text.
        GameMain.instance.setTokens(spec, pos + 1, "|[");
        itemNumber = 1;
        if(menuType == 50)
            contentHeight = 0;
        String item;
        while((item = GameMain.instance.nextToken()) != null)
        {
            MarkupText entry = new MarkupText();
            int k = item.indexOf(']');
            entry.sourceText = item.substring(1, k);
            item = item.substring(k + 1);
            // Inline panel rows get "-." instead of a number, so select and buildMenuString can
            // still find the text after the first '.'.
            if(popup)
            {
                item = (new StringBuffer()).append("-.").append(item).toString();
            } else
            if(!noNumbers && !randomize)
            {
                // Items are numbered 1 to 9. The tenth gets "0." when the tokenizer's input holds
                // no further delimiter from inputPos - 1, matching the KEY_NUM0 handling in
                // handleKey.
                if(GameMain.instance.inputText.indexOf(GameMain.instance.inputDelim, GameMain.instance.inputPos - 1) == -1 && itemNumber == 10)
                    item = (new StringBuffer()).append("0.").append(item).toString();
                else
                    item = (new StringBuffer()).append(itemNumber).append(".").append(item).toString();
                itemNumber++;
            }
            entry.formatMarkup(item, 0, 1000, textStyle, textStyle);
            // Each row is at least 20 px tall, and contentHeight sums the header band and all
            // rows.
            if(entry.lineHeight < 20)
                entry.lineHeight = 20;
            contentHeight += entry.lineHeight;
            entries.addElement(entry);
            if(width < entry.lineWidth)
                width = entry.lineWidth;
        }

        // Pages other than type 31 get at least 80 px of content height.
        if(contentHeight < 80 && menuType != 31)
            contentHeight = 80;
        if(randomize)
        {
            // swap the first item with a pseudo-randomly chosen one
            int swapIndex = GameMain.frameCount % (entries.size() - headerCount) + headerCount;
            // The first item is swapped with the one at frameCount % itemCount + headerCount.
            // Example: 4 items, headerCount 1 and frameCount 7 give 7 % 4 + 1 = 4, so entries 1
            // and 4 change places.
            Object swapped = entries.elementAt(swapIndex);
            entries.setElementAt(entries.elementAt(headerCount), swapIndex);
            entries.setElementAt(swapped, headerCount);
        }
        if(width > GameMain.screenWidth - x * 2)
            width = GameMain.screenWidth - x * 2;
        // Without a picture, the list hangs from top 10 and bottom is clamped to at least 60 and
        // at most screenHeight - fontHeight - 9, leaving the soft key row free. With a picture, it
        // is anchored 50 px above the screen bottom and grows upward, with top at least 10.
        if(!hasMark)
        {
            top = 10;
            bottom = top + contentHeight;
            if(bottom <60)
                bottom = 60;
            if(bottom > (GameMain.screenHeight - GameMain.fontHeight) - 9)
                bottom = (GameMain.screenHeight - GameMain.fontHeight) - 9;
        } else
        {
            bottom = GameMain.screenHeight - 50;
            top = bottom - contentHeight;
            if(top < 10)
                top = 10;
        }
        softKeys = CommandHandler.splitTags("[]{ok}\u786E\u5B9A", "[]{del}\u8FD4\u56DE");
        if(subOptions != null)
            softKeys[1] = "\u64CD\u4F5C";
        if(boxed)
            softKeys = CommandHandler.splitTags("[]{ok}\u786E\u5B9A", "[\u001Bback]{del}\u8FD4\u56DE");
        // Mode 0 is set by the (s), (b) and (c) options, and those pages are drawn in style 1.
        if(mode == 0)
            style = 1;
        // Type 31 pages sit just above the soft key row and grow upward by their content height.
        if(menuType == 31)
        {
            bottom = (GameMain.screenHeight - GameMain.fontHeight) - 9;
            x = 8;
            top = bottom - contentHeight;
        }
    }

    /**
     * Wraps text into lines of at most maxWidth and appends them to entries. The style char from one
     * line carries into the next.
     */
    private int layoutEntries(String text, char textStyle, int maxWidth)
    {
        // These static flags are cleared so no outline or gradient carries over into the wrapped
        // lines.
        MarkupText.outlineText = false;
        MarkupText.gradientEnabled = false;
        int pos = 0;
        int total = 0;
        char initialStyle = textStyle;
        MarkupText.charStyleActive = false;
        MarkupText.gradientActive = false;
        while(pos < text.length()) 
        {
            MarkupText entry;
            // formatMarkup returns the index where its line ended, so each pass continues from
            // there. The style reached at the end of a line becomes the next line's starting
            // style, while initialStyle stays the style of the first.
            pos = (entry = new MarkupText()).formatMarkup(text, pos, maxWidth, textStyle, initialStyle);
            textStyle = MarkupText.styleChar;
            total += entry.lineHeight;
            contentHeight += entry.lineHeight;
            entries.addElement(entry);
        }

        // The same heights are also added to contentHeight, so the return value is only a per-call
        // total.
        return total;
    }

    public final void scroll(MenuPage page, int action) {
    	// pageStep grows to the number of rows last shown and never shrinks. page is this page or
    	// its sub menu, but the links always act on this page.
    	int shown = page.lastVisible - page.firstVisible + 1;
    	// The recorded span counts rows, so a page step moves by as many items as were last on
    	// screen.
    	if(page.pageStep <shown)
    	    page.pageStep = shown;

        if(action == Canvas.UP)
        {
            // previous item, wrapping to the last
            if(page.cursor > 0)
                page.cursor--;
            else
                page.cursor = page.entries.size() - page.headerCount - 1;
        } else
        if(action == Canvas.DOWN)
        {
            // next item, wrapping to the first
            if(page.cursor < (page.entries.size() - page.headerCount) - 1)
                page.cursor++;
            else
                page.cursor = 0;
        } else
        if(action == Canvas.LEFT)
        {
            // previous page, or follow the left link on the first page
            if(page.firstVisible > page.headerCount)
            {
                // The window and the cursor move back together, then both are clamped. Example:
                // headerCount 0, firstVisible 5, pageStep 5 and cursor 7 give firstVisible 0 and
                // cursor 2.
                page.firstVisible -= page.pageStep;
                page.lastVisible -= page.pageStep;
                page.cursor -= page.pageStep;
                if(page.firstVisible < page.headerCount)
                    page.firstVisible = page.headerCount;
                if(page.cursor < 0)
                    page.cursor = 0;
            } else
            if(leftLink != null)
            {
                // The link minus its first character becomes the active tab key that paint
                // compares. Each link is followed once: it is cleared and the page closes.
                ImageCodec.lastBinaryKey = leftLink.substring(1);
                GameMain.enqueueMessage(leftLink);
                leftLink = null;
                GameMain.controller.pageStack.removeElement(this);
            }
        } else
        if(action == Canvas.RIGHT)
            // next page, or follow the right link on the last page
            if(page.lastVisible < page.entries.size() - 1)
            {
                // The window and the cursor move forward together, then are clamped to the last
                // entry and the last item. Example: 12 entries, no header, pageStep 5 and
                // firstVisible 8 give 13, and excess -2 pulls it back to 11.
                page.firstVisible += page.pageStep;
                page.lastVisible += page.pageStep;
                page.cursor += page.pageStep;
                int excess;
                // excess is negative only when a jump overshot the end, and adding it moves the
                // value back to the last valid index.
                if((excess = (page.entries.size() - 1) - page.firstVisible) < 0)
                    page.firstVisible += excess;
                if((excess = ((page.entries.size() - 1) - page.headerCount) - page.cursor) < 0)
                    page.cursor += excess;
            } else
            if(rightLink != null)
            {
                ImageCodec.lastBinaryKey = rightLink.substring(1);
                GameMain.enqueueMessage(rightLink);
                rightLink = null;
                GameMain.controller.pageStack.removeElement(this);
            }
        // These loops pull firstVisible up or down until the cursor row falls inside the window.
        // lastVisible is not updated here; the next paint recomputes it.
        for(; page.firstVisible > page.cursor + page.headerCount; page.firstVisible--);
        for(int i = 0; page.lastVisible + i < page.cursor + page.headerCount; i++)
            page.firstVisible++;
    }

    private void select(int index)
    {
        // Out-of-range picks, such as -1 from KEY_NUM0, are ignored.
        if(index < 0 || index + headerCount >= entries.size())
            return;
        cursor = index;
        MarkupText entry = (MarkupText)entries.elementAt(cursor + headerCount);
        // The stored sourceText is replaced, so the map keys stay appended on later selections of
        // this row.
        entry.sourceText = GameMain.appendMapKeys(entry.sourceText);
        int marker;
        // A '\030' marker after position 0 means the item leads to a further choice: a sub menu
        // when sub options exist, or else a queued menu built by buildMenuString.
        if((marker = entry.renderedText.indexOf('\030')) > 0)
            if(subOptions != null)
            {
                // offer the sub options listed after '\030' ('z' for all of them)
                StringBuffer menu = new StringBuffer("<menu(s)(nonum)>");
                char c;
                // 'z' lists every sub option. Otherwise each following character picks one option:
                // digits give 0 to 9, and letters from 'a' give 10 and up. Example: 'c' gives 12.
                if((c = entry.renderedText.charAt(marker + 1)) == 'z')
                    for(int k = 0; k < subOptions.length; k++)
                    {
                        menu.append('|');
                        menu.append(subOptions[k]);
                    }

                else
                    for(int l = marker + 1; l < entry.renderedText.length(); l++)
                    {
                        char optionIndex;
                        if((optionIndex = entry.renderedText.charAt(l)) >= 'a')
                        {
                            optionIndex -= 'a';
                            optionIndex += 10;
                        } else
                        {
                            optionIndex -= '0';
                        }
                        // '$' is character 36, so only option indexes 0 to 35 are accepted.
                        if(optionIndex >= 0 && optionIndex < '$')
                        {
                            menu.append('|');
                            menu.append(subOptions[optionIndex]);
                        }
                    }

                // handleKey and handlePointer forward input to this panel while subMenu is set.
                subMenu = GameMain.controller.addOptionPanel(menu.toString(), false);
            } else
            {
                buildMenuString(entry, marker);
                GameMain.controller.pageStack.removeElement(this);
            }
        else
        if(boxed)
        {
            // A source starting with '1' picks a server. The rest is the city id, and the line
            // code is read from lineText at this row's position; rows after an expanded group are
            // shifted back by the inserted count, and inserted rows use the panel's own lineText.
            if(entry.sourceText.charAt(0) == '1')
            {
                GameMain.cityId = entry.sourceText.substring(1);
                int lineIndex;
                String line;
                if(entry.inlineRow)
                {
                    lineIndex = (cursor + headerCount) - lastGroupIndex - 1;
                    line = subMenuPanel.lineText;
                } else
                {
                    if(lastGroupIndex != -1 && cursor + headerCount > lastGroupIndex)
                        lineIndex = (cursor + headerCount) - subMenuPanel.entries.size();
                    else
                        lineIndex = cursor + headerCount;
                    line = lineText;
                }
                LoginMenu.lineCode = GameMain.splitString(line, ",")[lineIndex];
                // The code "0" logs in directly, with prefix as the login suffix. Any other code
                // sends the select-lines request with the text after the first '.' as the server
                // name.
                if(LoginMenu.lineCode.length() != 1 || LoginMenu.lineCode.charAt(0) != '0')
                {
                    LoginMenu.serverName = entry.renderedText.substring(entry.renderedText.indexOf(".") + 1).trim();
                    LoginMenu.sendSelectLines(LoginMenu.lineCode);
                    GameMain.controller.pageStack.removeElement(this);
                } else
                {
                    GameMain.loginSuffix = prefix;
                    GameMain.connectCountdown = 200;
                    GameMain.login();
                    GameMain.controller.pageStack.removeElement(this);
                }
            } else
            if(entry.sourceText.charAt(0) == '\034' || entry.sourceText.charAt(0) == '\033')
            {
                // expand the group's entries inline below the selected item
                subMenuPanel = new MenuPage((byte)50);
                String groupSpec;
                // The group's spec comes from the setting named by the rest of the source. When no
                // setting exists, the source itself is queued and the page closes.
                if((groupSpec = GameMain.getSetting(entry.sourceText.substring(1))) == null)
                {
                    GameMain.enqueueMessage(entry.sourceText);
                    GameMain.controller.pageStack.removeElement(this);
                } else
                {
                    // Previously expanded rows, marked inlineRow, are removed first. index is shifted
                    // down when it lay after them.
                    if(lastGroupIndex != -1)
                    {
                        for(int k = lastGroupIndex + 1; k < entries.size(); k++)
                        {
                            MarkupText expanded;
                            if(!(expanded = (MarkupText)entries.elementAt(k)).inlineRow)
                                break;
                            entries.removeElement(expanded);
                            k--;
                            if(index > lastGroupIndex)
                                index--;
                        }

                    }
                    // popup makes the panel number its rows "-."; parseSpec is called with false,
                    // so the state stack is not cleared.
                    subMenuPanel.popup = true;
                    subMenuPanel.parseSpec(groupSpec, false);
                    subMenuPanel.x += 5;
                    subMenuPanel.width -= 5;
                    // The page grows by the panel's height, capped at the same soft-key limit used
                    // in parseSpec.
                    bottom += subMenuPanel.contentHeight;
                    if(bottom > (GameMain.screenHeight - GameMain.fontHeight) - 9)
                        bottom = (GameMain.screenHeight - GameMain.fontHeight) - 9;
                    if(index < firstVisible)
                        firstVisible = index;
                    // Choosing the group that is already open collapses it: its rows were removed
                    // above and none are inserted.
                    if(lastGroupIndex == index)
                    {
                        lastGroupIndex = -1;
                        return;
                    }
                    // Inserted rows are marked inlineRow so paint indents them and a later
                    // expansion can find and remove them.
                    for(int k = 0; k < subMenuPanel.entries.size(); k++)
                    {
                        MarkupText inserted;
                        (inserted = (MarkupText)subMenuPanel.entries.elementAt(k)).inlineRow = true;
                        entries.insertElementAt(inserted, index + 1 + k);
                    }

                    // The cursor stays on the group item, and lastGroupIndex records it for digit
                    // mapping and later collapsing.
                    cursor = index;
                    lastGroupIndex = index;
                }
            }
        } else
        {
            // Any other item queues prefix + sourceText when the result is not empty, and the page
            // closes in every case.
            String message;
            if((message = (new StringBuffer()).append(prefix).append(entry.sourceText).toString()).length() > 0)
            	GameMain.enqueueMessage(message);
            GameMain.controller.pageStack.removeElement(this);
        }
    }

    /**
     * Types tested here: 3 and 31 take digit and soft key selection, 8 has per-row left and right
     * controls, 50 is an inline group panel, 5 ignores soft key taps, and 6 hides the scroll
     * arrows.
     */
    public byte menuType;
    public int x;
    public int top;
    public int bottom;
    /**
     * 0 means no group. Otherwise it holds the letter from (g:); 'X' is reset to 0 after parsing.
     */
    public char group;
    public boolean boxed;
    /**
     * -1 draws no panels, 0 is set by the (s), (b) and (c) options, 100 gives a flat fill and -3
     * gives a tiled background.
     */
    public int mode;
    public byte style;
    public int firstVisible;
    public int lastVisible;
    /**
     * This is the next number to assign, so it is 11 after ten numbered items.
     */
    public int itemNumber;
    /**
     * prefix is prepended to every message the page queues, and an empty prefix adds nothing.
     */
    public String prefix ="";
    public int cursor;
    public boolean popup;
    public int width;
    public boolean closable;
    public MenuPage subMenu;
    public String subOptions[];
    /**
     * The rows moved per page step. scroll raises it to the last shown span and never lowers it.
     */
    public int pageStep;
    /**
     * The number of header text rows at the front of entries.
     */
    public int headerCount;
    public String softKeys[];
    public int itemsHeight;
    public MarkupText headerEntry;
    public int contentHeight;
    public char titleChar;
    public boolean headerShown;
    public String touStyle;
    public boolean tabbed;
    /**
     * This is the y of the first item row, set on each paint.
     */
    public int lastLineTop;
    public boolean hasMark;
    public String leftLink;
    public String rightLink;
    /**
     * upArrowY and downArrowY are -1000 when the arrow is not shown, and the tap checks require a
     * value of at least 0.
     */
    public int upArrowY;
    public int downArrowY;
    /**
     * The number of item rows that fit in the last paint. handlePointer walks this many rows when
     * matching a tap.
     */
    public int visibleCount;
    public String lineText;
    /**
     * The entries index of the inline-expanded group item, or -1 when none is open.
     */
    public int lastGroupIndex = -1;
    /**
     * The panel whose rows were last inserted inline. Its lineText supplies line codes for those
     * rows.
     */
    public MenuPage subMenuPanel;
    public Vector entries;
    public int headerHeight;
}
