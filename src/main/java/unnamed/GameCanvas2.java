/*
 * Puts up a full-screen canvas that shows a publisher text screen, two logo splash images or the
 * game, and turns raw key codes into the game's own key numbers. paint picks the first matching
 * stage: paintOnly text, logo1, logo2, then GameLoop.paint, and each logo flag is cleared the
 * first time it is painted. Key presses and releases go through mapKey to GameLoop.onKeyEvent with
 * kind 1 or 2. Visibility changes reach GameLoop as commands 11 and 12 unless RMIDlet.formShown is
 * set.
 */
package unnamed;

import com.cydevan.rtool.mobile.RMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas {
    public boolean showLogo1 = true;
    public boolean showLogo2 = true;
    public Image logo1 = null;
    public Image logo2 = null;
    
    /**
     * Raw key codes that mapKey checks before the standard keypad constants, so a match here takes
     * precedence over any later mapping.
     */
    private int leftSoftKey = -6;
    private int rightSoftKey = -7;
    private int fireKey = -5;
    
    /**
     * One row per keypad digit 0 to 9, then two empty rows; each non-empty row ends with its own
     * digit.
     */
    public static final char[][] keypadChars = {
        {'0'},
        {'.', ',', '?', '!', '\'', '-', '(', ')', '@', '/', ':', '_', '1'},
        {'a', 'b', 'c', '\ufffd', '\ufffd', '2'},
        {'d', 'e', 'f', '3'},
        {'g', 'h', 'i', '4'},
        {'j', 'k', 'l', '5'},
        {'m', 'n', 'o', '\ufffd', '6'},
        {'p', 'q', 'r', 's', '7'},
        {'t', 'u', 'v', '8'},
        {'w', 'x', 'y', 'z', '9'},
        new char[0],
        new char[0]
    };
    
    public GameCanvas2() {
        setFullScreenMode(true);
    }
    
    public void paint(Graphics g) {
        // Cleared first so that a repaint asked for during this paint is not lost.
        RMIDlet.redrawPending = false;

        // In this mode the text screen replaces logos and game on every paint until shutdown.
        if (GameLoop.paintOnly) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(16777215);
            String[] lines = {
                "\u66F4\u591A\u7CBE\u5F69\u6E38\u620F\u8BF7",
                "\u8BBF\u95EE\u793A\u4F8B\u7F51\u7AD9",
                "wap.publisher.example",
                "WEB\u8BF7\u8BBF\u95EE",
                "www.publisher.example"
            };
            for (int i = 0; i < lines.length; i++) {
                // Lines are centred on the screen and spaced 18 px apart.
                g.drawString(lines[i], getWidth() / 2, 6 + 18 * i, Graphics.HCENTER | Graphics.TOP);
            }
            GameState.drawSoftKeys(g, false, false, 7, 5);
        } else if (showLogo1) {
            try {
                // Cleared before loading, so a failing load is printed and the logo stage is
                // skipped rather than tried again.
                showLogo1 = false;
                System.out.println("****************this is logo1******************* ");
                logo1 = Image.createImage("/logo1.png");
                g.setColor(0xFFFFFF);
                g.setClip(0, 0, 128, 128);
                g.fillRect(0, 0, 128, 128);
                // Centred in the fixed 128 by 128 area; for example a 64 by 40 image goes at (32,
                // 44).
                g.drawImage(logo1, (128 - logo1.getWidth()) / 2, (128 - logo1.getHeight()) / 2, 0);
            } catch (Exception e) {
                System.out.println("there is a error : " + e.toString());
            }
        } else if (showLogo2) {
            showLogo2 = false;
            // logo1 is dropped here so that only one splash image is held at a time.
            logo1 = null;
            System.out.println("****************this is logo2******************* ");
            try {
                g.setColor(0xFFFFFF);
                g.setClip(0, 0, 128, 128);
                g.fillRect(0, 0, 128, 128);
                if (logo2 == null) {
                    logo2 = Image.createImage("/logo2.png");
                }
                g.drawImage(logo2, (128 - logo2.getWidth()) / 2, (128 - logo2.getHeight()) / 2, 0);
            } catch (Exception e) {
                System.out.println("there is a error : " + e.toString());
            }
        } else {
            // Later paints all land in this branch, so logo2 is released once the game is drawing.
            logo2 = null;
            GameLoop.paint(g);
        }
    }
    
    /**
     * In paintOnly mode, left soft or fire opens the website and then shuts down; right soft only
     * shuts down. With a payment pending in GameState.state 2, '*' requests the menu at priceIndex
     * 1 and is not forwarded as a key.
     */
    public void keyPressed(int k) {
        // Keys other than the two soft keys and fire do nothing in this mode.
        if (GameLoop.paintOnly) {
            if (k == leftSoftKey || k == fireKey) {
                RMIDlet.instance.openWebsite();
            }
            if (k == leftSoftKey || k == rightSoftKey || k == fireKey) {
                GameLoop.shutdown();
            }
        } else if (k == 42 && RMIDlet.purchased && GameState.state == 2) {
            RMIDlet.cheatMode = true;
            RMIDlet.priceIndex = 1;
        } else {
            // Kind 1 marks a press; unmapped keys are still forwarded as -1.
            GameLoop.onKeyEvent(mapKey(k), 1);
        }
    }
    
    public void keyReleased(int k) {
        // Releases are always forwarded, even in paintOnly mode or after a '*' press that was not
        // forwarded.
        GameLoop.onKeyEvent(mapKey(k), 2);
    }
    
    public void showNotify() {
        // Command 11 reports the canvas becoming visible and 12 reports it being hidden; both are
        // skipped while a form is on screen.
        if (!RMIDlet.formShown) {
            GameLoop.onCommand(11);
        }
    }
    
    public void hideNotify() {
        // When hidden mid-operation, the flag is cleared and a right soft key press is faked
        // through keyPressed, so it reaches GameLoop as key 6.
        if (GameLoop.busy) {
            GameLoop.busy = false;
            keyPressed(rightSoftKey);
        }
        if (!RMIDlet.formShown) {
            GameLoop.onCommand(12);
        }
    }
    
    /**
     * Returns 5, 6 and 7 for left soft, right soft and fire, 23 and 24 for codes -8 and -11, 21
     * for '#', 20 for '*', 10 plus the digit for number keys, 1 to 4 for up, down, left and right,
     * and -1 otherwise.
     */
    private int mapKey(int k) {
        if (k == leftSoftKey) {
            return 5;
        }
        if (k == rightSoftKey) {
            return 6;
        }
        if (k == fireKey) {
            return 7;
        }
        if (k == -8) {
            return 23;
        }
        if (k == -11) {
            return 24;
        }
        switch (k) {
            case KEY_POUND:
                return 21;
            case KEY_STAR:
                return 20;
            case KEY_NUM0:
                return 10;
            case KEY_NUM1:
                return 11;
            // For example KEY_NUM2 gives 12 and KEY_NUM9 gives 19.
            case KEY_NUM2:
                return 12;
            case KEY_NUM3:
                return 13;
            case KEY_NUM4:
                return 14;
            case KEY_NUM5:
                return 15;
            case KEY_NUM6:
                return 16;
            case KEY_NUM7:
                return 17;
            case KEY_NUM8:
                return 18;
            case KEY_NUM9:
                return 19;
        }
        int ga;
        // getGameAction throws IllegalArgumentException for a code that is not a valid key, which
        // is mapped to -1.
        try {
            ga = getGameAction(k);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        switch (ga) {
            case UP:
                return 1;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case DOWN:
                return 2;
        }
        return -1;
    }
}
