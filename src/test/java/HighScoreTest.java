import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class HighScoreTest {

    private static void backWithName(String title, String name) throws Exception {
        GameHarness.command(BlockerCanvas.backCommand);
        GameHarness.waitFor(() -> GameHarness.current() instanceof TextBox, 5000);
        assertEquals(title, ((TextBox) GameHarness.current()).getTitle());
        GameHarness.enterName(name);
        GameHarness.waitForScreen(0);
    }

    @Test
    public void backDuringAGameRecordsAPlacingScoreUnderItsNameAndKeepsTheTableInOrder() throws Exception {
        GameHarness.start();
        GameHarness.toMenu();
        // Back during a quick game: four lines at once give 400 points, and the piece a few more.
        GameHarness.quickPlay();
        GameHarness.fillRows(4);
        GameHarness.digit('0');
        GameHarness.waitFor(() -> BlockerCanvas.linesCleared == 4 && Board.fullRows.size() == 0, 3000);
        // A name keeps the low byte of each character and fills all ten bytes with no end mark.
        backWithName("New record #1", "Ñandú Star");
        assertEquals("Ñandú Star", GameHarness.recordName(1, 0));

        // A tie goes below the score it ties with.
        GameHarness.quickPlay();
        BlockerCanvas.score = 400;
        backWithName("New record #3", "Tie");

        GameHarness.selectMenu(5);
        GameHarness.waitForScreen(6);
        final String table = String.join("\n", TextPanel.lines);
        assertTrue(table, table.contains("· Quick play ·\n· 1. Ñandú Star·"));
        assertTrue(table, table.contains("· 2. Blocker·\nScore: 400\nLevel: 5\nLines: 25\n· 3. Tie·\nScore: 400"));
        assertTrue(table, table.contains("· 5. Blocker·\nScore: 240\n"));
    }
}
