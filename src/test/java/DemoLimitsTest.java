/*
 * Starts the game four times in one emulator, exiting between starts so the record store carries
 * over. It checks that byte 20 of the single 206-byte record counts starts. A record of another
 * size must be rebuilt with the default names while keeping that count. From the fourth start,
 * both a quick game and a challenge game must end on the splash with Buy now selected.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class DemoLimitsTest {

    /**
     * Opens the menu from the splash and exits, which destroys the MIDlet and ends its thread,
     * then starts again in the same emulator.
     */
    private static void nextStart() throws Exception {
        GameHarness.toMenu();
        GameHarness.exit();
        GameHarness.restart();
    }

    @Test
    public void startsAreCountedInTheStoreWhichIsRebuiltAtAnotherSizeAndTheFourthCannotPlay() throws Exception {
        GameHarness.start();
        byte[] record = GameHarness.record();
        assertEquals(206, record.length);
        assertEquals(1, record[20]);
        assertEquals("Blocker", GameHarness.recordName(0, 0));
        assertEquals("Blocker", GameHarness.recordName(1, 4));

        nextStart();
        assertEquals(2, BlockerCanvas.demoRuns);
        assertEquals(2, GameHarness.record()[20]);

        // A record of an older size is rebuilt with the defaults; the run count is kept.
        GameHarness.toMenu();
        GameHarness.exit();
        // The 100-byte record carries 2 at index 20. The restart counts its own start on top of
        // that, so 3 is expected.
        final byte[] old = new byte[100];
        old[20] = 2;
        // Opened without creating, since the game has already made the store; record 1 is the
        // game's only record.
        final RecordStore store = RecordStore.openRecordStore("FFBlocker", false);
        store.setRecord(1, old, 0, old.length);
        store.closeRecordStore();
        GameHarness.restart();
        record = GameHarness.record();
        assertEquals(206, record.length);
        assertEquals(3, record[20]);
        assertEquals(3, BlockerCanvas.demoRuns);
        assertEquals("Blocker", GameHarness.recordName(0, 0));

        // The fourth start opens the menu, but a game leads back to the splash on Buy now.
        nextStart();
        assertEquals(4, BlockerCanvas.demoRuns);
        GameHarness.toMenu();
        GameHarness.selectMenu(0);
        GameHarness.waitForScreen(1);
        GameHarness.action(Canvas.FIRE);
        GameHarness.waitForScreen(-1);
        assertEquals(8, BlockerCanvas.menuIndex);
        GameHarness.toMenu();
        GameHarness.selectMenu(1);
        GameHarness.waitForScreen(-1);
        assertEquals(8, BlockerCanvas.menuIndex);
    }
}
