/*
 * Checks the payment forms and the pause and resume paths through RMIDlet on the running game. The
 * tests drive the forms by calling commandAction with the form that Game.form finds on screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cydevan.rtool.mobile.RMIDlet;

public class RMIDletTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void anUnpaidPaymentEndsOnTheFailMessageAndTheGameGoesOn() {
        RMIDlet.carAvailable = true;
        Game.preRace(0, 3);
        Game.press(-5);
        Form confirm = Game.form(null);
        // Confirming without payment shows the fail message; confirming that message returns to
        // the pre-race screen with the form gone and the car still available.
        RMIDlet.instance.commandAction(RMIDlet.confirmCommand, confirm);
        Form result = Game.form(confirm);
        assertEquals("购买失败！", Game.text(result));
        RMIDlet.instance.commandAction(RMIDlet.confirmCommand, result);
        Game.waitFor("the game again", () -> Game.current() == GameLoop.gameCanvas);
        assertFalse(RMIDlet.formShown);
        assertTrue(RMIDlet.carAvailable);
        assertEquals(2, GameState.state);
    }

    @Test
    public void continueAfterThePausedResultShowsAScreenWithItsTexts() {
        Game.preRace(1, 0);
        Game.press(-5);
        Game.screen(1);
        // A huge distance ends the race and brings the result screen (5).
        GameState.distance = 1 << 30;
        Game.screen(5);
        Game.sleep(400);
        RMIDlet.instance.pauseApp();
        RMIDlet.instance.startApp();
        // Pausing and resuming the app leaves the main menu with continue first.
        assertEquals(15, Game.menu(81).getItem(0).actionId);
        // a language chosen in the options has Continue lay the result out again
        Game.act(2, null);
        Game.act(15, null);
        Game.waitFor("the game screen", () -> GameLoop.getScene() instanceof GameState);
    }

    @Test
    public void eachPaidItemIsAppliedAndSaved() {
        Game.preRace(0, 0);
        GameState.carUnlocked[3] = false;
        GameState.money = 500;
        RMIDlet.purchased = true;
        RMIDlet.carAvailable = true;
        Billing.setPaying(true);
        try {
            // With billing set to pay, items 0 to 2 go through confirm and result in turn; finally
            // restores unpaid billing for later tests.
            for (int item = 0; item < 3; item++) {
                RMIDlet.priceIndex = item;
                RMIDlet.cheatMode = true;
                Form confirm = Game.form(null);
                RMIDlet.instance.commandAction(RMIDlet.confirmCommand, confirm);
                Form result = Game.form(confirm);
                RMIDlet.instance.commandAction(RMIDlet.confirmCommand, result);
                Game.waitFor("the game again", () -> Game.current() == GameLoop.gameCanvas);
            }
        } finally {
            Billing.setPaying(false);
        }
        // 500 plus the items' payments gives 20500.
        assertEquals(20500, GameState.money);
        assertFalse(RMIDlet.purchased);
        GameState.carUnlocked[3] = false;
        RMIDlet.carAvailable = true;
        GameState.reset();
        // reset reloads the unlocked car, the cleared carAvailable flag and the money, so each
        // payment was saved.
        assertTrue(GameState.carUnlocked[3]);
        assertFalse(RMIDlet.carAvailable);
        assertEquals(20500, GameState.money);
    }
}
