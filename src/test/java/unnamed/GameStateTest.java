/*
 * Checks saving and reloading the game's record, time splitting, race results and the payment
 * screens reached from the pre-race screen. Every test works on the single game that Game.start
 * launches.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cydevan.rtool.mobile.RMIDlet;

public class GameStateTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void saveAndResetKeepTheGameInTheRecordStore() {
        GameState.progress = 4;
        GameState.money = 4321;
        GameState.levelTimes[2] = 12345;
        GameState.metricUnits = true;
        GameState.save();
        GameState.progress = 0;
        GameState.money = 0;
        GameState.levelTimes[2] = 0;
        GameState.metricUnits = false;
        // reset reloads from the record store, so each value set to zero must come back as it was
        // saved.
        GameState.reset();
        assertEquals(4, GameState.progress);
        assertEquals(4321, GameState.money);
        assertEquals(12345, GameState.levelTimes[2]);
        assertTrue(GameState.metricUnits);
        assertTrue(GameMidlet.careerSaved);

        // a fresh record clears the career but not the best times
        GameState.clearSave();
        // Writing a fresh record resets progress to 0 and money to 1000 and clears careerSaved,
        // but levelTimes[2] keeps 12345.
        GameState.saveRecord("G", true);
        GameState.reset();
        assertEquals(0, GameState.progress);
        assertEquals(1000, GameState.money);
        assertEquals(12345, GameState.levelTimes[2]);
        assertFalse(GameMidlet.careerSaved);
    }

    @Test
    public void aResultIsSavedAsTheScreenThatFollowsIt() {
        GameState.mode = 0;
        GameState.progress = 3;
        GameState.level = 2;
        GameState.resumeState = 5;
        GameState.save();
        GameState.reset();
        // A result screen (5) saved in career mode with progress 3 reloads as the pre-race screen
        // (2) at level 3.
        assertEquals(2, GameState.resumeState);
        assertEquals(3, GameState.level);

        GameState.progress = 12;
        GameState.resumeState = 5;
        GameState.save();
        GameState.reset();
        // With progress 12, past the twelfth level, the same saved screen reloads as 7.
        assertEquals(7, GameState.resumeState);
    }

    @Test
    public void splitTimeGivesMinutesSecondsAndHundredths() {
        // 65430 is 1 minute and 5.43 seconds, so the parts read 1, 5 and 43.
        GameState.splitTime(65430);
        assertEquals(1, GameState.timeParts[0]);
        assertEquals(5, GameState.timeParts[1]);
        assertEquals(43, GameState.timeParts[2]);
    }

    @Test
    public void theOutcomeComesFromTheLevelsTimeAndOnlyABetterTimeIsKept() {
        Game.preRace(1, 0);
        GameState.loadLevel(6, 0);
        GameState.levelTimes[0] = 0;
        // A stored time of 0 counts as none: 16000 gives outcome 1 and is kept, 14000 gives
        // outcome 0 and replaces it, and 14500 is dropped as slower.
        GameState.finish(16000);
        assertEquals(1, GameState.outcome);
        assertEquals(16000, GameState.levelTimes[0]);
        GameState.finish(14000);
        assertEquals(0, GameState.outcome);
        assertEquals(14000, GameState.levelTimes[0]);
        GameState.finish(14500);
        assertEquals(14000, GameState.levelTimes[0]);
    }

    @Test
    public void onlyAWinInTheCareerMovesProgressOn() {
        Game.preRace(0, 2);
        GameState.loadLevel(8, 2);
        GameState.progress = 2;
        int money = GameState.money;
        // A time of 60000 at this level is not a win, so neither progress nor money changes.
        GameState.finish(60000);
        assertEquals(2, GameState.progress);
        assertEquals(money, GameState.money);
        GameState.mode = 1;
        GameState.finish(1000);
        assertEquals(2, GameState.progress);
        // A win in mode 1 pays 1400 but keeps progress; only a mode 0 win then moves it to 3.
        assertEquals(money + 1400, GameState.money);
        GameState.mode = 0;
        GameState.finish(1000);
        assertEquals(3, GameState.progress);
    }

    @Test
    public void theTrialStopsLevelsPastTheThirdUntilPaid() {
        RMIDlet.carAvailable = true;
        GameState.variant = 0;
        Game.preRace(0, 3);
        // Level 3 with variant 0 opens a payment form; the back command leaves priceIndex at 2 and
        // returns to the pre-race screen.
        Game.press(-5);
        RMIDlet.instance.commandAction(RMIDlet.backCommand, Game.form(null));
        assertEquals(2, RMIDlet.priceIndex);
        Game.waitFor("the game again", () -> Game.current() == GameLoop.gameCanvas);
        assertEquals(2, GameState.state);
        assertTrue(RMIDlet.carAvailable);

        Game.preRace(0, 2);
        Game.press(-5);
        // Level 2 needs no payment and goes straight to the race, state 1.
        Game.screen(1);
    }

    @Test
    public void theHiddenCarAndTooLittleMoneyAskForPayments() {
        Game.preRace(0, 0);
        GameState.carUnlocked[3] = false;
        GameState.variant = 3;
        Game.press(-5);
        // A locked car 3 asks for payment item 0.
        RMIDlet.instance.commandAction(RMIDlet.backCommand, Game.form(null));
        assertEquals(0, RMIDlet.priceIndex);
        Game.waitFor("the game again", () -> Game.current() == GameLoop.gameCanvas);

        GameState.carUnlocked[1] = false;
        GameState.money = 100;
        RMIDlet.purchased = false;
        GameState.variant = 1;
        Game.press(-5);
        // A locked car 1 with only 100 money sets purchased and stays on the pre-race screen, and
        // the star key then asks for item 1.
        assertTrue(RMIDlet.purchased);
        assertEquals(2, GameState.state);
        Game.press(Canvas.KEY_STAR);
        RMIDlet.instance.commandAction(RMIDlet.backCommand, Game.form(null));
        assertEquals(1, RMIDlet.priceIndex);
    }
}
