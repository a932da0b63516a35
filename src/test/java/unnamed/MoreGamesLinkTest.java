/*
 * Checks that action 25 with the jad's more-games address sets input mode 2 and game state 7.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MoreGamesLinkTest {
    @Test
    public void visitingMoreGamesHandsTheJadsAddressToTheHostAndCloses() {
        Game.start();
        assertEquals("http://localhost/games", GameMidlet.moreGamesUri);
        Game.act(25, null);
        assertEquals(2, GameLoop.inputMode);
        assertEquals(7, GameLoop.gameState);
    }
}
