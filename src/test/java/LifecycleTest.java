/*
 * One session is checked from start to restart. A pause and resume on the send form must keep the
 * same canvas and game thread. Buy now must put the purchase address on System.out while the game
 * stays a demo. Settings are changed, and exit must write them to the record. A restart must read
 * them back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class LifecycleTest {

    @Test
    public void pauseResumeBuySettingsExitAndTheNextStart() throws Exception {
        GameHarness.start();
        GameHarness.toMenu();

        // Paused on the send form, something else shows; resuming shows the form again.
        GameHarness.selectMenu(9);
        GameHarness.waitFor(() -> GameHarness.current() instanceof Form, 5000);
        final Form form = (Form) GameHarness.current();
        final BlockerCanvas canvas = BlockerCanvas.instance;
        final Thread thread = BlkMIDlet.instance.gameThread;
        final MIDletAccess host = MIDletBridge.getMIDletAccess(BlkMIDlet.instance);
        // pauseApp and startApp are called through the host's MIDletAccess, with an Alert taking
        // the screen between them. Seeing the form again after resume therefore shows the game
        // restored it.
        host.pauseApp();
        Display.getDisplay(BlkMIDlet.instance).setCurrent(new Alert("Call"));
        GameHarness.waitFor(() -> GameHarness.current() instanceof Alert, 5000);
        host.startApp();
        GameHarness.waitFor(() -> GameHarness.current() == form, 5000);
        // Resume must reuse the canvas and the game thread; both are compared by identity.
        assertSame(canvas, BlockerCanvas.instance);
        assertSame(thread, BlkMIDlet.instance.gameThread);
        GameHarness.command(BlockerCanvas.backCommand);
        GameHarness.waitFor(() -> GameHarness.current() == canvas, 5000);

        // Buy now asks the platform for the purchase address; the game stays a demo.
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final PrintStream out = System.out;
        // System.out goes to an autoflushing buffer while Buy now runs. The finally block restores
        // it even if the wait times out.
        System.setOut(new PrintStream(printed, true));
        try {
            GameHarness.selectMenu(8);
            GameHarness.waitFor(() -> printed.toString().contains("http://wap.sharewire.net/buy/"), 5000);
        } finally {
            System.setOut(out);
        }
        assertTrue(canvas.demoMode);

        // Settings: language, start level, start height (wrapping to rows - 5) and theme.
        GameHarness.walkTo(7);
        // RIGHT on item 7 switches to the language at index 1. The menu items and the back command
        // take its Spanish labels at once.
        GameHarness.action(Canvas.RIGHT);
        assertEquals("Partida rápida", BlockerCanvas.menuItems[0]);
        assertEquals("Atrás", BlockerCanvas.backCommand.getLabel());
        GameHarness.walkTo(2);
        // Three RIGHT presses on item 2 bring the start level to 3, as record byte 203 later
        // confirms.
        for (int i = 0; i < 3; i++) {
            GameHarness.action(Canvas.RIGHT);
        }
        GameHarness.walkTo(3);
        // LEFT on the start-height item wraps round to 15.
        GameHarness.action(Canvas.LEFT);
        assertEquals(15, BlockerCanvas.startHeight);
        GameHarness.walkTo(4);
        final Image blocks = Board.blockImage;
        GameHarness.action(Canvas.RIGHT);
        // The theme change replaces Board.blockImage. Waiting for a different reference shows the
        // new theme's images are loaded.
        GameHarness.waitFor(() -> Board.blockImage != blocks, 5000);
        assertEquals(1, Board.theme);

        // Exit saves the settings, ends the game thread and destroys the MIDlet.
        GameHarness.exit();
        final byte[] record = GameHarness.record();
        // Byte 21 holds the language index; bytes 203 to 205 hold start level, start height and
        // theme.
        assertEquals(1, record[21]);
        assertArrayEquals(new byte[] {3, 15, 1}, new byte[] {record[203], record[204], record[205]});

        // The next start reads them back, as a fresh phone process would.
        BlockerCanvas.languageIndex = 0;
        BlockerCanvas.startLevel = 0;
        BlockerCanvas.startHeight = 0;
        Board.theme = 0;
        GameHarness.restart();
        assertNotSame(canvas, BlockerCanvas.instance);
        assertEquals(1, BlockerCanvas.languageIndex);
        assertEquals(3, BlockerCanvas.startLevel);
        assertEquals(15, BlockerCanvas.startHeight);
        assertEquals(1, Board.theme);
        assertEquals(2, BlockerCanvas.demoRuns);
    }
}
