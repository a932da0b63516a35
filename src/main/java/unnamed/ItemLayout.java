package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text laid out in one font. Words wrap at the width limit and '#' starts a new line.
 * The format holds the style bits that menus keep in their style arrays: 64 selects bold, and the
 * two bits of 384 the size (128 large, 256 small, neither medium).
 */
public class ItemLayout {
    public int width;
    public int height;
    public int format;
    private Font font;
    private String[] lines;

    public ItemLayout(String text, int maxWidth, int format) {
        this.format = format;
        int size = (format & 384) == 128 ? Font.SIZE_LARGE : (format & 384) == 256 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM;
        font = Font.getFont(Font.FACE_SYSTEM, (format & 64) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, size);
        Vector out = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('#', start);
            if (end == -1) {
                end = text.length();
            }
            wrap(text.substring(start, end), maxWidth, out);
            start = end + 1;
        }
        lines = new String[out.size()];
        out.copyInto(lines);
        for (int i = 0; i < lines.length; i++) {
            width = Math.max(width, font.stringWidth(lines[i]));
        }
        height = lines.length * font.getHeight();
    }

    private void wrap(String para, int maxWidth, Vector out) {
        String line = "";
        int pos = 0;
        while (pos < para.length()) {
            int next = para.indexOf(' ', pos);
            if (next == -1) {
                next = para.length();
            }
            String word = para.substring(pos, next);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.stringWidth(joined) > maxWidth) {
                out.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            pos = next + 1;
        }
        out.addElement(line);
    }

    /**
     * Draws each line at x with a one-pixel shadow in shadowColor below and right of it.
     */
    public void draw(Graphics g, int x, int y, int color, int shadowColor) {
        g.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            int ly = y + i * font.getHeight();
            g.setColor(shadowColor);
            g.drawString(lines[i], x + 1, ly + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(color);
            g.drawString(lines[i], x, ly, Graphics.TOP | Graphics.LEFT);
        }
    }
}
