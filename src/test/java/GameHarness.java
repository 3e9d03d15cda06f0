import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real BlkMIDlet inside MicroEmulator's Headless host, in this JVM, and drives the
 * game as the phone does: key presses and releases on the canvas, and commands.
 */
public final class GameHarness {

    public static BlockerCanvas start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "BlkMIDlet"});
        waitFor(() -> BlockerCanvas.instance != null && BlockerCanvas.frameCount > 2, 15000);
        return BlockerCanvas.instance;
    }

    /** Starts BlkMIDlet again in the same emulator, so with the same record store. */
    public static BlockerCanvas restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(() -> BlockerCanvas.instance != null && BlockerCanvas.frameCount > 2, 15000);
        return BlockerCanvas.instance;
    }

    /** Exit on the menu; waits until the MIDlet has been destroyed. */
    public static void exit() throws InterruptedException {
        selectMenu(11);
        waitFor(() -> BlockerCanvas.instance == null, 10000);
    }

    /** The game's one record, read from its record store. */
    public static byte[] record() throws Exception {
        final RecordStore store = RecordStore.openRecordStore("FFBlocker", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms, screen " + BlockerCanvas.currentScreen + ", showing " + current());
            }
            Thread.sleep(20);
        }
    }

    public static void waitForScreen(int screen) throws InterruptedException {
        waitFor(() -> BlockerCanvas.currentScreen == screen && BlockerCanvas.pendingScreen == -99, 15000);
        frames(2);
    }

    /** Waits until the game loop has drawn n more frames, or another displayable is shown. */
    public static void frames(int n) throws InterruptedException {
        final long target = BlockerCanvas.frameCount + n;
        waitFor(() -> BlockerCanvas.frameCount >= target || BlockerCanvas.instance == null || !BlockerCanvas.instance.isShown(), 10000);
    }

    /** Holds the key for one frame, so that a held-key action runs once, then releases it. */
    public static void press(int keyCode) throws InterruptedException {
        final BlockerCanvas canvas = BlockerCanvas.instance;
        canvas.keyPressed(keyCode);
        frames(2);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    public static void action(int gameAction) throws InterruptedException {
        press(BlockerCanvas.instance.getKeyCode(gameAction));
    }

    public static void digit(char digit) throws InterruptedException {
        press(digit == '*' ? Canvas.KEY_STAR : Canvas.KEY_NUM0 + (digit - '0'));
    }

    /** Delivers the command on the phone's event thread, as a soft key does. */
    public static void command(Command command) throws InterruptedException {
        final Displayable shown = current();
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(BlkMIDlet.instance).callSerially(() -> {
            BlockerCanvas.instance.commandAction(command, shown);
            done.countDown();
        });
        done.await(5, TimeUnit.SECONDS);
        frames(2);
    }

    public static Displayable current() {
        return Display.getDisplay(BlkMIDlet.instance).getCurrent();
    }

    /** Walks the menu to the item and selects it with FIRE. */
    public static void selectMenu(int item) throws InterruptedException {
        while (BlockerCanvas.menuIndex != item) {
            action(Canvas.DOWN);
        }
        action(Canvas.FIRE);
    }

    /** From the splash, waits out the demo's five seconds and opens the menu. */
    public static void toMenu() throws InterruptedException {
        waitFor(() -> BlockerCanvas.now - BlockerCanvas.splashStart > 5000, 15000);
        action(Canvas.FIRE);
        waitForScreen(0);
    }
}
