/*
 * Each test sets cells directly in the static grid and checks Board's static tile, link and shift
 * rules, plus the shared board instance's row clearing, falling-block landing and random drops.
 * The game is started once for the class. Before each test the grid and the queue of full rows are
 * reset, so no test sees another's tiles or queued rows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Board's rules on the game's own grid; the game waits on its splash meanwhile. */
public class BoardRulesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        // GameHarness.start returns only once the canvas exists and has drawn more than two
        // frames, so Board's statics and BlockerCanvas.board are ready before any test touches
        // them.
        GameHarness.start();
    }

    @Before
    public void emptyGrid() {
        // The grid and fullRows are static and shared by every test. A row left queued would be
        // removed by the next test's clearFullRows.
        Board.clearGrid();
        Board.fullRows.removeAllElements();
    }

    private static int[] row(int row) {
        // One row copied out by column index, so a test can assert a single cell or the whole row.
        final int[] cells = new int[Board.columns];
        for (int c = 0; c < cells.length; c++) {
            cells[c] = Board.grid.getCell(c, row);
        }
        return cells;
    }

    private static void place(int col, int row, int tile) {
        // Goes through placeTile rather than writing the cell, so same-group neighbours get their
        // link bits as in play.
        Board.placeTile(Board.grid, col, row, tile);
    }

    @Test
    public void clearingNonAdjacentRowsDropsEachBandAndUnlinksTheirNeighbours() {
        // Rows 15 and 18 full, and a linked column of group 1 tiles through rows 14 to 19.
        for (int c = 0; c < Board.columns; c++) {
            place(c, 15, 32);
            place(c, 18, 32);
        }
        for (int r : new int[] {14, 16, 17, 19}) {
            place(0, r, 32);
        }
        Board.fullRows.addElement(new ClearedLine(15));
        Board.fullRows.addElement(new ClearedLine(18));
        // Both queued rows are made a second older than their creation time; clearFullRows is then
        // expected to remove both and empty the queue.
        for (int i = 0; i < 2; i++) {
            ((ClearedLine) Board.fullRows.elementAt(i)).time -= 1000;
        }
        BlockerCanvas.board.clearFullRows();

        assertEquals(0, Board.fullRows.size());
        // Column 0 held six tiles in rows 14 to 19 and loses two. The four left land in rows 16 to
        // 19: old 14 to 16, 16 to 17, 17 to 18, 19 stays. Column 1 only had tiles in the cleared
        // rows, so rows 0 to 15 are empty in both columns.
        for (int r = 0; r < 16; r++) {
            assertEquals("row " + r, 0, row(r)[0] + row(r)[1]);
        }
        // Old row 14 (down link dropped), 16 (up link dropped), 17 (down link dropped), 19 (up link dropped).
        assertEquals(16 + 16, row(16)[0]);
        // Old rows 16 and 17 stay neighbours after the drop and keep the link between them. Rows
        // 16 and 19 end with the bare 32 and no links.
        assertEquals(16 + 4, row(17)[0]);
        assertEquals(16 + 12, row(18)[0]);
        assertEquals(16 + 16, row(19)[0]);
        assertEquals(0, row(19)[1]);
    }

    @Test
    public void aRowThatStaysFullWhileFallingBlocksLandIsQueuedOnce() {
        // Row 19 lacks column 0, row 18 columns 0 and 1; the first block completes row 19.
        for (int c = 1; c < Board.columns; c++) {
            place(c, 19, 16);
            if (c > 1) {
                place(c, 18, 16);
            }
        }
        BlockerCanvas.board.fallingBlocks.addElement(new FallingBlock(Board.originX, Board.originY, 0, 19, 19, 1, 0));
        BlockerCanvas.board.fallingBlocks.addElement(new FallingBlock(Board.originX, Board.originY, 0, 18, 18, 1, 0));
        // One paint on a small off-screen image is expected to land both blocks. Row 19 becomes
        // full with the first and stays full with the second; row 18 still lacks column 1. So row
        // 19 must be queued exactly once.
        BlockerCanvas.board.paintFallingBlocks(Image.createImage(10, 10).getGraphics());

        assertEquals(0, BlockerCanvas.board.fallingBlocks.size());
        assertEquals(1, Board.fullRows.size());
        assertEquals(19, ((ClearedLine) Board.fullRows.elementAt(0)).row);
    }

    @Test
    public void placeTileLinksSameGroupNeighboursAndRemoveTileUnlinksThem() {
        place(1, 1, 16);
        place(2, 1, 16);
        place(1, 2, 16);
        place(2, 2, 32);
        // Links right and down; left only; up only; another group stays unlinked.
        assertEquals(1, Board.grid.getCell(1, 1));
        assertEquals(15, Board.grid.getCell(2, 1));
        assertEquals(12, Board.grid.getCell(1, 2));
        assertEquals(32, Board.grid.getCell(2, 2));

        // Removing the tile linked to both neighbours also strips their links, leaving the bare
        // 16. The group 32 tile was never linked and keeps 32.
        Board.removeTile(Board.grid, 1, 1);
        assertEquals(0, Board.grid.getCell(1, 1));
        assertEquals(16, Board.grid.getCell(2, 1));
        assertEquals(16, Board.grid.getCell(1, 2));
        assertEquals(32, Board.grid.getCell(2, 2));
    }

    @Test
    public void shiftUpRaisesThePitAndAddsALinkedRowWithAHole() {
        place(5, 18, 32);
        place(5, 19, 32);
        Board.fullRows.addElement(new ClearedLine(10));
        // Each row moves up one, so the linked pair in column 5 goes from rows 18 and 19 to 17 and
        // 18 with its link kept. The new bottom row leaves column 3 empty, and the queued row's
        // index drops from 10 to 9.
        Board.shiftUp(3);

        assertEquals(16 + 4, Board.grid.getCell(5, 17));
        assertEquals(16 + 12, Board.grid.getCell(5, 18));
        assertArrayEquals(new int[] {61, 62, 63, 0, 61, 62, 62, 62, 62, 63}, row(19));
        assertEquals(9, ((ClearedLine) Board.fullRows.elementAt(0)).row);
    }

    @Test
    public void dropRandomBlockSkipsAColumnWhereTheBlockWouldCompleteARow() {
        // Row 19 full, row 18 full but for column 0: a block in column 0 would complete row 18.
        final int[][] cells = new int[2][Board.columns];
        for (int c = 0; c < Board.columns; c++) {
            cells[0][c] = c == 0 ? 0 : 16;
            cells[1][c] = 16;
        }
        // Two rows are written from column 0 at row 18: cells[0] is row 18 with column 0 open,
        // cells[1] is the full row 19.
        Board.setCells(0, 18, cells);
        // A seed whose first column is 0.
        long seed = 0;
        // Tries seeds until a fresh Random's first nextInt, masked non-negative, is 0 modulo the
        // column count. The test relies on dropRandomBlock choosing its first column that way from
        // BlockerCanvas.random.
        while ((new Random(seed).nextInt() & 0x7fffffff) % Board.columns != 0) {
            seed++;
        }
        BlockerCanvas.random.setSeed(seed);
        BlockerCanvas.board.dropRandomBlock();

        // Column 0 stays open. The block, value 0x80, lands in column 1 on row 18's tile. The row
        // 17 sum over columns 0, 1, 2 and 9 shows no other block went into those columns.
        assertEquals(0, Board.grid.getCell(0, 18));
        assertEquals(0x80, Board.grid.getCell(1, 17));
        assertEquals(0x80, row(17)[0] + row(17)[1] + row(17)[2] + row(17)[9]);
    }
}
