/*
 * Plays a quick game with gravity held off after its first step. It checks moves with LEFT and key
 * 6, turns with UP, 1 and 3, and one-row drops with DOWN and 8. A hard drop with key 0 must bring
 * the preview piece. Finally two full rows with an empty row between them must fade, clear
 * together and score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayingTest {

    @Test
    public void keysMoveRotateAndDropThePieceAndFullRowsFadeClearAndScore() throws Exception {
        GameHarness.start();
        GameHarness.toMenu();
        GameHarness.quickPlay();
        // Gravity first, then held still while the keys are checked.
        final Shape falling = BlockerCanvas.currentPiece;
        GameHarness.waitFor(() -> falling.gridY > 0 || BlockerCanvas.currentPiece != falling, 5000);
        // A drop interval this long keeps gravity from moving the piece while keys are checked.
        BlockerCanvas.dropInterval = 1000000;

        final Shape piece = BlockerCanvas.currentPiece;
        final int x = piece.gridX;
        final int y = piece.gridY;
        final int variants = piece.layers.length;
        GameHarness.action(Canvas.LEFT);
        assertEquals(x - 1, piece.gridX);
        GameHarness.digit('6');
        assertEquals(x, piece.gridX);
        GameHarness.action(Canvas.UP);
        // UP turns to the next variant, wrapping at the number of layers; key 1 turns back to 0.
        // Keys 3 then 1 cancel each other, so the frame is 0 again.
        assertEquals(1 % variants, piece.frame);
        GameHarness.digit('1');
        assertEquals(0, piece.frame);
        GameHarness.digit('3');
        GameHarness.digit('1');
        assertEquals(0, piece.frame);
        GameHarness.action(Canvas.DOWN);
        GameHarness.digit('8');
        // DOWN and key 8 each move the piece one row.
        assertEquals(y + 2, piece.gridY);

        // A hard drop locks the piece on the floor; the preview piece comes next.
        final Shape next = BlockerCanvas.nextPiece;
        final int scoreBefore = BlockerCanvas.score;
        GameHarness.digit('0');
        assertSame(next, BlockerCanvas.currentPiece);
        assertTrue(BlockerCanvas.score > scoreBefore);
        // The whole score gain of the hard drop equals bonus.
        assertEquals(BlockerCanvas.score - scoreBefore, BlockerCanvas.bonus);
        assertTrue(!Board.isRowEmpty(Board.rows - 1));

        // Rows 17 and 19 full: both fade, then clear at once.
        Board.clearGrid();
        GameHarness.fillRows(3);
        // fillRows(3) fills rows 17 to 19, then row 18 is emptied, leaving rows 17 and 19 full and
        // apart.
        Board.grid.fillCells(0, Board.rows - 2, Board.columns, 1, 0);
        GameHarness.digit('0');
        GameHarness.waitFor(() -> Board.fullRows.size() == 2, 2000);
        GameHarness.frames(1);
        final int scoreAtLock = BlockerCanvas.score;
        // While the rows fade, the bottom row still holds its blocks.
        assertNotEquals(0, Board.grid.getCell(0, Board.rows - 1));
        GameHarness.waitFor(() -> Board.fullRows.size() == 0, 2000);
        GameHarness.frames(1);
        assertEquals(2, BlockerCanvas.linesCleared);
        // (3 + 1) rows high, two rows at once, times 10, and 500 for the empty bottom row.
        assertEquals((3 + 1) * 2 * 10 + 500, BlockerCanvas.score - scoreAtLock);
        // Old row 18 was empty and drops into row 19 once both full rows go, which is what earns
        // the 500.
        assertTrue(Board.isRowEmpty(Board.rows - 1));
    }
}
