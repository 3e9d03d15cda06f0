/*
 * Finds menu items by their labels in the first language's texts and plays a quick game with hard
 * drops until the stack ends it. The placing score is stored under a name. The test checks that
 * the name stands between the quick play and challenge headers of the score table. It then checks
 * that label 0 starts a non-quick game straight on the play screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuModeTest {

    private static int itemLabelled(int text) {
        // Position of the menu item whose text is entry text of texts[0], or -1 if no item carries
        // it.
        return Arrays.asList(BlockerCanvas.menuItems).indexOf(BlockerCanvas.texts[0][text]);
    }

    @Test
    public void eachLabelStartsItsOwnModeAndItsScoresStandUnderItsOwnHeader() throws Exception {
        GameHarness.start();
        GameHarness.toMenu();

        GameHarness.selectMenu(itemLabelled(1));
        GameHarness.waitForScreen(1);
        assertTrue(BlockerCanvas.quickPlay);

        // Hard drops stack the pieces up to the top: game over with a placing score.
        GameHarness.play();
        // Screen 2 is play. Each key 0 hard-drops a piece until the stack reaches the top and the
        // game moves to screen 4.
        while (BlockerCanvas.currentScreen == 2) {
            GameHarness.digit('0');
        }
        GameHarness.waitForScreen(4);
        // Keys wait for the block animation; then one records the score and asks a name.
        assertTrue(BlockerCanvas.sprites.size() > 0);
        GameHarness.action(Canvas.FIRE);
        // FIRE during the block animation is ignored, so the canvas, not the name box, must still
        // show.
        assertSame(BlockerCanvas.instance, GameHarness.current());
        GameHarness.waitFor(() -> BlockerCanvas.sprites.size() == 0, 20000);
        final int score = BlockerCanvas.score;
        // A tie goes below, so the slot is the count of default scores 400, 320, 240 and 160 at or
        // above the score. For example, 300 counts 400 and 320, giving slot 2.
        final int slot = score > 400 ? 0 : score > 320 ? 1 : score > 240 ? 2 : score > 160 ? 3 : 4;
        GameHarness.action(Canvas.FIRE);
        GameHarness.enterName("Quicky");
        GameHarness.waitForScreen(0);
        assertEquals("Quicky", GameHarness.recordName(1, slot));

        GameHarness.selectMenu(5);
        GameHarness.waitForScreen(6);
        String table = String.join("\n", TextPanel.lines);
        int quick = table.indexOf("· Quick play ·");
        int challenge = table.indexOf("· Challenge ·");
        int name = table.indexOf("Quicky");
        // The name must come after the quick play header and before the challenge header.
        assertTrue(table, quick >= 0 && quick < name && name < challenge);

        GameHarness.command(BlockerCanvas.backCommand);
        GameHarness.waitForScreen(0);
        GameHarness.selectMenu(itemLabelled(0));
        // Label 0 goes straight to play on screen 2, with no round intro.
        GameHarness.waitForScreen(2);
        assertFalse(BlockerCanvas.quickPlay);
    }
}
