package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A menu row: text with an optional sprite, styled through ScrollList.getStyleValue(i, style, 1).
 * A row with an action id posts it, one with a target menu opens that menu; only such rows take
 * focus. A disabled row keeps its focus but does nothing when activated.
 */
public class ListItem {
    public ScrollList owner;
    public ItemLayout layout;
    public int[] style;
    public int actionId = -1;
    public int targetMenu = -1;
    public boolean enabled = true;
    public boolean active;
    private int spriteId = -1;
    private boolean focused;
    String text;

    public ListItem() {
    }

    public ListItem(String text, int spriteId, ScrollList owner) {
        this.owner = owner;
        setContent(text, spriteId);
    }

    public void setContent(String text, int spriteId) {
        this.spriteId = spriteId;
        active = actionId != -1 || targetMenu != -1;
        setText(text, getStyle(4) | getStyle(5));
    }

    public void setText(String text, int format) {
        this.text = text == null ? "" : text;
        int room = (owner == null ? Widget.screenWidth : owner.getListWidth()) - 2 * getStyle(11) - iconWidth();
        layout = new ItemLayout(this.text, room, format);
    }

    public int getStyle(int index) {
        return ScrollList.getStyleValue(index, style, 1);
    }

    private int iconWidth() {
        return spriteId == -1 ? 0 : SpriteBank.getFrameValue(spriteId, 0) + getStyle(11);
    }

    public int getWidth() {
        return layout.width + iconWidth() + 2 * getStyle(11);
    }

    public int getHeight() {
        int h = layout.height;
        if (spriteId != -1) {
            h = Math.max(h, SpriteBank.getFrameValue(spriteId, 1));
        }
        return h + 2 * getStyle(11);
    }

    public boolean isFocusable() {
        return active;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    /**
     * Select (7) activates the row. The row never holds a key, so the list handles it as well:
     * menus whose rows take select leave key 7 off their left soft key.
     */
    public boolean handleKey(int key) {
        if (key == 7) {
            activate();
        }
        return false;
    }

    /**
     * Multi-tap editing: 100 appends a character, 101 and 102 replace the last one, 103 deletes it.
     */
    public void handleChar(int code, int key, char c) {
        if (!focused) {
            return;
        }
        if (code != 100 && text.length() > 0) {
            text = text.substring(0, text.length() - 1);
        }
        if (code != 103) {
            text = text + c;
        }
        setText(text, layout.format);
    }

    /**
     * Posts the row's action and returns its event sequence, or opens its target menu. A disabled
     * row returns -1, which counts as already acknowledged.
     */
    public int activate() {
        if (!enabled) {
            return -1;
        }
        if (actionId != -1) {
            return GameLoop.postEvent(actionId, this);
        }
        if (targetMenu != -1) {
            GameLoop.setScene(ScrollList.load(targetMenu), false);
        }
        return -1;
    }

    public void paint(Graphics g, int x, int y, boolean focused) {
        int pad = getStyle(11);
        if (spriteId != -1) {
            SpriteBank.drawSprite(x + pad + SpriteBank.getFrameValue(spriteId, 2), y + pad + SpriteBank.getFrameValue(spriteId, 3), spriteId, g);
        }
        int color = !enabled ? getStyle(17) : focused ? getStyle(15) : getStyle(12);
        layout.draw(g, x + pad + iconWidth(), y + pad, color, getStyle(13));
    }
}
