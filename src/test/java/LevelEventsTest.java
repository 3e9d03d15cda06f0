/*
 * Plays quick levels with the level number set ahead, so the next intro brings a level with a
 * timed event. The event's last time is then moved back past its interval. The next hard-dropped
 * piece should trigger an added brick, or a new bottom row with a hole, and the grid is searched
 * for it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelEventsTest {

    /** Completes the current level after setting the level number, and starts the next one. */
    private static void playLevelAfter(int level, String warning) throws Exception {
        // With level set to n, completing the round makes the next intro show level n + 1, whose
        // description must contain the warning.
        BlockerCanvas.level = level;
        GameHarness.completeLevel();
        GameHarness.assertIntro(level + 1, warning);
        GameHarness.play();
    }

    @Test
    public void addedBricksAndAdvancingLinesComeWhenAPieceLocksAfterTheirInterval() throws Exception {
        GameHarness.start();
        GameHarness.toMenu();
        GameHarness.quickPlay();
        // Past the demo's last level: only a test may do this.
        BlockerCanvas.instance.demoMode = false;
        playLevelAfter(6, "Watch out for added bricks");
        // Backdating by the interval plus a second means the interval has passed. The piece
        // locking after key 0 should bring the brick, seen as a cell of value 0x80.
        Level.lastBrickTime -= Level.brickInterval + 1000;
        GameHarness.digit('0');
        boolean added = false;
        for (int r = 0; r < Board.rows; r++) {
            for (int c = 0; c < Board.columns; c++) {
                added |= Board.grid.getCell(c, r) == 0x80;
            }
        }
        assertTrue(added);

        playLevelAfter(9, "Beware of advancing lines");
        Level.lastAdvanceTime -= Level.advanceInterval + 1000;
        GameHarness.digit('0');
        for (int c = 0; c < Board.columns; c++) {
            // The advanced bottom row is filled in every column except Level.holeColumn.
            assertEquals(c == Level.holeColumn, Board.grid.getCell(c, Board.rows - 1) == 0);
        }
    }
}
