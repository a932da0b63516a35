/*
 * Full-screen canvas that shows two logo images and a wait message, then hands painting to
 * GameLoop, and turns raw key codes into the engine's internal key ids. Each paint call moves at
 * most one step through the showLogo1, showLogo2 and showLoading flags, so the splash sequence
 * advances only through repeated repaints. When GameLoop.paintOnly is set, paint and keyPressed
 * switch to an end screen whose keys can open the web page and then shut the game down. Show and
 * hide notifications become GameLoop commands 11 and 12 unless a purchase form is up.
 */
package unnamed;

import com.cydevan.rtool.mobile.RMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
{
    public boolean showLogo1;
    public boolean showLogo2;
    public boolean showLoading;
    public Image logo1;
    public Image logo2;
    /**
     * keyPressed folds -22 and -21 onto these positive values before comparing, while mapKey
     * compares selectKey by absolute value.
     */
    private int leftSoftKey;
    private int rightSoftKey;
    private int selectKey;
    /**
     * Rows 0 to 9 list the characters for digit keys 0 to 9, each row ending with its own digit;
     * rows 10 and 11 are empty.
     */
    public static final char[][] keyMap;

    public GameCanvas() {
        this.showLogo1 = true;
        this.showLogo2 = true;
        this.showLoading = true;
        this.logo1 = null;
        this.logo2 = null;
        this.leftSoftKey = 22;
        this.rightSoftKey = 21;
        this.selectKey = 20;
        super.setFullScreenMode(true);
    }

    public void paint(final Graphics graphics) {
        RMIDlet.redrawPending = false;
        if (GameLoop.paintOnly) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 205);
            graphics.setColor(16777215);
            final String[] array = { "更多精彩游戏请", "访问乐玩", "wap.lewan.example", "WEB请访问", "www.Lewan.example" };
            for (int i = 0; i < array.length; ++i) {
                // x = 88 is half of 176. Rows are 18 px apart: 6, 24, 42 and so on.
                graphics.drawString(array[i], 0x58, 0x6 + 0x12 * i, Graphics.TOP | Graphics.HCENTER);
            }
            GameState.drawSoftKeys(graphics, false, false, 7, 5);
            return;
        }
        // Logo 1 is loaded and drawn centered on a white 176x205 area for exactly one paint, then
        // the flag drops; for example, a 100-px-wide image is placed at x = (176 - 100) / 2 = 38.
        if (this.showLogo1) {
            try {
                this.showLogo1 = false;
                System.out.println("****************this is logo1******************* ");
                this.logo1 = Image.createImage("/logo1.png");
                graphics.setColor(16777215);
                graphics.setClip(0, 0, 176, 205);
                graphics.fillRect(0, 0, 176, 205);
                graphics.drawImage(this.logo1, (176 - this.logo1.getWidth()) / 2, (205 - this.logo1.getHeight()) / 2, 0);
            }
            catch (Exception ex) {
                System.out.println("there is a error : " + ex.toString());
            }
            return;
        }
        if (this.showLogo2) {
            this.showLogo2 = false;
            // logo1 is released on the frame that draws logo2, so at most one logo image is held
            // at a time.
            this.logo1 = null;
            System.out.println("****************this is logo2******************* ");
            try {
                graphics.setColor(16777215);
                graphics.setClip(0, 0, 176, 205);
                graphics.fillRect(0, 0, 176, 205);
                if (this.logo2 == null) {
                    this.logo2 = Image.createImage("/logo2.png");
                }
                graphics.drawImage(this.logo2, (176 - this.logo2.getWidth()) / 2, (205 - this.logo2.getHeight()) / 2, 0);
            }
            catch (Exception ex2) {
                System.out.println("there is a error : " + ex2.toString());
            }
            return;
        }
        // Unlike the logo frames, which return early, the wait frame falls through to
        // GameLoop.paint on the same call.
        if (this.showLoading) {
            this.showLoading = false;
            this.logo2 = null;
            graphics.setColor(0);
            graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
            graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
            graphics.setColor(16777215);
            graphics.drawString("\u8bf7\u7a0d\u540e...", 0x58, 0x66, Graphics.TOP | Graphics.HCENTER);//"请稍后..."--"Please wait..."
        }
        GameLoop.paint(graphics);
    }

    /**
     * Folds a negative soft key code such as -22 to 22, so the checks below and mapKey see a
     * single value.
     */
    public void keyPressed(int keyCode) {
        if (Math.abs(keyCode) == this.leftSoftKey) {
            keyCode = this.leftSoftKey;
        }
        if (Math.abs(keyCode) == this.rightSoftKey) {
            keyCode = this.rightSoftKey;
        }
        // On the end screen, the left soft key and select first open the web page; then left,
        // right and select all shut the game down. Other keys are ignored.
        if (GameLoop.paintOnly) {
            if (keyCode == this.leftSoftKey || keyCode == this.selectKey) {
                RMIDlet.instance.openWebsite();
            }
            if (keyCode == this.leftSoftKey || keyCode == this.rightSoftKey || keyCode == this.selectKey) {
                GameLoop.shutdown();
            }
            return;
        }
        // Star in game state 2 after a purchase sets cheatMode and selects price index 1 instead
        // of being forwarded to GameLoop.
        if (keyCode == Canvas.KEY_STAR && RMIDlet.purchased && GameState.state == 2) {
            RMIDlet.cheatMode = true;
            RMIDlet.priceIndex = 1;
            return;
        }
        keyCode = this.mapKey(keyCode);
        GameLoop.onKeyEvent(keyCode, 1);
    }

    public void keyReleased(int keyCode) {
        keyCode = this.mapKey(keyCode);
        GameLoop.onKeyEvent(keyCode, 2);
    }

    public void showNotify() {
        if (RMIDlet.formShown) {
            return;
        }
        GameLoop.onCommand(11);
    }

    /**
     * When GameLoop.busy is set, it is cleared and a right soft key press is simulated. This runs
     * before the formShown check, so it happens even while a purchase form is up.
     */
    public void hideNotify() {
        if (GameLoop.busy) {
            GameLoop.busy = false;
            this.keyPressed(this.rightSoftKey);
        }
        if (RMIDlet.formShown) {
            return;
        }
        GameLoop.onCommand(12);
    }

    static {
        keyMap = new char[][] {
            { '0' },
            { '.', ',', '?', '!', '\'', '-', '(', ')', '@', '/', ':', '_', '1' },
            { 'a', 'b', 'c', '\ufffd', '\ufffd', '2' },
            { 'd', 'e', 'f', '3' },
            { 'g', 'h', 'i', '4' },
            { 'j', 'k', 'l', '5' },
            { 'm', 'n', 'o', '\ufffd', '6' },
            { 'p', 'q', 'r', 's', '7' },
            { 't', 'u', 'v', '8' },
            { 'w', 'x', 'y', 'z', '9' },
            new char[0],
            new char[0]
        };
    }

    // Maps a raw key code to the game's internal key id, or -1 if unmapped
    private int mapKey(int keyCode) {
        if (keyCode == this.leftSoftKey) {
            return 5;
        }
        if (keyCode == this.rightSoftKey) {
            return 6;
        }
        if (Math.abs(keyCode) == this.selectKey) {
            return 7;
        }
        // Codes -8 and -11 get their own ids, 23 and 24, before the digit and game-action checks.
        if (keyCode == -8) {
            return 23;
        }
        if (keyCode == -11) {
            return 24;
        }
        switch (keyCode) {
            case Canvas.KEY_STAR: {
                return 20;
            }
            case Canvas.KEY_POUND: {
                return 21;
            }
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9: {
                // Digits map to ids 10 to 19; for example, KEY_NUM7 (55) gives 10 + (55 - 48) =
                // 17.
                return 10 + (keyCode - Canvas.KEY_NUM0);
            }
            default: {
                // Any other code goes through getGameAction. A code it rejects with
                // IllegalArgumentException, or any action other than the four directions, gives
                // -1.
                try {
                    keyCode = this.getGameAction(keyCode);
                }
                catch (IllegalArgumentException ex) {
                    return -1;
                }
                switch (keyCode) {
                    default: {
                        return -1;
                    }
                    case Canvas.RIGHT: {
                        return 4;
                    }
                    case Canvas.DOWN: {
                        return 2;
                    }
                    case Canvas.UP: {
                        return 1;
                    }
                    case Canvas.LEFT: {
                        return 3;
                    }
                }
            }
        }
    }
}
