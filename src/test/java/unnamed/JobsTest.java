/*
 * Drives each job through the same key presses or actions a player would use and checks the
 * screens and state that follow. The tests share one running game, so each one first returns to
 * the main menu or a pre-race screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cydevan.rtool.mobile.RMIDlet;

/** One test a job, started as a player starts it. */
public class JobsTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void startAsksForSoundAndEndsOnTheMainMenu() {
        // Game.start answered the sound question with no.
        assertFalse(MenuHandler.isSoundEnabled());
        assertEquals(0, Game.mainMenu().memorySlot);
    }

    @Test
    public void aNewGameOverACareerAsksFirst() {
        Game.mainMenu();
        GameMidlet.careerSaved = true;
        GameState.progress = 2;
        // With a saved career, a new game first shows confirmation menu 86; its left soft key
        // starts over at level 0 with progress 0.
        Game.act(24, null);
        Game.menu(86);
        Game.press(-6);
        Game.screen(3);
        assertEquals(0, GameState.progress);
        assertEquals(0, GameState.level);
    }

    @Test
    public void continueReturnsToTheRaceLeft() {
        Game.preRace(0, 0);
        Game.press(-5);
        Game.screen(1);
        Game.sleep(500);
        // The right soft key opens the in-game menu; key -2 moves the focus to the row that quits
        // to the main menu.
        Game.press(-7);
        Game.press(-2);
        Game.press(-5);
        ScrollList main = Game.menu(81);
        int time = GameState.raceTime;
        // Once a race has been left, the main menu's first row is continue (action 15).
        assertEquals(15, main.getItem(0).actionId);
        Game.press(-5);
        Game.screen(1);
        Game.sleep(300);
        assertTrue(GameState.raceTime > time);
        // The race time resumes from where it stopped, gaining under 2000 on the way back.
        assertTrue(GameState.raceTime < time + 2000);
    }

    @Test
    public void theLevelListsFollowTheModeAndPickALevel() {
        Game.mainMenu();
        GameState.progress = 2;
        GameState.save();
        Game.act(19, null);
        ScrollList singles = Game.menu(93);
        // Action 19 opens level list 93 in mode 1; with progress 2, row 2 is disabled.
        assertEquals(1, GameState.mode);
        assertFalse(singles.getItem(2).enabled);
        Game.press(-2);
        Game.press(-5);
        Game.screen(2);
        assertEquals(1, GameState.level);

        Game.mainMenu();
        // Action 18 opens the same list in mode 2, which enters at state 3.
        Game.act(18, null);
        // the list comes back with the row picked before
        assertEquals(1, Game.menu(93).getFocusIndex());
        Game.press(-5);
        Game.screen(3);
        assertEquals(2, GameState.mode);
        assertEquals(1, GameState.level);
    }

    @Test
    public void aRaceRunsToItsResultAndTheCareerGoesOn() {
        GameState.clearSave();
        Game.preRace(0, 0);
        Game.press(-5);
        Game.screen(1);
        // the in-game menu opened and resumed before the end
        Game.press(-7);
        Game.press(-5);
        Game.waitFor("the race again", () -> !GameState.menuOpen);
        Game.screen(1);
        // The key events end the race and then leave the result screen.
        GameLoop.onKeyEvent(1, 1);
        Game.screen(5);
        GameLoop.onKeyEvent(1, 2);
        assertEquals(0, GameState.outcome);
        assertTrue(GameState.levelTimes[0] > 0);
        assertEquals(1, GameState.progress);
        // The win gives outcome 0, a stored time, progress 1 and money 2000.
        assertEquals(2000, GameState.money);
        Game.sleep(400);
        Game.press(-5);
        Game.screen(2);
        assertEquals(1, GameState.level);
    }

    @Test
    public void cutscenesComeBeforeTheirLevelAndTheEndingAfterTheLast() {
        Game.preRace(0, 3);
        GameState.progress = 3;
        GameState.loadLevel(9, 3);
        GameState.finish(1000);
        Game.screen(5);
        Game.sleep(400);
        Game.press(-5);
        // After winning level 3, the result screen leads to cutscene screen 6 and then to the
        // pre-race screen for level 4.
        Game.screen(6);
        Game.sleep(400);
        Game.press(-5);
        Game.press(-5);
        Game.screen(2);
        assertEquals(4, GameState.level);

        GameState.level = 11;
        GameState.progress = 11;
        GameState.loadLevel(17, 11);
        GameState.finish(1000);
        Game.screen(5);
        Game.sleep(400);
        Game.press(-5);
        // Winning level 11 leads to ending screen 7 and then a main menu of 8 rows, without the
        // continue row.
        Game.screen(7);
        Game.sleep(400);
        Game.press(-5);
        assertEquals(8, Game.menu(81).itemCount());
    }

    @Test
    public void pausesStopTheRaceAndResume() {
        Game.preRace(0, 0);
        Game.press(-5);
        Game.screen(1);
        Game.press(-7);
        assertTrue(GameState.menuOpen);
        int time = GameState.raceTime;
        Game.sleep(300);
        // The race time stays fixed while the in-game menu is open.
        assertEquals(time, GameState.raceTime);
        Game.press(-5);
        Game.waitFor("the race again", () -> GameState.raceTime > time);
        Game.sleep(200);

        // the host's pause (pauseApp, then startApp) and hiding the canvas both end on the main menu
        GameLoop.onCommand(2);
        GameLoop.onCommand(3);
        assertEquals(15, Game.menu(81).getItem(0).actionId);
        Game.act(15, null);
        Game.screen(1);
        GameLoop.gameCanvas.hideNotify();
        GameLoop.gameCanvas.showNotify();
        Game.menu(81);
    }

    @Test
    public void optionsChangeSoundUnitsAndLanguageAndClearProgressAndStats() {
        Game.mainMenu();
        GameLoop.setScene(ScrollList.load(85), false);
        ScrollList options = Game.menu(85);
        boolean metric = GameState.metricUnits;
        // Action 17 toggles units and relabels row 2 with string 50 or 51.
        Game.act(17, options.getItem(2));
        assertEquals(!metric, GameState.metricUnits);
        assertEquals(SpriteBank.getString(metric ? 50 : 51), options.getItem(2).text);
        // Action 0 toggles sound, and the row text follows.
        Game.act(0, options.getItem(3));
        assertTrue(MenuHandler.isSoundEnabled());
        assertEquals("Sound: on", options.getItem(3).text);
        Game.act(0, options.getItem(3));
        assertFalse(MenuHandler.isSoundEnabled());

        // Action 2 loads a new options menu in place of the old one.
        Game.act(2, options);
        assertTrue(Game.menu(85) != options);
        GameState.highScore = 5;
        Game.act(22, null);
        assertEquals(0, GameState.highScore);
        GameState.progress = 3;
        GameState.resumeState = 2;
        GameMidlet.careerSaved = true;
        // Action 11 clears progress and the resume screen, and disables options row 0.
        Game.act(11, null);
        assertEquals(0, GameState.progress);
        assertEquals(0, GameState.resumeState);
        assertFalse(Game.menu(85).getItem(0).enabled);
    }

    @Test
    public void theHallOfFameShowsTheTimesKeptOverARestart() {
        Game.mainMenu();
        GameState.highScore = 1419;
        GameState.levelTimes[0] = 15810;
        GameState.levelTimes[1] = 0;
        GameState.save();
        GameState.levelTimes[0] = 0;
        GameState.reset();
        ScrollList fame = ScrollList.load(82);
        assertEquals(14, fame.itemCount());
        assertEquals("Best race: 1419", fame.getItem(0).text);
        // 15810 shows as 00:15:81, 15 seconds and 81 hundredths; a time of 0 shows as "-".
        assertEquals("1. Harbour Run#00:15:81", fame.getItem(2).text);
        assertEquals("2. Pine Ridge#-", fame.getItem(3).text);
    }

    @Test
    public void helpAndAboutShowTheirTextsAndTheJadsVersion() {
        Game.mainMenu();
        Game.act(13, null);
        // Action 13 opens help menu 90 and action 26 opens about menu 91 with the jad's version.
        assertEquals(SpriteBank.getString(44), Game.menu(90).getItem(0).text);
        Game.act(26, null);
        assertEquals("Version 1.0.0", Game.menu(91).getItem(0).text);
    }

    @Test
    public void moreGamesOpensFromTheMainMenuTabAndFollowsMoreGamesImpl() {
        GameState.state = 0;
        GameState.resumeState = 0;
        GameState.savedState = 0;
        ScrollList main = Game.mainMenu();
        Game.press(-2);
        Game.press(-2);
        // Two presses of -2 from the first row reach menuGap - 2, the row that targets menu 92.
        assertEquals(GameMidlet.menuGap - 2, main.getFocusIndex());
        AppState.nextState = 0;
        Game.press(-6);
        assertEquals(2, AppState.nextState);
        // select opens the row's own screen: MoreGames_Impl wapstatic with a URI is "wap"
        Game.press(-5);
        ScrollList more = Game.menu(92);
        // The jad's wapstatic setting with an address gives mode "wap" and string 47; mode
        // "static" shows string 46.
        assertEquals("wap", GameMidlet.moreGamesMode);
        assertEquals(SpriteBank.getString(47), more.getItem(0).text);
        GameMidlet.moreGamesMode = "static";
        assertEquals(SpriteBank.getString(46), ScrollList.load(92).getItem(0).text);
    }
}
