/*
 * Checks that the right soft key opens the exit screen and that pressing it again sets game state
 * 7.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitShowsTheMoreGamesScreenWhoseRightKeyClosesTheGame() {
        Game.start();
        Game.press(-7);
        Game.waitFor("the exit screen", () -> GameLoop.paintOnly);
        Game.press(-7);
        assertEquals(7, GameLoop.gameState);
    }
}
