/*
 * Starts the game once, then loads chosen levels and checks the line target, drop interval, random
 * rows, brick and advance intervals, layout and description that Level.loadLevel leaves in Level's
 * static fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelRulesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
    }

    /**
     * loadLevel overwrites shared static fields, so each call reads only the level just loaded;
     * the message names the field that differs.
     */
    private static void assertLevel(int level, int lineTarget, int dropInterval, int randomRows, int brickInterval, int advanceInterval) {
        Level.loadLevel(level);
        assertEquals("lineTarget", lineTarget, Level.lineTarget);
        assertEquals("dropInterval", dropInterval, Level.dropInterval);
        assertEquals("randomRows", randomRows, Level.randomRows);
        assertEquals("brickInterval", brickInterval, Level.brickInterval);
        assertEquals("advanceInterval", advanceInterval, Level.advanceInterval);
    }

    @Test
    public void loadLevelGivesEachLevelItsFigures() {
        // The drop interval falls as levels rise, 500 at level 0 down to 192 at level 37. Level 0
        // has no layout, and its description is just its line target.
        assertLevel(0, 5, 500, 0, 0, 0);
        assertNull(Level.layout);
        assertEquals("Complete 5 lines", Level.description);

        assertLevel(3, 10, 475, 0, 0, 0);
        assertEquals(6, Level.layout.length);
        assertEquals(80, Level.layout[5][0]);

        assertLevel(5, 20, 459, 5, 0, 0);
        assertLevel(9, 20, 425, 0, 0, 60000);
        assertEquals("Complete 20 lines\nBeware of advancing lines", Level.description);

        assertLevel(14, 35, 384, 0, 25000, 0);
        assertEquals("Complete 35 lines\nWatch out for added bricks", Level.description);

        // Level 37 has random rows, added bricks and advancing lines together, and no fixed
        // layout.
        assertLevel(37, 70, 192, 3, 18000, 37500);
        assertNull(Level.layout);
    }
}
