import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class MenuModeTest {

    private static int itemLabelled(int text) {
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
        GameHarness.action(Canvas.FIRE);
        GameHarness.waitForScreen(2);
        while (BlockerCanvas.currentScreen == 2) {
            GameHarness.digit('0');
        }
        GameHarness.waitForScreen(4);
        GameHarness.waitFor(() -> BlockerCanvas.sprites.size() == 0, 20000);
        GameHarness.action(Canvas.FIRE);
        GameHarness.waitFor(() -> GameHarness.current() instanceof TextBox, 5000);
        ((TextBox) GameHarness.current()).setString("Quicky");
        GameHarness.command(new Command("OK", Command.OK, 1));

        GameHarness.waitForScreen(0);
        GameHarness.selectMenu(5);
        GameHarness.waitForScreen(6);
        String table = String.join("\n", TextPanel.lines);
        int quick = table.indexOf("· Quick play ·");
        int challenge = table.indexOf("· Challenge ·");
        int name = table.indexOf("Quicky");
        assertTrue(table, quick >= 0 && quick < name && name < challenge);

        GameHarness.command(BlockerCanvas.backCommand);
        GameHarness.waitForScreen(0);
        GameHarness.selectMenu(itemLabelled(0));
        GameHarness.waitForScreen(2);
        assertFalse(BlockerCanvas.quickPlay);
    }
}
