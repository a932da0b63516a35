package unnamed;

import com.cydevan.rtool.mobile.RMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Core game loop manager: handles threads, scene state, input, and persistence.
 * Central scheduler for game lifecycle and event dispatch.
 */
public final class GameLoop implements Runnable {

    /** Reference to the application's MIDlet */
    public static MIDlet midlet;

    /** Primary game rendering canvas */
    public static GameCanvas2 gameCanvas;

    /** Main game logic instance */
    public static GameMidlet game;

    /** Currently active scene */
    private static Widget currentScene = null;

    /** Scene waiting to be activated */
    private static Widget pendingScene = null;

    /** Thread states: 1 = stopped, 2 = running, 3 = stop requested */
    private static int[] threadStates = new int[5];

    /** Assigned thread identifier */
    private final int threadId;

    /** Pending event queue */
    private static Vector eventQueue;

    /** Global event sequence counter */
    private static int eventSeq = 0;

    /** Last processed event sequence */
    private static int lastAckSeq = 0;

    /** Current game lifecycle state */
    static int gameState = 1;

    /** Input mode: 1 = normal, 2 = direct input */
    public static int inputMode = 1;

    /** Render-only mode flag */
    public static boolean paintOnly = false;

    /** Loading state flag */
    public static boolean loading = false;

    /** Busy state flag */
    public static boolean busy = false;

    /** Intro frame counter */
    public int introFrames = 0;

    /** Main loop running flag */
    public boolean running = true;

    /** Cached label font */
    private static final Font defaultFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /** Keys currently pressed (bitmask) */
    private static int keysDown = 0;

    /** Last key input timestamp (ms) */
    private static long lastKeyTime = 0L;

    /** Key repeat counter */
    private static int repeatCount = 0;

    /** Last pressed key code */
    private static int lastKeyCode = 0;

    /**
     * Start a background helper thread.
     * @param id thread identifier
     */
    private GameLoop(int id) {
        // Each instance starts its own thread, and threadId picks the branch of run it executes: 0
        // advances and repaints the scene, 1 drains the event queue, 2 sets up the game, 3 runs
        // the delayed command 3 step and 4 shuts down. Ids 0 to 4 also index threadStates.
        threadId = id;
        (new Thread(this)).start();
    }

    /**
     * Handle soft key / menu interactions.
     */
    public static void onCommand(int cmd) {
        // Any command clears the held-key bitmask, so a key still down when a command arrives no
        // longer counts as pressed.
        keysDown = 0;

        // Commands 11 and 12 are only accepted in normal input mode
        if ((cmd == 11 || cmd == 12) && inputMode != 1) {
            return;
        }

        // State moves, for example: in state 2, command 2 or 12 calls game.onCommand(2) and gives
        // state 3. In state 3, command 3 or 11 gives state 4 and starts thread 3. Command 2 during
        // state 4 gives 6, and command 3 during 6 restores 4. Thread 3 only finishes the step if
        // it still finds state 4 after its delay.
        switch (cmd) {
            case 1: // Initialization
                // Thread 2 creates eventQueue, so postEvent must not be called before that setup
                // pass has run.
                new GameLoop(2);
                break;

            case 2:
            case 12:
                if (gameState == 2) {
                    game.onCommand(2);
                    gameState = 3;
                } else if (gameState == 4) {
                    gameState = 6;
                }
                break;

            case 3:
            case 11:
                if (gameState == 3) {
                    gameState = 4;
                    new GameLoop(3);
                } else if (gameState == 6) {
                    gameState = 4;
                }
                break;
        }
    }

    /**
     * Enqueue a pending game action.
     */
    public static int postEvent(int type, Object data) {
        // Sequence numbers start at 1 and rise by one per event, so callers can keep the returned
        // value and poll isAcknowledged with it.
        eventSeq++;
        Object[] evt = new Object[3];
        evt[0] = new Integer(type);
        evt[1] = new Integer(eventSeq);
        evt[2] = data;
        eventQueue.addElement(evt);
        return eventSeq;
    }

    /**
     * Check if an event was processed.
     */
    public static boolean isAcknowledged(int seq) {
        // lastAckSeq starts at 0, so a sequence of 0 or less counts as acknowledged before any
        // event has run.
        return seq <= lastAckSeq;
    }

    /**
     * Switch active scene.
     * @param scene target scene
     * @param waitUntilVisible block until active
     */
    public static void setScene(Widget scene, boolean waitUntilVisible) {
        // Only records the request; the render thread performs the swap after its next frame.
        if (currentScene != scene) {
            pendingScene = scene;
            // Polls every 50 ms until the render thread has swapped scenes, so waiting from the
            // render thread itself would never see the change.
            while (waitUntilVisible && currentScene != scene) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /** Get the active scene */
    public static Widget getScene() {
        return currentScene;
    }

    /** Enable or disable direct input */
    public static void setInputMode(boolean directInput) {
        // Mode 2 makes onCommand ignore commands 11 and 12.
        inputMode = directInput ? 2 : 1;
    }

    /** Signal application shutdown */
    public static void shutdown() {
        // State 7 keeps the render and event loops working, since both run in state 2 or 7, while
        // thread 4 asks them to stop.
        gameState = 7;
        new GameLoop(4);
    }

    /**
     * Thread entry point.
     */
    public void run() {

        int frameMs = 45;

        try {

            // === Thread admission ===
            synchronized (threadStates) {
                // The check and the set sit under one lock with thread 4's stop sweep, so a slot
                // already marked 3 is never flipped back to running.
                if (threadStates[threadId] == 3) {
                    return;
                }
                threadStates[threadId] = 2;
            }

            // === Initialization Phase ===
            if (threadId == 2) {
                // The loop makes three passes. The first two repaint and sleep 1.5 s each, and
                // only the first sets showLogo1. The third does the setup and clears running. The
                // canvas is created once, on the first pass.
                while (running) {
                    if (gameCanvas == null) {
                        gameCanvas = new GameCanvas2();
                        Display.getDisplay(midlet).setCurrent(gameCanvas);
                    }

                    if (introFrames < 2) {
                        introFrames++;
                        if (introFrames == 1) {
                            gameCanvas.showLogo1 = true;
                        }
                        gameCanvas.repaint();
                        try {
                            Thread.sleep(1500L);
                        } catch (Exception ex) {
                        }
                        System.out.println("t : " + introFrames);
                        continue;
                    }

                    // The queue, the screen size and SpriteBank are set before threads 0 and 1
                    // start, because the event loop reads eventQueue and painting reads the screen
                    // size.
                    eventQueue = new Vector(5);
                    Widget.screenWidth = gameCanvas.getWidth();
                    Widget.screenHeight = gameCanvas.getHeight();
                    SpriteBank.initialize();

                    // All five slots are reset to stopped so that threads 0 and 1 are admitted on
                    // a fresh table.
                    for (int i = 0; i < 5; i++) {
                        threadStates[i] = 1;
                    }

                    new GameLoop(0);
                    new GameLoop(1);
                    game = new GameMidlet();
                    // gameState is set to 2 before game.onCommand(1) runs, so the render and event
                    // loops, which idle outside states 2 and 7, are already active.
                    gameState = 2;
                    game.onCommand(1);
                    running = false;
                }
            }

            // === Save Phase ===
            else if (threadId == 3) {
                // The 700 ms delay leaves a window in which command 2 or 12 can turn state 4 into
                // 6 and cancel the step; in that case the else branch sets state 3.
                Thread.sleep(700L);

                if (gameState == 4) {
                    // State 5 matches no case in onCommand, so commands are ignored while
                    // game.onCommand(3) runs. Its failures are swallowed so the state still
                    // returns to 2.
                    gameState = 5;
                    try {
                        game.onCommand(3);
                    } catch (Throwable ex) {
                    }
                    gameState = 2;
                } else {
                    gameState = 3;
                }
            }

            // === Shutdown Phase ===
            else if (threadId == 4) {
                try {
                    // Ask all running threads to stop
                    synchronized (threadStates) {
                        // Only slots marked running are asked to stop; stopped slots stay at 1.
                        for (int i = 0; i < 5; i++) {
                            if (threadStates[i] == 2) {
                                threadStates[i] = 3;
                            }
                        }
                    }

                    try {
                        game.onCommand(4);
                    } catch (Throwable ex) {
                    }

                    // This thread's own slot is marked stopped before the wait so the wait does
                    // not count it.
                    threadStates[4] = 1;

                    // Wait up to 1.5 s for the other threads to stop
                    boolean active = true;
                    // Waits at most 1.5 s, rechecking every 100 ms; the MIDlet is destroyed
                    // afterwards either way.
                    long startTime = System.currentTimeMillis();

                    while (active && System.currentTimeMillis() - startTime < 1500L) {
                        active = false;

                        for (int j = 0; j < 5; j++) {
                            active = !(!active && threadStates[j] == 1);
                        }

                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                        }
                    }
                } catch (Throwable ex) {
                }

                // Reached even when game.onCommand(4) or the wait failed, since both are wrapped
                // in catch blocks.
                midlet.notifyDestroyed();
            }

            // === Render Loop ===
            else if (threadId == 0) {
                // lastFrame holds the time of the last advance, so each frame passes the elapsed
                // milliseconds to the scene.
                long lastFrame = System.currentTimeMillis();

                // The loop ends once thread 4 marks this slot 3.
                while (threadStates[threadId] == 2) {
                    try {
                        // In paintOnly mode the canvas is repainted synchronously, and the
                        // advance, the scene swap and the sleep are all skipped.
                        if (paintOnly) {
                            gameCanvas.repaint();
                            gameCanvas.serviceRepaints();
                            continue;
                        }
                        if (RMIDlet.instance.formShown) {
                            // Block rendering while dialog is active
                            continue;
                        }
                        // A confirm is shown once per raised flag, because the flag is cleared
                        // right after.
                        if (RMIDlet.cheatMode) {
                            RMIDlet.instance.showConfirm();
                            RMIDlet.cheatMode = false;
                            continue;
                        }
                    } catch (Exception ex) {
                    }

                    // Outside states 2 and 7 the scene is not advanced and the loop polls every
                    // 100 ms. lastFrame is left unchanged, so the first frame after resuming hits
                    // the cap below.
                    if (gameState != 2 && gameState != 7) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                        }
                    } else if (currentScene != null) {
                        long dt = System.currentTimeMillis() - lastFrame;
                        // For example, resuming after a 3 s pause gives dt 3000, which is capped
                        // to 500, so scene time jumps at most half a second.
                        if (dt > 500L) {
                            dt = 500L;
                        }
                        lastFrame = System.currentTimeMillis();
                        currentScene.advance((int) dt);
                        gameCanvas.repaint();
                        gameCanvas.serviceRepaints();
                    } else {
                        lastFrame = System.currentTimeMillis();
                    }

                    // The swap runs after the frame, so a setScene call from any thread takes
                    // effect on the next pass. The old scene gets invalidate(false) before the new
                    // one gets invalidate(true).
                    if (currentScene != pendingScene) {
                        if (currentScene != null) {
                            currentScene.invalidate(false);
                        }
                        currentScene = pendingScene;
                        if (currentScene != null) {
                            currentScene.invalidate(true);
                        }
                    }

                    Thread.sleep(1L);
                }
            }

            // === Event Loop ===
            else if (threadId == 1) {
                while (threadStates[threadId] == 2) {
                    // While paused, events stay queued instead of being dropped.
                    while (gameState != 2 && gameState != 7) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                        }
                    }

                    // This thread is the only consumer and takes the head, while postEvent appends
                    // at the tail, which keeps processing in posting order.
                    if (!eventQueue.isEmpty()) {
                        Object[] evt = (Object[]) eventQueue.firstElement();
                        eventQueue.removeElementAt(0);

                        try {
                            // evt[0] is the type and evt[2] the payload. Exceptions are swallowed
                            // so one failing action does not stop the loop.
                            game.performAction(((Integer) evt[0]).intValue(), evt[2]);
                        } catch (Throwable ex) {
                        }

                        // Set even when performAction throws, so isAcknowledged reports processed,
                        // not succeeded. Events run one per pass in posting order, so every sequence
                        // number up to this one is done.
                        lastAckSeq = ((Integer) evt[1]).intValue();
                    }

                    Thread.sleep(1L);
                }
            }

        } catch (Throwable ex) {

            // Restart critical threads if crashed
            if (threadStates[threadId] == 2 && (threadId == 0 || threadId == 1)) {
                // Only threads 0 and 1 that are still marked running are restarted, after 200 ms,
                // as a new instance with the same id. The return skips the cleanup, so the slot
                // stays at 2 and the new thread is admitted. A slot already marked 3 falls through
                // and ends at 1.
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                }
                new GameLoop(threadId);
                return;
            }
        }

        // === Thread termination cleanup ===
        synchronized (threadStates) {
            // Marking the slot stopped is what thread 4's wait loop looks for.
            threadStates[threadId] = 1;
        }
    }

    /**
     * Draw the scene's soft key labels (left and right) with a black outline.
     */
    private static final void drawLabels(Graphics g, Widget scene) {
        // The clip is reset to the full screen because the scene's paint may have left it
        // narrowed.
        g.setFont(defaultFont);
        g.setClip(0, 0, Widget.screenWidth, Widget.screenHeight);

        String leftLabel = scene.texts[0];
        String rightLabel = scene.texts[1];

        // When RMIDlet.soundOn is false, the two labels swap sides.
        if (!RMIDlet.soundOn) {
            leftLabel = scene.texts[1];
            rightLabel = scene.texts[0];
        }

        // The loop draws two labels: first at x=2 anchored bottom-left, then at screenWidth-2
        // anchored bottom-right, with leftLabel reused for the right label on the second pass.
        int anchor = Graphics.BOTTOM | Graphics.LEFT; // 36
        int yPos = Widget.screenHeight - 2;
        int x = 2;

        for (int i = 0; i < 2; i++) {
            if (leftLabel != null && leftLabel.length() > 0) {
                // Four black copies offset by one pixel up, right, left and down form an outline
                // under the white text. Null or empty labels are skipped.
                g.setColor(0x000000);
                g.drawString(leftLabel, x, yPos - 1, anchor);
                g.drawString(leftLabel, x + 1, yPos, anchor);
                g.drawString(leftLabel, x - 1, yPos, anchor);
                g.drawString(leftLabel, x, yPos + 1, anchor);

                g.setColor(0xFFFFFF);
                g.drawString(leftLabel, x, yPos, anchor);
            }

            x = Widget.screenWidth - 2;
            anchor = Graphics.BOTTOM | Graphics.RIGHT; // 40
            leftLabel = rightLabel;
        }
    }

    /**
     * Main paint routine (scene + overlays)
     */
    public static void paint(Graphics g) {
        try {
            // currentScene is read once so the same scene is both painted and labelled even if it
            // changes during the call.
            Widget scene = currentScene;

            if (scene != null) {
                g.setClip(0, 0, Widget.screenWidth, Widget.screenHeight);
                scene.paint(g);
                drawLabels(g, scene);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Handle raw key events
     */
    public static void onKeyEvent(int keyCode, int keyState) {
        try {
            Widget scene = currentScene;
            if (scene == null) {
                return;
            }

            // keyState 1 is handled as a press and 2 as a release; other values are ignored. A
            // keyCode of -1 is not recorded in the bitmask.
            if (keyState == 1) { // PRESSED
                if (keyCode != -1) {
                    keysDown |= (1 << keyCode);
                }

                // Scenes with height 3 send keys 10 to 19 and 21 to the multi-tap handler. Scenes
                // with height 2 remap 15, 12, 14, 18 and 16 to 7, 1, 3, 2 and 4 before onPressed.
                // The release path applies the same table.
                if (scene.height == 3 && ((keyCode >= 10 && keyCode <= 19) || keyCode == 21)) {
                    handleKeyRepeat(keyCode, scene);
                } else {
                    if (scene.height == 2) {
                        if (keyCode == 15) {
                            keyCode = 7;
                        } else if (keyCode == 12) {
                            keyCode = 1;
                        } else if (keyCode == 14) {
                            keyCode = 3;
                        } else if (keyCode == 18) {
                            keyCode = 2;
                        } else if (keyCode == 16) {
                            keyCode = 4;
                        }
                    }
                    scene.onPressed(keyCode);
                }
            } else if (keyState == 2) { // RELEASED
                if (keyCode != -1) {
                    keysDown &= ~(1 << keyCode);
                }

                if (scene.height == 3 && keyCode >= 10 && keyCode <= 19) {

                    // If more than 1.2 s passed since the press, the key's last character is sent
                    // with code 102 and the repeat run is reset. For example, pressing 12 and
                    // releasing it 1.5 s later sends the last entry of keypadChars[2].
                    if (System.currentTimeMillis() - lastKeyTime > 1200L) {
                        scene.onChar(102, keyCode,
                                GameCanvas2.keypadChars[keyCode - 10][GameCanvas2.keypadChars[keyCode
                                        - 10].length - 1]);
                        repeatCount = 0;
                        lastKeyTime = 0;
                    }
                } else {
                    if (scene.height == 2) {
                        if (keyCode == 15) {
                            keyCode = 7;
                        } else if (keyCode == 12) {
                            keyCode = 1;
                        } else if (keyCode == 14) {
                            keyCode = 3;
                        } else if (keyCode == 18) {
                            keyCode = 2;
                        } else if (keyCode == 16) {
                            keyCode = 4;
                        }
                    }
                    scene.onReleased(keyCode);
                }
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * Key repeat logic for multi-tap style input
     */
    private static final void handleKeyRepeat(int keyCode, Widget scene) {
        long now = System.currentTimeMillis();
        int charIndex;

        // A press of the same key within 700 ms of the previous one continues the run. For
        // example, pressing 12 three times quickly gives repeatCount 0, 1 and 2, choosing
        // keypadChars[2][0], [1] and [2] and wrapping by the row length.
        if (now - lastKeyTime < 700L && keyCode == lastKeyCode) {
            repeatCount++;
        } else {
            repeatCount = 0;
        }

        // Key 21 sends code 103 and returns before lastKeyTime and lastKeyCode are updated, but
        // repeatCount has already been reset or incremented above.
        if (keyCode == 21) {
            scene.onChar(103, keyCode, '\0');
            return;
        }

        charIndex = keyCode - 10;
        lastKeyTime = now;
        lastKeyCode = keyCode;

        if (charIndex < GameCanvas2.keypadChars.length && GameCanvas2.keypadChars[charIndex].length > 0) {
            char ch = GameCanvas2.keypadChars[charIndex][repeatCount % GameCanvas2.keypadChars[charIndex].length];
            // A first press is sent with code 100 and repeats with code 101.
            scene.onChar((repeatCount > 0) ? 101 : 100, keyCode, ch);
        }
    }

    /**
     * Read saved record
     */
    public static byte[] readRecord(String storeName) throws Exception {
        RecordStore store = null;
        try {
            // The store is opened without creating it. An empty store raises NullPointerException,
            // and only record 1 is returned. The finally block closes the store on every path and
            // ignores close errors.
            store = RecordStore.openRecordStore(storeName, false);
            if (store == null || store.getNumRecords() < 1) {
                throw new NullPointerException();
            }
            return store.getRecord(1);
        } catch (Exception ex) {
            throw ex;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Write saved record
     */
    public static void writeRecord(byte[] data, String storeName) throws Exception {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // In a new store the first added record gets id 1, so adding an empty record gives
            // setRecord(1) a target.
            if (store.getNumRecords() < 1) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(1, data, 0, data.length);
        } catch (Exception ex) {
            throw ex;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Intersect current clip with a rectangle
     */
    public static boolean intersectClip(Graphics g, int x, int y, int w, int h, int[] backup) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // The old clip is saved as x, y, width and height in backup[0..3], so backup needs at
        // least four slots. The saved values let the caller restore the clip afterwards.
        backup[0] = clipX;
        backup[1] = clipY;
        backup[2] = clipW;
        backup[3] = clipH;

        // For example, with clip 0,0,240,320, the rectangle -10,300,50,50 becomes x 0 and w 40,
        // then h 20, so the clip is set to 0,300,40,20 and true is returned.
        if (x < clipX) {
            w -= (clipX - x);
            x = clipX;
        }
        if (y < clipY) {
            h -= (clipY - y);
            y = clipY;
        }
        if (x + w > clipX + clipW) {
            w = clipX + clipW - x;
        }
        if (y + h > clipY + clipH) {
            h = clipY + clipH - y;
        }

        if (w > 0 && h > 0) {
            g.setClip(x, y, w, h);
            return true;
        }
        // With no overlap the clip is left unchanged and false is returned, but backup has still
        // been filled.
        return false;
    }
}
