/*
 * Drives the menu to set a start level and start height, then starts a challenge game. It checks
 * the random blocks in the bottom four rows, then fills ten rows so one hard drop clears them all.
 * That clear should raise the level and drop speed, and push the score past the demo's limit,
 * which returns to the splash.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ChallengeTest {

    /**
     * A row is full only when none of its cells is 0.
     */
    private static boolean isRowFull(int row) {
        for (int c = 0; c < Board.columns; c++) {
            if (Board.grid.getCell(c, row) == 0) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void startLevelAndHeightSetTheGameWhichSpeedsUpEveryTenLinesAndEndsInTheDemo() throws Exception {
        GameHarness.start();
        GameHarness.toMenu();
        GameHarness.walkTo(2);
        GameHarness.action(Canvas.RIGHT);
        GameHarness.digit('5');
        GameHarness.action(Canvas.LEFT);
        GameHarness.walkTo(3);
        GameHarness.action(Canvas.RIGHT);
        GameHarness.action(Canvas.RIGHT);
        GameHarness.action(Canvas.RIGHT);
        // After RIGHT, key 5 and LEFT on item 2, and three RIGHT presses on item 3, the start
        // level must read 1. The game then starts at level 1 with a drop interval of 900.
        assertEquals(1, BlockerCanvas.startLevel);
        GameHarness.selectMenu(1);
        GameHarness.waitForScreen(2);

        assertFalse(BlockerCanvas.quickPlay);
        assertEquals(1, BlockerCanvas.level);
        assertEquals(900, BlockerCanvas.dropInterval);
        // The start height is four rows of random blocks, none of them full.
        boolean blocks = false;
        for (int row = 0; row < Board.rows; row++) {
            assertFalse(isRowFull(row));
            assertTrue("row " + row, row >= Board.rows - 4 || Board.isRowEmpty(row));
            blocks |= !Board.isRowEmpty(row);
        }
        assertTrue(blocks);

        // Ten lines at once: one speed-up, and a score over 1000 ends the demo game.
        GameHarness.fillRows(10);
        // Key 0 hard-drops the piece, which locks and completes the ten filled rows. The wait for
        // screen -1 covers the trip back to the splash.
        GameHarness.digit('0');
        GameHarness.waitForScreen(-1);
        assertEquals(10, BlockerCanvas.totalLines);
        assertEquals(800, BlockerCanvas.dropInterval);
        assertEquals(2, BlockerCanvas.level);
        assertTrue(BlockerCanvas.score > 1000);
        // Item 8 is Buy now, the item the splash leaves selected when the demo ends.
        assertEquals(8, BlockerCanvas.menuIndex);
    }
}
