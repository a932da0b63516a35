/*
 * Runs the startup sequence, the menu screens and the moves between menus and gameplay, requesting
 * and releasing SpriteBank resources as screens change. onCommand(1) performs startup on one
 * thread and waits on lock, while performAction handles the language choice (actions 2 and 3), the
 * sound choice (4 and 5) and the splash passes (6) on another, with the shared phase, step and
 * splashStep values passing control between them. Menu actions in performAction change GameState,
 * and those that enter play end in enter, which releases loaded resources and loads the level's,
 * then showGame, which picks the music and shows the game scene. buildMenu adjusts a list's items,
 * title and layout flags by screen type, and paint draws the menu background, rows with a fading
 * highlight and the soft keys once startup has finished. onCommand(2) and onCommand(3) save and
 * restore the current screen around a suspend.
 */
package unnamed;

import com.cydevan.rtool.mobile.RMIDlet;

import javax.microedition.lcdui.Graphics;

// =========================================================
// GameMidlet - Drives startup, menus and transitions into the game.
// Paints menu screens and the intro/loading sequence.
// Handles sound loading and level sound mapping.
// =========================================================
public class GameMidlet {

    // Sprite/menu IDs
    private static int langIndex = 0;
    /**
     * Sprite id of the language-specific menu resource, 51 when string 1 is "es" and 50 otherwise;
     * loadLanguage sets it together with langIndex (1 or 0), which paint and buildMenu use as a
     * sprite id.
     */
    private static int menuOffset = 50;
    private String language;
    /**
     * Set by buildMenu to 4 when the main menu drops its first item, and to 5 when it keeps it.
     */
    public static int menuGap = 5;

    // Singleton instance for global access
    public static GameMidlet instance;

    // Global state
    private static int headerIndex = -1;
    private static String[][] strings = null;

    // Loading phase state
    private static int phase = 1;
    /**
     * step tracks startup input: 4 after a language choice, 5 after a sound choice, 6 during the
     * splash and 7 once the splash ends; phase goes from 1 to 4 and then 5 as onCommand(1)
     * advances. The startup thread and the action handler both change these values.
     */
    private static int step = 1;
    /**
     * Monitor for the startup handshake: onCommand(1) waits on it first until step passes 4 and
     * then until step reaches 7, and actions 2 to 6 notify it.
     */
    private static Object lock = new Object();
    /**
     * After its increment in the transition it indexes the splash tables; a sound choice sets it
     * to 0 or -1, each pass adds one, and a value of 2 or more ends the splash.
     */
    private static int splashStep = -1;

    // Pending action and screen handling
    private boolean pendingBack = false;
    /**
     * False only from a suspend until the next showScreen; while it is false, neither showScreen
     * nor showGame starts music.
     */
    private boolean restoreMenu = true;
    public int pendingState = -1;
    /**
     * Scene saved by a suspend and shown again by resume; it stays null when the game scene was
     * showing.
     */
    private Widget pendingScreen = null;
    /**
     * 1 while loading or moving between screens, 2 once a menu is shown, 3 once the game scene is
     * shown; suspend and resume branch on it.
     */
    public int screenState = 1;

    // Paused/lock state
    public static boolean levelLoaded = false;
    /**
     * When false, buildMenu removes the first level-selection item and disables the first options
     * item, and action 24 goes straight to a new career instead of showing screen 86.
     */
    public static boolean careerSaved = false;
    public static boolean hasExit = false;

    // Game state
    public static GameState gameState = null;

    // Menu highlight animation
    public static int elapsed = 0;
    /**
     * elapsed counts milliseconds, capped at 500, since lastItemIndex became the focused row;
     * paint uses it to fade the highlight.
     */
    public static int lastItemIndex = 0;
    /**
     * Time of the previous menu paint; the next paint adds the difference to elapsed.
     */
    public static long lastTime = 0L;
    /**
     * Id of the music last started, or -1 after a stop or suspend, so that showGame starts the
     * right track again.
     */
    public static short lastMusic = -1;
    /**
     * String ids of the twelve level names for the scoreboard; the array length is also the level
     * count compared with GameState.progress.
     */
    public static final short[] levelIds = new short[]{
            13, 14, 15, 16, 17,
            18, 19, 20, 21, 22,
            23, 24
    };
    /**
     * Height of the title band, set by buildMenu to at least 24 and used by paint to place the
     * background, frame and panel.
     */
    public static int menuHeight;
    /**
     * After the main-menu pass of buildMenu this is "off", "static" or "wap"; action 25 falls back
     * to "static" if the request fails.
     */
    public static String moreGamesMode = null;
    public static String moreGamesUri = null;
    /**
     * Guards loadMusic so the music resources are requested once per instance.
     */
    private boolean musicLoaded = false;

    /**
     * Level data resource per level index 0 to 11, used by startLevel.
     */
    private static final int[] levelDataIds = new int[]{
            6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17
    };
    /**
     * Theme resource per GameState.theme value 0 to 8.
     */
    private static final int[] themeIds = new int[]{
            18, 19, 20, 21, 22, 23, 24, 25, 26
    };
    /**
     * Level last loaded in state 1; -1 forces the next startLevel to load again.
     */
    private static int lastLevel = -1;
    /**
     * Resources released by clearAll. The last entry copies menuOffset when the class is
     * initialized, and since menuOffset is declared earlier it holds 50 then; later changes to
     * menuOffset do not alter the array.
     */
    public static final int[] clearIds = new int[]{
            55, 54, 69, 32, 60, 31, 43, 44, 45, 67, 61, 62,
            63, 64, 65, 28, 29, 30, 36, 66, 35, 27, 57, 58,
            33, 68, 56, 59,
            menuOffset
    };
    /**
     * Trail resource per GameState.trailType value 0 to 5.
     */
    private static final short[] trailIds = new short[]{
            43, 44, 45, 46, 47, 48
    };
    /**
     * Resources requested for every level while playing.
     */
    private static final short[] raceIds = new short[]{
            55, 69, 65, 36, 66, 58, 35, 27, 60, 67, 54, 31
    };
    /**
     * Car resource per GameState.variant value 0 to 3.
     */
    private static final short[] carIds = new short[]{
            61, 62, 63, 64
    };

    /**
     * Publishes this object through the static instance field; a second construction would replace
     * it.
     */
    public GameMidlet() {
        instance = this;
    }

    private void loadLanguage() {
        SpriteBank.get(70);
        language = SpriteBank.getString(1);
        // The comparison ignores case, so "ES" or "Es" also selects the second language.
        if (language.toLowerCase().equals("es")) {
            menuOffset = 51;
            langIndex = 1;
        } else {
            menuOffset = 50;
            langIndex = 0;
        }
        // Only the matching menu resource is requested; the one for the other language is not
        // released here.
        SpriteBank.get(menuOffset);
    }

    /**
     * Handles lifecycle commands: 1 runs startup, 2 suspends, 3 resumes and 4 stops music and
     * saves.
     */
    public void onCommand(int command) {
        switch (command) {

            case 1:
                // Startup: load resources and run the intro sequence
                MenuHandler.setSoundEnabled(false);
                // Passed to SpriteBank.setHeaderIndex when a language is chosen.
                headerIndex = 0;
                GameLoop.postEvent(3, this);
                // Resource 52 is held for the whole startup and released once the first menu is
                // shown.
                SpriteBank.get(52);

                // Phase 4 tells actions 4 and 5 that this thread is ready for the splash sequence.
                // If the sound choice came first (step 5 or more), its sequence started at
                // splashStep -1 and stopped on an effect with no action, so action 6 is queued
                // here to continue it.
                synchronized (lock) {
                    phase = 4;
                    if (step >= 5) {
                        GameLoop.postEvent(6, this);
                    }
                }

                SpriteBank.get(53);
                // Makes this object the ScrollList painter, so paint and paintItem are the draw
                // hooks for lists.
                ScrollList.painter = this;

                GameState.reset();
                GameState.mode = 0;
                GameState.init();
                // Menu resources are loaded while the language and sound screens are up, before
                // the first wait.
                loadMenuResources();

                synchronized (lock) {
                    // Waits for a sound choice, which sets step to 5; a language choice leaves
                    // step at 4, so the loop keeps waiting. The condition is checked again after
                    // each wake, and an interrupt only resumes the wait.
                    while (step <= 4) {
                        try {
                            lock.wait();
                        } catch (InterruptedException ex) {
                        }
                    }
                }

                // Music is loaded only when sound was turned on at the choice; action 0 loads it
                // later if sound is switched on.
                if (MenuHandler.isSoundEnabled()) {
                    loadMusic();
                }

                synchronized (lock) {
                    // Phase 5 lets the last splash pass notify this thread; if step is already 7,
                    // the loop does not wait at all.
                    phase = 5;
                    while (step < 7) {
                        try {
                            lock.wait();
                        } catch (InterruptedException ex) {
                        }
                    }
                    // Shows menu 81, playing music 75 unless a suspend cleared restoreMenu.
                    showScreen(null);
                    SpriteBank.release(52);
                    loadMenuResources();
                }
                break;

            // Suspend: restoreMenu is cleared first, so the next showScreen starts no music.
            case 2:
                // Suspend: remember the current screen and pause music
                restoreMenu = false;
                lastMusic = -1;
                if (screenState == 1) {
                    // During a transition nothing is saved; pendingBack makes resume return at
                    // once and makes the next showGame queue event 8 instead of showing the game.
                    pendingBack = true;
                    return;
                }
                pendingBack = false;
                if (screenState == 3) {
                    // The game scene is not kept; resume queues event 8 for it instead.
                    pendingScreen = null;
                } else {
                    pendingScreen = GameLoop.getScene();
                }
                // The scene is cleared so that resume can tell nothing else has been shown since.
                GameLoop.setScene(null, false);
                MenuHandler.pauseMusic();
                break;

            case 3:
                // Resume: restore the remembered screen
                if (pendingBack) {
                    return;
                }
                if (screenState == 3) {
                    GameLoop.postEvent(8, this);
                } else if (GameLoop.getScene() == null) {
                    showScreen(pendingScreen);
                    pendingScreen = null;
                }
                break;

            case 4:
                // Stop music and save
                MenuHandler.stopMusic();
                GameState.save();
                break;
        }
    }

    /**
     * Carries out menu action codes. Several cases fall through to share work (24 into 20, 20 into
     * 21, 21 into the entry block), most return, and only 4, 5 and 6 reach the loading transition
     * after the switch.
     */
    public void performAction(int action, Object target) {
        ScrollList list = null;

        // The list is taken from a ScrollList target or a ListItem's owner and is null for
        // anything else; action 9 reads its focus without a null check, so it needs one of those
        // targets.
        if (target instanceof ScrollList) {
            list = (ScrollList) target;
        } else if (target instanceof ListItem) {
            list = ((ListItem) target).owner;
        }

        switch (action) {

            case 0:
                // Toggle sound
                MenuHandler.setSoundEnabled(!MenuHandler.isSoundEnabled());
                if (list != null) {
                    // Item 3 is the sound row; string 48 shows on and 49 off.
                    ListItem item = list.getItem(3);
                    item.setText(SpriteBank.getString(MenuHandler.isSoundEnabled() ? 48 : 49), item.layout.format);
                }
                if (MenuHandler.isSoundEnabled()) {
                    // Sound turned on
                    GameLoop.setScene(ProgressPanel.createProgress(-1), true);
                    loadMusic();
                    MenuHandler.playMusic(75, -1);
                    lastMusic = 75;
                    GameLoop.setScene(list, true);
                }
                return;

            // Language choice: header index and language are set, then resources 71 and 72 are
            // released and requested again so they reload for the new language.
            case 2:
            case 3:
                // Reload language-dependent resources
                GameLoop.setScene(ProgressPanel.createProgress(-1), true);
                SpriteBank.setHeaderIndex(headerIndex);
                loadLanguage();
                SpriteBank.release(71);
                SpriteBank.get(71);
                SpriteBank.release(72);
                SpriteBank.get(72);
                // Marks the game scene for a rebuild in showGame.
                if (gameState != null) {
                    gameState.dirty = true;
                }
                // Phase 5 means startup has finished, so this was a change from the menus and list
                // 85 opens; otherwise startup is still waiting and list 89 follows.
                if (phase == 5) {
                    GameLoop.setScene(ScrollList.load(85), true);
                } else {
                    synchronized (lock) {
                        step = 3;
                        lock.notify();
                        step = 4;
                        GameLoop.setScene(ScrollList.load(89), true);
                    }
                }
                return;

            case 4:
                // Sound on chosen during startup
                synchronized (lock) {
                    MenuHandler.setSoundEnabled(true);
                    step = 5;
                    lock.notify();
                    // splashStep is 0 when startup has already reached phase 4, so the transition
                    // below starts the splash at once. Otherwise it is -1 and onCommand(1) resumes
                    // the sequence with action 6. The break leaves the switch for the loading
                    // transition.
                    splashStep = (phase == 4) ? 0 : -1;
                    break;
                }

            case 5:
                // Sound off chosen during startup
                synchronized (lock) {
                    MenuHandler.setSoundEnabled(false);
                    step = 5;
                    lock.notify();
                    splashStep = (phase == 4) ? 0 : -1;
                    break;
                }

            // Only continues the splash transition after the switch.
            case 6:
                break;

            case 7:
                // Exit
                if (!GameLoop.paintOnly) {
                    // A first request while the ad view is ready only shows the exit screen (paintOnly),
                    // whose keys then exit. When not ready, the canvas is handed to the ad view.
                    if (RMIDlet.gameView.isReady()) {
                        GameLoop.paintOnly = true;
                        return;
                    }
                    GameLoop.busy = true;
                    RMIDlet.gameView.canvas = GameLoop.gameCanvas;
                    return;
                }
                // A second exit request, made after paintOnly was set, shuts the game down.
                GameLoop.shutdown();
                return;

            // Returns to the main menu: music is stopped and lastMusic cleared, all game resources
            // are released and menu resources requested before menu 81 is shown.
            case 8:
                // Leave the game and return to the main menu
                screenState = 1;
                GameLoop.setScene(ProgressPanel.createProgress(-1), true);
                lastMusic = -1;
                MenuHandler.stopMusic();
                clearAll();
                loadMenuResources();
                showScreen(null);
                return;

            // Without a saved career, or with progress at 12 or more, the action falls through
            // into a fresh career.
            case 24:
                // New game; show screen 86 first while saved progress exists
                if (careerSaved && GameState.progress < levelIds.length) {
                    GameLoop.setScene(ScrollList.load(86), true);
                    return;
                }

            // Fresh career: session and save are wiped, record "G" is written and saved, then
            // control falls into 21 and the entry block.
            case 20:
                GameState.mode = 0;
                GameState.resetSession();
                lastLevel = -1;
                GameState.clearSave();
                GameState.saveRecord("G", true);
                GameState.save();
                careerSaved = false;

            // Reaches the entry block after the reset.
            case 21:
                GameState.reset();

            // Picks the level and state for entry: actions 20 and 24 start at progress in state 3;
            // 9 uses the focused row in state 2, or 3 in mode 2; 12 and 21 reuse a stored level.
            case 9:
            case 12:
                // Enter the game at the chosen level
                screenState = 1;
                int level;
                if (action != 20 && action != 24) {
                    if (action != 12 && action != 21) {
                        level = list.getFocusIndex();
                        if (GameState.mode != 2) {
                            GameState.state = 2;
                        } else {
                            GameState.state = 3;
                        }
                    } else {
                        level = GameState.level;
                        if (action == 21) {
                            level = GameState.progress;
                        }
                        // && binds tighter than ||, so the reset runs when action 21 comes in a
                        // mode other than 0, or whenever state is 0. For example, action 12 with
                        // state 0 also forces mode 0.
                        if (action == 21 && GameState.mode != 0 || GameState.state == 0) {
                            GameState.mode = 0;
                            levelLoaded = false;
                            GameState.dirty = true;
                            // With progress 12 the state becomes 7; with progress 4 and a
                            // non-empty cutscenes[4] it becomes 6; otherwise 2.
                            if (GameState.progress >= levelIds.length) {
                                GameState.state = 7;
                            } else if (GameState.cutscenes[GameState.progress].length > 0) {
                                GameState.state = 6;
                            } else {
                                GameState.state = 2;
                            }
                        }
                    }
                } else {
                    levelLoaded = false;
                    GameState.state = 3;
                    level = GameState.progress;
                }
                // enter loads the resources for the chosen state, then showGame shows the scene.
                enter(level);
                showGame(level);
                return;

            // Deletes progress: the save is cleared, everything reset, record "G" written and all
            // three state values zeroed before list 85 is shown.
            case 11:
                // Delete saved progress
                GameLoop.setScene(ProgressPanel.createProgress(-1), true);
                GameState.clearSave();
                GameState.resetAll();
                GameState.saveRecord("G", true);
                careerSaved = false;
                GameState.state = 0;
                GameState.savedState = 0;
                GameState.resumeState = 0;
                GameLoop.setScene(ScrollList.load(85), true);
                return;

            case 13:
            case 26:
                GameLoop.setScene(ProgressPanel.createProgress(-1), true);
                // Action 13 opens list 90 and action 26 opens list 91.
                GameLoop.setScene(ScrollList.load(action == 13 ? 90 : 91), true);
                return;

            case 15:
                // Skip level / Continue
                boolean loadGame = GameState.resumeState == 1
                        || GameState.savedState == 1
                        || GameState.savedState == 7
                        || GameState.resumeState == 7
                        || GameState.savedState == 2
                        || GameState.resumeState == 2
                        || GameState.savedState == 3
                        || GameState.resumeState == 3
                        || GameState.savedState == 8
                        || GameState.resumeState == 8;

                screenState = 1;
                GameLoop.setScene(ProgressPanel.createProgress(-1), true);
                if (loadGame) {
                    lastMusic = -1;
                    MenuHandler.stopMusic();
                }
                if (loadGame) {
                    clearAll();
                }
                // resumeState is restored before enter, so startLevel and loadLevelResources see
                // the resumed state.
                GameState.state = GameState.resumeState;
                if (loadGame) {
                    enter(GameState.level);
                }
                showGame(GameState.level);
                return;

            case 17:
                // Toggle option and save
                GameState.metricUnits = !GameState.metricUnits;
                if (list != null) {
                    // Item 2 is the units row; string 51 shows metric and 50 the other choice.
                    ListItem item = list.getItem(2);
                    item.setText(SpriteBank.getString(GameState.metricUnits ? 51 : 50), item.layout.format);
                }
                // careerSaved is put back after the save, so saving here leaves it unchanged.
                boolean keptCareerSaved = careerSaved;
                GameState.save();
                careerSaved = keptCareerSaved;
                return;

            case 18:
                // Open the level list in mode 2
                GameState.marks[0] = -1;
                GameState.marks[1] = -1;
                levelLoaded = false;
                GameState.dirty = true;
                GameState.state = 0;
                GameState.resetSession();
                GameState.mode = 2;
                GameLoop.setScene(ScrollList.load(93), true);
                return;

            case 19:
                // Open the level list in mode 1
                GameState.reset();
                // Mode is set after the reset so that the level list opens in mode 1.
                GameState.mode = 1;
                levelLoaded = false;
                GameState.dirty = true;
                GameState.state = 0;
                GameState.resetSession();
                GameLoop.setScene(ScrollList.load(93), true);
                return;

            case 22:
                GameLoop.setScene(ProgressPanel.createProgress(-1), true);
                // careerSaved is kept across the stats reset and save, as in case 17.
                keptCareerSaved = careerSaved;
                // Resets the statistics and saves them.
                GameState.resetStats();
                GameState.save();
                careerSaved = keptCareerSaved;
                GameLoop.setScene(ScrollList.load(85), true);
                return;

            case 23:
                // Returns to mode 0 with a fresh session before list 83 opens.
                GameState.mode = 0;
                GameState.resetSession();
                GameLoop.setScene(ScrollList.load(83), true);
                return;

            case 25:
                // Open more games URL
                try {
                    GameLoop.setInputMode(true);
                    // MIDlet.platformRequest asks the device to open the URI, and the game shuts
                    // down after the request.
                    GameLoop.midlet.platformRequest(moreGamesUri);
                    GameLoop.shutdown();
                    return;
                } catch (Exception ex) {
                    System.out.println("AppMain.performAction() MORE_GAMES: connection not found");
                    // After a failure the mode becomes "static", so list 92 and later menus use
                    // the static more-games screen.
                    moreGamesMode = "static";
                    GameLoop.setScene(ScrollList.load(92), true);
                    return;
                }

            case 27:
                GameState.save();
                return;

            // Codes without a case, 1 among them, are ignored.
            default:
                return;
        }

        // Loading transition (cases 4, 5, 6)
        if (splashStep < 2) {
            // Only actions 4, 5 and 6 reach this point, since every other case returns. From
            // splashStep 0, the first pass shows splash 118 for 3000 ms and the second shows the
            // langIndex image for 4000 ms, each ending with action 6; the third pass ends the
            // sequence. From -1, the first pass shows effect -1 with no action and waits for
            // onCommand(1) to queue action 6.
            step = 6;
            // Step 6 keeps onCommand(1) in its second wait until the final pass sets step 7.
            splashStep++;
            int[] iconIds = new int[]{-1, 118, langIndex};
            // These arrays are indexed by splashStep 0, 1 and 2. 16777215 is 0xFFFFFF.
            int[] colors = new int[]{16777215, 0, 0};
            int[] delays = new int[]{0, 3000, 4000};
            ProgressPanel effect;

            // Index 1 uses the icon-and-colour panel; indexes 0 and 2 use the full progress panel.
            if (splashStep == 1) {
                effect = ProgressPanel.createIconColor(iconIds[splashStep], colors[splashStep]);
            } else {
                effect = ProgressPanel.createFullProgress(iconIds[splashStep], colors[splashStep]);
            }

            // The panel at index 0 gets no timer or callback, so the splash waits there until
            // action 6 is queued.
            if (splashStep > 0) {
                effect.setCallbackId(6);
                effect.startProgress(delays[splashStep]);
            }
            GameLoop.setScene(effect, true);
        } else {
            // The showing panel's callback is cleared so it queues no further action 6.
            if (GameLoop.getScene() instanceof ProgressPanel) {
                ((ProgressPanel) GameLoop.getScene()).setCallbackId(-1);
            }
            synchronized (lock) {
                step = 7;
                // The notify is skipped before phase 5; onCommand(1) then sees step 7 when it
                // reaches its loop and does not wait.
                if (phase == 5) {
                    lock.notify();
                }
            }
        }
    }

    /**
     * Prepares a list for a screen type: actions stay on only for types 8 and 3, layout flags come
     * from the title height, and type-specific items are removed, disabled, relabelled or added.
     */
    public void buildMenu(ScrollList list, int screenType) {
        if (screenType != 8 && screenType != 3) {
            list.setActionsEnabled(false);
        }
        if (screenType == 0) {
            list.setTitle(" ", -1);
        }

        // The logo's height comes from two frame values of the langIndex sprite plus 4; menuHeight
        // is the larger of that and the list title height, but never under 24.
        int titleHeight = SpriteBank.getFrameValue(langIndex, 1) - SpriteBank.getFrameValue(langIndex, 3) + 4;
        menuHeight = titleHeight;
        if (list.getTitleHeight() > menuHeight) {
            menuHeight = list.getTitleHeight();
        }
        if (menuHeight < 24) {
            menuHeight = 24;
        }

        // Centres the title in the band: with menuHeight 30 and title height 20, (30 - 20 + 1) >>
        // 1 gives 5.
        list.setFlag(7, (menuHeight - list.getTitleHeight() + 1) >> 1);
        list.setFlag(11, 7);
        int headerSize = list.getTitleHeight() + list.getFlag(11);
        // Flag 13 is the space left under the header: with title height 20, flag 11 at 7 and
        // screen height 320, it is 293.
        list.setFlag(13, GameState.getScreenHeight() - headerSize);
        list.setFlag(14, 4);

        ListItem timeItem;
        switch (screenType) {

            case 0:
                // Main menu
                if (gameState.progress >= levelIds.length || (GameState.state == 0 && GameState.resumeState == 0 && GameState.savedState == 0)) {
                    list.removeItem(0);
                    menuGap = 4;
                } else {
                    menuGap = 5;
                }

                // The property is lower-cased and must be static, wap or wapstatic, else "off".
                // wap needs a non-blank URI or becomes "off", and wapstatic becomes "wap" with a
                // URI or "static" without one.
                moreGamesMode = GameLoop.midlet.getAppProperty("MoreGames_Impl");
                if (moreGamesMode == null) {
                    moreGamesMode = "off";
                } else {
                    moreGamesMode = moreGamesMode.toLowerCase();
                    if (!moreGamesMode.equals("static") && !moreGamesMode.equals("wap") && !moreGamesMode.equals("wapstatic")) {
                        moreGamesMode = "off";
                    } else {
                        moreGamesUri = GameLoop.midlet.getAppProperty("MoreGames_WAP_URI");
                        if (moreGamesMode.equals("wap") && (moreGamesUri == null || moreGamesUri.trim().equals(""))) {
                            moreGamesMode = "off";
                        }
                        if (moreGamesMode.equals("wapstatic")) {
                            if (moreGamesUri == null || moreGamesUri.trim().equals("")) {
                                moreGamesMode = "static";
                            } else {
                                moreGamesMode = "wap";
                            }
                        }
                    }
                }
                list.setFocus(0);
                break;

            case 2:
                // Level selection screen
                switch (GameState.mode) {
                    case 0:
                        list.removeItem(1);
                        list.removeItem(1);
                        break;
                    case 1:
                        list.removeItem(1);
                        break;
                    case 2:
                        list.removeItem(2);
                        break;
                }
                if (!careerSaved) {
                    list.removeItem(0);
                }
                list.setFocus(0);
                break;

            case 4:
                // Options screen
                if (!GameState.metricUnits) {
                    timeItem = list.getItem(2);
                    timeItem.setText(SpriteBank.getString(50), timeItem.layout.format);
                }
                timeItem = list.getItem(3);
                timeItem.setText(SpriteBank.getString(MenuHandler.isSoundEnabled() ? 48 : 49), timeItem.layout.format);
                // Item 0 stays in the list but is disabled unless careerSaved is set.
                if (!careerSaved) {
                    list.getItem(0).enabled = false;
                }
                break;

            case 10:
                // Version line replaces the first item
                ListItem versionItem = new ListItem(SpriteBank.formatString(59,
                        new String[]{GameLoop.midlet.getAppProperty("MIDlet-Version")}), -1, list);
                list.removeItem(0);
                list.insertItem(versionItem, 0);
                break;

            case 11:
                // More games screen
                if (!moreGamesMode.equals("static")) {
                    list.setAction(0, SpriteBank.getString(8), 25, -1, true);
                    list.removeItem(0);
                    break;
                }
                list.removeItem(1);
                break;

            case 12:
                // Level list (unlocked)
                switch (GameState.mode) {
                    case 1:
                        list.setTitle(SpriteBank.getString(32), -1);
                        if (!GameState.allUnlocked) {
                            for (int i = gameState.progress; i < levelIds.length; i++) {
                                list.getItem(i).enabled = false;
                            }
                        }
                        break;
                    case 2:
                        list.setTitle(SpriteBank.getString(31), -1);
                        if (!GameState.allUnlocked) {
                            int startLevel = gameState.progress > 0 ? gameState.progress : 1;
                            for (int i = startLevel; i < levelIds.length; i++) {
                                list.getItem(i).enabled = false;
                            }
                        }
                        break;
                }
                break;

            case 13:
                // Hall of fame (scoreboard) screen
                list.addItem(new ListItem(SpriteBank.getString(38)
                        + ": "
                        + (GameState.highScore > 0 ? "" + GameState.highScore : "-"), -1, list));
                list.addItem(new ListItem(SpriteBank.getString(39)
                        + ": "
                        + (GameState.totalPoints > 0 ? "" + GameState.totalPoints : "-"), -1, list));

                for (int i = 0; i < GameState.levelTimes.length; i++) {
                    String timeStr;
                    if (GameState.levelTimes[i] > 0) {
                        // splitTime fills timeParts, and each part is padded to two digits, so
                        // parts 1, 5 and 30 give "01:05:30"; times of zero or less show "-".
                        GameState.splitTime(GameState.levelTimes[i]);
                        timeStr = (GameState.timeParts[0] < 10 ? "0" : "")
                                + GameState.timeParts[0] + ":"
                                + (GameState.timeParts[1] < 10 ? "0" : "")
                                + GameState.timeParts[1] + ":"
                                + (GameState.timeParts[2] < 10 ? "0" : "")
                                + GameState.timeParts[2];
                    } else {
                        timeStr = "-";
                    }
                    // Rows read like "3. name#time" with the level name from levelIds, so
                    // levelTimes may not be longer than levelIds.
                    list.addItem(new ListItem("" + (i + 1) + ". "
                            + SpriteBank.getString(levelIds[i]) + "#" + timeStr, -1, list));
                }
                break;

            default:
                break;
        }

        // Text slots 0 and 1 are cleared for every screen type except 8.
        if (screenType != 8) {
            list.setText(null, 0);
            list.setText(null, 1);
        }
    }

    /**
     * Draws a menu screen once startup is done: the background, then either the framed menu rows
     * with a fading highlight or a text panel, and finally the soft keys chosen for the screen.
     */
    public void paint(Graphics g, ScrollList list, int x, int y,
                      int width, int height) {
        // The clip is fixed at 240 by 320 whatever x, y, width and height are passed.
        g.setClip(0, 0, 240, 320);
        int[] commands = new int[]{-1, -1};

        // Nothing is drawn until the splash has ended and startup has reached phase 5.
        if (step < 7 || phase < 5) {
            return;
        }

        // Layout constants
        int shadowOffset = 5;
        int bgX = 0;
        int contentHeight = list.getContentHeight();
        int viewHeight = list.getViewHeight();
        int scrollY = list.getScrollOffset();
        // extra is the unused height below the list, at least 0; half of it centres the rows.
        int extra = height - viewHeight;
        if (extra < 0) {
            extra = 0;
        }

        // Draw background
        SpriteBank.drawSprite(bgX + 32, menuHeight - 24, 673, g);

        int holderY = list.getTitleHeight() + list.getFlag(11);
        // Without spare height the holder starts shadowOffset higher and is that much taller, so
        // the row shadows are not clipped.
        int offsetY = holderY + (extra >> 1) - (extra > 0 ? 0 : shadowOffset);
        int holderHeight = viewHeight + (extra > 0 ? 0 : shadowOffset);

        // Memory slots 0, 12, 4, 2 and 3 are drawn as menus; every other slot gets the text panel.
        if (list.memorySlot == 0 || list.memorySlot == 12 || list.memorySlot == 4
                || list.memorySlot == 2 || list.memorySlot == 3) {

            // Track selection for highlight
            if (lastItemIndex != list.getFocusIndex()) {
                elapsed = 0;
                lastItemIndex = list.getFocusIndex();
            } else if (elapsed < 500) {
                elapsed += (int) (System.currentTimeMillis() - lastTime);
                if (elapsed > 500 || elapsed < 0) {
                    elapsed = 500;
                }
            }
            lastTime = System.currentTimeMillis();

            // Draw title logo
            bgX += 120;
            // Only the main menu draws the language logo and gets soft keys 4 and 5; other menus
            // offer 4 only while the focused row is enabled, and always 6.
            if (list.memorySlot == 0) {
                SpriteBank.drawSprite(bgX, 0, langIndex, g);
                commands[0] = 4;
                commands[1] = 5;
            } else {
                if (list.getItem(lastItemIndex).enabled) {
                    commands[0] = 4;
                } else {
                    commands[0] = -1;
                }
                commands[1] = 6;
            }

            // Draw main frame
            SpriteBank.drawSprite(bgX, menuHeight, 670, g);
            int maxItemWidth = 0;
            ListItem item = null;
            for (int i = 0; i < list.itemCount(); i++) {
                item = list.getItem(i);
                if (item.layout.width > maxItemWidth) {
                    maxItemWidth = item.layout.width;
                }
            }
            // The frame is 10 wider than the widest row, at most 240, and centred: a widest row of
            // 150 gives 160 and rowX (240 - 160) >> 1 = 40.
            maxItemWidth += 10;
            if (maxItemWidth > 240) {
                maxItemWidth = 240;
            }

            // When there is spare height, the extra shadow room is added at the top while scrolled
            // to the start and at the bottom while scrolled to the end.
            if (extra > 0) {
                if (scrollY == 0) {
                    offsetY -= shadowOffset;
                    holderHeight += shadowOffset;
                } else if (scrollY == contentHeight - viewHeight) {
                    holderHeight += shadowOffset;
                }
            }

            // Draw scrollable list with highlight
            g.setClip(0, offsetY, 240, holderHeight);
            int rowX = (240 - maxItemWidth) >> 1;
            // Rows start at the holder, moved up by the scroll offset and down by half the spare
            // height; each row takes its height plus 4.
            int itemY = holderY - scrollY + (extra >> 1) - 2;

            for (int i = 0; i < list.itemCount(); i++) {
                item = list.getItem(i);
                // The highlight is drawn only when the row is both the tracked index and the
                // list's focused item.
                if (i == lastItemIndex && item == list.getFocusedItem()) {
                    // Highlighted item
                    GameState.drawBox(rowX, itemY, maxItemWidth, item.getHeight() + 4, (byte) 3, true, 100, 1976898, false, GameState.boxStyle, g);
                    // The middle layer goes from 100 to 0 as elapsed goes from 0 to 500; at
                    // elapsed 250 it is (250 * 100) / 500 = 50.
                    GameState.drawBox(rowX, itemY, maxItemWidth, item.getHeight() + 4, (byte) 3, false, ((500 - elapsed) * 100) / 500, 1976898, false, GameState.boxStyle, g);
                    GameState.drawBox(rowX, itemY, maxItemWidth, item.getHeight() + 4, (byte) 28, false, 100, 1976898, false, GameState.boxStyle, g);
                } else {
                    // Normal background
                    GameState.drawBox(rowX, itemY, maxItemWidth, item.getHeight() + 4, (byte) 31, false, 100, 1976898, false, GameState.boxStyle, g);
                }
                itemY += item.getHeight() + 4;
            }
        } else {
            // Text screens: choose soft keys and draw the panel below the title
            if (list.memorySlot != 6 && list.memorySlot != 7 && list.memorySlot != 5 && list.memorySlot != 1
                    && (list.memorySlot != 11 || !moreGamesMode.equals("wap"))) {
                commands[0] = -1;
                commands[1] = 6;
            } else {
                commands[0] = 8;
                commands[1] = 9;
            }
            // The panel fills from just under the title band to the bottom of the screen.
            GameState.drawPanel(0, menuHeight + 1, 240, GameState.getScreenHeight() - (menuHeight + 1), g);
        }

        // The full clip is restored before the soft keys are drawn.
        g.setClip(0, 0, 240, 320);
        if (commands[0] != -1 || commands[1] != -1) {
            GameState.drawSoftKeys(g, false, false, commands[0], commands[1]);
        }
    }

    /**
     * Left empty; paint draws every row itself.
     */
    public void paintItem(Graphics g, ScrollList list, ListItem item, int x, int y, int width, int height) {
    }

    /**
     * Requests the six music resources on the first call only.
     */
    private void loadMusic() {
        if (musicLoaded) return;
        musicLoaded = true;
        SpriteBank.get(75);
        SpriteBank.get(80);
        SpriteBank.get(78);
        SpriteBank.get(79);
        SpriteBank.get(77);
        SpriteBank.get(76);
    }

    /**
     * Shows the given screen, or menu 81 when it is null, and clears the suspend markers; music 75
     * starts only when no suspend has cleared restoreMenu.
     */
    private void showScreen(Widget screen) {
        if (restoreMenu) {
            MenuHandler.playMusic(75, -1);
            lastMusic = 75;
        }
        if (screen == null) {
            GameLoop.setScene(ScrollList.load(81), true);
        } else {
            GameLoop.setScene(screen, true);
        }
        restoreMenu = true;
        screenState = 2;
        pendingBack = false;
    }

    /**
     * Loads or rebuilds the game scene, chooses the music and either shows the scene or queues
     * event 8 when a suspend came during the transition.
     */
    private void showGame(int level) {
        // In state 1 the level is entered once and is not entered again until a start action
        // clears levelLoaded.
        if (GameState.state == 1) {
            if (!levelLoaded) {
                gameState.enterLevel(level);
                levelLoaded = true;
            }
        } else if (gameState.dirty) {
            gameState.rebuild();
        }

        // Music 76 plays while playing and 77 on every fourth level; state 5 gives 79 when outcome
        // is 0 and 80 otherwise, and any other state gives 78.
        int musicId = -1;
        if (restoreMenu) {
            if (GameState.state == 1) {
                // Levels 3, 7 and 11 give (level + 1) % 4 == 0 and take music 77.
                if ((level + 1) % 4 == 0) {
                    musicId = 77;
                } else {
                    musicId = 76;
                }
            } else if (GameState.state == 5) {
                if (GameState.outcome == 0) {
                    musicId = 79;
                } else {
                    musicId = 80;
                }
            } else {
                musicId = 78;
            }
            // While playing, the track restarts on each call; in other states it starts only when
            // it differs from lastMusic.
            if (musicId >= 0 && (GameState.state == 1 || lastMusic != musicId)) {
                MenuHandler.playMusic(musicId, -1);
                lastMusic = (short) musicId;
            }
        }

        if (pendingBack) {
            GameLoop.postEvent(8, this);
        } else {
            GameLoop.setScene(gameState, true);
            // Game ticks restart from 0 each time the game scene is shown.
            GameState.ticks = 0;
            screenState = 3;
        }
    }

    /**
     * Requests the menu resources, including the language menu resource chosen by menuOffset.
     */
    private void loadMenuResources() {
        SpriteBank.get(71);
        SpriteBank.get(72);
        SpriteBank.get(59);
        SpriteBank.get(58);
        SpriteBank.get(menuOffset);
    }

    /**
     * Same as clearAll, but the text resources 71 and 72 are released as well.
     */
    private void clearAllAndTexts() {
        clearAll();
        SpriteBank.release(71);
        SpriteBank.release(72);
    }

    private void startLevel(int level) {
        GameState.level = level;
        // The same level is not reloaded outside mode 2, and loading happens only in state 1.
        // level must be 0 to 11 for levelDataIds, and GameState.theme 0 to 8 for themeIds.
        if (lastLevel == level && GameState.mode != 2) {
            return;
        }
        if (GameState.state == 1) {
            GameState.loadLevel(levelDataIds[level], level);
            GameState.loadTheme(themeIds[GameState.theme]);
            lastLevel = level;
        }
    }

    /**
     * Requests the resources for the current state: the car, trail, race set and a level-group
     * resource while playing, and smaller sets for the other states.
     */
    private void loadLevelResources(int level) {
        switch (GameState.state) {
            case 1: // Playing
                SpriteBank.get(33);
                SpriteBank.get(carIds[GameState.variant]);
                for (int i = 0; i < raceIds.length; i++) {
                    if (raceIds[i] >= 0) {
                        SpriteBank.get(raceIds[i]);
                    }
                }
                SpriteBank.get(trailIds[GameState.trailType]);
                // Levels 3, 7 and 11 take resource 32; the rest take 28 below 4, 29 below 8 and 30
                // otherwise.
                if (level == 3 || level == 7 || level == 11) {
                    SpriteBank.get(32);
                } else if (level < 4) {
                    SpriteBank.get(28);
                } else if (level < 8) {
                    SpriteBank.get(29);
                } else {
                    SpriteBank.get(30);
                }
                break;

            // States 2 and 3 add resource 57 and fall through to the default set.
            case 2:
            case 3:
                SpriteBank.get(57);
            default:
                SpriteBank.get(58);
                SpriteBank.get(33);
                SpriteBank.get(69);
                break;

            // The default label sits in the middle of the switch, but cases 7 and 8 are still
            // matched by their values.
            case 7:
                SpriteBank.get(68);
                SpriteBank.get(58);
                SpriteBank.get(33);
                break;

            case 8:
                SpriteBank.get(58);
                SpriteBank.get(56);
                break;
        }
    }

    /**
     * Releases the level resources 74 and 73, every id in clearIds and the ids
     * GameState.extraResources lists.
     */
    private void clearAll() {
        SpriteBank.release(74);
        SpriteBank.release(73);
        for (int i = 0; i < clearIds.length; i++) {
            SpriteBank.release(clearIds[i]);
        }
        for (int i = 0; i < GameState.extraResources.length; i++) {
            SpriteBank.release(GameState.extraResources[i]);
        }
    }

    /**
     * Shows a progress scene, stops music and releases all game and text resources before the
     * level's are requested, so both sets are not held at once. The game scene is created on first
     * use, the level and state resources are loaded, and GameState.begin runs last.
     */
    private void enter(int level) {
        GameLoop.setScene(ProgressPanel.createProgress(-1), true);
        MenuHandler.stopMusic();
        clearAllAndTexts();
        GameState.cleanup();
        if (gameState == null) {
            gameState = new GameState();
        }
        startLevel(level);
        loadLevelResources(level);
        if (GameState.state != 1) {
            SpriteBank.get(71);
            SpriteBank.get(73);
        } else {
            // While playing, resource 74 is loaded; other states load the text resource 71 and
            // resource 73.
            SpriteBank.get(74);
        }
        GameState.begin();
    }
}
