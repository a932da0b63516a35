/*
 * Checks what the packed resources load as: the main menu and level list rows, texts and frame
 * values read through the index, and an entry that references zero-length resource 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    private static String rows(ScrollList list) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < list.itemCount(); i++) {
            ListItem row = list.getItem(i);
            // Each row reads as "a" plus its action, or as "m" plus its target menu when the
            // action is -1.
            out.append(row.actionId != -1 ? "a" + row.actionId : "m" + row.targetMenu).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void theMainMenuOpensEveryScreenWithMoreGamesWhereTheTabLooks() {
        GameState.state = 0;
        GameState.resumeState = 0;
        GameState.savedState = 0;
        GameState.progress = 0;
        ScrollList main = ScrollList.load(81);
        assertEquals("a23 a19 m92 a18 m85 m82 a13 a26", rows(main));
        // menuGap follows the rows: m92 is row 2 here, so menuGap is 4, and it becomes 5 once
        // continue is added first.
        assertEquals(92, main.getItem(GameMidlet.menuGap - 2).targetMenu);

        GameState.resumeState = 2;
        main = ScrollList.load(81);
        assertEquals("a15 a23 a19 m92 a18 m85 m82 a13 a26", rows(main));
        assertEquals(92, main.getItem(GameMidlet.menuGap - 2).targetMenu);
    }

    @Test
    public void theLevelListHoldsTheTwelveLevelsInOrder() {
        GameState.mode = 1;
        GameState.progress = 2;
        ScrollList levels = ScrollList.load(93);
        assertEquals(12, levels.itemCount());
        for (int i = 0; i < 12; i++) {
            assertEquals(SpriteBank.getString(13 + i), levels.getItem(i).text);
            assertEquals(9, levels.getItem(i).actionId);
            // Rows show strings 13 to 24, all run action 9, and only rows below progress 2 are
            // enabled.
            assertEquals(i < 2, levels.getItem(i).enabled);
        }
    }

    @Test
    public void textsAndSpriteFramesComeThroughTheIndex() {
        assertEquals("en", SpriteBank.getString(1));
        assertEquals("Version 2.1", SpriteBank.formatString(59, new String[] { "2.1" }));
        SpriteBank.get(52);
        assertEquals(120, SpriteBank.getFrameValue(118, 0));
        assertEquals(60, SpriteBank.getFrameValue(118, 1));
    }

    @Test
    public void aZeroLengthReferenceIsSkippedWithNoStreamOpen() throws Exception {
        // Entry 49 is an empty sprite (resource 1, 11 bytes of /d). Resource 0 is the zero-length
        // start of /d: as a reference after its owner, it has no stream opened for it.
        Field field = SpriteBank.class.getDeclaredField("entryDefs");
        field.setAccessible(true);
        short[][] defs = (short[][]) field.get(null);
        short[] kept = defs[49];
        // Type -4, data resource 1, image reference resource 0; finally releases the sprite and
        // restores the definition so that later loads see the original.
        defs[49] = new short[] { -4, 1, 0 };
        try {
            assertNotNull(SpriteBank.get(49));
        } finally {
            SpriteBank.release(49);
            defs[49] = kept;
        }
    }
}
