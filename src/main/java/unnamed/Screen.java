/*
 * Base screen with do-nothing hooks for paint, key, character, activation and tick events that
 * subclasses such as ProgressView override. It also holds two text slots and a layer number that
 * defaults to 1, and its static size matches the 176x205 area the other screens draw into.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Screen {

    public static int screenWidth;
    public static int screenHeight;
    public String texts[];
    public int layer;

    static {
        Screen.screenWidth = 176;
        Screen.screenHeight = 205;
    }

    public Screen() {
        this.texts = new String[2];
        this.layer = 1;
    }

    /**
     * index must be 0 or 1, the length of texts; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void setText(final String text, final int index) {
        this.texts[index] = text;
    }

    public final void setLayer(final int layer) {
        this.layer = layer;
    }

    public void paint(final Graphics graphics) {
    }

    public void onKeyPressed(final int key) {
    }

    public void onKeyReleased(final int key) {
    }

    public void onChar(final int code, final int key, final char c) {
    }

    public void setActive(final boolean active) {
    }

    public void onTick(final int dt) {
    }
}
