package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.microemu.app.Headless;

/**
 * Starts the game once per test run, headless in MicroEmulator with game.jad, answers the sound
 * question with "no" by its soft key, and drives the running game through its own entry points.
 */
final class Game {
    private static boolean started;

    static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
                "--propertiesjad", "game.jad", "com.cydevan.rtool.mobile.RMIDlet" });
        menu(89);
        GameLoop.gameCanvas.keyPressed(-7);
        GameLoop.gameCanvas.keyReleased(-7);
        menu(81);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
    }

    /** Posts an action as a menu row or the game screen would, and waits until it has run. */
    static void act(int action, Object target) {
        final int seq = GameLoop.postEvent(action, target);
        waitFor("action " + action, () -> GameLoop.isAcknowledged(seq));
    }

    /** Waits until the scene is the menu loaded from entry id and returns it. */
    static ScrollList menu(int id) {
        final int slot = slotOf(id);
        waitFor("menu " + id, () -> GameLoop.getScene() instanceof ScrollList
                && ((ScrollList) GameLoop.getScene()).memorySlot == slot);
        return (ScrollList) GameLoop.getScene();
    }

    private static int slotOf(int id) {
        int[] ids = { 81, 82, 83, 85, 86, 89, 90, 91, 92, 93 };
        int[] slots = { 0, 13, 2, 4, 6, 8, 9, 10, 11, 12 };
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return slots[i];
            }
        }
        throw new IllegalArgumentException("no menu " + id);
    }

    /** Back to the main menu, as the in-game menu's quit does. */
    static ScrollList mainMenu() {
        act(8, null);
        return menu(81);
    }

    /** Waits until the game screen shows state. */
    static GameState screen(final int state) {
        waitFor("game state " + state, () -> GameLoop.getScene() instanceof GameState && GameState.state == state);
        return (GameState) GameLoop.getScene();
    }

    /** The screen before a race at level in mode, entered as action 12 enters it. */
    static GameState preRace(int mode, int level) {
        mainMenu();
        GameState.mode = mode;
        GameState.level = level;
        GameState.state = mode == 2 ? 3 : 2;
        act(12, null);
        return screen(GameState.state);
    }

    /** Waits until RMIDlet's form other than previous is shown. */
    static Form form(final Form previous) {
        waitFor("a form", () -> current() instanceof Form && current() != previous);
        return (Form) current();
    }

    static String text(Form form) {
        return ((StringItem) form.get(0)).getText();
    }

    /** Presses and releases a phone key (MicroEmulator's codes: -6/-7 soft keys, -5 select). */
    static void press(int keyCode) {
        GameLoop.gameCanvas.keyPressed(keyCode);
        GameLoop.gameCanvas.keyReleased(keyCode);
        sleep(150);
    }

    static Displayable current() {
        return Display.getDisplay(GameLoop.midlet).getCurrent();
    }
}
