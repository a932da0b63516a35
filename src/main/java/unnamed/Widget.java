/*
 * Base widget with a shared 128 by 128 screen size, two text slots, a height and do-nothing hooks
 * for painting, keys, characters, invalidation and timed advance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for UI widgets/screens.
 */
public class Widget {
    // Screen dimensions
    public static int screenWidth = 128;
    public static int screenHeight = 128;

    /**
     * Only indices 0 and 1 exist; setText with any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public String[] texts = new String[2];
    public int height = 1;

    public final void setText(String text, int index) {
        this.texts[index] = text;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    // Overridable hooks
    public void paint(Graphics graph) {
    }

    public void onPressed(int key) {
    }

    public void onReleased(int key) {
    }

    public void onChar(int code, int key, char c) {
    }

    public void invalidate(boolean full) {
    }

    public void advance(int dt) {
    }
}
