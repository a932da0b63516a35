/*
 * Checks key handling in a menu and acknowledgement of posted events on the game shared by the
 * run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameLoopTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @Test
    public void digitKeysMoveTheMenuFocusAndTheRightSoftKeyGoesBack() {
        Game.mainMenu();
        GameLoop.setScene(ScrollList.load(85), false);
        ScrollList options = Game.menu(85);
        assertEquals(0, options.getFocusIndex());
        // '8' maps to 18, which a menu (height 2) receives as down on its next tick
        Game.press(Canvas.KEY_NUM8);
        Game.waitFor("focus on row 1", () -> options.getFocusIndex() == 1);
        Game.press(-7);
        Game.menu(81);
    }

    @Test
    public void aPostedEventIsAcknowledgedOnceItRan() {
        int seq = GameLoop.postEvent(27, null);
        Game.waitFor("acknowledgement", () -> GameLoop.isAcknowledged(seq));
        // An acknowledged sequence number also covers the one posted before it.
        assertTrue(GameLoop.isAcknowledged(seq - 1));
    }
}
