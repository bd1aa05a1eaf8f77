package defpackage;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

public final class CommandHandler implements Widget {

    public int x;
    public int bubbleAnim;
    public static ChatMessages gameState;
    public ScrollText scrollText;
    public int frameTicks;
    public boolean pendingRefresh;

    public RichTextList mainMenu;
    public Vector pageStack;
    private int countdownTicks = -1;
    public static ChannelMenu channelList;
    public byte phase;
    public int countdown;
    public String title;
    public boolean netReady;
    public MapScreen pilotPage;
    public String pilotMenuText;
    public MarkupText currentBubble;
    public int bubbleY;
    public boolean missionPending;
    public int titleColor;
    public Vector pendingMessages;
    public SellMenu sellPanel;
    public String[] autoConnectHosts = null;

    public CommandHandler() {
        pageStack = new Vector();
        channelList = new ChannelMenu();
        scrollText = new ScrollText();
        mainMenu = new RichTextList();
        pendingMessages = new Vector();
        gameState = new ChatMessages();
        gameState.buildMenu();
        titleColor = 0xffffff;
    }

    public final int handleKey(int key) {
        if (key == 42 && !(GameMain.activeScreen instanceof LoginMenu)) {
            if (pilotPage != null) {
                pilotPage.showNames = !pilotPage.showNames;
                return -1000;
            }
            if (GameMain.activeScreen instanceof CombatView) {
            } else {
                int modes = 2;
                String s;
                if ((s = GameMain.getSetting("setStarKey")) != null) {
                    modes = Integer.parseInt(s);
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
            if (key == 35 && !(GameMain.activeScreen instanceof LoginMenu)) {
                if (!GameMain.inputLocked)
                    if (gameState.unreadTotal > 0 && netReady && this.phase == 0 && gameState.state == 0) {
                        gameState.replyPending = true;
                        gameState.buildMenu();
                        GameMain.pendingLines.addElement((new StringBuffer()).append("<imAcc ").append(gameState.lastUnreadName).append(" look").toString());
                    } else if (gameState.state != 2) {
                        advanceChannel();
                        gameState.replyPending = false;
                    } else {
                        this.phase = 0;
                        gameState.state = 0;
                        gameState.clearCurrent();
                        gameState.replyPending = false;
                    }
                return -1000;
            }
            Widget top;
            if (pageStack.size() > 0 && (key = (top = (Widget) pageStack.lastElement()).handleKey(key)) == -1000)
                return -1000;
        }
        return key;
    }

    public final int[] handlePointer(int ai[]) {
        if (ai != null && this.phase == 1)
            if (GameMain.inRect(ai, 0, GameMain.screenHeight + 30, 40, 30))
                handleKey(55);
        if (pageStack.size() > 0) {
            Widget child;
            (child = (Widget) pageStack.lastElement()).handlePointer(ai);
            return null;
        }
        return ai;
    }

    public final void paint(Graphics g) {
        if (pendingRefresh && scrollText.items.size() > 0) {
            if (frameTicks == 30 || frameTicks > 39) {
                if (frameTicks > 39)
                    frameTicks = 31;
                scrollText.items.removeElementAt(0);
                int i = 0;
                for (int j = 0; j < (scrollText.items.size() <= 4 ? scrollText.items.size() : 4); j++)
                    i += ((MarkupText) scrollText.items.elementAt(j)).lineHeight;

                scrollText.offsetY = GameMain.screenHeight - i;
            }
            if (scrollText.items.size() == 0) {
                frameTicks = 0;
                pendingRefresh = false;
            } else {
                scrollText.paint(g);
            }
            frameTicks++;
        }
        if (pageStack.size() > 0) {
            int k = pageStack.size();
            for (int l = 0; l < pageStack.size(); l++)
                if (l >= pageStack.size() - 2) {
                    Widget page;
                    (page = (Widget) pageStack.elementAt(l)).paint(g);
                    if (k > pageStack.size()) {
                        l--;
                        k = pageStack.size();
                    }
                }
        }
        if (pendingMessages.size() > 0 && currentBubble == null) {
            currentBubble = (MarkupText) pendingMessages.elementAt(0);
            pendingMessages.removeElementAt(0);
            bubbleAnim = 0;
            bubbleY = -currentBubble.lineHeight;
            x = 0;
        }
        if (currentBubble != null) {
            if (bubbleY < 0) {
                bubbleY += 2;
            } else if (bubbleAnim >= 0) {
                bubbleAnim++;
                if (bubbleAnim > 12)
                    bubbleAnim = -1;
            }
            if (bubbleAnim == -1)
                if (x + currentBubble.lineWidth > GameMain.screenWidth)
                    x -= 8;
                else
                    bubbleAnim = -20;
            GameMain.instance.drawTiledBackground(g, "tou5", 0, bubbleY, GameMain.screenWidth, currentBubble.lineHeight);
            currentBubble.drawText(g, 0xffffff, x, bubbleY, false);
            if (bubbleAnim <= -10) {
                bubbleAnim--;
                if (bubbleAnim < -20)
                    currentBubble = null;
            } else if (bubbleAnim < 0 && x + currentBubble.lineWidth <= GameMain.screenWidth)
                bubbleAnim = -10;
        }
        if (pageStack.size() == 0) {
            int i1 = currentBubble != null ? currentBubble.lineHeight : 0;
            if (title != null) {
                if (countdown > 0) {
                    GameMain.drawColoredText(g, 1, i1 + 1, (new StringBuffer()).append(title).append("").append(countdown).append("").toString(), 0, 20);
                    GameMain.drawColoredText(g, 0, i1, (new StringBuffer()).append(title).append("").append(countdown).append("").toString(), titleColor, 20);
                    if (GameMain.frameCount % 10 == 0)
                        countdown--;
                } else {
                    GameMain.drawColoredText(g, 1, i1 + 1, title, 0, 20);
                    GameMain.drawColoredText(g, 0, i1, title, titleColor, 20);
                }
            }
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            if (gameState.unreadTotal > 0 && netReady && !(GameMain.activeScreen instanceof LoginMenu))
                if (GameMain.frameCount % 8 > 3)
                    GameMain.instance.drawIcon(g, GameMain.screenWidth - 20, i1, 23, false);
                else
                    GameMain.instance.drawIcon(g, GameMain.screenWidth - 20, i1, 42, false);
        }
        if (countdownTicks >= 0) {
            int j1 = GameMain.frameCount % 60 - 30 <= 0 ? (GameMain.screenWidth - 64 - 60) + GameMain.frameCount % 60 * 2 : GameMain.screenWidth - 64 - (GameMain.frameCount % 60 - 30) * 2;
            int k1 = GameMain.frameCount % 6 - 3;
            byte divisor = 10;
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            g.drawImage(GameMain.loadImage("deplugin"), j1, 30 + k1, 20);
            int l1;
            int i2;
            if ((i2 = (l1 = countdownTicks / divisor) / 60) > 0)
                GameMain.instance.drawNumber(g, j1 - 1, 70 + k1, (new StringBuffer()).append("").append(i2).toString(), 2, 2);
            GameMain.instance.drawNumber(g, j1 + 31, 70 + k1, (new StringBuffer()).append("").append(l1 % 60).toString(), 2, 2);
            countdownTicks--;
        }
    }

    public final byte getType(Vector vec) {
        int i = 0;
        do {
            if (i >= vec.size())
                break;
            Object obj = vec.elementAt(i);
            byte result = 0;
            if (!obj.getClass().isArray())
                result = processCommand((String) obj);
            if (result == 0) {
                i++;
                continue;
            }
            if (vec.size() > i)
                vec.removeElementAt(i);
            if (result >= 0)
                continue;
            return result;
        } while (true);
        return 0;
    }

    public final byte processCommand(String s) {
        if (NetworkSelector.active && NetworkSelector.handleServerReply(s) != 0)
            return 1;
        MarkupText.gradientActive = false;
        MarkupText.charStyleActive = false;
        if (s.startsWith("chn")) {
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
            if (!GameMain.inputLocked && ImageCodec.waitCount <= 0) {
                GameMain.loadingProgress = -1;
                GameMain.inputLocked = false;
                return addSimplePanel(s);
            }
            return 0;
        }
        if (s.startsWith("<qmsg")) {
            GameMain.loadingProgress = -1;
            showMenu(mainMenu, s, true);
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
            addOrderPanel(s);
            return 1;
        }
        if (s.startsWith("<sell")) {
            sellPanel = new SellMenu();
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
            if (s.startsWith("delete", 7)) {
                pageStack.removeElement(pilotPage);
                pilotPage = null;
            } else if (s.startsWith("menu:", 7)) {
                pilotMenuText = s.substring(12);
            }
            return 1;
        }
        if (s.startsWith("<title")) {
            title = s.substring(s.indexOf(">") + 1);
            int i;
            if ((i = title.indexOf("|#")) > 0) {
                titleColor = Integer.parseInt(title.substring(i + 2), 16);
                title = title.substring(0, i);
            } else {
                titleColor = 0xffffff;
            }
            return 1;
        }
        if (s.startsWith("<countdown>")) {
            String s1 = s.substring(11);
            countdown = Integer.parseInt(s1);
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
            if (s.length() >= 8) {
                GameMain.instance.setTokens(s, 6, "|");
                String s2;
                while ((s2 = GameMain.instance.nextToken()) != null)
                    GameMain.noteLines.addElement(s2);
                GameMain.noteLines.trimToSize();
            }
            return 1;
        }
        if (s.startsWith("<cid>")) {
            GameMain.statusText = s.substring(5);
            GameMain.saveCounter = 0;
            for (int j = 0; j < GameMain.statusText.length(); j++)
                GameMain.saveCounter += GameMain.statusText.charAt(j);

            return 1;
        }
        if (s.startsWith("<login")) {
            String s3 = null;
            int l;
            int k = s.indexOf('>') + 1;
            if ((l = s.indexOf('|', k)) > 0) {
                s3 = s.substring(l + 1);
                GameMain.cityId = s.substring(k, l);
            } else {
                GameMain.cityId = s.substring(k);
            }
            if (pageStack.size() > 0) {
                pageStack.removeAllElements();
                SceneTransition.transitionActive = false;
            }
            phase = 0;
            gameState.state = 0;
            GameMain.loginSuffix = s3;
            GameMain.progressPercent = 200;
            GameMain.saveGame();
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
            if (!netReady) {
                pageStack.removeAllElements();
                missionPending = false;
                GameMain.loadingProgress = -1;
            }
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
            gameState.state = 0;
            phase = 0;
            return 1;
        }
        if (s.startsWith("<cach")) {
            if (s.startsWith("<cache>9:<menu"))
                s = "<cache>9:<menu>|[\u001cchannelSet]|[\u001cfModeSet]|[\u001b<quitgame]";
            int i1;
            if ((i1 = s.indexOf(':', 7)) > 0) {
                String s4 = s.substring(7, i1);
                String s6 = s.substring(i1 + 1);
                if ('e' == s.charAt(5))
                    GameMain.putSetting(s4, s6);
                else
                    GameMain.putTempSetting(s4, s6);
            } else {
                GameMain.enqueueMessage((new StringBuffer()).append("\u001c").append(s.substring(7)).toString());
            }
            return 1;
        }
        if (s.startsWith("<enter>")) {
            netReady = true;
            if (!(GameMain.activeScreen instanceof ImageCodec)) {
                GameMain.activeScreen = null;
                GameMain.activeScreen = new ImageCodec();
            }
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
            int j1 = s.indexOf(":");
            String s9 = s.substring(8, j1);
            String s10 = s.substring(j1 + 1);
            GameMain.putSetting("usr", s9);
            GameMain.putSetting("pwd", s10);
            GameMain.putTempSetting("usr", s9);
            GameMain.putTempSetting("pwd", s10);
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
                GameMain.midlet.platformRequest(s.substring(6));
            } catch (ConnectionNotFoundException e) {
            }
            GameMain.stopped = true;
            return 1;
        }
        if (s.startsWith("<netstop")) {
            GameMain.setScreen(GameMain.instance);
            GameMain.worker = null;
            GameMain.loadingProgress = -1;
        } else if (s.startsWith("<sms(")) {
            String s5 = s;
            (new FetchThread(this, s5)).start();
        } else if (s.startsWith("<echo>")) {
            if (s.length() > 6) GameMain.enqueueMessage(s.substring(6));
        } else if (s.startsWith("<pisa>")) {
            try {
                ImageCodec.maxVisibleBubbles = Integer.parseInt(s.substring(6));
                GameMain.putSetting("pisa", (new StringBuffer()).append(ImageCodec.maxVisibleBubbles).append("").toString());
            } catch (NumberFormatException e) {
            }
        } else {
            if (s.startsWith("<rule")) {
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
                if (s.charAt(8) >= '0' && s.charAt(8) <= '4') {
                    int mode = s.charAt(8) - 48;
                    String as[] = {
                        "", "", "", "", ""
                    };
                    if (mode == 3) {
                        NetworkSelector.mode = 3;
                        new NetworkSelector();
                    } else if (mode == 4) {
                        GameMain.pendingLines.addElement("<menu(x:\u001b<setting)>|[0]|[3]");
                    } else {
                        GameMain.setting = mode;
                        GameMain.pendingLines.addElement((new StringBuffer()).append("<pmg>").append(as[GameMain.setting]).append("\uFF0C\u5982\u679C\u6B64\u8FDE\u63A5\u65E0\u6CD5\u8FDB\u5165\u6E38\u620F\uFF0C\u8BF7\u518D\u5C1D\u8BD5\u5176\u4ED6\u8FDE\u63A5\u65B9\u5F0F\u3002").toString());
                    }
                    GameMain.putSetting("setting", (new StringBuffer()).append("").append(GameMain.setting).toString());
                    GameMain.saveRecords();
                }
            } else {
                if (s.startsWith("<im")) {
                    return gameState.handleCommand(s);
                }
                if (s.startsWith("sell")) {
                    return sellPanel.handleCommand(s);
                }
                if (s.startsWith("<setStarKey>")) {
                    GameMain.putSetting("setStarKey", s.substring(12));
                    GameMain.saveRecords();
                } else if (s.startsWith("<getua>")) {
                    String s7 = null;
                    if (s.length() > 10) {
                        s7 = s.substring(9);
                    }
                    sendUserAgent(s.charAt(7) - 48, s7);
                } else if (s.startsWith("<fetch>")) {
                    Vector urls = new Vector();
                    GameMain.instance.setTokens(s, 7, "|");
                    for (boolean flag = true; true; flag = false) {
                        String s8;
                        if ((s8 = GameMain.instance.nextToken()) == null) {
                            break;
                        }
                        if (flag) {
                            urls.addElement((new StringBuffer()).append(s8).append("&tdusrname=").append(GameMain.getSetting("usr")).toString());
                        } else {
                            urls.addElement(s8);
                        }
                    }
                    GameMain.loadingProgress = 60;
                    new ConnectionHandler(urls, "URL", 0, 0L);
                } else {
                    if (s.startsWith("<mp>")) {
                        return startPlayFlow(s.substring(4));
                    }
                    if (s.startsWith("<dp>")) {
                        if (s.length() > 4) {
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
                            autoConnectHosts = new String[3];
                            GameMain.instance.setTokens(s, 10, ",");
                            for (int k1 = 0; k1 < 3; k1++) {
                                autoConnectHosts[k1] = GameMain.instance.nextToken();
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

    private static byte startPlayFlow(String s) {
        MapScreen flow;
        (flow = new MapScreen()).loadMap(s);
        return 1;
    }

    public static void sendUserAgent(int i, String s) {
        Vector vec = new Vector();
        if (s != null) {
            vec.addElement(s);
        } else {
            String s2 = GameMain.getSetting("uaurl");
            String s3;
            if ((s3 = GameMain.buildVersion(null)).length() < 30) {
                s2 = (new StringBuffer()).append(s2).append("?ua=").append(s3).toString();
            } else {
                s2 = (new StringBuffer()).append(s2).append("").toString();
            }
            vec.addElement(s2);
        }
        if ("gongwang".equals(GameMain.getSetting("servertype")))
            new ConnectionHandler(vec, "CLIENTUA", i, 60000L);
        else
            GameMain.pendingLines.addElement("<ua>finish_1");
    }

    public final byte processMessage(String s) {
        String s2 = s.substring(findTagEnd(s) + 1);
        int i;
        if ((i = s.indexOf("(im:")) > 0 && i < s.indexOf(">")) {
            gameState.handleMessage(s, true);
        } else if (gameState.state > 0 && phase > 0) {
            queueMessage(s, '9', false);
        }
        i = channelList.parseChannel(s);
        String s3 = null;
        String s4 = null;
        if (channelList.tabIds != null) {
            if (s.indexOf("id:") != -1)
                s3 = s.substring(s.indexOf("id:") + 3, s.indexOf(")", s.indexOf("id:")));
            if (s.indexOf("(name:") != -1)
                s4 = s.substring(s.indexOf("name:") + 5, s.indexOf(")", s.indexOf("name:")));
            if ((gameState.state <= 0 || phase <= 0) && GameMain.channelOpen != null && GameMain.channelOpen[i]) {
                scrollText.layoutText(s2, '9', GameMain.screenWidth);
                if (!pendingRefresh) {
                    scrollText.offsetY = GameMain.screenHeight;
                    pendingRefresh = true;
                }
            }
        }
        channelList.addMessage(s2, '9', i, s3, s4);
        i = 0;
        for (int j = 0; j < (scrollText.items.size() <= 4 ? scrollText.items.size() : 4); j++)
            i += ((MarkupText) scrollText.items.elementAt(j)).lineHeight;

        scrollText.offsetY = GameMain.screenHeight - i;
        return 1;
    }

    private byte addOrderPanel(String s) {
        ItemMenu orderPanel;
        (orderPanel = new ItemMenu()).parseSpec(s);
        pageStack.addElement(orderPanel);
        return 1;
    }

    public final void showMenu(RichTextList p, String s1, boolean flag) {
        p.parseCommands(s1);
        if (flag && !pageStack.contains(p))
            pageStack.addElement(p);
    }

    public final byte addSimplePanel(String s) {
        if (missionPending)
            return 0;
        Dialog tradePanel;
        (tradePanel = new Dialog()).parseTags(s);
        missionPending = true;
        pageStack.addElement(tradePanel);
        return 1;
    }

    private void loadLucky(String s) {
        LuckyRollScreen randomShop = new LuckyRollScreen();
        int i = findTagEnd(s);
        for (int k = 6; k > 0 && k < i; k = s.indexOf(")", k) + 1)
            if (s.startsWith("(tou:", k)) {
                randomShop.background = s.substring(k + 5, s.indexOf(")", k));
                if (!"3".equals(randomShop.background) && !"5".equals(randomShop.background) && !"7".equals(randomShop.background))
                    randomShop.background = null;
                else
                    randomShop.background = (new StringBuffer()).append("tou").append(randomShop.background).toString();
            }

        int k;
        // 29 separates the heading from the '|'-separated item list
        if ((k = s.indexOf('\35')) == -1) {
            k = i + 1;
        }
        randomShop.title = new MarkupText();
        randomShop.title.formatMarkup(s.substring(i + 1, k), 0, 1000, '0', '0');
        GameMain.instance.setTokens(s, k + 1, "|");
        String part;
        while ((part = GameMain.instance.nextToken()) != null) {
            MarkupText markuptext;
            (markuptext = new MarkupText()).formatMarkup(part, 0, 1000, '0', '0');
            if (markuptext.lineHeight < 30) {
                markuptext.lineHeight = 30;
            }
            randomShop.items.addElement(markuptext);
        }

        pageStack.addElement(randomShop);
    }

    public final MenuPage addOptionPanel(String content, boolean addToStack) {
        MenuPage optionPage;
        (optionPage = new MenuPage((byte) 3)).parseSpec(content, addToStack);
        if (addToStack) {
            pageStack.addElement(optionPage);
        }
        return optionPage;
    }

    private void queueMessage(String s, char c, boolean flag) {
        MarkupText markuptext = new MarkupText();
        String s1 = s.substring(s.indexOf(">") + 1);
        markuptext.formatMarkup(s1, 0, 100000, c, c);
        if (flag) {
            channelList.addMessage(s1, '9', 0, null, null);
        }
        markuptext.clipWidth = GameMain.screenWidth;
        pendingMessages.addElement(markuptext);
        if (pendingMessages.size() > 10) {
            pendingMessages.removeElementAt(0);
        }
    }

    public static String[] splitTags(String s, String s1) {
        String[] as = new String[4];
        int i;
        if (s != null)
            if ((i = s.indexOf(']')) > 0 && i < s.length()) {
                as[0] = s.substring(1, i);
                int j;
                if ((j = (s = s.substring(i + 1)).indexOf('}')) > 0) {
                    GameMain.leftIconIndex = findNameIndex(s.substring(1, j));
                    as[1] = s.substring(j + 1);
                } else {
                    GameMain.leftIconIndex = -1;
                    as[1] = s;
                }
            }
        if (s1 != null)
            if ((i = s1.indexOf(']')) > 0 && i < s1.length()) {
                as[2] = s1.substring(1, i);
                int k;
                if ((k = (s1 = s1.substring(i + 1)).indexOf('}')) > 0) {
                    GameMain.rightIconIndex = findNameIndex(s1.substring(1, k));
                    as[3] = s1.substring(k + 1);
                } else {
                    GameMain.rightIconIndex = -1;
                    as[3] = s1;
                }
            }
        return as;
    }

    public static String[] splitPair(String s) {
        int i;
        if ((i = s.indexOf('|')) > 0) {
            return splitTags(s.substring(0, i), s.substring(i + 1));
        } else {
            return splitTags(s, "");
        }
    }

    private static int findNameIndex(String s) {
        for (int i = 0; i < GameMain.faceNames.length; i++) {
            if (s.equals(GameMain.faceNames[i])) {
                return i;
            }
        }

        return -1;
    }

    private static void discard(String s) {
    }

    public static void discardWith(CommandHandler pg, String s) {
        discard(s);
    }

    public static int findTagEnd(String s) {
        int i = s.indexOf('>');
        int j;
        if ((j = s.indexOf('<', 1)) >= 0 && j <= i && (j = s.indexOf('>', i + 1)) > i) {
            i = j;
        }
        return i;
    }

    private void advanceChannel() {
        phase++;
        if (phase > 2) {
            phase = 0;
        }
        if (phase == 1 && channelList.tabNames == null)
            phase = 2;
        if (phase != 1) {
            pageStack.removeElement(channelList);
        }
        if (phase != 2) {
            gameState.clearCurrent();
        }
        if (phase == 1) {
            channelList.selectedIndex[ChannelMenu.selectedTab] = channelList.tabCounts[ChannelMenu.selectedTab] - 1;
            if (ChannelMenu.selectedTab == 0) {
                channelList.lastVisible = channelList.allMessages.size();
            } else {
                channelList.lastVisible = channelList.tabMessages[ChannelMenu.selectedTab].size();
            }
            channelList.tabScroll[ChannelMenu.selectedTab] = channelList.lastVisible - (GameMain.screenHeight - 20 - channelList.listTop) / (GameMain.fontHeight >= 20 ? GameMain.fontHeight : 20);
            pageStack.addElement(channelList);
            if (channelList.tabScroll[ChannelMenu.selectedTab] < 0) {
                channelList.tabScroll[ChannelMenu.selectedTab] = 0;
            }
            if (channelList.firstVisible < 0) {
                channelList.firstVisible = 0;
            }
            scrollText.items.removeAllElements();
        }
        if (phase == 2) {
            gameState.openNextChat();
        }
    }
}
