/*
 * Draws a loading or title panel on a 128 by 128 screen: an optional sprite, an optional text
 * block and an optional progress bar, all centred vertically. The factories set which parts
 * appear. startProgress resets the progress count and sets the threshold, and advance raises it
 * and posts setCallbackId's event. paint redraws the background, icon and text only after
 * invalidate or on the first paint, but redraws the bar every time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ProgressPanel extends Widget {
    /**
     * Static, so every panel shares one count and startProgress on any panel resets it for all.
     */
    private static int progress;
    private boolean needsRedraw = true;
    private boolean showProgress;
    private int callbackId = -1;
    private int threshold = -1;
    private int iconId = -1;
    private ItemLayout textBlock;
    private int bgColor = 0;
    
    /**
     * Private, so panels come only from the factories; a panel made without a background colour
     * draws on black (0).
     */
    private ProgressPanel() {
    }
    
    public static ProgressPanel createIconColor(int iconId, int bgColor) {
        ProgressPanel panel = new ProgressPanel();
        panel.iconId = iconId;
        panel.bgColor = bgColor;
        return panel;
    }
    
    public static ProgressPanel createProgress(int iconId) {
        ProgressPanel panel = new ProgressPanel();
        panel.iconId = iconId;
        panel.showProgress = true;
        return panel;
    }
    
    public static ProgressPanel createFullProgress(int iconId, int bgColor) {
        ProgressPanel panel = new ProgressPanel();
        panel.iconId = iconId;
        panel.showProgress = true;
        panel.bgColor = bgColor;
        return panel;
    }
    
    public void setCallbackId(int id) {
        this.callbackId = id;
    }
    
    public void startProgress(int maxThreshold) {
        progress = 0;
        this.threshold = maxThreshold;
    }
    
    public void invalidate(boolean force) {
        this.needsRedraw = true;
    }
    
    public void advance(int delta) {
        progress += delta;
        // Posts only when both the callback id and the threshold were set, and then posts again on
        // every advance while the count stays above the threshold.
        if (this.callbackId != -1 && this.threshold != -1) {
            if (progress > this.threshold) {
                GameLoop.postEvent(this.callbackId, this);
            }
        }
        try {
            // Blocks the calling thread for 100 ms on each step.
            Thread.sleep(100);
        } catch (InterruptedException ignored) {
        }
    }
    
    public void paint(Graphics graph) {
        graph.setClip(0, 0, 128, 128);
        int labelHeight = 0;
        if (this.iconId != -1) {
            labelHeight += SpriteBank.getFrameValue(this.iconId, 1) + 3;
        }
        if (this.textBlock != null) {
            labelHeight += this.textBlock.height + 3;
        }
        // Subtraction binds tighter than the shift, so this is half the free height; for example a
        // 20-pixel icon with no text gives 23 and y 52.
        int yPos = 128 - labelHeight >> 1;
        if (this.needsRedraw) {
            graph.setColor(this.bgColor);
            graph.fillRect(0, 0, 128, 128);
        }
        if (this.iconId != -1) {
            if (this.needsRedraw) {
                SpriteBank.drawSprite((128 - SpriteBank.getFrameValue(this.iconId, 0) >> 1) + SpriteBank.getFrameValue(this.iconId, 2), yPos + SpriteBank.getFrameValue(this.iconId, 3), this.iconId, graph);
            }
            yPos += SpriteBank.getFrameValue(this.iconId, 1) + 3;
        }
        if (this.textBlock != null) {
            if (this.needsRedraw) {
                this.textBlock.draw(graph, 0, yPos, 16777215, 0);
            }
            yPos += this.textBlock.height + 3;
        }
        if (this.showProgress) {
            int leftX = 43;
            int barHeight = 5;
            // Raises the bar height to 6 pixels.
            if (barHeight < 6) {
                barHeight = 6;
            }
            // Keeps the bar on screen: with the 6-pixel bar, any y of 122 or more becomes 121.
            if (yPos + barHeight >= 128) {
                yPos = 128 - barHeight - 1;
            }
            graph.setColor(10526880);
            graph.drawRect(leftX, yPos, 42, barHeight);
            graph.setColor(2105376);
            // The four corner pixels are drawn in a darker colour over the outline.
            graph.fillRect(leftX, yPos, 1, 1);
            graph.fillRect(leftX + 42, yPos, 1, 1);
            graph.fillRect(leftX, yPos + barHeight, 1, 1);
            graph.fillRect(leftX + 42, yPos + barHeight, 1, 1);
            graph.setColor(this.bgColor);
            graph.fillRect(leftX + 2, yPos + 2, 40, barHeight - 3);
            // The count wraps every 4001 steps; for example 2000 gives 42*2000/4000-2 = 19 pixels,
            // 4000 fills all 40 inner pixels and 4001 empties the bar.
            int fillWidth = 42 * (progress % 4001) / 4000 - 2;
            if (fillWidth > 0) {
                graph.setColor(11579568);
                graph.fillRect(leftX + 2, yPos + 2, fillWidth, barHeight - 3);
            }
        }
        this.needsRedraw = false;
    }
}
