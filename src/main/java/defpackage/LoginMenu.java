/*
 * Runs the login screen: a five-entry cover menu, account prompts, server and line choice, and a
 * screen to list or create roles. Taps are turned into key codes for handleKey, which acts on the
 * static state (0 main menu, 60 role creation, 80 role list) and queues text commands on
 * GameMain.pendingLines or through GameMain.enqueueMessage. Replies come back through getType,
 * which hands each string message to handleCommand and removes the ones it consumes. Server choice
 * starts from the stored "borough" setting in applyLine, which either picks a weighted random
 * server and line or finds the entry for a known city id and builds a line menu with
 * sendSelectLines. Because state, selection, lineNo, serverName and lineCode are static, every
 * instance shares them, and the constructor resets state and selection.
 */
package defpackage;

import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoginMenu implements Widget {
    /**
     * Set by the constructor when a stored "usr" exists and its first char is not 0x1f. When
     * false, drawCovers adds the covers[2] overlay. When true, showConnectionInfo adds the account
     * text.
     */
    public boolean hasAccount = false;
    public String versionLabel;
    /**
     * Three images loaded as "cover0".."cover2". drawCovers uses index 0 as the backdrop, 1 as the
     * row highlight and 2 as the no-account overlay.
     */
    public Image[] covers;

    public LoginMenu() {
        // lineNo is taken from the "line" setting only when one is stored, so a fresh install
        // keeps the static default.
        if (GameMain.getSetting("line") != null) lineNo = Integer.parseInt(GameMain.getSetting("line"));
        serverName = GameMain.getSetting("server");
        if (versionLabel == null) {
            // Keeps only the part of the build version before the first dot, e.g. "3.12" gives the
            // label "3", which paint draws at the top right.
            String version = GameMain.buildVersion(null);
            int dot = version.indexOf(".");
            versionLabel = version.substring(0, dot);
        }
        // "lastID" is the role entry saved when a role is confirmed in state 80, so the last
        // chosen role carries over to the next start.
        GameMain.loginSuffix = GameMain.getSetting("lastID");
        ImageCodec.loadSuffixColors();
        if (covers == null) {
            covers = new Image[3];
            for (int i = 0; i < covers.length; i++) covers[i] = GameMain.loadImage("cover" + i);
        }
        String stored;
        // A stored account that begins with 0x1f counts as no account.
        if ((stored = GameMain.getSetting("usr")) != null && stored.charAt(0) != '\u001f') hasAccount = true;
        // Each of the four rows gets one offset from randomRange(-4, 4) and two from
        // randomRange(-25, 25).
        for (int i = 0; i < cityLines.length; i++) {
            cityLines[i][0] = GameMain.randomRange(-4, 4);
            cityLines[i][1] = GameMain.randomRange(-25, 25);
            cityLines[i][2] = GameMain.randomRange(-25, 25);
        }
        // Three empty sprite slots, filled later by addRoleSprite.
        roleSprites = new SpriteSheet[3];
        state = 0;
        selection = 0;
    }

    /**
     * Always returns -1000, the value that also means "no key" on input. Codes -6 and -7 act as
     * the left and right soft keys, and handlePointer turns taps into those codes. What a key does
     * depends on the static state.
     */
    public final int handleKey(int keyCode) {
        if (keyCode == -1000) return -1000;
        int action;
        if (keyCode != -1000) action = GameMain.instance.getGameAction(keyCode);
        else action = -1000;
        if (state == 0) {
            // The five menu rows wrap around: UP on row 0 goes to row 4, and DOWN on row 4 goes
            // back to 0.
            if (action == Canvas.LEFT || action == Canvas.UP) {
                selection--;
                if (selection < 0) selection = 4;
            } else if (action == Canvas.RIGHT || action == Canvas.DOWN) {
                selection++;
                if (selection > 4) selection = 0;
            } else if (action == Canvas.FIRE || keyCode == -6) {
                if (selection == 0) {
                    // Clearing cityId makes the later "<r>finish_getua" reply take a branch other
                    // than the known-city one.
                    GameMain.cityId = null;
                    showConnectionInfo();
                } else if (selection == 1) {
                    GameMain.cityId = null;
                    GameMain.loginSuffix = null;
                    String account, password;
                    account = GameMain.getSetting("usr");
                    password = GameMain.getSetting("pwd");
                    if (account != null && password != null) {
                        String prompt = "<input2(x:\u001b<logon)(t:\u8bf7\u8f93\u5165)(24-0)(24-1)>\u60a8\u7684\u5e10\u53f7";
                        // The stored account and password are pre-filled only when the account
                        // does not start with 0x1f; otherwise only the 0x1e separator is appended.
                        if (account != null && account.charAt(0) != 31) prompt += "\u001d" + account + "\u001e\u001d" + password;
                        else prompt += "\u001e";
                        prompt += "";
                        GameMain.pendingLines.addElement(prompt);
                    } else {
                        NetworkSelector.mode = 2;
                        new NetworkSelector();
                    }
                } else if (selection == 2) {
                    // The help text is read from the resource, passed through chainXorBytes keyed
                    // by the low byte of its length, decoded as UTF-8 and shown as a "<pmg>" page.
                    // If the encoding is not supported, nothing is shown.
                    byte[] data = GameMain.readResource("/t/help.dat");
                    GameMain.chainXorBytes(data, (byte) (data.length & 0xff));
                    try {
                        GameMain.controller.processCommand("<pmg>" + new String(data, "UTF-8").trim());
                    } catch (UnsupportedEncodingException e) {
                    }
                } else if (selection == 3) {
                    // The settings menu opens with the current networkMode preselected, and its
                    // entries are numbered [0] to [4].
                    String menu = "<menu(x:\u001b<setting)(sel:" + GameMain.networkMode + ")>";
                    String[] netNames = {"", "", "", "", ""};
                    for (int i = 0; i < netNames.length; i++) {
                        menu = menu + "|[" + i + "]" + netNames[i];
                    }
                    GameMain.controller.processCommand(menu);
                } else if (selection == 4) {
                    new ExitMenu();
                }
            }
        } else if (state == 60) {
            if (action == Canvas.LEFT || action == Canvas.RIGHT) cursor = 1 - cursor;
            else if (keyCode == -7) {
                if (roleList != null) loadRoles(roleList);
            } else if (keyCode == -6 || action == Canvas.FIRE) {
                selectedCode = roleSprites[cursor].code;
                if (accountCreated) {
                    GameMain.enqueueMessage(selectedCode);
                    state = 0;
                    GameMain.loadingProgress = 60;
                } else GameMain.enqueueMessage("\u001b<input(x:\u001b<name)(12)>");
            }
        } else if (state == 80) {
            if (action == Canvas.LEFT) {
                cursor--;
                if (cursor < 0) cursor = roleCount - 1;
            } else if (action == Canvas.RIGHT) {
                cursor++;
                if (cursor >= roleCount) cursor = 0;
            } else if (keyCode == -7) {
                roleList = null;
                GameMain.sessionId = "";
                GameMain.sessionKey = 0;
                state = 0;
            } else if (keyCode == -6 || action == Canvas.FIRE) if (roleLines[cursor] != null && !roleLines[cursor].equals("")) {
                GameMain.putSetting("lastID", roleLines[cursor]);
                state = 80;
                GameMain.pendingLines.addElement("<menu(s)(nonum)(g:a)(c)>|[sel  " + (cursor + 1) + "]|[del  " + (cursor + 1) + "]");
            } else startCreation();
        }
        return -1000;
    }

    public int lastSelection = 0;

    /**
     * A non-null point is a tap; a null point means "check the current drag". Every path returns
     * null, since the last return is reached only when point is null.
     */
    public final int[] handlePointer(int[] point) {
        if (point != null) {
            if (state == 0) {
                // The hit area matches the rows drawCovers highlights at y = 178 + 24 * selection.
                // For example, a tap at y = 230 gives (230 - 178) / 24 = 2, the help entry. The
                // clamp keeps the bottom edge on row 4. A first tap only selects a row; a second
                // tap on the same row activates it.
                if (GameMain.inRect(point, 140, 178, 70, 120)) {
                    selection = (point[1] - 178) / 24;
                    if (selection > 4) selection = 4;
                    if (lastSelection != selection) lastSelection = selection;
                    else handleKey(-6);
                }
                return null;
            }
            if (state == 60 || state == 110) {
                for (int i = 0; i < 2; i++)
                    if (GameMain.inRect(point, GameMain.screenWidth / 3 * (i + 1) - 20, GameMain.screenHeight / 2 - GameMain.screenHeight * 3 / 10, 40, 100)) {
                        selection = cursor = i;
                        if (lastSelection != i) lastSelection = selection;
                        else handleKey(-6);
                    }
            } else if (state == 80) {
                // Same tile layout spread over roleCount + 1 divisions. With 3 roles on a 240-wide
                // screen, the centres are at 60, 120 and 180.
                for (int i = 0; i < roleCount; i++)
                    if (GameMain.inRect(point, GameMain.screenWidth / (roleCount + 1) * (i + 1) - 20, GameMain.screenHeight / 2 - GameMain.screenHeight * 3 / 10, 40, 100)) {
                        selection = i;
                        cursor = i;
                        if (lastSelection != i) lastSelection = selection;
                        else handleKey(-6);
                    }
            }
            // Soft-key taps are checked after the tiles and only outside state 0, which has
            // already returned.
            if (GameMain.inLeftSoftKey(point)) handleKey(-6);
            else if (GameMain.inRightSoftKey(point)) handleKey(-7);
            return null;
        }
        if (GameMain.dragPos != null) {
            if (state == 0) {
                // A long press (pointerHold above 7) inside this area activates the current menu
                // row, but only when no page is stacked. The drag is then cleared so it fires
                // once.
                if (GameMain.inRect(GameMain.dragPos, 180, 220, 80, 320) && GameMain.pointerHold > 7 && GameMain.controller.pageStack.size() == 0) {
                    handleKey(-6);
                    GameMain.dragPos = null;
                    GameMain.pointerHold = 0;
                }
            }
            return null;
        }
        return point;
    }

    /**
     * When a message is consumed and removed, i is not advanced, because the next element has
     * moved into slot i. handleCommand returns only 0 or 1 here, so the scan always reaches the
     * end and the method returns 0.
     */
    public final byte getType(Vector messages) {
        int i = 0;
        scan:
        while (i < messages.size()) {
            byte result = 0;
            Object message = messages.elementAt(i);
            if (!message.getClass().isArray()) result = handleCommand((String) message);
            if (result != 0) {
                if (messages.size() > i) messages.removeElementAt(i);
                if (result < 0) return result;
                continue scan;
            }
            i++;
        }

        return 0;
    }

    /**
     * Prefixes are tested in order, and NetworkSelector gets first claim while it is active. 1
     * means consumed; 0 leaves the message for others.
     */
    private byte handleCommand(String command) {
        if (NetworkSelector.active)
            if (NetworkSelector.handleServerReply(command) > 0) return 1;
        if (command.startsWith("back")) {
            selection = 0;
            state = 0;
            return 1;
        }
        // Reply from the connection-info page. Without credentials, a NetworkSelector in mode 0
        // opens. Otherwise the saved cityID, server and line feed a server menu offering the last
        // login and the borough list. If "line" is missing or not a number, parseInt throws and
        // the flow falls back to "<getua>0".
        if (command.startsWith("setted")) {
            loggedIn = false;
            String account, password;
            account = GameMain.getSetting("usr");
            password = GameMain.getSetting("pwd");
            if (account == null || password == null) {
                NetworkSelector.mode = 0;
                new NetworkSelector();
            } else try {
                GameMain.cityId = GameMain.getSetting("cityID");
                serverName = GameMain.getSetting("server");
                lineNo = Integer.parseInt(GameMain.getSetting("line"));
                GameMain.pendingLines.addElement("<menu>\u9009\u62e9\u670d\u52a1\u5668|[\u001bsendData2]\u4e0a\u6b21\u767b\u5f55\u7684" + serverName + lineNo + "|[\u001cborough]");
            } catch (Exception e) {
                GameMain.pendingLines.addElement("<getua>0");
            }
            return 1;
        }
        if (command.startsWith("<logon")) {
            int separator;
            if ((separator = command.indexOf(30)) == -1) state = 0;
            else {
                String account, password;
                account = command.substring(6, separator);
                password = command.substring(separator + 1);
                GameMain.putTempSetting("usr", account);
                GameMain.putTempSetting("pwd", password);
                if (account.length() == 0 || password.length() == 0) state = 0;
                else {
                    loggedIn = true;
                    GameMain.pendingLines.addElement("<getua>0");
                    GameMain.loadingProgress = 60;
                }
            }
            return 1;
        }
        // A role list arrived: loadRoles switches to state 80, and a loadingProgress of -1 clears
        // the loading display.
        if (command.startsWith("<r>charset")) {
            loadRoles(command);
            GameMain.loadingProgress = -1;
            return 1;
        }
        // Three paths: a known cityId rebuilds the line menu for that city; a logged-in user with
        // no city gets the raw borough setting queued as a page; otherwise a random server and
        // line are picked and then selected at once.
        if (command.startsWith("<r>finish_getua")) {
            if (GameMain.cityId != null) applyLine(GameMain.getSetting("borough"), GameMain.cityId);
            else if (loggedIn) {
                String borough = GameMain.getSetting("borough");
                GameMain.pendingLines.addElement(borough);
            } else {
                applyLine(GameMain.getSetting("borough"), null);
                GameMain.enqueueMessage("\u001bselectLine" + lineNo);
            }
            return 1;
        }
        // Returns to the creation screen. "ok" after the first char marks the account as created,
        // so the next confirm in state 60 sends the role code instead of asking for a name.
        if (command.startsWith("<r>create")) {
            startCreation();
            GameMain.loadingProgress = -1;
            if (command.indexOf("ok") > 0) accountCreated = true;
            return 1;
        }
        // A non-empty name after the 5-char prefix sends "<create>code:name". An empty name
        // reopens creation.
        if (command.startsWith("<name")) {
            if (command.length() > 5) {
                playerName = command.substring(5);
                GameMain.enqueueMessage("<create>" + selectedCode + ":" + playerName);
                state = 60;
                GameMain.loadingProgress = 60;
            } else startCreation();
            return 1;
        }
        if (command.startsWith("<r>cnt")) {
            GameMain.loadingProgress = -1;
            return 1;
        }
        // menuKind records which of the two prompt choices was taken (2 for selectM, 1 for
        // selectW) before logging in.
        if (command.startsWith("selectM")) {
            menuKind = 2;
            GameMain.login();
            return 1;
        }
        if (command.startsWith("selectW")) {
            menuKind = 1;
            GameMain.login();
            return 1;
        }
        if (command.startsWith("sendData1")) {
            GameMain.login();
            return 1;
        }
        if (command.startsWith("sendData2")) {
            GameMain.login();
            return 1;
        }
        // The line number after the 10-char prefix is packed into one char: 0-9 as digits, 10 and
        // up as letters from 'a' (12 becomes 'c'). It is written into char 3 of cityId, so cityId
        // must already hold at least four chars. The condition reads loggedIn || (account and
        // password both stored).
        if (command.startsWith("selectLine")) {
            lineNo = Integer.parseInt(command.substring(10));
            char lineChar = 0;
            if (lineNo >= 10) lineChar = (char) ('a' + lineNo - 10);
            else lineChar = (char) ('0' + lineNo);
            char[] cityChars = GameMain.cityId.toCharArray();
            cityChars[3] = lineChar;
            GameMain.cityId = new String(cityChars);
            String account, password;
            account = GameMain.getSetting("usr");
            password = GameMain.getSetting("pwd");
            if (loggedIn || account != null && password != null) GameMain.login();
            else GameMain.pendingLines.addElement("<pmg(c:[\u001bselectM]|[\u001bselectW])>" + serverName + lineNo + "");
            return 1;
        }
        // Refresh: resends the user agent with loading shown, so a fresh finish_getua rebuilds the
        // line list.
        if (command.startsWith("updateLine")) {
            CommandHandler.sendUserAgent(0, null);
            GameMain.loadingProgress = 1;
            return 1;
        } else if (command.startsWith("userwt")) {
            GameMain.cityId = null;
            String prompt = "<input2(x:\u001b<logon)(t:\u8bf7\u8f93\u5165)(24-0)(24-1)>\u60a8\u7684\u8d26\u53f7", account, password;
            account = GameMain.getSetting("usr");
            password = GameMain.getSetting("pwd");
            if (account != null && account.charAt(0) != '\u001f') prompt += "\u001d" + account + "\u001e\u001d" + password;
            else prompt += "\u001e";
            prompt += "";
            GameMain.pendingLines.addElement(prompt);
            return 1;
        }
        return 0;
    }

    /**
     * Builds the page whose choices reply "setted" or "back". The stored credentials are copied
     * into the temp settings.
     */
    private void showConnectionInfo() {
        StringBuffer text = new StringBuffer("<pmg(c:[\u001bsetted]|[\u001bback])>");
        if (hasAccount) text.append("\u60a8\u5f53\u524d\u7684\u7528\u6237\u540d\u662f\uff1a\u001b3").append(GameMain.getSetting("usr")).append("").append(GameMain.getSetting("pwd")).append("");
        GameMain.putTempSetting("usr", GameMain.getSetting("usr"));
        GameMain.putTempSetting("pwd", GameMain.getSetting("pwd"));
        text.append("\u60a8\u5f53\u524d\u7684\u8fde\u63a5\u65b9\u5f0f\u662f\uff1a\u001b3");
        String[] netNames = {"", "", ""};
        // Out-of-range modes are reset to 0 before indexing the three-entry name array, so the
        // lookup cannot go out of bounds.
        if (GameMain.networkMode < 0 || GameMain.networkMode > 2) GameMain.networkMode = 0;
        text.append(netNames[GameMain.networkMode]);
        text.append("\u001b0\uff0c\u5982\u679c\u6b64\u8fde\u63a5\u65e0\u6cd5\u8fdb\u5165\u6e38\u620f\uff0c\u8bf7\u5728\u7f51\u7edc\u8bbe\u7f6e\u4e2d\u5c1d\u8bd5\u66f4\u6362\u5176\u4ed6\u8fde\u63a5\u65b9\u5f0f\u3002");
        GameMain.pendingLines.addElement(text.toString());
    }

    /**
     * Offers two candidate roles (sprites "54" and "53") in slots 0 and 1 with empty labels. Only
     * these two are reachable, since state 60 toggles cursor between 0 and 1 and paint draws two.
     */
    private void startCreation() {
        roleSprites = new SpriteSheet[3];
        roleLines = new String[3];
        addRoleSprite("54");
        addRoleSprite("53");
        roleLines[0] = "";
        roleLines[1] = "";
        cursor = 0;
        state = 60;
    }

    private void loadRoles(String list) {
        roleList = list;
        roleLines = new String[3];
        roleSprites = new SpriteSheet[3];
        int count = 0;
        // Tokens start after the first 11 chars and are split on "|[".
        GameMain.instance.setTokens(list, 11, "|[");
        String entry;
        while ((entry = GameMain.instance.nextToken()) != null) {
            roleLines[count] = entry;
            // The sprite code is chars 3 up to ':'. For example, "xyz54:Hero" gives code "54", and
            // paint later shows the label "Hero".
            addRoleSprite(entry.substring(3, entry.indexOf(":")));
            count++;
        }
        // With fewer than three roles, one extra empty slot with sprite "22" is added for creating
        // a role. For example, one stored role gives roleCount 2.
        if (count >= 3) roleCount = 3;
        else {
            roleCount = count + 1;
            roleLines[count] = "";
            addRoleSprite("22");
        }
        cursor = 0;
        state = 80;
    }

    public final void paint(Graphics g) {
        // While a page is stacked (except on the role list), only the covers and a tiled
        // background over them are drawn.
        if (GameMain.controller.pageStack.size() > 0 && state != 80) {
            drawCovers(g);
            GameMain.instance.drawTiledBackground(g, "tou7", 0, 0, GameMain.screenWidth, GameMain.screenHeight);
            return;
        }
        // animFrame cycles 0..15, one step per paint.
        if (animFrame < 15) animFrame++;
        else animFrame = 0;
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        if (state == 0 || GameMain.controller.pageStack.size() > 0 && state != 80) {
            drawCovers(g);
            GameMain.drawOutlinedText(g, GameMain.screenWidth - 3, 2, "" + versionLabel + "", Graphics.TOP | Graphics.RIGHT);
        } else {
            GameMain.instance.drawTiledBackground(g, "tou7", 0, 0, GameMain.screenWidth, GameMain.screenHeight);
            if (state == 60 || state == 110) {
                // top = h/2 - 3h/10, so the panel starts at h/5 and is 3h/5 tall. For example, h =
                // 320 gives a panel from y 64 to 256 and a 28-px title bar 30 px above it.
                int top = GameMain.screenHeight / 2 - GameMain.screenHeight * 3 / 10;
                GameMain.instance.drawPanel(g, 3, top - 30, GameMain.screenWidth - 6, 28, 10);
                GameMain.drawColoredText(g, GameMain.screenWidth / 2, top - 22, "", 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
                GameMain.instance.drawIcon(g, GameMain.screenWidth / 2 - GameMain.wideCharWidth / 2 * 3 - 16, top - 22, 0, false);
                GameMain.instance.drawIcon(g, GameMain.screenWidth / 2 + GameMain.wideCharWidth / 2 * 3, top - 22, 0, false);
                g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                g.setColor(0);
                g.fillRect(3, top, GameMain.screenWidth - 6, GameMain.screenHeight * 3 / 5);
                GameMain.instance.drawPanel(g, 3, top, GameMain.screenWidth - 6, GameMain.screenHeight * 3 / 5, 10);
                // The selected role gets the charback image, frame 1 of its sprite and its label.
                // The other role is drawn from the ButtonFactory entry numbered sprite code + 7,
                // e.g. "54" becomes "61".
                for (int index = 0; index < 2; index++)
                    if (index == cursor) {
                        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                        g.drawImage(GameMain.getImage("charback"), GameMain.screenWidth / 3 * (index + 1), top + 3, Graphics.TOP | Graphics.HCENTER);
                        roleSprites[index].drawFrame(g, GameMain.screenWidth / 3 * (index + 1) - 8, top + 85, 1, GameMain.frameCount / 2);
                        GameMain.drawColoredText(g, GameMain.screenWidth / 3 * (index + 1), top + 95, roleLines[index], 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
                    } else ButtonFactory.loadEntry(Integer.parseInt(roleSprites[index].code) + 7 + "").drawFrame(g, GameMain.screenWidth / 3 * (index + 1) - 8, top + 85, 0, GameMain.frameCount / 2);
                GameMain.leftIconIndex = 34;
                GameMain.rightIconIndex = 35;
                // Without a role list, the right soft label is null, matching handleKey where -7
                // does nothing in state 60 without a list.
                if (roleList == null) {
                    GameMain.instance.drawSoftLabels(g, "", null, false);
                } else GameMain.instance.drawSoftLabels(g, "", "", false);
            } else if (state == 80) {
                int top = GameMain.screenHeight / 2 - GameMain.screenHeight * 3 / 10;
                GameMain.instance.drawPanel(g, 3, top - 30, GameMain.screenWidth - 6, 28, 10);
                GameMain.drawColoredText(g, GameMain.screenWidth / 2, top - 22, "", 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
                GameMain.instance.drawIcon(g, GameMain.screenWidth / 2 - GameMain.wideCharWidth / 2 * 3 - 20, top - 22, 0, false);
                GameMain.instance.drawIcon(g, GameMain.screenWidth / 2 + GameMain.wideCharWidth / 2 * 3 + 4, top - 22, 0, false);
                g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                g.setColor(0);
                g.fillRect(3, top, GameMain.screenWidth - 6, GameMain.screenHeight * 3 / 5);
                GameMain.instance.drawPanel(g, 3, top, GameMain.screenWidth - 6, GameMain.screenHeight * 3 / 5, 10);
                // Labels drop everything up to ':'. An empty label marks the creation slot, which
                // is drawn with frame 0 of its own sprite. Unselected slots sit 5 px higher than
                // the selected one.
                for (int index = 0; index < roleCount; index++)
                    if (roleLines[index] != null) {
                        String label = roleLines[index];
                        label = label.substring(label.indexOf(":") + 1);
                        if (index == cursor) {
                            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                            g.drawImage(GameMain.getImage("charback"), GameMain.screenWidth / (roleCount + 1) * (index + 1), top + 3, Graphics.TOP | Graphics.HCENTER);
                            if (label.equals("")) roleSprites[index].drawFrame(g, GameMain.screenWidth / (roleCount + 1) * (index + 1) - 8, top + 85, 0, GameMain.frameCount / 2);
                            else roleSprites[index].drawFrame(g, GameMain.screenWidth / (roleCount + 1) * (index + 1) - 8, top + 85, 1, GameMain.frameCount / 2);
                            GameMain.drawColoredText(g, GameMain.screenWidth / (roleCount + 1) * (index + 1), top + 95, label, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
                        } else if (label.equals("")) roleSprites[index].drawFrame(g, GameMain.screenWidth / (roleCount + 1) * (index + 1) - 8, top + 80, 0, GameMain.frameCount / 2);
                        else ButtonFactory.loadEntry(Integer.parseInt(roleSprites[index].code) + 7 + "").drawFrame(g, GameMain.screenWidth / (roleCount + 1) * (index + 1) - 8, top + 80, 0, GameMain.frameCount / 2);
                    }
                GameMain.leftIconIndex = 34;
                GameMain.rightIconIndex = 35;
                GameMain.instance.drawSoftLabels(g, "", "", false);
            }
        }
    }

    /**
     * The highlight y of 178 + 24 * selection uses the same row grid as the hit test in
     * handlePointer.
     */
    private void drawCovers(Graphics g) {
        g.drawImage(covers[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        if (!hasAccount) g.drawImage(covers[2], 148, 174, Graphics.TOP | Graphics.LEFT);
        g.drawImage(covers[1], 140, 178 + selection * 24, Graphics.TOP | Graphics.LEFT);
    }

    public static int menuKind = 1;
    public static boolean loggedIn;
    public int cursor;
    public String selectedCode;
    public String playerName;
    public String roleList;
    public boolean accountCreated;
    public int[][] cityLines = new int[4][3];
    public int animFrame;
    /**
     * Static, so the current row and screen state are shared across instances and reset by each
     * constructor.
     */
    public static int selection;
    public static int state;

    // Picks a position at random, each position weighted by its digit.
    private int pickWeighted(String weights) {
        // For example, weights "131" sum to 5 and roll is 0..4: roll 0 gives position 0, rolls 1
        // to 3 give position 1, and roll 4 gives position 2. A zero total is forced to 1 so the
        // modulo cannot divide by zero; then no sum exceeds the roll and 0 is returned. Null
        // weights also give 0.
        if (weights != null) {
            int total = 0;
            for (int j = 0; j < weights.length(); j++) total += weights.charAt(j) - '0';
            if (total == 0) total = 1;
            int roll = Math.abs(random.nextInt() % total);
            int sum = 0;
            for (int n = 0; n < weights.length(); n++) if ((sum += weights.charAt(n) - '0') > roll) return n;
        }
        return 0;
    }

    /**
     * Takes the text after the first '>' split on "|[". If segment 0 has a ']' after its first
     * char, segments are indexed directly and their count must equal expectedCount. Otherwise
     * segment 0 is a header, is skipped, and the count must be one more. A count mismatch returns
     * null.
     */
    private static String pickSegment(String text, int index, int expectedCount) {
        int start = text.indexOf(">");
        String[] segments = GameMain.splitString(text.substring(start + 1), "|[");
        if (segments[0].indexOf(']') > 0) {
            if (expectedCount != segments.length) return null;
            return segments[index];
        }
        if (expectedCount != segments.length - 1) return null;
        return segments[index + 1];
    }

    /**
     * Returns the text between name and the next ')', e.g. "(rate:131)" with "(rate:" gives "131".
     * It returns null when the name is absent or the value is empty.
     */
    private static String findParam(String text, String name) {
        int start = text.indexOf(name);
        int end = text.indexOf(")", start);
        if (start >= 0 && end > start + name.length()) return text.substring(start + name.length(), end);
        return null;
    }

    /**
     * If the weighted pick lands on a segment starting with 0x1c, the key up to ']' names another
     * setting, and the method recurses into it. The whole list text is returned, not the segment,
     * so the caller picks again inside it.
     */
    private String resolveRef(String text) {
        String weights = findParam(text, "(rate:");
        int index = pickWeighted(weights);
        String segment = pickSegment(text, index, weights.length());
        if (segment.startsWith("\u001c")) {
            String key = segment.substring(1, segment.indexOf(']'));
            return resolveRef(GameMain.getSetting(key));
        }
        return text;
    }

    private static String[] splitBars(String text) {
        int start = 0, end = 0;
        Vector parts = new Vector();
        int from = 0;
        while ((start = text.indexOf("\u001c", from)) >= 0 && (end = text.indexOf("]", start)) >= 0) {
            parts.addElement(text.substring(start + 1, end));
            from = end + 1;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Depth-first search: returns the first list text that contains the city's 3-char prefix past
     * index 0, following 0x1c references through settings, or null when no list matches.
     */
    private String findLine(String text, String cityId) {
        String prefix = cityId.substring(0, 3);
        if (text.indexOf(prefix) > 0) return text;
        String[] refs = splitBars(text);
        for (int i = 0; i < refs.length; i++) {
            String referenced = GameMain.getSetting(refs[i]);
            String found = findLine(referenced, cityId);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * With no cityId, a random weighted server is chosen. The pick is repeated while it lands on a
     * reference, and the chars between index 1 and ']' become cityId while the rest becomes the
     * server name. The line group at the same index sets the line count. For example, group "3012"
     * has length 4, so lineNo is 1..4.
     */
    public final void applyLine(String borough, String cityId) {
        if (cityId == null) {
            borough = resolveRef(borough);
            String weights = findParam(borough, "(rate:");
            int index = pickWeighted(weights);
            String segment = pickSegment(borough, index, weights.length());
            while (segment.startsWith("\u001c")) {
                index = pickWeighted(weights);
                segment = pickSegment(borough, index, weights.length());
            }
            int close = segment.indexOf(']');
            serverName = segment.substring(close + 1);
            GameMain.cityId = segment.substring(1, close);
            String lines = findParam(borough, "(line:");
            String[] lineGroups = GameMain.splitString(lines, ",");
            int lineCount = lineGroups[index].length();
            int pick = Math.abs(random.nextInt() % lineCount);
            lineNo = pick + 1;
        } else {
            // With a known cityId, the list holding its prefix is found, and the segment whose
            // text after its first char starts with the prefix gives the index, defaulting to 1.
            // The index is lowered by one when segment 0 does not start with "|[", to skip the
            // header. The matching "(line:" group becomes lineCode.
            borough = findLine(borough, cityId);
            int start = borough.indexOf("(line:");
            int end = borough.indexOf(")", start);
            lineParam = borough.substring(start + 6, end);
            String[] segments = GameMain.splitString(borough, "|[");
            String prefix = cityId.substring(0, 3);
            int index = 1;
            for (int i = 0; i < segments.length; i++) {
                String segment = segments[i].substring(1);
                if (segment.startsWith(prefix)) {
                    index = i;
                    break;
                }
            }
            if (!segments[0].startsWith("|[")) index--;
            String[] lineCodes = GameMain.splitString(lineParam, ",");
            lineCode = lineCodes[index];
            sendSelectLines(lineCode);
        }
    }

    /**
     * A null or empty code skips the menu and logs in directly. Otherwise there is one entry per
     * line, ordered by status digit. sortIndex runs first and rewrites lineCode into sorted order,
     * so entry i reads the i-th sorted digit together with its original 1-based line number.
     * Digits 0 to 4 index the color and name arrays, and a refresh entry closes the menu.
     */
    public static void sendSelectLines(String lines) {
        if (lines == null || lines.length() == 0) GameMain.login();
        else {
            StringBuffer menu = new StringBuffer("<menu>" + serverName);
            int[] order = sortIndex();
            for (int i = 0; i < lines.length(); i++)
                menu.append("|[" + "\u001bselectLine" + order[i] + "]\u001b" + statusColors[lineCode.charAt(i) - '0'] + order[i] + "(" + statusNames[lineCode.charAt(i) - '0'] + ")");
            menu.append("|[\u001bupdateLine]");
            GameMain.pendingLines.addElement(menu.toString());
        }
    }

    // Sorts the digits of lineCode and returns their original 1-based positions in sorted order.
    private static int[] sortIndex() {
        char[] digits = lineCode.toCharArray();
        int[] order = new int[lineCode.length()];
        for (int i = 0; i < order.length; i++) order[i] = i + 1;
        int minOrder = 1;
        for (int i = 0; i < digits.length; i++) {
            int minIndex = i;
            char minDigit = digits[i];
            for (int j = i + 1; j < digits.length; j++)
                if (digits[j] < minDigit) {
                    minIndex = j;
                    minOrder = order[j];
                    minDigit = digits[j];
                }
            if (minIndex != i) {
                char swapDigit = digits[i];
                digits[i] = digits[minIndex];
                digits[minIndex] = swapDigit;
                int swapOrder = order[i];
                order[i] = minOrder;
                order[minIndex] = swapOrder;
            }
        }
        lineCode = new String(digits);
        return order;
    }

    /**
     * Color codes written after 0x1b in each line entry, one per status digit.
     */
    public static final char[] statusColors = {'3', '7', '2', '1', '4'};

    public int roleCount;

    /**
     * Raw "(line:" value from the known-city branch of applyLine.
     */
    public static String lineParam;
    public static final String[] statusNames = {"", "", "", "", ""};
    /**
     * Status digits, one per line of the chosen server, replaced by their sorted form in
     * sortIndex.
     */
    public static String lineCode;
    /**
     * 1-based line number appended after serverName in prompts and menus.
     */
    public static int lineNo;
    /**
     * Shared by pickWeighted and the random line pick in applyLine.
     */
    public Random random = new Random();
    /**
     * Up to three role entries, kept aligned with roleSprites by index; an empty string marks a
     * creation slot.
     */
    public String[] roleLines;
    public static String serverName;
    public SpriteSheet[] roleSprites;

    private void addRoleSprite(String code) {
        SpriteSheet sprite;
        sprite = GameMain.loadSprite(code);
        // Fills the first empty slot, and the sprite is dropped when all three are taken. Callers
        // reset roleSprites first, so sprites line up with roleLines in the order they are added.
        for (int i = 0; i < roleSprites.length; i++) if (roleSprites[i] == null) {
            roleSprites[i] = sprite;
            return;
        }
    }
}
