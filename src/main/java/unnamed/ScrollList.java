/*
 * Holds a vertical list of ListItem widgets with a focus cursor, a pixel scroll offset, an
 * optional scrolling title and two soft-key action slots, and builds such menus from packed
 * resource bytes. load reads the header, style arrays, items and actions, then restores the
 * remembered focus for the menu's memory slot unless the painter hook already placed focus. Keys
 * arrive through onPressed and are consumed by advance, which either moves focus with scrollUp and
 * scrollDown or fires the action packed in actionFlags. Layout values come through getFlag, which
 * falls back to menuDefaults for any style index not present in flags.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollList extends Widget
{
    /**
     * Shared by every list; only its height is used here.
     */
    private static final Font font;

    /**
     * Optional shared hook: when set it draws behind the list, draws the focus highlight for items
     * whose style 8 is not 4096, and may adjust each menu built by load.
     */
    public static GameMidlet painter;


    /**
     * Last requested focus index for each of 14 memory slots; setFocus writes it and load reads it
     * to restore focus when a menu with that id is built again.
     */
    private static int[] focusMemory;

    /**
     * Scroll offset for each memory slot, written by keepFocusVisible whenever focus moves.
     */
    private static int[] scrollMemory;

    /**
     * Index into focusMemory and scrollMemory; -1 or any value outside 0..13 disables remembering.
     */
    public int memorySlot;


    /**
     * ListItem elements in display order, top to bottom.
     */
    private Vector items;

    /**
     * Index of the focused item, or -1 when nothing is focused.
     */
    private int focusIndex;

    /**
     * Pixels of content hidden above the viewport; the scroll methods keep it between 0 and
     * content height minus view height.
     */
    private int scrollOffset;

    /**
     * Item style array read by load in the same layout as flags, using the item field masks.
     */
    public int[] itemStyle;
    /**
     * Style array: [0] holds presence bits, [1] the packed fixed fields, and [2..] one value per
     * extra index. Unset indices come from menuDefaults.
     */
    public int[] flags;

    private ItemLayout titleLabel;

    private int titleIconId;

    /**
     * Milliseconds counted by advance; movement starts only after 3000 and the counter restarts at
     * each end of the text.
     */
    private int titleScrollTime;

    /**
     * Pixels the title text is shifted left inside its window.
     */
    private int titleScroll;

    /**
     * +1 while the title moves toward the end of the text, -1 while it returns.
     */
    private int scrollDirection;

    /**
     * Per slot: low 16 bits hold a signed id, 0x10000 marks the slot defined, 0x20000 lets key 7
     * or 24 fire it, 0x40000 marks the id as an event, 0x80000 as a menu to load, and 0x100000
     * lets refreshActions show the label.
     */
    private int[] actionFlags;

    private String[] actionLabels;

    /**
     * When true, moving up at the top jumps to the bottom and moving down at the bottom jumps to
     * the top.
     */
    public boolean wrapAround;

    /**
     * First key pressed since the last advance, or -1.
     */
    private int pendingKey;

    /**
     * How many times pendingKey was pressed before advance consumed it; different keys pressed
     * meanwhile are ignored.
     */
    private int repeatCount;

    /**
     * Id returned by the last activation or posted event, -1 at start; advance drops keys whenever
     * GameLoop.isAcknowledged returns false for it.
     */
    private int pendingCommand;

    /**
     * Set by every setFocus call; load clears it before the painter hook so it can tell whether
     * the hook chose a focus.
     */
    private boolean layoutDone;

    /**
     * Widget painted beneath the list; while set, no title is drawn and the list gets a framed
     * panel instead of a full-screen fill.
     */
    public Widget background;

    /**
     * Reused four-int buffer passed to GameLoop.intersectClip while painting items.
     */
    private static final int[] scratch;

    /**
     * Masks selecting each fixed item style field inside the packed word; index i uses mask i.
     */
    private static final int[] itemFieldBits;

    /**
     * Item fallback style: all presence bits set, the packed word, then the values for indices 10
     * and 11.
     */
    public static final int[] itemDefaults;

    /**
     * Masks for menu style indices 0..6; higher indices are stored as separate values.
     */
    private static final int[] menuFieldBits;

    /**
     * Menu fallback style: presence word, packed word, then indices 7..21 in order, so index 12 is
     * -6 and index 13 is -3.
     */
    public static final int[] menuDefaults;

    /**
     * Starts empty with no focus, no title, both action slots undefined and no memory slot.
     */
    public ScrollList()
    {
        items = new Vector();
        focusIndex = -1;
        scrollOffset =  0;
        itemStyle = null;
        flags = null;
        titleLabel = null;
        titleIconId = -1;
        titleScrollTime =  0;
        titleScroll =  0;
        scrollDirection =  1;
        actionFlags = new int[2];
        actionLabels = new String[2];
        wrapAround = false;
        pendingKey = -1;
        repeatCount =  0;
        pendingCommand = -1;
        background = null;
        memorySlot = -1;

        setHeight(2);
    }

    public void addItem(ListItem item)
    {
        insertItem(item, items.size());
    }

    /**
     * Inserts at index and takes ownership; the new item gets focus only when nothing is focused
     * yet and it lies wholly inside the viewport, and setFocus still refuses it if it is not
     * focusable.
     */
    public void insertItem(ListItem item, int index)
    {
        items.insertElementAt(item, index);
        item.owner = this;
        if(focusIndex == -1 && isItemVisible(index))
            setFocus(index);
    }

    /**
     * Moves focus to the nearest focusable item before the removed one, else after it, and shifts
     * that index down by one when it lies past the removed slot; removing index 2 while index 4 is
     * focused leaves focus on the item now at 3. Focus is cleared first so the removed item is
     * unfocused before it loses its owner.
     */
    public void removeItem(int index)
    {
        int newFocus = focusIndex;
        if(focusIndex == index)
        {
            newFocus = findPreviousFocusable(focusIndex);
            if(newFocus == -1)
                newFocus = findNextFocusable(focusIndex);
        }
        if(newFocus != -1 && newFocus >  index)
            newFocus--;
        setFocus(-1);
        ListItem li = (ListItem)items.elementAt(index);
        items.removeElementAt(index);
        li.owner = null;
        setFocus(newFocus);
    }

    /**
     * Resets scroll and focus, then refreshes the soft-key labels so a focus-dependent action
     * disappears.
     */
    public void clearItems()
    {
        items.removeAllElements();
        scrollOffset =  0;
        focusIndex = -1;
        refreshActions();
    }

    public int itemCount()
    {
        return items.size();
    }

    public ListItem getItem(int index)
    {
        return (ListItem)items.elementAt(index);
    }

    /**
     * Visible means wholly inside the viewport; an item cut by either edge counts as not visible.
     */
    public boolean isItemVisible(int index)
    {
        ListItem li = (ListItem)items.elementAt(index);
        int top = itemOffset(index);
        if(top >= scrollOffset && top + li.getHeight() <= scrollOffset + getViewHeight())
            return true;
        else
            return false;
    }

    public int getFocusIndex()
    {
        return focusIndex;
    }

    /**
     * Clamps index to the last item, unfocuses the current item, and focuses the target only when
     * it reports isFocusable. It then scrolls the focus into view, records the requested index in
     * this slot's memory and refreshes action labels. Passing -1 clears focus, and on an empty
     * list any index becomes -1.
     */
    public void setFocus(int index)
    {
        // Marks that focus was placed, which load checks after the painter hook.
        layoutDone = true;
        if(index >= items.size())
            index = items.size() - 1;

        if(index == focusIndex)
            return;

        if(focusIndex != -1)
            ((ListItem)items.elementAt(focusIndex)).setFocused(false);

        if(index != -1)
        {
            ListItem li = (ListItem)items.elementAt(index);
            if(li.isFocusable())
            {
                li.setFocused(true);
                focusIndex = index;
            }
        }else
        {
            focusIndex = -1;
        }
        keepFocusVisible();

        if(memorySlot >=  0 && memorySlot < 14)
        {
            focusMemory[memorySlot] = index;
        }
        refreshActions();
    }

    /**
     * Also returns null when the focused item's active flag is false, which hides activation
     * actions and stops key forwarding.
     */
    public ListItem getFocusedItem()
    {
        ListItem li = focusIndex != -1 ? (ListItem)items.elementAt(focusIndex) : null;
        return li == null || li.active == false ? null : li;
    }

    /**
     * Lays out the title with style indices 5 and 6 combined and the largest int as its width
     * argument, and restarts the scrolling from the left edge.
     */
    public void setTitle(String text, int iconId)
    {
        int style = getFlag(5) | getFlag(6);
        titleLabel = text == null ? null : new ItemLayout(text, 0x7fffffff, style);
        titleIconId = iconId;
        titleScroll =  0;
    }

    /**
     * Packs the slot as described on actionFlags. actionId -3 stores targetSlot as a menu id to
     * load; any other id is stored as an event, with -2 meaning activate the focused item. The
     * short cast keeps a negative id in 16 bits, read back with a short cast. For example
     * setAction(0, label, 7, -1, true) stores 0x170007.
     */
    public void setAction(int slot, String label, int actionId, int targetSlot, boolean enabled)
    {
        actionFlags[slot] = 0x110000;
        if(actionId == -3)
        {
            actionFlags[slot] |= 0x80000;
            actionFlags[slot] |= (short)targetSlot & 0xffff;
        } else
        {
            actionFlags[slot] |= 0x40000;
            actionFlags[slot] |= (short)actionId & 0xffff;
        }
        if(enabled)
            actionFlags[slot] |= 0x20000;
        actionLabels[slot] = label;
        refreshActions();
    }

    /**
     * Sets or clears the label bit 0x100000 in both slots; the labels change at the next
     * refreshActions, and setAction sets the bit again for its slot.
     */
    public void setActionsEnabled(boolean enabled)
    {
        for(int i =  0; i < 2; i++)
            if(enabled)
            {
                actionFlags[i] |= 0x100000;
            } else
            {
                actionFlags[i] &= 0xffefffff;
            }

    }

    /**
     * Clears both soft-key texts, then shows a label only for a slot that is defined and has bit
     * 0x100000; a slot that activates the focused item (id -2) stays blank while no active item
     * has focus.
     */
    public void refreshActions()
    {
        for(int i =  0; i < 2; i++)
        {
            setText(null, i);
            if((actionFlags[i] & 0x10000) == 0 || (actionFlags[i] & 0x100000) == 0)
                continue;
            if((actionFlags[i] & 0x40000) != 0 && (short)(actionFlags[i] & 0xffff) == -2 && getFocusedItem() == null)
                continue;
            setText(actionLabels[i], i);
        }

    }

    /**
     * Sums the heights of all earlier items plus the style 14 gap after each, walking the list
     * from the start on every call; with gap 1 and 10 px items, index 2 starts at 22.
     */
    private int itemOffset(int index)
    {
        int top =  0;
        for(int i =  0; i < index; i++)
            top += ((ListItem)items.elementAt(i)).getHeight() + getFlag(14);

        return top;
    }

    /**
     * Nearest focusable index strictly before from, or -1.
     */
    private int findPreviousFocusable(int from)
    {
        for(int i = from - 1; i >=  0; i--)
            if(((ListItem)items.elementAt(i)).isFocusable())
                return i;

        return -1;
    }

    /**
     * Nearest focusable index strictly after from, or -1.
     */
    private int findNextFocusable(int from)
    {
        for(int i = from + 1; i < items.size(); i++)
            if(((ListItem)items.elementAt(i)).isFocusable())
                return i;

        return -1;
    }

    /**
     * A positive style 12 is an absolute width; otherwise the width is the screen width minus the
     * left margin (style 10) plus the non-positive style 12, so defaults 6 and -6 on a 240 px
     * screen give 228.
     */
    public final int getListWidth()
    {
        int newW = getFlag(12);
        if(newW > 0)
            return newW;
        else
            return screenWidth - getFlag(10) + newW;
    }

    /**
     * A positive style 13 is absolute; otherwise it is the screen height minus title, bottom bar
     * (font height plus 4), top margin (style 11), adjusted by style 13, which is -3 by default.
     */
    public final int getListHeight()
    {
        int newH = getFlag(13);
        if(newH <=  0)
            return screenHeight - getTitleHeight() - (font.getHeight() + 4) - getFlag(11) + newH;
        else
            return newH;
    }

    /**
     * Offset of the last item plus its height, so gaps count between items but not after the last;
     * three 10 px items with gap 1 give 32.
     */
    public int getContentHeight()
    {
        return items.size() <= 0 ? 0 : itemOffset(items.size() - 1) + ((ListItem)items.lastElement()).getHeight();
    }

    /**
     * When content overflows, reserves one pixel plus frame value 1 of sprites 669 and 667 for the
     * sprites paintItems draws above and below the items.
     */
    public int getViewHeight()
    {
        int h = getListHeight();
        if(getContentHeight() > h)
            return h - (1 + SpriteBank.getFrameValue(669, 1)) - (1 + SpriteBank.getFrameValue(667, 1));
        else
            return h;
    }

    /**
     * Zero unless style 2 equals 4 and no background widget is set; otherwise the taller of label
     * and icon plus style 7 padding above and below, 2 each by default.
     */
    public int getTitleHeight()
    {
        if(getFlag(2) != 4 || background != null)
            return 0;
        int h = titleLabel == null ? 0 : titleLabel.height;
        if(titleIconId != -1)
            h = Math.max(h, SpriteBank.getFrameValue(titleIconId, 1));
        return h + (getFlag(7) << 1);
    }

    public int getScrollOffset()
    {
        return scrollOffset;
    }

    /**
     * With no focus, picks the focusable item nearest above the viewport whose bottom is within 20
     * px of the top edge; with focus, picks the previous focusable item unless it ends more than
     * 20 px above the view. Without a target the list wraps to the bottom or scrolls 20 px,
     * clearing focus once the focused item is no longer wholly visible.
     */
    public void scrollUp()
    {
        if(items.size() ==  0)
            return;
        int targetIndex;
        if(focusIndex == -1)
        {
            targetIndex = -1;
            for(int i =  0; i < items.size(); i++)
            {
                ListItem li = (ListItem)items.elementAt(i);
                int top = itemOffset(i);
                int bottom = top + li.getHeight();
                // Items are in offset order, so the first one starting inside the view ends the
                // search and the last match is the one nearest the top.
                if(top >= scrollOffset)
                    break;
                if(li.isFocusable() && bottom > scrollOffset - 20)
                    targetIndex = i;
            }

        } else
        {
            targetIndex = findPreviousFocusable(focusIndex);
            if(targetIndex != -1 && itemOffset(targetIndex) + ((ListItem)items.elementAt(targetIndex)).getHeight() < scrollOffset - 20)
                targetIndex = -1;
        }
        if(targetIndex == -1)
        {
            // Wrapping happens only at offset 0, so a press without a target first scrolls to the
            // top and a later press wraps.
            if(wrapAround && scrollOffset <=  0)
            {
                scrollToBottom();
                return;
            }
            scrollOffset -= 20;
            if(scrollOffset < 0)
                scrollOffset =  0;
            if(focusIndex != -1 && !isItemVisible(focusIndex))
                setFocus(-1);
        } else
        {
            // setFocus calls keepFocusVisible, so the view follows the new focus.
            setFocus(targetIndex);
        }
    }

    /**
     * Mirror of scrollUp searching below the view bottom; the offset is clamped to content height
     * minus view height, or 0 when everything fits.
     */
    public void scrollDown()
    {
        if(items.size() ==  0)
            return;
        int totalH = getContentHeight();
        int viewH = getViewHeight();
        int targetIndex;
        if(focusIndex == -1)
        {
            targetIndex = -1;
            // Walks from the end so the last match is the focusable item nearest the bottom edge.
            for(int i = items.size() - 1; i >=  0; i--)
            {
                ListItem li = (ListItem)items.elementAt(i);
                int bottom = itemOffset(i) + li.getHeight();
                if(bottom < scrollOffset + viewH)
                    break;
                if(li.isFocusable() && bottom <= scrollOffset + viewH + 20)
                    targetIndex = i;
            }

        } else
        {
            targetIndex = findNextFocusable(focusIndex);
            if(targetIndex != -1 && itemOffset(targetIndex) > scrollOffset + viewH + 20)
                targetIndex = -1;
        }
        if(targetIndex == -1)
        {
            if(wrapAround && scrollOffset >= totalH - viewH)
            {
                scrollToTop();
                return;
            }
            scrollOffset += 20;
            if(totalH <= viewH)
                scrollOffset =  0;
            else
            if(scrollOffset > totalH - viewH)
                scrollOffset = totalH - viewH;
            if(focusIndex != -1 && !isItemVisible(focusIndex))
                setFocus(-1);
        } else
        {
            setFocus(targetIndex);
        }
    }

    /**
     * Resets the offset and focuses the first focusable item, or clears focus if an item that is
     * not wholly visible comes before one.
     */
    public void scrollToTop()
    {
        scrollOffset =  0;
        for(int i =  0; i < items.size() - 1; i++)
        {
            ListItem li = (ListItem)items.elementAt(i);
            if(!isItemVisible(i))
            {
                setFocus(-1);
                break;
            }
            if(li.isFocusable())
            {
                setFocus(i);
                break;
            }
        }

    }

    /**
     * Puts the last item at the view bottom, or uses offset 0 when content is shorter than the
     * list, then scans upward for a fully visible focusable item, clearing focus if a partly
     * hidden item comes first.
     */
    public void scrollToBottom()
    {
        int totalH = getContentHeight();
        scrollOffset = totalH - getViewHeight();
        if(totalH < getListHeight())
            scrollOffset =  0;
        for(int i = items.size() - 1; i >  0; i--)
        {
            if(!isItemVisible(i))
            {
                setFocus(-1);
                break;
            }
            if(((ListItem)items.elementAt(i)).isFocusable())
            {
                setFocus(i);
                break;
            }
        }

    }

    /**
     * Scrolls by the least amount that shows the focused item's edge; an item spanning 40..60 with
     * offset 0 and view height 50 sets the offset to 10.
     */
    private void keepFocusVisible()
    {
        if(focusIndex == -1)
            return;
        int top = itemOffset(focusIndex);
        int bottom = top + ((ListItem)items.elementAt(focusIndex)).getHeight();
        int viewH = getViewHeight();
        if(top < scrollOffset)
            scrollOffset = top;
        else
        if(bottom > scrollOffset + viewH)
            scrollOffset = bottom - viewH;
        if(memorySlot >=  0 && memorySlot < 14)
            scrollMemory[memorySlot] = scrollOffset;
    }

    /**
     * Records only the first key since the last advance and counts repeats of that key, so three
     * presses of the down key before a frame move focus three steps.
     */
    public void onPressed(int keyCode)
    {
        if(pendingKey == -1)
        {
            pendingKey = keyCode;
            repeatCount = 1;
        } else
        if(pendingKey == keyCode)
            repeatCount++;
    }

    /**
     * Character input goes only to an active focused item.
     */
    public void onChar(int code, int key, char c)
    {
        ListItem li = getFocusedItem();
        if(li != null)
            li.handleChar(code, key, c);
    }

    /**
     * Runs the title scrolling, then consumes the queued key: the focused item may handle it
     * first, otherwise keys 1 and 2 move once per counted press and keys 5, 6, 7 and 24 select an
     * action slot.
     */
    public void advance(int elapsed)
    {
        if(titleLabel != null)
        {
            // The icon takes its frame width plus the style 8 gap, and the text window is the
            // screen width minus style 8 on both sides and the icon.
            int iconW = titleIconId == -1 ? 0 : SpriteBank.getFrameValue(titleIconId,  0) + getFlag(8);
            int scrollW = screenWidth - getFlag(8) * 2 - iconW;
            if(scrollW < titleLabel.width)
            {
                // Each leg waits 3000 ms, then moves 20 px per second; with a 160 px label in a
                // 100 px window the text is 30 px in at 4500 ms, clamps at 60 px just after 6000
                // ms, and the timer restarts for the return leg.
                if(titleScrollTime >=  3000)
                    if(scrollDirection >  0)
                    {
                        titleScroll = ((titleScrollTime -  3000) * 20) / 1000;
                        if(titleScroll > titleLabel.width - scrollW)
                        {
                            titleScroll = titleLabel.width - scrollW;
                            titleScrollTime =  0;
                            scrollDirection = -1;
                        }
                    } else
                    {
                        titleScroll = (titleLabel.width - scrollW) - ((titleScrollTime -  3000) * 20) / 1000;
                        if(titleScroll <=  0)
                        {
                            titleScroll =  0;
                            titleScrollTime =  0;
                            scrollDirection =  1;
                        }
                    }
                titleScrollTime += elapsed;
            }
        }
        if(!GameLoop.isAcknowledged(pendingCommand))
            pendingKey = -1;
        if(pendingKey != -1)
        {
            ListItem li = getFocusedItem();
            // Only when there is no active focused item or it declines the key does the list act
            // on it.
            if(li == null || !li.handleKey(pendingKey))
            {
                int actionSlot = -1;
                switch(pendingKey)
                {
                    case 1:
                        for(int i =  0; i < repeatCount; i++)
                            scrollUp();

                        break;

                    case 2:
                        for(int i =  0; i < repeatCount; i++)
                            scrollDown();

                        break;

                    // Key 7 acts as key 5 only when slot 0 has bit 0x20000; key 24 likewise acts
                    // as key 6 for slot 1.
                    case 7:
                        if((actionFlags[0] & 0x20000) == 0)
                            break;
                        // fall through

                    case 5:
                        // In memory slot 0 with at least six items, key 5 on the item at
                        // GameMidlet.menuGap minus 2 switches to GameLoop.gameState instead of
                        // firing slot 0.
                        if(memorySlot ==  0 && focusIndex == GameMidlet.menuGap -  2 && items.size() >=  6)
                        {
                            AppState.nextState = GameLoop.gameState;
                            AppState.changeState();
                        } else
                        {
                            actionSlot =  0;
                        }
                        break;

                    case 24:
                        if((actionFlags[1] & 0x20000) == 0)
                            break;
                        // fall through

                    case 6:
                        actionSlot =  1;
                        break;
                }
                // An event id of -2 activates the focused item and keeps the returned command id;
                // other event ids are posted with this list as source; a menu id loads that menu
                // and sets it as the scene.
                if(actionSlot != -1 && (actionFlags[actionSlot] & 0x10000) != 0)
                {
                    short actionId = (short)(actionFlags[actionSlot] & 0xffff);
                    if((actionFlags[actionSlot] & 0x40000) != 0)
                    {
                        if(actionId == -2)
                        {
                            if(li != null)
                                pendingCommand = li.activate();
                        } else
                        {
                            pendingCommand = GameLoop.postEvent(actionId, this);
                        }
                    } else
                    if((actionFlags[actionSlot] & 0x80000) != 0)
                        GameLoop.setScene(ScrollList.load(actionId), false);
                }
                pendingKey = -1;
            }
        }
    }

    /**
     * Draws in layers: background when style 0 equals 1, the painter hook, the title bar and icon,
     * the bottom bar when style 1 equals 2, then the items. The clip is reset to the full screen
     * between layers so a clip set by one layer does not cut the next.
     */
    public void paint(Graphics g)
    {
        int th = getTitleHeight();
        int bh = font.getHeight() + 4;
        int lx = getFlag(10);
        int ly = th + getFlag(11);
        int w = getListWidth();
        int h = getListHeight();
        if(getFlag(0) == 1)
            if(background == null)
            {
                g.setColor(getFlag(17));
                g.fillRect(0,  0, screenWidth, screenHeight);
            } else
            {
                // With a background widget the list sits in a panel enlarged by style 9 (6 by
                // default) on each side, filled with style 17 and outlined with style 18.
                int sh = getFlag(9);
                background.paint(g);
                g.setClip( 0,  0, screenWidth, screenHeight);
                g.setColor(getFlag(17));
                g.fillRect(lx - sh, ly - sh, w + sh * 2, h + sh * 2);
                g.setColor(getFlag(18));
                g.drawRect(lx - sh, ly - sh, (w + sh * 2) - 1, (h + sh * 2) - 1);
            }
        if(painter != null)
            painter.paint(g, this, lx, ly, w, h);
        g.setClip( 0,  0, screenWidth, screenHeight);
        if(th > 0)
        {
            int sh = getFlag(8);
            int ioffy = getFlag(7);
            int textY =  0;
            int iconW = titleIconId == -1 ? 0 : SpriteBank.getFrameValue(titleIconId,  0) + getFlag(8);
            int labelW = titleLabel == null ? 0 : titleLabel.width;
            int scrollW = screenWidth - sh * 2 - iconW;
            if(getFlag(3) == 8)
            {
                g.setColor(getFlag(15));
                g.fillRect(0,  0, screenWidth, th);
            }
            int textX = sh;
            // Style 4 equal to 32 centres the title in its window; a 120 px label in a 200 px
            // window moves 40 px right, while longer labels start at the left edge and rely on
            // titleScroll.
            if(getFlag(4) == 32)
                textX += scrollW - Math.min(labelW, scrollW) >>  1;
            if(titleIconId != -1)
                SpriteBank.drawSprite(textX + SpriteBank.getFrameValue(titleIconId,  2), textY + ioffy + SpriteBank.getFrameValue(titleIconId,  3), titleIconId, g);
            if(titleLabel != null)
            {
                // Clips to the text window, one pixel wider each side, so the shifted text stays
                // out of the icon area.
                g.setClip(textX + iconW - 1, textY - 1, scrollW + 2, th + 2);
                titleLabel.draw(g, textX + iconW - titleScroll, textY + ioffy, getFlag(19), getFlag(20));
            }
        }
        g.setClip( 0,  0, screenWidth, screenHeight);
        if(getFlag(1) == 2)
        {
            g.setColor(getFlag(16));
            g.fillRect( 0, screenHeight - bh, screenWidth, bh);
        }
        paintItems(g, lx, ly);
    }

    /**
     * Draws the indicator sprites and every item overlapping the viewport, shifting the item area
     * down by the top sprite height when content overflows, matching the space getViewHeight
     * reserves.
     */
    public void paintItems(Graphics g, int originX, int originY)
    {
        int w = getListWidth();
        int h = getViewHeight();
        int totalH = getContentHeight();
        g.setClip(originX, originY, w, getListHeight());
        // Sprite 669 is centred at the top when content is hidden above, and sprite 667 below the
        // view when content remains below; frame value 0 serves as width for centring and values 2
        // and 3 as draw offsets.
        if(scrollOffset >  0)
            SpriteBank.drawSprite(originX + SpriteBank.getFrameValue(669,  2) + (w - SpriteBank.getFrameValue(669,  0) >>  1), originY + SpriteBank.getFrameValue(669,  3), 669, g);
        if(h < totalH)
            originY += 1 + SpriteBank.getFrameValue(669,  1);
        if(scrollOffset < totalH - h)
            SpriteBank.drawSprite(originX + SpriteBank.getFrameValue(667,  2) + (w - SpriteBank.getFrameValue(667,  0) >>  1), originY + h + 1 + SpriteBank.getFrameValue(667,  3), 667, g);
        for(int i =  0; i < items.size(); i++)
        {
            ListItem li = (ListItem)items.elementAt(i);
            int top = itemOffset(i);
            // Items are in offset order, so the first one starting below the view ends the loop;
            // ones ending above it are skipped.
            if(top >  scrollOffset + h)
                break;
            int ih = li.getHeight();
            int iw = li.getWidth();
            if(top + ih < scrollOffset)
                continue;
            int dy = originY + top - scrollOffset;
            int dx = originX;
            int align = li.getStyle(7);
            // Item style 7 chooses right alignment at 1024 and centring at 2048; any other value
            // stays left.
            if(align == 1024)
                dx += w - iw;
            else
            if(align == 2048)
                dx += (w - iw) >>  1;
            // The focus highlight uses a full-screen clip: a box filled with style 18 and outlined
            // with style 19 when style 8 is 4096, otherwise whatever the painter hook draws.
            if(i == focusIndex)
            {
                g.setClip( 0,  0, screenWidth, screenHeight);
                if(li.getStyle(8) == 4096)
                {
                    g.setColor(li.getStyle(18));
                    g.fillRect(dx, dy, iw, ih);
                    g.setColor(li.getStyle(19));
                    g.drawRect(dx, dy, iw - 1, ih - 1);
                } else
                if(painter != null)
                    painter.paintItem(g, this, li, dx, dy, iw, ih);
            }
            // Each item is clipped to the view intersected with its own box, so partly scrolled
            // items are cut at the view edges.
            g.setClip(originX, originY, w, h);
            GameLoop.intersectClip(g, dx, dy, iw, ih, scratch);
            li.paint(g, dx, dy, i == focusIndex);
        }

    }

    /**
     * Builds a menu from resource bytes: a byte menu id, shorts for title text id, title icon,
     * item count and action count, the item style, the menu flags, then each item and each action.
     * The resource is fetched and released here only if it was not already loaded; a read failure
     * returns null.
     */
    public static ScrollList load(int resourceId)
    {
        byte loadData[] = (byte[])SpriteBank.getLoaded(resourceId);
        boolean release = false;
        if(loadData == null)
        {
            SpriteBank.get(resourceId);
            loadData = (byte[])SpriteBank.getLoaded(resourceId);
            release = true;
        }
        try
        {
            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(loadData));
            byte menuId = ds.readByte();
            short titleId = ds.readShort();
            short titleIcon = ds.readShort();
            short numItems = ds.readShort();
            short numActions = ds.readShort();
            // Read before any item is inserted, because inserting the first visible item calls
            // setFocus, which overwrites this slot's memory.
            int savedFocus = focusMemory[menuId];
            String titleText = "";
            // A negative text id keeps the empty title.
            if(titleId >=  0)
                titleText = SpriteBank.getString(titleId);
            ScrollList menu = new ScrollList();
            menu.memorySlot = menuId;
            menu.itemStyle = readStyleFlags(ds, itemFieldBits, 12, 19);
            menu.flags = readStyleFlags(ds, menuFieldBits, 15, 21);
            menu.setTitle(titleText, titleIcon);
            for(int i =  0; i < numItems; i++)
            {
                ListItem li = new ListItem();
                li.owner = menu;
                short textId = ds.readShort();
                short spriteId = ds.readShort();
                li.style = readStyleFlags(ds, itemFieldBits, 12, 19);
                // Run type 2 gives the item an event id and 3 a menu to open; other types read no
                // code.
                byte runType = ds.readByte();
                short runCode = -1;
                if(runType == 2 || runType == 3)
                    runCode = ds.readShort();
                if(runType == 2)
                    li.actionId = runCode;
                else
                if(runType == 3)
                    li.targetMenu = runCode;
                li.setContent(textId < 0 ? null : SpriteBank.getString(textId), spriteId);
                // The sixth item read is inserted at position 3, ahead of the fourth and fifth;
                // every other item is appended.
                if(i == 5)
                    menu.insertItem(li, 3);
                else
                    menu.insertItem(li, menu.items.size());
            }

            // When eight items result, the last one is removed again.
            if(menu.items.size() == 8)
                menu.removeItem(7);
            for(int i =  0; i < numActions; i++)
            {
                byte slot = ds.readByte();
                short textId = ds.readShort();
                boolean enabled = ds.readBoolean();
                short runCode = -1;
                byte runType = ds.readByte();
                if(runType == 2 || runType == 3)
                    runCode = ds.readShort();
                String label = "";
                if(textId >=  0)
                    label = SpriteBank.getString(textId);
                // A null string is replaced by an empty label.
                if(label == null)
                    label = "";
                // Run type 1 binds the slot to activating the focused item, 2 to an event id and 3
                // to opening another menu; other types leave the slot untouched.
                if(runType == 1)
                    menu.setAction(slot, label, -2, -1, enabled);
                else
                if(runType == 2)
                    menu.setAction(slot, label, runCode, -1, enabled);
                else
                if(runType == 3)
                    menu.setAction(slot, label, -3, runCode, enabled);
            }

            // Cleared after the inserts above, which may already have set it, so only a setFocus
            // made by the painter hook counts.
            menu.layoutDone = false;
            if(painter != null)
                painter.buildMenu(menu, menuId);
            if(!menu.layoutDone)
            {
                // Restores the remembered focus, clamped to the last item, or none for an empty
                // list; a slot never written holds 0, so the first item is tried.
                if(savedFocus >= menu.items.size())
                    savedFocus = menu.items.size() -  1;
                if(menu.items.size() ==  0)
                    savedFocus = -1;
                menu.setFocus(savedFocus);
            }
            if(release)
                SpriteBank.release(resourceId);
            return menu;
        }
        catch(IOException e)
        {
            return null;
        }
    }

    /**
     * Reads a menu style value, falling back to menuDefaults when the index is not present in
     * flags.
     */
    public int getFlag(int index)
    {
        return ScrollList.getStyleValue(index, flags, 2);
    }

    /**
     * Stores a menu style value, growing flags to the full 17 entries when needed.
     */
    public void setFlag(int index, int value)
    {
        flags = ScrollList.setStyleValue(index, value, flags, 2);
    }

    // Reads a presence mask, the packed bit fields and the extra short values; colour entries are widened from 15-bit to 24-bit RGB.
    private static int[] readStyleFlags(DataInputStream in, int fixedBits[], int lowFirst, int lowLast)
        throws IOException
    {
        // A zero presence mask means no style data follows; null is returned and every lookup uses
        // the defaults.
        int packed = in.readInt();
        int nFixed = fixedBits.length;
        if(packed == 0)
            return null;
        int numExt =  0;
        // Finds the highest present bit: numExt ends as its position plus one minus the fixed
        // field count, so a menu mask whose top bit is 17 yields 11 extra entries.
        for(int high = nFixed; packed >>> high -  1 !=  0; high++)
            numExt = high - nFixed;

        int flags[] = new int[2 + numExt];
        flags[0] = packed;
        flags[1] =  0;
        // Mask of the fixed-field bits, 0x7F for seven menu fields; the packed word is read only
        // if one of them is present.
        int lowMask =  -1 >>> 32 - nFixed;
        if((packed & lowMask) != 0)
            flags[1] = in.readInt();
        // Extra values are read as signed shorts only for present bits; absent entries stay 0 and
        // getStyleValue falls back to defaults for them.
        for(int i =  0; i < numExt; i++)
            if((flags[0] & 1 << i + nFixed) != 0)
                flags[2 + i] = in.readShort();

        // Converts the colour entries for indices lowFirst..lowLast that fit in the array; for
        // example 0x7FFF becomes 0xF8F8F8.
        for(int i =  2 + lowFirst - nFixed; i <= 2 + lowLast - nFixed && i < flags.length; i++)
        {
            int v = flags[i];
            flags[i] = (v & 0x7c00) <<  9 | (v & 0x3e0) <<  6 | (v & 0x1f) <<  3;
        }

        return flags;
    }

    /**
     * menuType 1 selects the item tables, any other value the menu tables. Fixed fields come back
     * masked but not shifted, so callers compare against the mask bits: with menuDefaults, index 4
     * gives 229 & 48 = 32 and index 2 gives 4. Extra indices map to flags[2 + index - fixed
     * count], so menu index 12 reads entry 7.
     */
    public static int getStyleValue(int index, int flags[], int menuType)
    {
        int defaults[];
        int fixedBits[];
        if(menuType == 1)
        {
            defaults = itemDefaults;
            fixedBits = itemFieldBits;
        } else
        {
            defaults = menuDefaults;
            fixedBits = menuFieldBits;
        }
        int nFixed = fixedBits.length;
        if(!isStyleBitSet(index, flags))
            flags = defaults;
        if(index < nFixed)
            return flags[1] & fixedBits[index];
        else
            return flags[2 + index - nFixed];
    }

    /**
     * A null array counts as having no bits set.
     */
    public static boolean isStyleBitSet(int index, int flags[])
    {
        return flags != null && (flags[0] & 1 << index) != 0;
    }

    /**
     * Allocates or widens flags to hold every extra index of its type (12 entries for items, 17
     * for menus), marks the index present and either replaces its bits in the packed word or
     * stores the value. The array may be new, so the caller must keep the returned reference.
     */
    public static int[] setStyleValue(int index, int value, int flags[], int menuType)
    {
        int minSize;
        int fixedBits[];
        if(menuType == 1)
        {
            minSize = 12;
            fixedBits = itemFieldBits;
        } else
        {
            minSize = 17;
            fixedBits = menuFieldBits;
        }
        if(flags == null)
        {
            flags = new int[minSize];
        } else
        if(flags.length < minSize)
        {
            int nf[] = new int[minSize];
            System.arraycopy(flags, 0, nf, 0, flags.length);
            flags = nf;
        }
        flags[0] |= 1 << index;
        if(index < fixedBits.length)
        {
            // Clears the field before OR-ing so old bits of a multi-bit field such as 384 do not
            // linger; value is masked but not shifted, so it must already sit at the field's bit
            // position.
            flags[1] &= ~fixedBits[index];
            flags[1] |= value & fixedBits[index];
        } else
        {
            flags[2 + index - fixedBits.length] = value;
        }
        return flags;
    }

    static
    {
        // Its height plus 4 is the height of the bottom bar.
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        painter = null;
        focusMemory = new int[14];
        scrollMemory = new int[14];
        scratch = new int[4];
        // Multi-bit masks such as 3, 384 and 3072 hold several values, for example 1024 and 2048
        // for index 7.
        itemFieldBits = (new int[] {
             3, 12, 16, 32, 64, 384, 512, 3072, 4096, 8192
        });
        // The packed default 10274 gives index 7 the value 2048, centred, and index 8 the value 0,
        // so no filled focus box by default.
        itemDefaults = (new int[] {
             -1, 10274,  -1,  1, 0xffffff,  0,  0, 0xffff00, 3623790, 0xc0c0c0,
             10272511, 0
        });
        menuFieldBits = (new int[] {
             1, 2, 4, 8, 48, 64, 384
        });
        // The packed default 229 sets index 0 to 1, index 2 to 4, index 4 to 32, index 5 to 64 and
        // index 6 to 128, so by default the screen is filled and the title is shown and centred,
        // while index 1 is 0 and the bottom bar is not drawn.
        menuDefaults = (new int[] {
             -1, 229,  2,  2,  6,  6,  0,  -6,  -3,  1,
              0,  0,  0, 10526880, 0xffffff, 0, 0
        });
    }
}
