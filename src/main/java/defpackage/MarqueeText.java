/*
 * Moves and draws one floating label each frame, either text with a black shadow or a number drawn
 * by GameMain, and reports when it is done. drawFrame follows a PATH_DELTAS step table when
 * pathIndex is 0 or more. Otherwise it glides toward targetX and targetY, or, with speed 0, just
 * counts stepsLeft down as a timer. computeWidth must run before text is drawn, since drawFrame
 * clips text to textWidth and an empty width shows nothing.
 */
package defpackage;

import javax.microedition.lcdui.Graphics;

public final class MarqueeText {
    public String text;
    public String imageName;
    public byte pathIndex;
    public int posY;
    public int posX;
    public int targetY;
    public int targetX;
    public int speed;
    public int frameDivisor;
    public int stepsLeft;
    public boolean forward;
    public byte imageAnchor;
    public int textWidth;
    // Per path: pairs of (dx, dy) applied one pair per frame.
    public static byte[][] PATH_DELTAS;

    public MarqueeText() {
        this.speed = 0;
        this.frameDivisor = 1;
        this.pathIndex = -1;
    }

    /**
     * Path mode uses stepsLeft as a rising pair index, so from 0 the 20-byte arcPath lasts 10
     * frames. Glide mode moves only on ticks divisible by frameDivisor, which must not be 0. Each
     * move covers the remaining distance divided by stepsLeft, so the label lands exactly: 10 px
     * with stepsLeft 3 moves 3, then 3, then 4.
     */
    public final boolean drawFrame(Graphics g, int tick) {
        if (this.pathIndex >= 0) {
            if (this.forward) {
                this.posX += PATH_DELTAS[this.pathIndex][this.stepsLeft * 2];
            } else {
                this.posX -= PATH_DELTAS[this.pathIndex][this.stepsLeft * 2];
            }
            // Y is subtracted, so a positive dy moves the label up the screen.
            this.posY -= PATH_DELTAS[this.pathIndex][this.stepsLeft * 2 + 1];
            this.stepsLeft++;
        }
        if (this.imageName != null) {
            GameMain.instance.drawNumber(g, this.posX, this.posY, this.imageName, this.imageAnchor, -1);
        } else {
            g.setClip(this.posX, this.posY, this.textWidth, 30);
            g.setColor(0);
            g.drawString(this.text, this.posX + 1, this.posY + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(16777215);
            g.drawString(this.text, this.posX, this.posY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        }

        if (this.pathIndex >= 0) {
            return this.stepsLeft * 2 >= PATH_DELTAS[this.pathIndex].length;
        } else if (tick % this.frameDivisor == 0) {
            int dx;
            if (this.speed > 0) {
                dx = Math.abs(this.targetX - this.posX);
                int dy = Math.abs(this.targetY - this.posY);
                // When more steps remain than the distance needs, the count is cut to the larger
                // axis distance, giving about one pixel per step.
                if (this.stepsLeft > dx && this.stepsLeft > dy) {
                    this.stepsLeft = dx > dy ? dx : dy;
                }
                if (this.stepsLeft > 0) {
                    this.posX += (this.targetX - this.posX) / this.stepsLeft;
                    this.posY += (this.targetY - this.posY) / this.stepsLeft;
                }
            }

            --this.stepsLeft;
        }
        return this.stepsLeft <= 0;
    }

    public final int computeWidth() {
        if (this.imageName != null) {
            this.textWidth = 7 * this.imageName.length();
        } else {
            this.textWidth = GameMain.font.stringWidth(this.text);
        }

        return this.textWidth;
    }

    static {
        byte[] bouncePath = new byte[]{3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3};
        byte[] arcPath = new byte[]{3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15};
        byte[] slowArcPath = new byte[]{6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8};
        byte[] wobblePath = new byte[]{2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0};
        PATH_DELTAS = new byte[][]{bouncePath, arcPath, slowArcPath, wobblePath};
    }
}
