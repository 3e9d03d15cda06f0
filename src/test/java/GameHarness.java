import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real BlkMIDlet inside MicroEmulator's Headless host, in this JVM, and drives the
 * game as the phone does: key presses and releases on the canvas, and commands.
 */
public final class GameHarness {

    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "BlkMIDlet"});
        waitForStart();
    }

    /** Starts BlkMIDlet again in the same emulator, so with the same record store. */
    public static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitForStart();
    }

    /** The new canvas has started its game loop. */
    private static void waitForStart() throws InterruptedException {
        waitFor(() -> BlockerCanvas.instance != null && BlockerCanvas.frameCount > 2, 15000);
    }

    /** Exit on the menu; waits until the MIDlet has been destroyed and its game thread has ended. */
    public static void exit() throws InterruptedException {
        final Thread thread = BlkMIDlet.instance.gameThread;
        selectMenu(11);
        waitFor(() -> BlockerCanvas.instance == null, 10000);
        thread.join(10000);
        Assert.assertFalse(thread.isAlive());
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

    /** Holds the key for two frames, less than the 300 ms before a held key repeats, then releases it. */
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
        press(Canvas.KEY_NUM0 + (digit - '0'));
    }

    /**
     * Delivers the command on the phone's event thread, as a soft key does. Returns what shows
     * right after it, before the screen changes that it queued.
     */
    public static Displayable command(Command command) throws InterruptedException {
        final Displayable[] shown = {current()};
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(BlkMIDlet.instance).callSerially(() -> {
            BlockerCanvas.instance.commandAction(command, shown[0]);
            shown[0] = current();
            done.countDown();
        });
        done.await(5, TimeUnit.SECONDS);
        frames(2);
        return shown[0];
    }

    public static Displayable current() {
        return Display.getDisplay(BlkMIDlet.instance).getCurrent();
    }

    /** Walks the menu down to the item. */
    public static void walkTo(int item) throws InterruptedException {
        while (BlockerCanvas.menuIndex != item) {
            action(Canvas.DOWN);
        }
    }

    /** Walks the menu to the item and selects it with FIRE. */
    public static void selectMenu(int item) throws InterruptedException {
        walkTo(item);
        action(Canvas.FIRE);
    }

    /** Quick play from the menu, through its round intro to the play. */
    public static void quickPlay() throws InterruptedException {
        selectMenu(0);
        waitForScreen(1);
        play();
    }

    /** The alert stays until dismissed; its OK shows the canvas again. */
    public static void dismissAlert() throws InterruptedException {
        Display.getDisplay(BlkMIDlet.instance).setCurrent(BlockerCanvas.instance);
        waitFor(() -> current() == BlockerCanvas.instance, 5000);
    }

    /** On the round intro, a key starts the play. */
    public static void play() throws InterruptedException {
        action(Canvas.FIRE);
        waitForScreen(2);
    }

    /** Fills the bottom rows of the pit, so that the next piece to lock clears them. */
    public static void fillRows(int count) {
        final int[][] cells = new int[count][Board.columns];
        for (int[] row : cells) {
            Arrays.fill(row, 16);
        }
        Board.setCells(0, Board.rows - count, cells);
    }

    /**
     * Clears the level's remaining lines, ten at the most with each hard drop so that the locked
     * piece stays clear of the next one, then waits through the fill-and-clear to the next intro.
     */
    public static void completeLevel() throws InterruptedException {
        while (Level.lineTarget > BlockerCanvas.linesCleared) {
            fillRows(Math.min(10, Level.lineTarget - BlockerCanvas.linesCleared));
            digit('0');
            waitFor(() -> Board.fullRows.size() == 0, 3000);
        }
        waitForScreen(3);
        Assert.assertTrue(BlockerCanvas.board.fallingBlocks.size() > 0);
        final int score = BlockerCanvas.score;
        // The bonus is the fall speed for each row that still held blocks, or once for none.
        final int bonus = Math.max(1, BlockerCanvas.board.nonEmptyRowCount) * BlockerCanvas.board.fallSpeed;
        waitForScreen(1);
        Assert.assertEquals(bonus, BlockerCanvas.bonus);
        Assert.assertEquals(score + BlockerCanvas.bonus, BlockerCanvas.score);
    }

    public static void assertIntro(int level, String... lines) {
        Assert.assertEquals("Level " + level, BlockerCanvas.roundTitle);
        for (String line : lines) {
            Assert.assertTrue(line, TextPanel.lines.contains(line));
        }
    }

    /** Answers the name box that a placing score opens. */
    public static void enterName(String name) throws InterruptedException {
        waitFor(() -> current() instanceof TextBox, 5000);
        ((TextBox) current()).setString(name);
        command(new Command("OK", Command.OK, 1));
    }

    /** The name of a high-score slot, read from the record store's bytes. */
    public static String recordName(int table, int slot) throws Exception {
        final byte[] record = record();
        final int at = 23 + 18 * (slot + 5 * table) + 8;
        int end = at;
        while (end < at + 10 && record[end] != 0) {
            end++;
        }
        return new String(record, at, end - at, "ISO-8859-1");
    }

    /** From the splash, waits out the demo's five seconds and opens the menu. */
    public static void toMenu() throws InterruptedException {
        waitFor(() -> BlockerCanvas.now - BlockerCanvas.splashStart > 5000, 15000);
        action(Canvas.FIRE);
        waitForScreen(0);
    }
}
