/*
 * Draws a full-screen quit prompt as centred text lines and reacts to the two soft keys. The
 * constructor splits the quitNote setting into lines of eight characters, or uses three built-in
 * lines, and pushes itself onto the controller's page stack. Key -6 opens a platform request
 * carrying the build version and stops the game; key -7 only stops it.
 */
package defpackage;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ExitMenu
        implements Widget {

    public String[] menuLines;

    public ExitMenu() {
        String note;
        if ((note = GameMain.getSetting("quitNote")) != null) {
            // Rounds up: a 20-character note gives lines of 8, 8 and 4 characters, and an empty
            // note gives none.
            menuLines = new String[(note.length() + 7) / 8];
            for (int i = 0; i < menuLines.length; i++) {
                if (i * 8 + 8 >= note.length()) {
                    menuLines[i] = note.substring(i * 8);
                    break;
                }
                menuLines[i] = note.substring(i * 8, i * 8 + 8);
            }

        } else {
            menuLines = new String[3];
            menuLines[0] = "访问手机游戏专业网站";
            menuLines[1] = "下载更多免费";
            menuLines[2] = "精彩游戏和实用程序";
        }
        GameMain.controller.pageStack.addElement(this);
    }

    /**
     * Returns -1000 for every key, whether or not it acted.
     */
    public final int handleKey(int key) {
        if (key == -6) {
            try {
                GameMain.midlet.platformRequest((new StringBuffer()).
                        append("http://portal.example/td/cexitkd.jsp?ver=").append(GameMain.
                        buildVersion(null)).toString());
                GameMain.stopped = true;
            } catch (Exception e) {
            }
        } else if (key == -7) {
            GameMain.stopped = true;
        }
        return -1000;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        g.setColor(0xffffff);
        // Centres the block using integer halves, e.g. 3 lines, height 240 and font 20 start at
        // 100.
        int y = GameMain.screenHeight / 2 - menuLines.length / 2 * GameMain.fontHeight;
        for (int j = 0; j < menuLines.length; j++) {
            g.drawString(menuLines[j], GameMain.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += GameMain.fontHeight;
        }

        // Sets the soft-label icons before drawing the two labels.
        GameMain.leftIconIndex = 34;
        GameMain.rightIconIndex = 35;
        GameMain.instance.drawSoftLabels(g, "确定", "取消", false);
    }

    public final byte getType(Vector lines) {
        return 0;
    }

    public final int[] handlePointer(int[] position) {
        return null;
    }
}
