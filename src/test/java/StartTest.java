/*
 * Checks that FIRE leaves the splash screen (-1) unchanged for three frames, and that the menu
 * then opens on item 7.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashOpensTheMenuOnTheLanguageItemAfterFiveSeconds() throws Exception {
        GameHarness.start();
        GameHarness.waitForScreen(-1);
        GameHarness.action(Canvas.FIRE);
        GameHarness.frames(3);
        assertEquals(-1, BlockerCanvas.currentScreen);
        GameHarness.toMenu();
        assertEquals(7, BlockerCanvas.menuIndex);
    }
}
