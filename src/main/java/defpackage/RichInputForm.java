package defpackage;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class RichInputForm extends Form implements CommandListener {
    public RichInputForm() {
        super(null);
        this.selectedFaceIndex = -1;
        this.insertFaceCmd = new Command("插入", Command.OK, 1);
        this.bntBack = new Command("返回输入", Command.BACK, 2);
        this.bntOK = new Command("确定", Command.OK, 1);
        this.bntEmoji = new Command("表情", Command.BACK, 2);
        this.inputPrefix = "";
    }

    public final void loadTemplate(String template) {
        this.rawInput = template;
        int tagEnd = template.indexOf(">");
        String header = template.substring(0, tagEnd + 1);
        StringBuffer body = new StringBuffer(template.substring(tagEnd + 1));
        boolean insideBraces = false;

        for (int i = 0; i < body.length(); ++i) {
            char c = body.charAt(i);
            if (c == '\u001b') {
                body.deleteCharAt(i);
                body.deleteCharAt(i);
                --i;
            } else if (c == '{') {
                insideBraces = true;
            } else if (c == '}') {
                insideBraces = false;
                body.deleteCharAt(i);
                --i;
            }

            if (insideBraces) {
                body.deleteCharAt(i);
                --i;
            }
        }

        template = header + body.toString();
        this.strippedInput = template;
        char numFields;
        int pos = 7;
        tagEnd = template.indexOf('>');
        char spec = template.charAt(6);
        if (spec > '0' && spec <= '9') {
            numFields = (char) (spec - '0');
        } else {
            numFields = '\u0001';
            pos = 6;
        }

        this.editors = new TextField[numFields];

        int i;
        for (i = 0; i < this.editors.length; ++i) {
            this.editors[i] = new TextField("", "", 500, TextField.ANY);
        }

        String title = "";
        String suffix = null;
        this.isNumericOnly = false;
        boolean isPhoneOnly = false;
        int fieldMaxLen = 32;

        while (pos >= 0 && pos < tagEnd) {
            if (template.startsWith("(x:", pos)) {
                this.inputPrefix = template.substring(pos + 3, template.indexOf(')', pos));
            } else if (template.startsWith("(t:", pos)) {
                title = template.substring(pos + 3, template.indexOf(')', pos));
            } else if (template.startsWith("(@)", pos)) {
                this.canInsertFace = true;
            } else if (template.startsWith("(num", pos)) {
                i = parseCountAt(template, pos);
                this.editors[i].setConstraints(TextField.NUMERIC);
                this.isNumericOnly = true;
            } else if (template.startsWith("(phone", pos)) {
                i = parseCountAt(template, pos);
                this.editors[i].setConstraints(TextField.PHONENUMBER);
                isPhoneOnly = true;
            } else if (template.startsWith("(box)", pos)) {
                this.isBox = true;
            } else if (template.startsWith("(", pos)) {
                i = template.indexOf('-', pos);
                if (i < 0 || i > template.indexOf(')', pos)) {
                    i = template.indexOf(')', pos);
                }

                int maxLen = Integer.parseInt(template.substring(pos + 1, i));
                i = parseCountAt(template, pos);
                this.editors[i].setMaxSize(maxLen);
                fieldMaxLen = maxLen;
            }

            pos = template.indexOf(')', pos) + 1;
        }

        if (!this.isBox) {
            i = template.indexOf('\u001f', tagEnd);
            if (i > 0) {
                suffix = template.substring(i + 1);
                template = template.substring(0, i);
            }

            GameMain.instance.setTokens(template, tagEnd + 1, "\u001e");
            int currentField = 0;
            boolean isLastField = false;

            for (String token = null; (token = GameMain.instance.nextToken()) != null; ++currentField) {
                int sep = token.indexOf('\u001d');
                if (sep >= 0) {
                    this.editors[currentField].setLabel(token.substring(0, sep));
                    int constraints = this.editors[currentField].getConstraints();
                    this.editors[currentField].setConstraints(TextField.ANY);
                    this.editors[currentField].setString(token.substring(sep + 1));
                    this.editors[currentField].setConstraints(constraints);
                } else {
                    this.editors[currentField].setLabel(token);
                }

                if (currentField + 1 == this.editors.length) {
                    break;
                }
            }

            Form form = new Form(title);

            for (i = 0; i < this.editors.length; ++i) {
                form.append(this.editors[i]);
            }

            if (suffix != null) {
                form.append(suffix);
            }

            if (this.canInsertFace) {
                this.fpCanvas = new FacePicker(this);
                form.addCommand(this.bntEmoji);
                this.selectedFaceIndex = 0;
            }

            this.currentForm = form;
        } else {
            TextBox textBox = new TextBox(title, "", fieldMaxLen, TextField.ANY);
            if (isPhoneOnly) {
                textBox.setConstraints(TextField.PHONENUMBER);
            } else if (this.isNumericOnly) {
                textBox.setConstraints(TextField.NUMERIC);
            }

            String txt = template.substring(tagEnd + 1);
            i = txt.indexOf('\u001d');
            if (i > 0) {
                textBox.setTitle(txt.substring(0, i));
                textBox.setString(txt.substring(i + 1));
            } else {
                textBox.setTitle(txt);
            }

            this.currentForm = textBox;
        }

        this.currentForm.addCommand(this.bntOK);
        this.currentForm.setCommandListener(this);
        GameMain.setScreen(this.currentForm);
    }

    private static int parseCountAt(String template, int pos) {
        int idx = template.indexOf(')', pos) - 1;
        char c = template.charAt(idx);
        if (c >= '0' && c <= '9' && template.charAt(idx - 1) == '-') {
            return template.charAt(idx) - 48;
        } else {
            return 0;
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (d == this.currentForm) {
            String content;
            if ("确定".equals(c.getLabel())) {
                GameMain.setScreen(GameMain.instance);
                if (this.isBox) {
                    content = stripInvalidTags(((TextBox) this.currentForm).getString());
                } else {
                    content = stripInvalidTags(this.editors[0].getString());

                    for (int j = 1; j < this.editors.length; ++j) {
                        content = content + '\u001e' + stripInvalidTags(this.editors[j].getString());
                    }
                }

                if ("".equals(content) && this.inputPrefix.startsWith("chatfb")) {
                    return;
                }

                int i;
                if (this.isNumericOnly && content.length() > 0) {
                    // Only a numeric field is checked; each separator starts the next field.
                    int field = 0;
                    for (i = 0; i < content.length(); ++i) {
                        char ch = content.charAt(i);
                        if (ch == '\u001e') {
                            ++field;
                        } else if ((ch < '0' || ch > '9') && (this.isBox || this.editors[field].getConstraints() == TextField.NUMERIC)) {
                            this.loadTemplate(this.strippedInput);
                            return;
                        }
                    }
                }

                content = this.inputPrefix + content;
                if ("".equals(content)) {
                    GameMain.enqueueMessage("?");
                    return;
                }

                GameMain.enqueueMessage(content);
            }

            if (this.insertFaceCmd.equals(c) && this.insertCmdEnabled) {
                this.insertFace();
                return;
            }

            if (this.bntBack.equals(c)) {
                content = this.editors[0].getString();
                this.loadTemplate(this.rawInput);
                this.editors[0].setString(content);
                this.selectedFaceIndex = -1;
                return;
            }

            if (this.bntEmoji.equals(c)) {
                GameMain.setScreen(this.fpCanvas);
                this.fpCanvas.repaint();
                this.fpCanvas.pickingBlock = true;
            }
        }

    }

    public final void insertFace() {
        String text = this.editors[0].getString() + "{";
        if (this.selectedFaceIndex < 18) {
            text = text + GameMain.faceNames[this.selectedFaceIndex];
        } else {
            text = text + "face" + (this.selectedFaceIndex - 18);
        }

        text = text + "}";
        if (text.length() <= this.editors[0].getMaxSize()) {
            this.editors[0].setString(text);
        }

    }

    private static String stripInvalidTags(String str) {
        StringBuffer sb = new StringBuffer(str);
        Vector stack = new Vector();

        for (int i = 0; i < sb.length(); ++i) {
            if (sb.charAt(i) != '\n' && sb.charAt(i) != '\r' && sb.charAt(i) >= 32) {
                if (sb.charAt(i) == '{') {
                    stack.addElement(new Integer(i));
                    if (i != sb.length() - 1 && sb.charAt(i + 1) == '.') {
                        sb.deleteCharAt(i + 1);
                        sb.insert(i + 1, '\u3002');
                    }
                } else if (sb.charAt(i) == '}') {
                    if (stack.size() == 0) {
                        sb.deleteCharAt(i);
                        --i;
                        continue;
                    }

                    int start = (Integer) stack.lastElement();
                    stack.removeElementAt(stack.size() - 1);
                    String facename = sb.toString().substring(start + 1, i);
                    boolean valid = false;

                    int j;
                    for (j = 0; j < GameMain.faceNames.length; ++j) {
                        if (facename.equals(GameMain.faceNames[j])) {
                            valid = true;
                            break;
                        }
                    }

                    try {
                        if (facename.startsWith("face")) {
                            j = Integer.parseInt(facename.substring(4));
                            if (j >= 0 && j < faceCount) {
                                valid = true;
                            }
                        }
                    } catch (NumberFormatException e) {
                        valid = false;
                    }

                    if (!valid) {
                        sb.delete(start, i + 1);
                        sb.insert(start, "{:-D}");
                        i = start + 4;
                    }
                }
            } else {
                sb.deleteCharAt(i);
                --i;
            }
        }

        while (stack.size() > 0) {
            sb.deleteCharAt((Integer) stack.lastElement());
            stack.removeElementAt(stack.size() - 1);
        }

        return sb.toString();
    }

    public TextField[] editors;
    public Displayable currentForm;
    public boolean isBox;
    public Command bntBack;
    public Command bntOK;
    public Command bntEmoji;
    public String inputPrefix;
    public String strippedInput;
    public String rawInput;
    public boolean isNumericOnly = false;
    public boolean insertCmdEnabled = false;
    public boolean canInsertFace;
    public static int faceCount = 54;
    public int selectedFaceIndex;
    public FacePicker fpCanvas;
    public Command insertFaceCmd;
    public boolean isShortcut = true;
    public boolean first_use_shortcut = false;
    public boolean isEnglish = false;
    public int textBoxYDown = 0;

    public static class FacePicker extends Canvas {
        public FacePicker(RichInputForm parent) {
            this.parent = parent;
            this.y = 0;
            this.width = GameMain.screenWidth;
            this.faceSize = 19;
            this.spaceFace = 59;
            this.faceNumber = 6;
            this.faceLines = this.width / this.spaceFace <= 3 ? this.width / this.spaceFace : 3;
            this.facex = (this.width - this.faceLines * this.spaceFace) / 2;
            this.pickingBlock = true;
            this.height = ((this.faceNumber - 1) / this.faceLines + 1) * this.spaceFace + GameMain.fontHeight + 4;
            this.pkey = -1000;
            this.setFullScreenMode(true);
        }

        public final void paint(Graphics g) {
            g.setFont(GameMain.font);
            if (this.y > 0) {
                this.y = 0;
            }

            if (this.y < GameMain.screenHeight - this.height && GameMain.screenHeight < this.height) {
                this.y = GameMain.screenHeight - this.height;
            }

            if (this.height < GameMain.screenHeight) {
                this.y = (GameMain.screenHeight - this.height) / 2;
            }

            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);

            for (int j = 0; j < this.faceNumber; ++j) {
                int x = this.facex + j % this.faceLines * this.spaceFace;
                int y = j / this.faceLines * this.spaceFace + 2 + this.y;
                g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                g.setColor(6054237);
                g.drawRect(x - 2, y - 2, this.spaceFace, this.spaceFace);

                for (int row = 0; row < 3 && j * 9 + row * 3 < RichInputForm.faceCount; ++row) {
                    for (int col = 0; col < 3 && j * 9 + row * 3 + col < RichInputForm.faceCount; ++col) {
                        int faceNo = j * 9 + row * 3 + col;
                        if (faceNo < 18) {
                            GameMain.instance.drawIcon(g, x + col * this.faceSize, y + row * this.faceSize, j * 9 + row * 3 + col, true);
                        } else {
                            g.setClip(x + col * this.faceSize, y + row * this.faceSize, 18, 18);
                            g.drawImage(GameMain.loadImage("face"), x + col * this.faceSize - 18 * (faceNo - 18), y + row * this.faceSize, Graphics.TOP | Graphics.LEFT);
                        }

                        if (this.parent.selectedFaceIndex >= 0 && this.block == j && faceNo != this.parent.selectedFaceIndex && !this.pickingBlock) {
                            GameMain.instance.drawTinyIcon(g, x + col * this.faceSize, y + row * this.faceSize, row * 3 + col + 1);
                        }

                        if (this.parent.selectedFaceIndex == faceNo) {
                            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                            g.setColor(15469541);
                            g.drawRect(x + col * this.faceSize, y + row * this.faceSize, 17, 17);
                            g.setColor(0);
                            g.drawRect(x + col * this.faceSize - 1, y + row * this.faceSize - 1, 19, 19);
                            g.drawRect(x + col * this.faceSize + 1, y + row * this.faceSize + 1, 15, 15);
                        }
                    }
                }
            }

            g.setClip(0, 0, this.width, GameMain.screenHeight);
            g.setColor(0);
            if (this.parent.isShortcut && this.parent.selectedFaceIndex >= 0 && !this.parent.first_use_shortcut) {
                g.drawString("快捷键：" + (this.block + 1) + (this.cellIndex + 1), 0, this.height - GameMain.fontHeight - 2 + this.y, Graphics.TOP | Graphics.LEFT);
            }

            int w = GameMain.font.stringWidth("确定");
            GameMain.instance.drawFramedBox(g, 2, GameMain.screenHeight - GameMain.fontHeight - 4, w + 4 + 8 + 16, GameMain.fontHeight + 4);
            GameMain.instance.drawIcon(g, 2 + 4, GameMain.screenHeight - 16 - 3, 34, false);
            g.setColor(0);
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            g.drawString("确定", 2 + 16 + 8 + 1, GameMain.screenHeight - GameMain.fontHeight - 1 + 1 - this.parent.textBoxYDown, Graphics.TOP | Graphics.LEFT);
            g.setColor(16777215);
            g.drawString("确定", 2 + 16 + 8, GameMain.screenHeight - GameMain.fontHeight - 1 - this.parent.textBoxYDown, Graphics.TOP | Graphics.LEFT);
            int x = this.width - 2 - w - 4 - 8 - 16;
            GameMain.instance.drawFramedBox(g, x, GameMain.screenHeight - GameMain.fontHeight - 4, w + 4 + 8 + 16, GameMain.fontHeight + 4);
            GameMain.instance.drawIcon(g, x + 4, GameMain.screenHeight - 16 - 3, 35, false);
            g.setColor(0);
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            g.drawString("返回", x + 16 + 8 + 1, GameMain.screenHeight - GameMain.fontHeight - 1 + 1 - this.parent.textBoxYDown, Graphics.TOP | Graphics.LEFT);
            g.setColor(16777215);
            g.drawString("返回", x + 16 + 8, GameMain.screenHeight - GameMain.fontHeight - 1 - this.parent.textBoxYDown, Graphics.TOP | Graphics.LEFT);
        }

        public final void keyPressed(int keyCode) {
            this.pkey = keyCode;
            // Map QWERTY letter keys to the keypad codes they stand for
            if (this.parent.isEnglish) {
                if (this.pkey == 'u') {
                    this.pkey = Canvas.KEY_STAR;
                } else if (this.pkey == 'j') {
                    this.pkey = Canvas.KEY_POUND;
                } else if (this.pkey == 'm') {
                    this.pkey = Canvas.KEY_NUM0;
                } else if (this.pkey == 'r') {
                    this.pkey = Canvas.KEY_NUM1;
                } else if (this.pkey == 't') {
                    this.pkey = Canvas.KEY_NUM2;
                } else if (this.pkey == 'y') {
                    this.pkey = Canvas.KEY_NUM3;
                } else if (this.pkey == 'f') {
                    this.pkey = Canvas.KEY_NUM4;
                } else if (this.pkey == 'g') {
                    this.pkey = Canvas.KEY_NUM5;
                } else if (this.pkey == 'h') {
                    this.pkey = Canvas.KEY_NUM6;
                } else if (this.pkey == 'v') {
                    this.pkey = Canvas.KEY_NUM7;
                } else if (this.pkey == 'b') {
                    this.pkey = Canvas.KEY_NUM8;
                } else if (this.pkey == 'n') {
                    this.pkey = Canvas.KEY_NUM9;
                }
            }

            int act = GameMain.mapKeyAction(this.pkey);
            if (this.pkey >= Canvas.KEY_NUM1 && this.pkey <= Canvas.KEY_NUM9) {
                if (this.pickingBlock) {
                    this.block = this.pkey - Canvas.KEY_NUM1;
                    if (this.block >= this.faceNumber) {
                        this.block = this.faceNumber - 1;
                    }

                    this.pickingBlock = false;
                    this.parent.selectedFaceIndex = this.block * 9 + this.cellIndex;
                } else {
                    this.cellIndex = this.pkey - Canvas.KEY_NUM1;
                    this.pickingBlock = true;
                    this.parent.selectedFaceIndex = this.block * 9 + this.cellIndex;
                    if (this.parent.selectedFaceIndex >= RichInputForm.faceCount) {
                        this.parent.selectedFaceIndex = RichInputForm.faceCount - 1;
                        this.block = this.faceNumber - 1;
                        this.cellIndex = RichInputForm.faceCount - this.block * 9 - 1;
                    }

                    this.parent.insertFace();
                    GameMain.setScreen(this.parent.currentForm);
                }

                this.repaint();
                this.pkey = -1000;
                return;
            } else {
                if (act == Canvas.UP) {
                    this.y += 5;
                    if (this.block < this.faceLines && this.cellIndex < 3) {
                        this.repaint();
                        this.pkey = -1000;
                        return;
                    }

                    this.cellIndex -= 3;
                    if (this.cellIndex < 0) {
                        this.block -= this.faceLines;
                        this.cellIndex += 9;
                    }
                }

                if (act == Canvas.DOWN) {
                    if (this.height > GameMain.screenHeight) {
                        this.y -= 5;
                    }

                    this.cellIndex += 3;
                    if (this.block * 9 + this.cellIndex >= RichInputForm.faceCount) {
                        this.cellIndex -= 3;
                    } else if (this.cellIndex > 8) {
                        if (this.block / this.faceLines == (this.faceNumber - 1) / this.faceLines) {
                            this.cellIndex -= 3;
                        } else if (this.block / this.faceLines == (this.faceNumber - 1) / this.faceLines - 1) {
                            if (this.block + this.faceLines >= this.faceNumber) {
                                this.block = (this.faceNumber - 1) / this.faceLines * this.faceLines;
                                this.cellIndex = 0;
                            } else {
                                this.block += this.faceLines;
                                this.cellIndex -= 9;
                            }
                        } else {
                            this.block += this.faceLines;
                            this.cellIndex -= 9;
                        }
                    }
                }

                if (act == Canvas.LEFT) {
                    if (this.cellIndex % 3 == 0) {
                        if (this.block % this.faceLines != 0) {
                            --this.block;
                            this.cellIndex += 2;
                        } else if (this.cellIndex == 0) {
                            --this.block;
                            if (this.block < 0) {
                                this.block = 0;
                            } else {
                                this.cellIndex = 8;
                            }
                        } else {
                            this.block = this.block + this.faceLines - 1 < this.faceNumber ? this.block + this.faceLines - 1 : this.faceNumber - 1;
                            --this.cellIndex;
                        }
                    } else {
                        --this.cellIndex;
                    }
                }

                if (act == Canvas.RIGHT) {
                    if (this.block * 9 + this.cellIndex == RichInputForm.faceCount - 1) {
                        this.repaint();
                        this.pkey = -1000;
                        return;
                    }

                    if (this.cellIndex % 3 == 2) {
                        if (this.block % this.faceLines != this.faceLines - 1) {
                            ++this.block;
                            this.cellIndex -= 2;
                        } else if (this.cellIndex == 8) {
                            ++this.block;
                            if (this.block >= this.faceNumber) {
                                this.block = this.faceNumber - 1;
                            } else {
                                this.cellIndex = 0;
                            }
                        } else {
                            this.block = this.block - this.faceLines + 1 >= 0 ? this.block - this.faceLines + 1 : 0;
                            ++this.cellIndex;
                        }
                    } else {
                        ++this.cellIndex;
                    }
                }
            }

            this.parent.selectedFaceIndex = this.block * 9 + this.cellIndex;
            if (this.parent.selectedFaceIndex >= RichInputForm.faceCount) {
                this.parent.selectedFaceIndex = RichInputForm.faceCount - 1;
                this.block = this.faceNumber - 1;
                this.cellIndex = 8;
            }

            if (this.parent.selectedFaceIndex < 0) {
                this.parent.selectedFaceIndex = 0;
                this.repaint();
            }

            if (this.pkey == -7) {
                GameMain.setScreen(this.parent.currentForm);
            } else if (this.pkey == -6 || act == Canvas.FIRE) {
                this.parent.insertFace();
                GameMain.setScreen(this.parent.currentForm);
            }

            this.repaint();
            this.pkey = -1000;
        }

        public final void pointerPressed(int px, int py) {
            int[] point = new int[2];
            point[0] = px;
            point[1] = py;

            for (int j = 0; j < this.faceNumber; ++j) {
                int x = this.facex + j % this.faceLines * this.spaceFace;
                int y = j / this.faceLines * this.spaceFace + 2 + this.y;

                for (int row = 0; row < 3 && j * 9 + row * 3 < RichInputForm.faceCount; ++row) {
                    for (int col = 0; col < 3 && j * 9 + row * 3 + col < RichInputForm.faceCount; ++col) {
                        if (GameMain.inRect(point, x + col * this.faceSize, y + row * this.faceSize, 18, 18)) {
                            if (this.parent.selectedFaceIndex != j * 9 + row * 3 + col) {
                                this.parent.selectedFaceIndex = j * 9 + row * 3 + col;
                                this.block = j;
                                this.cellIndex = row * 3 + col;
                                this.repaint();
                            } else {
                                this.parent.insertFace();
                                GameMain.setScreen(this.parent.currentForm);
                            }

                            break;
                        }
                    }
                }
            }

            if (GameMain.inRect(point, 0, GameMain.screenHeight - GameMain.fontHeight - 4, 60, 30)) {
                this.parent.insertFace();
                GameMain.setScreen(this.parent.currentForm);
            } else if (GameMain.inRect(point, GameMain.screenWidth - 60, GameMain.screenHeight - GameMain.fontHeight - 4, 60, 30)) {
                GameMain.setScreen(this.parent.currentForm);
            }

        }

        public final void pointerReleased(int px, int py) {
        }

        private final RichInputForm parent;
        public int y;
        public int width;
        public int spaceFace;
        public int faceLines;
        public int faceNumber;
        public int faceSize;
        public int facex;
        public boolean pickingBlock;
        public int block;
        public int cellIndex;
        public int height;
        public int pkey;
    }
}
