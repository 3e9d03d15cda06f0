/*
 * Drives the game through GameHarness from start to menu and checks the menu and three text
 * screens reached from it. The pit animation must keep moving behind the menu. Menu selection must
 * wrap over twelve items, and left, right and 5 must change the start level. Help, opened by its
 * command, must come after a status alert, then scroll and close with FIRE. The screens opened
 * from menu items 5 and 10 must show their text and go back with the back command.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ScreensTest {

    /**
     * Expects the panel to start at offset 0 with at least two lines below the view: DOWN and 8
     * each scroll one line, so the offset reaches 2, then 2 and UP bring it back.
     */
    private static void assertScrolls() throws InterruptedException {
        GameHarness.action(Canvas.DOWN);
        GameHarness.digit('8');
        assertEquals(2, TextPanel.scrollOffset);
        GameHarness.digit('2');
        GameHarness.action(Canvas.UP);
        assertEquals(0, TextPanel.scrollOffset);
    }

    @Test
    public void menuHelpHallOfFameAndCreditsOpenScrollAndGoBack() throws Exception {
        GameHarness.start();
        GameHarness.toMenu();
        // The pit animation and the logo run behind the menu.
        assertNotNull(BlockerCanvas.logoLayer);
        final FallingBlock block = (FallingBlock) BlockerCanvas.sprites.elementAt(0);
        final int y = block.pixelY;
        GameHarness.frames(2);
        // The first sprite either moved down in two frames or is no longer in slot 0 because
        // another block took its place.
        assertTrue(block.pixelY > y || BlockerCanvas.sprites.elementAt(0) != block);

        // Twelve items, wrapping both ways; left and right change a value item; 5 selects.
        GameHarness.action(Canvas.UP);
        // The menu opens on item 7, so one UP gives 6.
        assertEquals(6, BlockerCanvas.menuIndex);
        for (int i = 0; i < 12; i++) {
            GameHarness.action(Canvas.DOWN);
        }
        // Twelve DOWN presses bring the selection back to 6 only if the list has exactly twelve
        // items and wraps.
        assertEquals(6, BlockerCanvas.menuIndex);
        GameHarness.walkTo(2);
        GameHarness.action(Canvas.RIGHT);
        GameHarness.action(Canvas.RIGHT);
        GameHarness.action(Canvas.LEFT);
        // The net result is one step right, which takes the start level to 1; pressing 5 on this
        // item then raises it to 2.
        assertEquals(1, BlockerCanvas.startLevel);
        GameHarness.digit('5');
        assertEquals(2, BlockerCanvas.startLevel);

        // Help opens from its command, first with the status alert when a counter is set.
        BlockerCanvas.bumpStat(3);
        GameHarness.command(BlockerCanvas.helpCommand);
        GameHarness.waitFor(() -> GameHarness.current() instanceof Alert, 5000);
        // bumpStat(3) sets counter 3 to 1, which makes the alert appear and shows as "St 3: 1".
        assertTrue(((Alert) GameHarness.current()).getString().contains("St 3: 1"));
        GameHarness.dismissAlert();
        GameHarness.waitForScreen(5);
        assertEquals("·Play·", TextPanel.lines.elementAt(0));
        assertScrolls();
        GameHarness.action(Canvas.FIRE);
        GameHarness.waitForScreen(0);

        GameHarness.selectMenu(5);
        GameHarness.waitForScreen(6);
        assertEquals("· Quick play ·", TextPanel.lines.elementAt(0));
        assertEquals("· 1. Blocker·", TextPanel.lines.elementAt(1));
        assertEquals("Score: 400", TextPanel.lines.elementAt(2));
        assertTrue(TextPanel.lines.contains("· Challenge ·"));
        assertScrolls();
        GameHarness.command(BlockerCanvas.backCommand);
        GameHarness.waitForScreen(0);

        // Credits show each name under its heading in turn.
        GameHarness.selectMenu(10);
        GameHarness.waitForScreen(7);
        assertEquals(0, BlockerCanvas.creditGroup);
        GameHarness.waitFor(() -> BlockerCanvas.creditGroup == 1, 5000);
        GameHarness.command(BlockerCanvas.backCommand);
        GameHarness.waitForScreen(0);
    }
}
