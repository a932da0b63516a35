/*
 * Screen that draws a vertically centered stack of an optional sprite, an optional label and an
 * optional progress bar, and posts a callback event to GameLoop once a time limit passes. The
 * factories choose which parts appear. onTick adds each dt to a static elapsed counter shared by
 * every instance, and resetProgress sets it back to zero. needsRepaint limits the background, icon
 * and label to the first paint after construction or setActive, while the bar is redrawn on every
 * paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ProgressView extends Screen {

    private int limit;
    private int backColor;
    private int iconId;
    private ItemLayout label;
    /**
     * Static, so resetProgress on any instance restarts timing for all of them, and the bar
     * animation carries over from one instance to the next.
     */
    private static int elapsed;
    private int callbackId;
    private boolean showBar;
    private boolean needsRepaint;

    private ProgressView() {
        this.needsRepaint = true;
        this.callbackId = -1;
        this.limit = -1;
        this.iconId = -1;
        this.backColor = 0;
    }

    public static ProgressView withIconColor(int iconId, int backColor) {
        ProgressView screen = new ProgressView();
        screen.iconId = iconId;
        screen.backColor = backColor;
        return screen;
    }

    public static ProgressView withProgress(int iconId) {
        ProgressView screen = new ProgressView();
        screen.iconId = iconId;
        screen.showBar = true;
        return screen;
    }

    public static ProgressView withIconProgress(int iconId, int backColor) {
        ProgressView screen = new ProgressView();
        screen.iconId = iconId;
        screen.showBar = true;
        screen.backColor = backColor;
        return screen;
    }

    public void setCallbackId(int id) {
        this.callbackId = id;
    }

    public void resetProgress(int limit) {
        elapsed = 0;
        this.limit = limit;
    }

    public void setActive(boolean active) {
        this.needsRepaint = true;
    }

    /**
     * Once past the limit, the event is posted again on every later tick until resetProgress zeros
     * elapsed.
     */
    public void onTick(int dt) {
        ProgressView.elapsed += dt;
        // The switch fires only when both callbackId and limit were set away from -1 and elapsed
        // strictly exceeds limit.
        if (this.callbackId != -1 && this.limit != -1 && ProgressView.elapsed > this.limit) {
            GameLoop.postEvent(this.callbackId, this);
        }
        try {
            // Sleeps 100 ms on the calling thread at each tick, which paces whatever loop drives
            // onTick.
            Thread.sleep(100L);
        } catch (InterruptedException ex) {}
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 176, 205);
        int totalHeight = 0;
        if (this.iconId != -1) {
            totalHeight += SpriteBank.getFrameValue(this.iconId, 1) + 3;
        }
        if (this.label != null) {
            totalHeight += this.label.height + 3;
        }
        // Example: a 40-px-high icon and no label give totalHeight 43 and startY (205 - 43) >> 1 =
        // 81.
        int startY = (205 - totalHeight) >> 1;
        if (this.needsRepaint) {
            g.setColor(this.backColor);
            g.fillRect(0, 0, 176, 205);
        }
        if (this.iconId != -1) {
            if (this.needsRepaint) {
                int centerX = (176 - SpriteBank.getFrameValue(this.iconId, 0)) >> 1;
                SpriteBank.drawSprite(centerX + SpriteBank.getFrameValue(this.iconId, 2),
                        startY + SpriteBank.getFrameValue(this.iconId, 3), this.iconId, g);
            }
            startY += SpriteBank.getFrameValue(this.iconId, 1) + 3;
        }
        if (this.label != null) {
            if (this.needsRepaint) {
                this.label.draw(g, 0, startY, 0xFFFFFF, 0);
            }
            startY += this.label.height + 3;
        }
        if (this.showBar) {
            int barX = 59;
            int barHeight = 7;
            if (barHeight < 6) {
                barHeight = 6;
            }
            // Keeps the bar inside the bottom edge: with startY 200 and height 7, 207 >= 205, so
            // startY moves to 197.
            if (startY + barHeight >= 205) {
                startY = 205 - barHeight - 1;
            }
            g.setColor(0xA0A0A0);
            g.drawRect(barX, startY, 58, barHeight);
            g.setColor(0x202020);
            g.fillRect(barX, startY, 1, 1);
            g.fillRect(barX + 58, startY, 1, 1);
            g.fillRect(barX, startY + barHeight, 1, 1);
            g.fillRect(barX + 58, startY + barHeight, 1, 1);
            g.setColor(this.backColor);
            g.fillRect(barX + 2, startY + 2, 56, barHeight - 3);
            // The fill cycles every 4001 units of elapsed. For example, elapsed 2000 gives 58 *
            // 2000 / 4000 - 2 = 27 px; below 207 the width is 0 or less and nothing is drawn.
            int fillWidth = (58 * (ProgressView.elapsed % 4001)) / 4000 - 2;
            if (fillWidth > 0) {
                g.setColor(0xB0B0B0);
                g.fillRect(barX + 2, startY + 2, fillWidth, barHeight - 3);
            }
        }
        this.needsRepaint = false;
    }
}
