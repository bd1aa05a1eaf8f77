/*
 * Represents one input field of a MessageScreen form. parseMarkup reads the field's options and
 * initial text from a [ ... ] span, and wrapText splits the text into MarkupText lines and sets
 * height. paint draws the field, highlighted when selected, and toString gives the text sent on
 * submit. MessageScreen reads width, height, index, maxChars, constraints and allowFaces directly.
 */
package defpackage;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class TextBlock {
    public int width;
    public int height;
    public char align;
    public int constraints;           // TextBox input constraints
    public boolean allowFaces;        // set by (t:s), enables the emoticon command
    public int maxChars;        // max characters
    public String text;
    private MarkupText[] lines;
    public int index;           // selection index (1-based)

    /**
     * Defaults: full screen width, one font line high, up to 32 characters of any kind.
     */
    public TextBlock() {
        maxChars = 32;
        width = GameMain.screenWidth;
        height = GameMain.fontHeight;
        text = "";
        constraints = TextField.ANY;
    }

    /**
     * Options are ( ... ) groups right after '['; the first position that starts none of (t:, (n:,
     * (a: or (w: begins the text, which runs to end. Order matters: (n:) can only narrow the
     * width, while a later (w:) replaces it, capped at screenWidth. A (w:) without a ')' before
     * end sets width 0.
     */
    public final void parseMarkup(String content, int start, int end, int selectionIndex) {
        int pos = start + 1;    // skip '['
        index = selectionIndex;

        while (pos > 0 && pos < end) {
            int tag;
            if (content.startsWith("(t:", pos)) {
                // (t:) reads one letter: n gives numeric input, p gives phone input, s gives any
                // text plus emoticons, and anything else gives any text.
                char ch = content.charAt(pos + 3);
                switch (ch) {
                    case 'n':
                        constraints = TextField.NUMERIC;
                        break;
                    case 'p':
                        constraints = TextField.PHONENUMBER;
                        break;
                    case 's':
                        constraints = TextField.ANY;
                        allowFaces = true;
                        break;
                    default:
                        constraints = TextField.ANY;
                        break;
                }
            } else if (content.startsWith("(n:", pos)) {
                tag = content.indexOf(')', pos);
                if (tag > 0 && tag < end) {
                    String numStr = content.substring(pos + 3, tag);
                    maxChars = Integer.parseInt(numStr);
                }
                // Keeps the box no wider than half a char width per allowed character plus a 2
                // pixel margin, e.g. wideCharWidth 12, maxChars 10 gives 62.
                if (width > GameMain.wideCharWidth * maxChars / 2) {
                    width = GameMain.wideCharWidth * maxChars / 2 + 2;
                }
            } else if (content.startsWith("(a:", pos)) {
                align = content.charAt(pos + 3);
            } else {
                if (!content.startsWith("(w:", pos)) {
                    text = content.substring(pos, end);
                    break;
                }
                tag = content.indexOf(')', pos);
                int w = 0;
                if (tag > 0 && tag < end) {
                    String numStr = content.substring(pos + 3, tag);
                    w = Integer.parseInt(numStr);
                }
                width = w <= GameMain.screenWidth ? w : GameMain.screenWidth;
            }
            pos = content.indexOf(')', pos) + 1;
        }

        if (text != null) {
            // The initial text is cut to maxChars before wrapping; for example, 40 characters with
            // (n:32) keep the first 32.
            if (text.length() > maxChars) {
                text = text.substring(0, maxChars);
            }
            wrapText(text);
        }
    }

    /**
     * Keeps the full text in text but lays out at most 199 characters: 200 or more become the
     * first 196 plus "...". Lines wrap at width - 2 to leave room for the 2 pixel indent used in
     * paint. height is the sum of line heights minus 2, and an empty text still ends at
     * fontHeight.
     */
    public final void wrapText(String fullText) {
        text = fullText;
        if (fullText.length() >= 200) {
            fullText = fullText.substring(0, 196) + "...";
        }
        int charPos = 0;
        height = 0;
        Vector lineList = new Vector();
        MarkupText.charStyleActive = false;
        MarkupText.gradientActive = false;

        while (charPos < fullText.length()) {
            MarkupText line = new MarkupText();
            charPos = line.formatMarkup(fullText, charPos, width - 2, '9', '9');
            height += line.lineHeight;
            lineList.addElement(line);
        }
        if (height == 0) {
            height = GameMain.fontHeight + 2;
        }
        height -= 2;
        lines = new MarkupText[lineList.size()];
        lineList.copyInto(lines);
    }

    /**
     * The highlight, the lines and the border are all clipped to the block. The border is an
     * underline in lineMode and a full rectangle otherwise.
     */
    public final void paint(Graphics g, int x, int y, int selectedIndex, boolean lineMode) {
        if (index == selectedIndex) {
            g.setClip(x, y, width, height);
            g.setColor(0x30D0FF);
            g.fillRect(x, y, width, height);
        }
        if (lines != null) {
            int drawY = y;
            for (int i = 0; i < lines.length; i++) {
                lines[i].drawText(g, 0xFFFFFF, x + 2, drawY, false);
                drawY += lines[i].lineHeight;
            }
        }
        g.setClip(x, y, width, height);
        g.setColor(0xFFFFFF);
        if (lineMode) {
            g.drawLine(x, y + height - 1, x + width, y + height - 1);
        } else {
            g.drawRect(x, y, width - 1, height - 1);
        }
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append('\u001d');
        if (text != null) {
            sb.append(text);
        }
        for (int i = 1; i < sb.length(); i++) {
            if (sb.charAt(i) < ' ') {
                sb.deleteCharAt(i);
                i--;
            }
        }
        return sb.toString();
    }
}
