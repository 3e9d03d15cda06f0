/*
 * Walks quick play through its rounds, checking each intro's title and description. Level 1 starts
 * with an empty pit. Level 4 brings its fixed rows at the bottom of the pit. FIRE on level 5's
 * intro ends the demo on the splash with Buy now selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class QuickPlayTest {

    @Test
    public void roundsFollowTheLevelsUntilTheDemoEndsAtLevelFive() throws Exception {
        GameHarness.start();
        GameHarness.toMenu();
        GameHarness.selectMenu(0);
        GameHarness.waitForScreen(1);
        GameHarness.assertIntro(1, "Complete 5 lines");
        assertTrue(Board.isRowEmpty(Board.rows - 1));

        GameHarness.play();
        // Two rows that keep blocks after the level's lines are cleared.
        Board.setCells(0, 8, new int[][] {{16}, {16}});
        GameHarness.completeLevel();
        GameHarness.assertIntro(2, "Complete 10 lines");

        // Level 4 brings its fixed rows.
        GameHarness.play();
        // Jumping the level number to 3 makes the next intro level 4, whose layout is then
        // checked.
        BlockerCanvas.level = 3;
        GameHarness.completeLevel();
        GameHarness.assertIntro(4, "Complete 10 lines");
        // The layout's rows sit at the bottom of the pit, its last row on row 19.
        for (int r = 0; r < Level.layout.length; r++) {
            for (int c = 0; c < Board.columns; c++) {
                assertEquals(Level.layout[r][c], Board.grid.getCell(c, Board.rows - Level.layout.length + r));
            }
        }

        GameHarness.play();
        GameHarness.completeLevel();
        GameHarness.assertIntro(5);
        // FIRE on level 5's intro ends the demo, returning to the splash with item 8 selected.
        GameHarness.action(Canvas.FIRE);
        GameHarness.waitForScreen(-1);
        assertEquals(8, BlockerCanvas.menuIndex);
    }
}
