/*
 * Drives the application's screen flow: a startup sequence in onCommand, menu and game actions in
 * onAction, menu layout and painting, and the loading and releasing of numbered SpriteBank
 * resources around each level. Startup runs on a thread that blocks on lock while UI actions
 * advance stage: the language and sound prompts move it past 4, the splash sequence then sets it
 * to 7, and only then is the main menu shown. Menu actions set GameState fields (mode, state,
 * progress, level) and then call startLevel followed by showLevel, which picks the music and
 * displays the shared gameScreen. screenMode records whether a loading, menu or game screen is up,
 * so that pause and resume can restore it.
 */
package unnamed;

import com.cydevan.rtool.mobile.RMIDlet;

import javax.microedition.lcdui.Graphics;

public class AppMain {
    private static int languageIndex = 0;
    /**
     * String resource id for the current language: 24 by default, 25 once initLanguage sees "es".
     */
    private static int menuTextId = 24;
    private String language;
    public static int moreGamesMode = 5;
    /**
     * Set to 0 at startup and passed to SpriteBank.setHeaderIndex when a language is chosen.
     */
    private static int sessionState = -1;
    private static String[][] textTable = null;
    /**
     * Startup progress of the loader thread in onCommand(1): 4 while resources load, 5 once it
     * waits for the splash to finish; read by onAction to tell startup from later visits.
     */
    private static int loadState;
    /**
     * Handshake value guarded by lock: 3 and 4 while the language is chosen, 5 after the sound
     * prompt, 6 during the splash, 7 when the menu may be shown.
     */
    private static int stage;
    private static Object lock;
    private static int splashStep;
    private boolean suspended;
    private boolean soundEnabled;
    private int pendingSound;
    /**
     * Screen taken down by a pause, shown again on resume.
     */
    private Widget savedScreen;
    /**
     * 1 while loading or starting, 2 once a menu is shown, 3 while the game screen is up.
     */
    public int screenMode;
    public static boolean levelLoaded;
    public static boolean menuActive;
    public static boolean fullscreenMode;
    public static GameState gameScreen;
    public static AppMain instance;
    public static int animTime;
    public static int lastItemId;
    public static long lastFrameTime;
    public static short lastSoundId;
    /**
     * String ids of the twelve level names; its length also serves as the level count when
     * compared with GameState.progress.
     */
    public static final short[] menuActions;
    public static int menuWidth;
    public static String moreGamesType;
    public static String moreGamesUri;
    private boolean initialized;
    private static final int[] levelIds;
    private static final int[] sceneIds;
    private static int lastLevel;
    private static final int[] resetCueIds;
    private static final short[] menuCueIds;
    private static final short[] cueIds;
    private static final short[] levelCueIds;

    static {
        loadState = 1;
        stage = 1;
        lock = new Object();
        splashStep = -1;
        levelLoaded = false;
        menuActive = false;
        fullscreenMode = false;
        gameScreen = null;
        animTime = 0;
        lastItemId = 0;
        lastFrameTime = 0L;
        lastSoundId = -1;
        // Twelve entries, so progress values 0 to 11 are playable and 12 means every level is
        // done.
        menuActions = new short[] { 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24 };
        moreGamesType = null;
        moreGamesUri = null;
        levelIds = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
        sceneIds = new int[] { 13, 14, 15, 16, 17, 18, 19, 20, 21 };
        lastLevel = -1;
        // The last entry reads menuTextId when the class initializes, after its field initializer
        // has set 24, so this array keeps 24 even if initLanguage later switches to 25.
        resetCueIds = new int[] { -28, 28, -36, -12, -31, -11, -21, -22, -23, -34, 31, 32, 33, 34, -32,
                -8, -9, -10, -14, -33, 23, -7, 29, 30, -13, -35, -29, -30, menuTextId };
        menuCueIds = new short[] { -21, -22, -23, -24, -25, -26 };
        cueIds = new short[] { -28, -36, -32, -14, -33, 30, 23, -7, -31, -34, 28, -11 };
        levelCueIds = new short[] { 31, 32, 33, 34 };
    }

    public AppMain() {
        initialized = false;
        suspended = false;
        soundEnabled = true;
        pendingSound = -1;
        savedScreen = null;
        screenMode = 1;
        instance = this;
    }

    /**
     * Reads the language code from string 1 of bank 35, compared without regard to case; "es"
     * selects index 1 and text bank 25, anything else index 0 and bank 24. The chosen bank is
     * loaded at the end.
     */
    private void initLanguage() {
        SpriteBank.get(35);
        language = SpriteBank.getString(1);
        if (language.toLowerCase().equals("es")) {
            menuTextId = 25;
            languageIndex = 1;
        } else {
            menuTextId = 24;
            languageIndex = 0;
        }
        SpriteBank.get(menuTextId);
    }

    /**
     * Application lifecycle commands: 1 runs the blocking startup sequence, 2 pauses, 3 resumes, 4
     * stops music and saves.
     */
    public void onCommand(int command) {
        switch (command) {
        default:
            break;
        case 1:
            MenuHandler.setSoundEnabled(false);
            sessionState = 0;
            GameLoop.postEvent(3, this);
            SpriteBank.get(26);
            // If the sound prompt has already answered (stage 5 or more), event 6 is posted now,
            // since the splash step that needs it may otherwise never be reached.
            synchronized (lock) {
                loadState = 4;
                if (stage >= 5) {
                    GameLoop.postEvent(6, this);
                }
            }
            SpriteBank.get(27);
            GameState.reset();
            GameState.mode = 0;
            GameState.init();
            playTransition();
            // Blocks until onAction(4 or 5) sets stage to 5; the notify from the language step
            // leaves stage at 3 or 4, so this loop goes back to waiting.
            synchronized (lock) {
                while (stage <= 4) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (MenuHandler.isSoundEnabled()) {
                playBackground();
            }
            // With loadState 5 the final splash step notifies this thread; the wait ends only at
            // stage 7, when the splash sequence is done.
            synchronized (lock) {
                loadState = 5;
                while (stage < 7) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
                showPendingScreen(null);
                SpriteBank.release(26);
                playTransition();
            }
            break;
        case 2:
            soundEnabled = false;
            lastSoundId = -1;
            // A pause during loading only records suspended; showLevel and resume check it later.
            if (screenMode == 1) {
                suspended = true;
                return;
            }
            suspended = false;
            // The game screen is not saved, because resume rebuilds it through event 8.
            if (screenMode == 3) {
                savedScreen = null;
            } else {
                savedScreen = GameLoop.getScene();
            }
            GameLoop.setScene(null, false);
            MenuHandler.pauseMusic();
            break;
        case 3:
            soundEnabled = true;
            // Music that showPendingScreen had to hold back while sound was paused starts now.
            if (pendingSound != -1) {
                MenuHandler.playMusic(pendingSound, -1);
                lastSoundId = (short) pendingSound;
            }
            if (suspended) {
                return;
            }
            if (screenMode == 3) {
                GameLoop.postEvent(8, this);
                break;
            } else if (GameLoop.getScene() == null) {
                showPendingScreen(savedScreen);
                savedScreen = null;
                break;
            }
            break;
        case 4:
            MenuHandler.stopMusic();
            GameState.save();
            break;
        }
    }

    /**
     * Handles menu and splash actions; source may be a list or one of its items, and body becomes
     * that list, or null for other sources. Actions 4, 5 and 6 break out of the switch into the
     * splash sequence at the end; all others return.
     */
    public void onAction(int action, Object source) {
        ScrollList body;
        if (source instanceof ScrollList) {
            body = (ScrollList) source;
        } else if (source instanceof ListItem) {
            body = ((ListItem) source).owner;
        } else {
            body = null;
        }
        switch (action) {
        case 0:
            MenuHandler.setSoundEnabled(!MenuHandler.isSoundEnabled());
            // Item 3 of the list is taken to be the sound label, switched between strings 48 and
            // 49.
            if (body != null) {
                ListItem label = body.getItem(3);
                int textId = MenuHandler.isSoundEnabled() ? 48 : 49;
                label.setText(SpriteBank.getString(textId), label.layout.format);
            }
            // Turning sound on loads the music banks once behind a progress screen, starts menu
            // music 40 and then puts the list back.
            if (MenuHandler.isSoundEnabled()) {
                GameLoop.setScene(ProgressPanel.createProgress(-1), true);
                playBackground();
                MenuHandler.playMusic(40, -1);
                lastSoundId = 40;
                GameLoop.setScene(body, true);
            }
            return;
        case 2:
        // Language choice: reloads the text banks in the new language. Once startup is over
        // (loadState 5) it shows menu 50; during startup it moves stage on and shows the sound
        // prompt, list 54.
        case 3:
            GameLoop.setScene(ProgressPanel.createProgress(-1), true);
            SpriteBank.setHeaderIndex(sessionState);
            initLanguage();
            SpriteBank.release(36);
            SpriteBank.get(36);
            SpriteBank.release(37);
            SpriteBank.get(37);
            if (gameScreen != null) {
                GameState.dirty = true;
            }
            if (loadState == 5) {
                GameLoop.setScene(ScrollList.load(50), true);
                return;
            } else {
                synchronized (lock) {
                    stage = 3;
                    lock.notify();
                    stage = 4;
                    GameLoop.setScene(ScrollList.load(54), true);
                    return;
                }
            }
        case 4:
        case 5:
            // Sound prompt answered: action 4 turns sound on, 5 off. splashStep starts at 0 when
            // the loader is still at loadState 4, otherwise at -1, which adds one extra blank step
            // to the splash.
            synchronized (lock) {
                MenuHandler.setSoundEnabled(action == 4);
                stage = 5;
                lock.notify();
                splashStep = loadState != 4 ? -1 : 0;
            }
            break;
        case 6:
            break;
        case 7:
            // First call: a ready game view only sets paintOnly; otherwise busy is set and the
            // game canvas installed. Once paintOnly is set, a later call shuts the loop down.
            if (!GameLoop.paintOnly) {
                if (RMIDlet.gameView.isReady()) {
                    GameLoop.paintOnly = true;
                    return;
                }
                GameLoop.busy = true;
                RMIDlet.gameView.canvas = GameLoop.gameCanvas;
                return;
            }
            GameLoop.shutdown();
            return;
        // Leaves the game for the main menu: all level resources are released and the menu banks
        // are loaded again.
        case 8:
            screenMode = 1;
            GameLoop.setScene(ProgressPanel.createProgress(-1), true);
            lastSoundId = -1;
            MenuHandler.stopMusic();
            clearCues();
            playTransition();
            showPendingScreen(null);
            return;
        case 24:
            // With a game in progress and levels left, list 51 is shown instead of starting over;
            // otherwise control falls into a new game.
            if (menuActive && GameState.progress < menuActions.length) {
                GameLoop.setScene(ScrollList.load(51), true);
                return;
            }
            // fall through
        case 20:
            GameState.mode = 0;
            GameState.resetSession();
            lastLevel = -1;
            GameState.clearSave();
            GameState.saveRecord("G", true);
            GameState.save();
            menuActive = false;
            // fall through
        case 21:
            GameState.reset();
            // fall through
        case 9:
        case 12:
            screenMode = 1;
            int index;
            // Chooses the level index and GameState.state: new games play at progress with state
            // 3, continue (12, 21) uses level or progress, and a list pick (9) uses the focused
            // row.
            if (action == 20 || action == 24) {
                levelLoaded = false;
                GameState.state = 3;
                index = GameState.progress;
            } else if (action == 12 || action == 21) {
                index = GameState.level;
                if (action == 21) {
                    index = GameState.progress;
                }
                // && binds before ||, so this runs for action 21 outside mode 0, or for any action
                // here when state is 0. The next state is 7 when every level is done, 6 when the
                // current level has cutscenes, else 2.
                if (action == 21 && GameState.mode != 0 || GameState.state == 0) {
                    GameState.mode = 0;
                    levelLoaded = false;
                    GameState.dirty = true;
                    if (GameState.progress >= menuActions.length) {
                        GameState.state = 7;
                    } else if (GameState.cutscenes[GameState.progress].length > 0) {
                        GameState.state = 6;
                    } else {
                        GameState.state = 2;
                    }
                }
            } else {
                index = body.getFocusIndex();
                // Mode 2 gets state 3 here, every other mode state 2.
                if (GameState.mode != 2) {
                    GameState.state = 2;
                } else {
                    GameState.state = 3;
                }
            }
            // startLevel loads resources behind a progress screen, then showLevel displays the
            // result.
            startLevel(index);
            showLevel(index);
            return;
        case 11:
            GameLoop.setScene(ProgressPanel.createProgress(-1), true);
            // Wipes all saved progress and writes a fresh "G" record before showing menu 50.
            GameState.clearSave();
            GameState.resetAll();
            GameState.saveRecord("G", true);
            menuActive = false;
            GameState.state = 0;
            GameState.savedState = 0;
            GameState.resumeState = 0;
            GameLoop.setScene(ScrollList.load(50), true);
            return;
        case 13:
        case 26:
            GameLoop.setScene(ProgressPanel.createProgress(-1), true);
            int screenTextId = 56;
            if (action == 13) {
                screenTextId = 55;
            }
            GameLoop.setScene(ScrollList.load(screenTextId), true);
            return;
        case 15:
            boolean reload = true;
            // Resuming from saved or resume state 1, 2, 3, 7 or 8 reloads the level from scratch.
            // For example savedState 0 and resumeState 5 give reload false, so only showLevel runs
            // and the loaded level stays.
            if (GameState.resumeState == 1 || GameState.savedState == 1 || GameState.savedState == 7 || GameState.resumeState == 7 || GameState.savedState == 2 || GameState.resumeState == 2 || GameState.savedState == 3 || GameState.resumeState == 3 || GameState.savedState == 8 || GameState.resumeState == 8) {
                reload = true;
            } else {
                reload = false;
            }
            screenMode = 1;
            GameLoop.setScene(ProgressPanel.createProgress(-1), true);
            if (reload) {
                lastSoundId = -1;
                MenuHandler.stopMusic();
            }
            if (reload) {
                clearCues();
            }
            GameState.state = GameState.resumeState;
            if (reload) {
                startLevel(GameState.level);
            }
            showLevel(GameState.level);
            return;
        case 17:
            GameState.metricUnits = !GameState.metricUnits;
            if (body != null) {
                ListItem label2 = body.getItem(2);
                label2.setText(SpriteBank.getString(GameState.metricUnits ? 51 : 50), label2.layout.format);
            }
            // menuActive is put back to its value from before save().
            boolean keepActive = menuActive;
            GameState.save();
            menuActive = keepActive;
            return;
        case 18:
            // Both marks start at -1 for a fresh mode-2 session, which then goes to list 58.
            GameState.marks[0] = -1;
            GameState.marks[1] = -1;
            levelLoaded = false;
            GameState.dirty = true;
            GameState.state = 0;
            GameState.resetSession();
            GameState.mode = 2;
            GameLoop.setScene(ScrollList.load(58), true);
            return;
        case 19:
            GameState.reset();
            GameState.mode = 1;
            levelLoaded = false;
            GameState.dirty = true;
            GameState.state = 0;
            GameState.resetSession();
            GameLoop.setScene(ScrollList.load(58), true);
            return;
        case 22:
            GameLoop.setScene(ProgressPanel.createProgress(-1), true);
            boolean wasActive = menuActive;
            GameState.resetStats();
            GameState.save();
            menuActive = wasActive;
            GameLoop.setScene(ScrollList.load(50), true);
            return;
        case 23:
            GameState.mode = 0;
            GameState.resetSession();
            GameLoop.setScene(ScrollList.load(48), true);
            return;
        case 25:
            // Hands the more-games URI to the platform and exits. If the request throws, the type
            // drops to "static" and static page 57 is shown instead.
            try {
                GameLoop.setInputMode(true);
                GameLoop.midlet.platformRequest(moreGamesUri);
                GameLoop.shutdown();
                return;
            } catch (Exception e) {
                System.out.println("AppMain.performAction() MORE_GAMES: connection not found");
                moreGamesType = "static";
                GameLoop.setScene(ScrollList.load(57), true);
                return;
            }
        case 27:
            GameState.save();
            return;
        default:
            return;
        }
        // advance the splash sequence, then release the loader thread
        if (splashStep < 2) {
            stage = 6;
            splashStep++;
            int[] splashImages = new int[] { -1, 89, languageIndex };
            int[] splashColors = new int[] { 16777215, 0, 0 };
            int[] splashDurations = new int[] { 0, 3000, 4000 };
            ProgressPanel progressScreen;
            if (splashStep == 1) {
                progressScreen = ProgressPanel.createIconColor(splashImages[splashStep], splashColors[splashStep]);
            } else {
                progressScreen = ProgressPanel.createFullProgress(splashImages[splashStep], splashColors[splashStep]);
            }
            if (splashStep > 0) {
                progressScreen.setCallbackId(6);
                progressScreen.startProgress(splashDurations[splashStep]);
            }
            GameLoop.setScene(progressScreen, true);
            return;
        }
        // Once splashStep is 2 the panel's callback is cleared, stage becomes 7, and the loader
        // thread is woken only if it is already waiting at loadState 5.
        if (GameLoop.getScene() instanceof ProgressPanel) {
            ((ProgressPanel) GameLoop.getScene()).setCallbackId(-1);
        }
        synchronized (lock) {
            stage = 7;
            if (loadState == 5) {
                lock.notify();
            }
        }
    }

    /**
     * Lays out a list loaded for screenId, then adjusts its items to the current game state.
     * Except for screens 3 and 8, list actions are disabled, and except for screen 8, texts 0 and
     * 1 are cleared at the end.
     */
    public void buildMenu(ScrollList menu, int screenId) {
        if (screenId != 8 && screenId != 3) {
            menu.setActionsEnabled(false);
        }
        if (screenId == 0) {
            menu.setTitle(" ", -1);
        }
        // Width is the frame span plus 4, at least the title height and never negative; flag 7 is
        // then half the extra, rounded up. For example frame values 40 and 10 with title height 20
        // give 34, and flag 7 becomes (34 - 20 + 1) >> 1 = 7.
        menuWidth = (SpriteBank.getFrameValue(languageIndex, 1) - SpriteBank.getFrameValue(languageIndex, 3)) + 4;
        if (menu.getTitleHeight() > menuWidth) {
            menuWidth = menu.getTitleHeight();
        }
        if (menuWidth < 0) {
            menuWidth = 0;
        }
        menu.setFlag(7, ((menuWidth - menu.getTitleHeight()) + 1) >> 1);
        menu.setFlag(11, 4);
        int offsetX = 0 + menu.getTitleHeight() + menu.getFlag(11);
        // Flag 13 is the screen height left below the title and the 4-pixel gap set in flag 11.
        menu.setFlag(13, GameState.getScreenHeight() - offsetX);
        menu.setFlag(14, 4);
        switch (screenId) {
        case 0:
            // Item 0 stays only when levels remain, some state is non-zero and
            // RMIDlet.carAvailable is set; moreGamesMode records 5 when it stays and 4 when it is
            // removed.
            if (GameState.progress < menuActions.length && ((GameState.state != 0 || GameState.resumeState != 0 || GameState.savedState != 0) && RMIDlet.carAvailable)) {
                moreGamesMode = 5;
            } else {
                menu.removeItem(0);
                moreGamesMode = 4;
            }
            // MoreGames_Impl is read from the application properties, ignoring case. "wap" needs a
            // non-blank MoreGames_WAP_URI or becomes "off"; "wapstatic" becomes "wap" with a URI
            // and "static" without; a missing or unknown value becomes "off".
            moreGamesType = GameLoop.midlet.getAppProperty("MoreGames_Impl");
            if (moreGamesType == null) {
                moreGamesType = "off";
            } else {
                moreGamesType = moreGamesType.toLowerCase();
                if (moreGamesType.equals("static") || moreGamesType.equals("wap") || moreGamesType.equals("wapstatic")) {
                    moreGamesUri = GameLoop.midlet.getAppProperty("MoreGames_WAP_URI");
                    if (moreGamesType.equals("wap") && (moreGamesUri == null || moreGamesUri.trim().equals(""))) {
                        moreGamesType = "off";
                    }
                    if (moreGamesType.equals("wapstatic")) {
                        if (moreGamesUri == null || moreGamesUri.trim().equals("")) {
                            moreGamesType = "static";
                        } else {
                            moreGamesType = "wap";
                        }
                    }
                } else {
                    moreGamesType = "off";
                }
            }
            if (moreGamesType.equals("off")) {
            }
            menu.setFocus(0);
            break;
        case 2:
            // Which entries are removed depends on mode: two at index 1 for mode 0, one at index 1
            // for mode 1, index 2 for mode 2. Item 0 is dropped when no game is active.
            switch (GameState.mode) {
            case 0:
                menu.removeItem(1);
                menu.removeItem(1);
                break;
            case 1:
                menu.removeItem(1);
                break;
            case 2:
                menu.removeItem(2);
                break;
            }
            if (!menuActive) {
                menu.removeItem(0);
            }
            menu.setFocus(0);
            break;
        case 4:
            if (!GameState.metricUnits) {
                ListItem unitLabel = menu.getItem(2);
                unitLabel.setText(SpriteBank.getString(50), unitLabel.layout.format);
            }
            ListItem soundLabel = menu.getItem(3);
            int soundTextId = 48;
            if (!MenuHandler.isSoundEnabled()) {
                soundTextId = 49;
            }
            soundLabel.setText(SpriteBank.getString(soundTextId), soundLabel.layout.format);
            if (!menuActive) {
                menu.getItem(0).enabled = false;
            }
            break;
        case 10:
            // Item 0 is replaced by string 59 formatted with the MIDlet-Version application
            // property.
            ListItem versionLabel = new ListItem(SpriteBank.formatString(59, new String[]{GameLoop.midlet.getAppProperty("MIDlet-Version")}), -1, menu);
            menu.removeItem(0);
            menu.insertItem(versionLabel, 0);
            break;
        case 11:
            // Unless the type is "static", item 0 becomes action 25 and is dropped; with "static"
            // item 1 goes instead.
            if (!moreGamesType.equals("static")) {
                menu.setAction(0, SpriteBank.getString(8), 25, -1, true);
                menu.removeItem(0);
                break;
            } else {
                menu.removeItem(1);
                break;
            }
        case 12:
            switch (GameState.mode) {
            case 1:
                menu.setTitle(SpriteBank.getString(32), -1);
                if (!GameState.allUnlocked) {
                    // Levels from progress onward are disabled unless all are unlocked; for
                    // example progress 3 disables items 3 to 11.
                    for (int i2 = GameState.progress; i2 < menuActions.length; i2++) {
                        menu.getItem(i2).enabled = false;
                    }
                    break;
                }
                break;
            case 2:
                menu.setTitle(SpriteBank.getString(31), -1);
                if (!GameState.allUnlocked) {
                    // In mode 2 item 0 stays enabled even at progress 0, since disabling starts no
                    // lower than 1.
                    int first = GameState.progress > 0 ? GameState.progress : 1;
                    for (int i3 = first; i3 < menuActions.length; i3++) {
                        menu.getItem(i3).enabled = false;
                    }
                    break;
                }
                break;
            }
            break;
        case 13:
            // Zero totals show "-" instead of a number.
            String bonusText = GameState.highScore > 0 ? "" + GameState.highScore : "-";
            menu.addItem(new ListItem(SpriteBank.getString(38) + ": " + bonusText, -1, menu));
            String checkpointText = GameState.totalPoints > 0 ? "" + GameState.totalPoints : "-";
            menu.addItem(new ListItem(SpriteBank.getString(39) + ": " + checkpointText, -1, menu));
            for (int i = 0; i < GameState.levelTimes.length; i++) {
                String timeText = "-";
                if (GameState.levelTimes[i] > 0) {
                    GameState.splitTime(GameState.levelTimes[i]);
                    // Each time part is zero-padded to two digits, so parts 1, 5 and 9 read
                    // "01:05:09"; unplayed levels show "-".
                    timeText = (GameState.timeParts[0] < 10 ? "0" : "") + GameState.timeParts[0] + ":"
                            + (GameState.timeParts[1] < 10 ? "0" : "") + GameState.timeParts[1] + ":"
                            + (GameState.timeParts[2] < 10 ? "0" : "") + GameState.timeParts[2];
                }
                // Rows are written as number, level name, "#", then the time.
                menu.addItem(new ListItem("" + (i + 1) + ". " + SpriteBank.getString(menuActions[i]) + "#" + timeText, -1, menu));
            }
            break;
        }
        if (screenId != 8) {
            menu.setText(null, 0);
            menu.setText(null, 1);
        }
    }

    /**
     * Paints the menu frame and picks the soft keys by the list's memorySlot. Nothing beyond the
     * clip is drawn until startup reaches stage 7 and loadState 5.
     */
    public void paintMenu(Graphics g, ScrollList body, int x, int y, int width, int height) {
        g.setClip(0, 0, 128, 128);
        int[] softKeys = new int[] { -1, -1 };
        if (stage < 7 || loadState < 5) {
            return;
        }
        int gap = 2;
        int frameX = 0;
        int frameY = 0;
        int rowReference = body.getViewHeight();
        int freeSpace = height - rowReference;
        if (freeSpace < 0) {
            freeSpace = 0;
        }
        g.setColor(10272511);
        g.drawLine(0, 0 + body.getTitleHeight(), 128, 0 + body.getTitleHeight());
        int listY = 0 + body.getTitleHeight() + body.getFlag(11) + (freeSpace >> 1) - (freeSpace > 0 ? 0 : gap);
        int lineHeight = rowReference + (freeSpace > 0 ? 0 : gap);
        // Slots 0, 2, 3, 4 and 12 are list menus with focus tracking; slots 1, 5, 6, 7, and 11
        // when the type is "wap", get keys 8 and 9; every other slot gets only right key 6.
        if (body.memorySlot != 0 && body.memorySlot != 12 && body.memorySlot != 4 && body.memorySlot != 2 && body.memorySlot != 3) {
            if (body.memorySlot == 6 || body.memorySlot == 7 || body.memorySlot == 5 || body.memorySlot == 1 || (body.memorySlot == 11 && moreGamesType.equals("wap"))) {
                softKeys[0] = 8;
                softKeys[1] = 9;
            } else {
                softKeys[0] = -1;
                softKeys[1] = 6;
            }
        } else {
            // animTime counts milliseconds since focus last moved, capped at 500; a negative sum,
            // as after a clock jump, is also set to 500.
            if (lastItemId != body.getFocusIndex()) {
                animTime = 0;
                lastItemId = body.getFocusIndex();
            } else if (animTime < 500) {
                animTime += (int) (System.currentTimeMillis() - lastFrameTime);
                if (animTime > 500 || animTime < 0) {
                    animTime = 500;
                }
            }
            lastFrameTime = System.currentTimeMillis();
            frameX += 64;
            if (body.memorySlot == 0) {
                SpriteBank.drawSprite(frameX, 0, languageIndex, g);
                softKeys[0] = 4;
                softKeys[1] = 5;
            } else {
                // The left key appears only when the focused item is enabled.
                if (body.getItem(lastItemId).enabled) {
                    softKeys[0] = 4;
                } else {
                    softKeys[0] = -1;
                }
                softKeys[1] = 6;
            }
        }
        g.setClip(0, 0, 128, 128);
        if (softKeys[0] != -1 || softKeys[1] != -1) {
            GameState.drawSoftKeys(g, false, false, softKeys[0], softKeys[1]);
        }
    }

    public void paintItem(Graphics g, ScrollList body, ListItem item, int x, int y, int w, int h) {
    }

    /**
     * Loads the six music banks once; initialized keeps later calls from loading them again.
     */
    private void playBackground() {
        if (initialized) {
            return;
        }
        initialized = true;
        SpriteBank.get(40);
        SpriteBank.get(45);
        SpriteBank.get(43);
        SpriteBank.get(44);
        SpriteBank.get(42);
        SpriteBank.get(41);
    }

    /**
     * Shows the given screen, or menu 46 when it is null. While paused, menu music 40 is only
     * remembered in pendingSound, for onCommand(3) to start on resume.
     */
    private void showPendingScreen(Widget screen) {
        if (soundEnabled) {
            pendingSound = -1;
            MenuHandler.playMusic(40, -1);
            lastSoundId = 40;
        } else {
            pendingSound = 40;
        }
        if (screen == null) {
            GameLoop.setScene(ScrollList.load(46), true);
        } else {
            GameLoop.setScene(screen, true);
        }
        screenMode = 2;
        suspended = false;
    }

    private void showLevel(int index) {
        // In state 1 the level is entered only once, until levelLoaded is cleared; in other states
        // the screen is rebuilt when dirty is set.
        if (GameState.state != 1) {
            if (GameState.dirty) {
                gameScreen.rebuild();
            }
        } else if (!levelLoaded) {
            gameScreen.enterLevel(index);
            levelLoaded = true;
        }
        int soundId = -1;
        if (soundEnabled) {
            if (GameState.state == 1) {
                // Every fourth level gets track 42, the rest 41; for example index 3 gives (3 + 1)
                // % 4 == 0, so 42.
                if ((index + 1) % 4 == 0) {
                    soundId = 42;
                } else {
                    soundId = 41;
                }
            } else if (GameState.state == 5) {
                if (GameState.outcome == 0) {
                    soundId = 44;
                } else {
                    soundId = 45;
                }
            } else {
                soundId = 43;
            }
            // Outside state 1 a track already playing is not restarted.
            if (soundId >= 0 && (GameState.state == 1 || lastSoundId != soundId)) {
                MenuHandler.playMusic(soundId, -1);
                lastSoundId = (short) soundId;
            }
        }
        // While suspended the screen is not shown; event 8 is posted instead.
        if (suspended) {
            GameLoop.postEvent(8, this);
            return;
        }
        GameLoop.setScene(gameScreen, true);
        GameState.ticks = 0;
        screenMode = 3;
    }

    /**
     * Loads the menu banks, including the text bank of the current language.
     */
    private void playTransition() {
        int[] mediaIds = new int[] { 36, 37, -30, 30, menuTextId };
        for (int i = 0; i < mediaIds.length; i++) {
            SpriteBank.get(mediaIds[i]);
        }
    }

    /**
     * Releases bank 38, every entry of resetCueIds and GameState's extra resources; the same ids
     * must be loaded again before the menu or a level uses them.
     */
    private void clearCues() {
        SpriteBank.release(38);
        int i2 = 0;
        while (i2 < resetCueIds.length) {
            SpriteBank.release(resetCueIds[i2]);
            i2++;
        }
        int i3 = 0;
        while (i3 < GameState.extraResources.length) {
            SpriteBank.release(GameState.extraResources[i3]);
            i3++;
        }
    }

    /**
     * Order matters: resources are released and GameState cleaned before the level and its cues
     * load, and GameState.begin runs last. gameScreen is created on first use and reused after
     * that.
     */
    private void startLevel(int index) {
        GameLoop.setScene(ProgressPanel.createProgress(-1), true);
        MenuHandler.stopMusic();
        resetCues();
        GameState.cleanup();
        if (gameScreen == null) {
            gameScreen = new GameState();
        }
        selectLevel(index);
        playLevelCues(index);
        if (GameState.state != 1) {
            SpriteBank.get(36);
            SpriteBank.get(38);
        }
        GameState.begin();
    }

    private void resetCues() {
        clearCues();
        SpriteBank.release(36);
        SpriteBank.release(37);
    }

    /**
     * level is always set, but data loads only in state 1, and not when the same level is already
     * loaded outside mode 2. For example replaying level 4 in mode 0 skips the reload.
     */
    private void selectLevel(int levelIndex) {
        GameState.level = levelIndex;
        if (lastLevel == levelIndex && GameState.mode != 2) {
            return;
        }
        if (GameState.state != 1) {
            return;
        }
        // levelIds is indexed by level and sceneIds by the theme that loadLevel sets.
        GameState.loadLevel(levelIds[levelIndex], levelIndex);
        GameState.loadTheme(sceneIds[GameState.theme]);
        lastLevel = levelIndex;
    }

    private void playLevelCues(int id) {
        int i;
        // Loads the resources each state needs: state 1 gets the variant and trail banks plus the
        // non-negative entries of cueIds; states 2 and 3 add bank 29 and then fall into the
        // default set; states 7 and 8 have their own sets.
        switch (GameState.state) {
        case 1:
            SpriteBank.get(levelCueIds[GameState.variant]);
            i = 0;
            while (i < cueIds.length) {
                if (cueIds[i] >= 0) {
                    SpriteBank.get(cueIds[i]);
                }
                i++;
            }
            SpriteBank.get(menuCueIds[GameState.trailType]);
            return;
        case 2:
        case 3:
            SpriteBank.get(29);
            // fall through
        default:
            SpriteBank.get(30);
            SpriteBank.get(-13);
            SpriteBank.get(-36);
            SpriteBank.get(28);
            break;
        case 7:
            SpriteBank.get(-35);
            SpriteBank.get(30);
            SpriteBank.get(-13);
            return;
        case 8:
            SpriteBank.get(30);
            SpriteBank.get(-29);
            return;
        }
    }
}
