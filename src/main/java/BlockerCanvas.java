/*
 * Runs a falling-block puzzle game on a MIDP GameCanvas. run is the game loop on its own thread:
 * it applies screen changes through changeScreen, paces frames with throttleFrame and calls
 * repaint, and paint both draws and advances the current screen. Screens are small integers; any
 * code asks for one through requestScreen, which only sets pendingScreen, and the loop switches at
 * the top of the next frame and calls that screen's set-up method. Key events arrive on the UI
 * thread, set keyAction and keyMask under the board lock and are routed by currentScreen, while
 * handleRepeatKeys replays held keys during play. Settings, a demo run counter and two high-score
 * tables live in one 206-byte record of the RecordStore "FFBlocker", and a worker thread sends SMS
 * messages from the send form.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;

/**
 * Nearly all state is static and shared by the game thread, the UI thread that calls keyPressed,
 * keyReleased and commandAction, and the SMS worker; in this class keyPressed, keyReleased and
 * exitGame synchronize on board.
 */
public final class BlockerCanvas extends GameCanvas implements CommandListener, Runnable {

    /**
     * Set in the constructor before any image loads, because loadImage resolves resources through
     * instance.getClass().
     */
    public static BlockerCanvas instance;
    /**
     * backCommand and helpCommand are rebuilt by loadCommands on every refreshCommands so their
     * labels follow languageIndex; sendCommand is made anew for each send form.
     */
    public static Command backCommand;
    public static Command helpCommand;
    public static Command sendCommand;
    /**
     * Row of texts and themeNames in use, 0 for English and 1 for Spanish; saved in
     * recordBytes[21].
     */
    public static int languageIndex = 0;
    public static String languageLabel;
    /**
     * Shared generator; startGame reseeds it from the clock and resetGameClock reseeds it again
     * from now.
     */
    public static Random random = new Random();
    /**
     * Both rows must keep the same length and order, since every message is looked up by index in
     * both languages, for example 14 is the Back label and 45 the score label.
     */
    public static final String[][] texts = {
        {"Play challenge",
            "Quick play",
            "Level",
            "Height",
            "Theme",
            "Hall of fame",
            "Help",
            "Language/Idioma",
            "Buy now!",
            "Exit",
            "Send to friend",
            "Credits",
            "English",
            "Español",
            "Back",
            "Help",
            "Select",
            "·General info·\n"
            + "Back: always cancels current action or goes to the previous screen.\n"
            + "More info available at www.stackgames.example.\n",
            "·Menu·\n"
            + "Use joystick or 2, 4, 6, 8 to change the options.\n"
            + "5 or joystick fire button to select an option.\n",
            "·Play·\n"
            + "Move the piece with 4, 6 and 2 or joystick's left, right and down.\n"
            + "Rotate it with 8 or joystick's up.\n"
            + "Stack the pieces to form rows. Each row filled is removed.\n"
            + "The more rows are removed at once, the more points you get.",
            "Demo version",
            " executions left",
            "Ready for fun? Go to www.stackgames.example",
            "Number",
            "Send",
            "Text",
            "Buy the",
            "full version at:",
            "Development",
            "Q.A.",
            "Already sending, please wait",
            "Message sent",
            "Error sending message",
            "On",
            "Off",
            "Level",
            "Game Over",
            "Press any key",
            "New record #",
            "Complete ",
            " lines",
            "Watch out for added bricks",
            "Beware of advancing lines",
            "Leave at maximum ",
            "Clear the pit",
            "Score",
            "Lines: ",
            "Quick play",
            "Challenge",
            "Next"
        },
        {"Jugar reto",
            "Partida rápida",
            "Nivel",
            "Altura",
            "Tema",
            "Salón de la fama",
            "Ayuda",
            "Idioma/Language",
            "¡Comprar ahora!",
            "Salir",
            "Enviar a un amigo",
            "Créditos",
            "English",
            "Español",
            "Atrás",
            "Ayuda",
            "Seleccionar",
            "·Información general·\n"
            + "Atrás: cancela la acción actual o va a la pantalla anterior.\n"
            + "Más información en www.stackgames.example.\n",
            "·Menú·\n"
            + "Usa el joystick o 2, 4, 6, 8 para cambiar de opción.\n"
            + "5 o el botón central del joystick para seleccionar una opción.\n",
            "·Jugar·\n"
            + "Mueve la pieza con 4, 6 y 2 o derecha, izquierda, abajo en el joystick.\n"
            + "Gira la pieza con 8 o arriba en el joystick.\n"
            + "Apila las piezas formando filas. Cada fila llena desaparece.\n"
            + "Cuantas más filas quites de una vez, más puntos obtienes.",
            "Versión demo",
            " ejecuciones más",
            "¿Quieres diversión? Visita www.stackgames.example",
            "Número",
            "Enviar",
            "Texto",
            "Compra la versión",
            "completa en:",
            "Desarrollo",
            "Calidad",
            "Aún enviando, espere por favor",
            "Mensaje enviado",
            "Error al enviar mensaje",
            "Sí",
            "No",
            "Nivel",
            "Game Over",
            "Pulsa una tecla",
            "Nuevo record nº",
            "Completa ",
            " líneas",
            "Cuidado con los bloques añadidos",
            "Atención a las líneas que avanzan",
            "Deja como máximo ",
            "Vacía el pozo",
            "Puntos",
            "Líneas: ",
            "Partida rápida",
            "Reto",
            "Siguiente"
        }
    };
    /**
     * Screen geometry, set once in run after the canvas is shown.
     */
    public static int screenWidth;
    public static int centerX;
    public static int pitWidth;
    public static int halfPitWidth;
    public static int screenHeight;
    public static int centerY;
    public static int fontHeight;
    public static int lineHeight;
    /**
     * Offsets of the logical screen inside the canvas; run derives them from getHeight and
     * getWidth minus screenHeight and screenWidth, which it sets to those same sizes, so both come
     * out 0 and the translate in paint leaves drawing in place.
     */
    public static int offsetY = 0;
    public static int offsetX = 0;
    /**
     * Set by the Exit menu item; the loop then sets stopRequested and, after leaving the loop,
     * calls destroyApp. exitGame sets only stopRequested, which ends the loop without that call.
     */
    public static boolean exitRequested = false;
    public static boolean stopRequested = false;
    public static long lastTick = 0;
    public static long now = 0;
    /**
     * Target frame length in ms, 40 ms being 25 frames a second; frameLag carries the time over or
     * under that target from one frame into the next, see throttleFrame.
     */
    public static long frameDelay = 40;
    public static long frameLag = frameDelay;
    /**
     * keyAction holds one GameCanvas *_PRESSED bit for the last game action pressed; keyMask holds
     * 1 << digit for the last numeric key, so KEY_NUM4 gives 16. keyReleased clears both.
     */
    public static int keyAction = 0;
    public static int keyMask = 0;
    /**
     * Screen ids: -1 splash, 0 title menu, 1 round intro, 2 play, 3 end-of-round bonus fill, 4
     * game over, 5 help, 6 hall of fame, 7 credits. -99 means none; pendingScreen stays -99 until
     * requestScreen is called.
     */
    public static int currentScreen = -99;
    public static int previousScreen = -99;
    public static int pendingScreen = -99;
    public static Image clockImage;
    public static boolean showClock;
    // Saved data: [20] executions, [21] language, [22] sound, from [23] ten high-score
    // slots of 18 bytes (lines, level, score, name), [203] start level, [204] height, [205] theme
    public byte[] recordBytes;
    /**
     * Copied from isLicensed in run; while true, the play limits in requestScreen and paintPlay
     * apply.
     */
    public boolean demoMode = true;
    public static int demoRuns = 0;
    public static boolean soundOn = true;
    public static Player music;
    public static int menuIndex = 0;
    public static String[] menuItems;
    /**
     * Phase of the block animation: true while sprites drop tiles into pit, false while they carry
     * tiles away; moveTitleSprites and moveGameOverSprites flip it when no sprites are left.
     */
    public static boolean falling;
    /**
     * Cell grid covering the whole screen, rounded up, set by startTitleScreen and reused for the
     * pit layers of the records and game-over screens.
     */
    public static int rows;
    public static int columns;
    public static Vector sprites = new Vector();
    public static TiledLayer pit;
    public static TiledLayer logoLayer;
    public static int logoCol;
    public static int logoRow;
    public static Image upImage;
    public static Image downImage;
    public static Image leftImage;
    public static Image rightImage;
    public static int arrowHeight;
    public static int startLevel;
    public static String startLevelText;
    public static int startHeight;
    public static String startHeightText;
    public static final String[][] themeNames = {
        {
            "Classic",
            "Balls",
            "Checkers",
            "Neon"
        },
        {
            "Clásico",
            "Bolas",
            "Ajedrez",
            "Neón"
        }
    };
    public static int level;
    public static Shape nextPiece;
    public static Shape currentPiece;
    public static Board board;
    public static TiledLayer hudLayer;
    public static int panelX;
    public static int scoreY;
    public static int linesY;
    public static int statsX;
    public static int digitWidth;
    public static int statsRowHeight;
    /**
     * score is the running game total that recordHighScore compares; bonus holds the points of the
     * latest event, shown by the popup in paintPlayfield and paintBoardFill.
     */
    public static int score;
    public static int bonus;
    public static int popupX;
    public static int popupY;
    /**
     * totalLines counts every line of the game; linesCleared restarts at 0 for each quick-play
     * round and is compared with Level.lineTarget.
     */
    public static int totalLines;
    public static int linesCleared;
    public static boolean quickPlay;
    /**
     * True when the space above the board is at least three cells tall, so the logo is drawn there
     * during play.
     */
    public static boolean hasBannerSpace;
    public static long popupTime;
    /**
     * Slot in the current table for the newest high score, or -1; while it is 0 or more,
     * commandAction treats an unrecognised command as the OK of the name box.
     */
    public static int newRecordIndex;
    public static TextBox nameBox;
    public static Form form;
    public static TextField messageField;
    public static TextField phoneField;
    public static Image[] splashImages;
    public static long splashStart;
    /**
     * Indices into texts for the heading of each credits group ("Development" and "Q.A."); credits
     * must have one row per entry here.
     */
    public static final int[] splashTextIds = {28, 29};
    public static final String[][] credits = {
        {
            "Marco Delgado"
        },
        {
            "Elena Ruiz"
        }
    };
    public static int creditGroup;
    public static int creditIndex;
    /**
     * bumpStat sets bit n here and counts into statusCounts[n]; showHelp lists every non-zero
     * counter.
     */
    public static int statusFlagsBits;
    public static int[] statusCounts;
    /**
     * Set when the theme changes; startTitleScreen then calls relayout so the HUD image for the
     * new theme is loaded.
     */
    public static boolean layoutDirty;
    /**
     * startPlayTimer records when another displayable is shown; the next throttleFrame adds the
     * time since then to playTime and clears playStart.
     */
    public static long playTime;
    public static long playStart;
    public static long frameCount;
    public static long frameTime;
    public static long screenStart;
    /**
     * When set, paintPlayfield clears the screen and repaints the HUD and logo once; otherwise
     * only the board area and stats are redrawn each frame.
     */
    public static boolean needsRedraw;
    public static String roundTitle;
    /**
     * Cell bounds of the two bands of blocks on the game-over screen, set by spawnGameOverSprites.
     */
    public static int leftCol;
    public static int bottomRow;
    public static int rightCol;
    public static int topRow;
    public static int sideCount;
    public static int sideOffset;
    public FallingBlock tempSprite;
    /**
     * Key repeat: lastKeyTime is when handleRepeatKeys last acted, 0 for a fresh press, and
     * inputDelay is the wait before it acts again, 300 ms for the first repeat and 0 after.
     */
    public static long lastKeyTime;
    public static int inputDelay = 300;
    /**
     * Gravity: a step happens once now - nextDropTime exceeds dropInterval ms, so nextDropTime is
     * the moment the current interval started.
     */
    public static long nextDropTime;
    public static int dropInterval;
    public Thread worker;
    /**
     * Hand the number and body to the SMS worker thread; smsConnection stays open until the next
     * send closes it.
     */
    public static String phoneNumber;
    public static String messageBody;
    public static MessageConnection smsConnection;

    /**
     * Records a status code, which showHelp reports. The index must be 0 to 31, both for the bit
     * in statusFlagsBits and for the counter array.
     */
    public static void bumpStat(int index) {
        statusFlagsBits |= 1 << index;
        statusCounts[index]++;
    }

    /**
     * Sets up shared state, loads images and texts and queues the splash screen; screen size and
     * saved data are read later in run, once the canvas is shown.
     */
    public BlockerCanvas() {
        // false keeps key events, so keyPressed and keyReleased are called.
        super(false);
        playTime = 0L;
        playStart = 0L;
        frameCount = 0L;
        frameTime = 0L;
        // demoMode is still true but demoRuns is 0, so the splash screen is queued unchanged;
        // changeScreen applies it on the loop's first pass.
        requestScreen(-1);
        splashImages = new Image[3];
        splashStart = 0L;
        statusFlagsBits = 0;
        // statusCounts must exist before any bumpStat call below, such as one from a failed image
        // load.
        statusCounts = new int[32];
        board = new Board(10, 20);
        exitRequested = false;
        stopRequested = false;
        setFullScreenMode(false);
        setFullScreenMode(true);
        // Must come before the loadImage calls, which read instance.
        instance = this;
        for (int i = 0; i < 32; i++) {
            statusCounts[i] = 0;
        }
        statusFlagsBits = 0;
        try {
            setCommandListener(this);
        } catch (Exception e) {
            bumpStat(1);

            e.printStackTrace();

        }
        recordBytes = new byte[206];
        upImage = loadImage("/up.png");
        downImage = loadImage("/down.png");
        leftImage = loadImage("/left.png");
        rightImage = loadImage("/right.png");
        clockImage = loadImage("/clock.png");
        // loadImage returns null for a missing resource, so this line needs /up.png to load.
        arrowHeight = upImage.getHeight();
        loadMenuItems();
        loadSplash();
        loadCommands();
    }

    /**
     * The mask clears the sign bit so the remainder lies in 0 to bound - 1; bound must be
     * positive. A raw value of -5, for example, becomes 0x7FFFFFFB before the remainder.
     */
    public static int randomBelow(int bound) {
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    /**
     * Returns min up to max - 1, so randomRange(2, 5) gives 2, 3 or 4; max must exceed min.
     */
    public static int randomRange(int min, int max) {
        return (random.nextInt() & 0x7fffffff) % (max - min) + min;
    }

    /**
     * Left empty: run reads the size once and never lays out again.
     */
    public final void sizeChanged(int i, int j) {
    }

    /**
     * The 10-character limit matches the 10 name bytes of a high-score slot. The OK command is
     * kept in no field, so commandAction recognises it only by elimination.
     */
    private void showTextBox(String title, String text) {
        nameBox = new TextBox(title, text, 10, TextField.SENSITIVE);
        nameBox.setCommandListener(this);
        nameBox.addCommand(new Command("OK", Command.OK, 0x1));
        showScreen(nameBox);
    }

    /**
     * Builds fresh commands in the current language; refreshCommands removes the previous objects
     * first, since removeCommand works by reference.
     */
    private static void loadCommands() {
        backCommand = new Command(texts[languageIndex][14], Command.SCREEN, 0x1);
        helpCommand = new Command(texts[languageIndex][15], Command.SCREEN, 0x2);
    }

    /**
     * The splash screen gets no commands, every other screen gets Back, and the title menu also
     * gets Help.
     */
    private void refreshCommands() {
        removeCommand(backCommand);
        removeCommand(helpCommand);
        loadCommands();

        switch (currentScreen) {
            case -1:
                return;
        }

        addCommand(backCommand);
        switch (currentScreen) {
            case 0:
                addCommand(helpCommand);
                break;

        }
    }

    /**
     * Any IOException is counted as status 2 and the method returns null.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(instance.getClass().getResourceAsStream(path));
        } catch (IOException ex) {
            bumpStat(2);

            ex.printStackTrace();


            return null;
        }
    }

    /**
     * Recreates the store with one default record: ten sample scores, the current language and
     * sound setting, and zeros for executions, start level, height and theme.
     */
    private void resetRecords() {
        try {
            // Checked before the store is recreated below, which would make it exist.
            boolean firstRun = isFirstRun();
            recordBytes = new byte[206];
            try {
                RecordStore.deleteRecordStore("FFBlocker");
            } catch (RecordStoreNotFoundException ex) {
            }
            RecordStore store = RecordStore.openRecordStore("FFBlocker", true);
            if (firstRun) {
                // On the very first run the menu opens on the language item.
                menuIndex = 7;
                recordBytes[20] = 0;
            }
            for (int i = 0; i < 5; i++) {
                setRecordLevel(1, i, 5 - i);
                setRecordLines(1, i, (5 - i) * 5);
                setRecordScore(1, i, (5 - i) * 80);
                setRecordName(1, i, "Blocker");
                setRecordLevel(0, i, 5 - i);
                setRecordLines(0, i, (5 - i) * 5);
                setRecordScore(0, i, (5 - i) * 80);
                setRecordName(0, i, "Blocker");
            }
            recordBytes[21] = (byte) languageIndex;
            recordBytes[22] = (byte) (soundOn ? 1 : 0);
            // The store was just deleted, so this first record gets id 1, the id every other
            // method reads and writes.
            store.addRecord(recordBytes, 0, recordBytes.length);
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();


            bumpStat(4);

        }
    }

    /**
     * Loads record 1 into recordBytes, creating defaults when the store is missing. A record of
     * any other length is replaced by defaults but keeps its execution count, so the demo limit
     * survives a layout change. Any other RecordStoreException is ignored and recordBytes keeps
     * its previous contents.
     */
    private void loadRecords() {
        try {
            RecordStore store;
            try {
                store = RecordStore.openRecordStore("FFBlocker", false);
            } catch (RecordStoreNotFoundException ex) {
                resetRecords();
                return;
            }
            recordBytes = store.getRecord(1);
            if (recordBytes.length != 206) {
                int executions = getExecutions();
                store.closeRecordStore();
                resetRecords();
                try {
                    // resetRecords closed the store it made, so it is opened again here for the
                    // close below.
                    store = RecordStore.openRecordStore("FFBlocker", false);
                } catch (RecordStoreNotFoundException ex2) {
                    ex2.printStackTrace();

                }
                // resetRecords replaced recordBytes, so the saved count is put back and written.
                recordBytes[20] = (byte) executions;
                writeRecord();
            }
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Only a missing store counts as a first run; any other error gives false and status 8.
     */
    private static boolean isFirstRun() {
        try {
            try {
                RecordStore.openRecordStore("FFBlocker", false).closeRecordStore();
            } catch (RecordStoreNotFoundException ex) {
                return true;
            }
        } catch (RecordStoreException ex) {
            bumpStat(8);

            ex.printStackTrace();


        }
        return false;
    }

    /**
     * Counts launches up to 4. run calls this before reading demoRuns, so the first launch sees 1
     * and the fourth sees 4, which requestScreen then treats as no longer playable.
     */
    private void incrementExecutions() {
        if (recordBytes[20] < 4) {
            recordBytes[20]++;
            writeRecord();
        }
    }

    private int getExecutions() {
        return recordBytes[20];
    }

    private void saveSettings() {
        recordBytes[21] = (byte) languageIndex;
        recordBytes[22] = (byte) (soundOn ? 1 : 0);
        writeRecord();
    }

    /**
     * Overwrites record 1 in place; the store must already exist, and any failure is counted as
     * status 9.
     */
    private void writeRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("FFBlocker", false);
            store.setRecord(1, recordBytes, 0, recordBytes.length);
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            bumpStat(9);

        }
    }

    /**
     * Returns true; run copies the result into demoMode, so the demo limits are active.
     */
    private static boolean isLicensed() {
        return true;
    }

    private boolean isSoundOn() {
        if (recordBytes[22] != 0) {
            return true;
        }
        return false;
    }

    /**
     * Single bytes are read signed; stored values are 0 to 9 for level, 0 to Board.rows - 5 for
     * height and 0 to 3 for theme, so they fit.
     */
    private int getStartLevel() {
        return recordBytes[203];
    }

    private void setStartLevel(int value) {
        startLevel = value;
        startLevelText = "" + value;
        recordBytes[203] = (byte) value;
    }

    private int getStartHeight() {
        return recordBytes[204];
    }

    private int getTheme() {
        return recordBytes[205];
    }

    /**
     * layoutDirty makes the re-entered title screen rebuild the HUD, and requestScreen(0) makes
     * that happen on the next frame.
     */
    private void setTheme(int theme) {
        Board.theme = theme;
        recordBytes[205] = (byte) theme;
        layoutDirty = true;
        requestScreen(0);
    }

    private void setStartHeight(int value) {
        startHeight = value;
        startHeightText = "" + startHeight;
        recordBytes[204] = (byte) startHeight;
    }

    /**
     * Table 0 (challenge) uses slots 0 to 4 and table 1 (quick play) slots 5 to 9; each slot is 18
     * bytes from offset 23, with the score as a big-endian int at byte 4. Table 1, slot 2 gives n
     * 7, n2 130 and bytes 153 to 156. Out-of-range slots return Integer.MAX_VALUE, which no score
     * beats.
     */
    private int getRecordScore(int table, int slot) {
        int n;
        if ((n = slot + table * 5) < 10) {
            final int n2 = n * 18 + 4;
            return ((recordBytes[23 + n2 + 0] & 0xFF) << 24
                    | (recordBytes[23 + n2 + 1] & 0xFF) << 16 | (recordBytes[23 + n2 + 2] & 0xFF) << 8 | (recordBytes[23 + n2 + 3] & 0xFF));
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Lines are an unsigned 16-bit big-endian value at byte 0 of the slot, so they read back as 0
     * to 65535.
     */
    private int getRecordLines(int table, int slot) {
        int n;
        if ((n = slot + table * 5) < 10) {
            final int n2 = n * 18 + 0;
            return (recordBytes[23 + n2 + 0] & 0xFF) << 8 | (recordBytes[23 + n2 + 1] & 0xFF);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Level is a 16-bit value at byte 2 of the slot.
     */
    private int getRecordLevel(int table, int slot) {
        int n;
        if ((n = slot + table * 5) < 10) {
            final int n2 = n * 18 + 2;
            return (recordBytes[23 + n2 + 0] & 0xFF) << 8 | (recordBytes[23 + n2 + 1] & 0xFF);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Reads up to 10 bytes from byte 8 of the slot, stopping at the first zero. Negative bytes are
     * mapped back to 128 to 255, so byte -15 becomes char 241.
     */
    private String getRecordName(int table, int slot) {
        int n;
        if ((n = slot + table * 5) < 10) {
            final int n2 = n * 18 + 8;
            final char[] array = new char[10];
            int i;
            for (i = 0; i < 10 && recordBytes[23 + n2 + i] != 0; ++i) {
                if (recordBytes[23 + n2 + i] > 0) {
                    array[i] = (char) recordBytes[23 + n2 + i];
                } else {
                    array[i] = (char) (256 + recordBytes[23 + n2 + i]);
                }
            }
            return String.valueOf(array, 0, i);
        }
        return "";
    }

    /**
     * Same 16-bit layout as the lines, at byte 2.
     */
    private void setRecordLevel(int table, int slot, int value) {
        int n;
        if ((n = slot + table * 5) < 10) {
            final int n2 = n * 18 + 2;
            recordBytes[23 + n2 + 0] = (byte) ((value & 0xFF00) >> 8);
            recordBytes[23 + n2 + 1] = (byte) (value & 0xFF);
        }
    }

    /**
     * Keeps only the low 16 bits, so 70000 lines would be stored as 4464.
     */
    private void setRecordLines(int table, int slot, int value) {
        int n;
        if ((n = slot + table * 5) < 10) {
            final int n2 = n * 18 + 0;
            recordBytes[23 + n2 + 0] = (byte) ((value & 0xFF00) >> 8);
            recordBytes[23 + n2 + 1] = (byte) (value & 0xFF);
        }
    }

    /**
     * Writes the four bytes high first, matching getRecordScore.
     */
    private void setRecordScore(int table, int slot, int value) {
        int n;
        if ((n = slot + table * 5) < 10) {
            final int n2 = n * 18 + 4;
            recordBytes[23 + n2 + 0] = (byte) ((value & 0xFF000000) >> 24);
            recordBytes[23 + n2 + 1] = (byte) ((value & 0xFF0000) >> 16);
            recordBytes[23 + n2 + 2] = (byte) ((value & 0xFF00) >> 8);
            recordBytes[23 + n2 + 3] = (byte) (value & 0xFF);
        }
    }

    /**
     * Stores the low byte of each char and pads with zeros up to 10 bytes; longer names are cut to
     * 10.
     */
    private void setRecordName(int table, int slot, String name) {
        int n;
        if ((n = slot + table * 5) < 10) {
            final int n2 = n * 18 + 8;
            final int length = name.length();
            for (int i = 0; i < 10; ++i) {
                if (i < length) {
                    recordBytes[23 + n2 + i] = (byte) name.charAt(i);
                } else {
                    recordBytes[23 + n2 + i] = 0;
                }
            }
        }
    }

    private int getLanguage() {
        return recordBytes[21];
    }

    /**
     * Interruptions and other exceptions are counted as status 10 and the sleep just ends early.
     */
    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ex) {
            bumpStat(10);

        }
    }

    /**
     * Keeps an earlier start if one is running, so nested alerts and forms are timed from the
     * first.
     */
    public static void startPlayTimer() {
        if (playStart == 0L) {
            playStart = System.currentTimeMillis();
        }
    }

    private static void stopPlayTimer() {
        playTime += System.currentTimeMillis() - playStart;
        playStart = 0L;
    }

    /**
     * Paces the loop to frameDelay ms per frame and carries the error over. With frameDelay 40 and
     * frameLag 0, 25 ms since the last tick sleeps 15 ms; waking after 17 ms sets frameLag to 2,
     * which the next frame counts as already spent. A 55 ms frame sets frameLag to 15, so the next
     * one sleeps 15 ms less; the cap keeps a long stall from being carried forward as more than 40
     * ms.
     */
    private void throttleFrame() {
        long elapsed;
        // Time spent on another displayable ends here, at the first frame drawn once the canvas is
        // back.
        if (playStart != 0L) {
            stopPlayTimer();
        }
        ++frameCount;
        now = System.currentTimeMillis();
        if ((frameTime = frameLag + (now - lastTick)) < frameDelay) {
            sleepQuietly(elapsed = frameDelay - frameTime);
            lastTick = System.currentTimeMillis();
            frameLag = lastTick - now - elapsed;
        } else {
            lastTick = System.currentTimeMillis();
            frameLag = Math.min(frameDelay, frameTime - frameDelay);
        }
    }

    public final void run() {
        setFullScreenMode(true);
        // Polls every 100 ms until the canvas is on display.
        while (!isShown()) {
            sleepQuietly(100);
            flushGraphics();
        }
        sleepQuietly(1000);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Reading the key states clears any press latched before the game starts.
        instance.getKeyStates();
        keyAction = 0;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        offsetY = (getHeight() - screenHeight) / 2;
        offsetX = (getWidth() - screenWidth) / 2;
        pitWidth = Math.min(200, screenWidth);
        halfPitWidth = pitWidth / 2;
        fontHeight = Font.getDefaultFont().getHeight();
        TextPanel.lineHeight = fontHeight;
        loadRecords();
        demoMode = isLicensed();
        if (demoMode) {
            incrementExecutions();
            demoRuns = getExecutions();
        } else {
            demoRuns = 0;
        }
        soundOn = isSoundOn();
        languageIndex = getLanguage();
        // Index 1 shows texts[13] and any other index the English name texts[12].
        languageLabel = (languageIndex == 1) ? texts[languageIndex][13] : texts[languageIndex][12];
        startLevel = getStartLevel();
        startLevelText = "" + startLevel;
        startHeight = getStartHeight();
        startHeightText = "" + startHeight;
        Board.theme = getTheme();
        // relayout needs screenWidth, screenHeight and fontHeight, all set above.
        relayout();
        refreshCommands();
        playTime = System.currentTimeMillis();
        lastTick = playTime;
        try {
            // Each pass first applies any requested screen, then, only while the canvas is shown,
            // paces the frame and paints; painting also advances the game, so nothing moves while
            // another displayable is on top.
            while (!stopRequested) {
                changeScreen();
                if (isShown()) {
                    throttleFrame();
                    if (!stopRequested) {
                        // The exit flag becomes a stop here, so the loop ends after this pass and
                        // destroyApp runs below.
                        if (exitRequested) {
                            stopRequested = true;
                        } else {
                            repaint();
                            serviceRepaints();
                        }
                    }
                } else {
                    // While hidden, the game thread only polls and leaves game state untouched.
                    sleepQuietly(100);
                }
            }
        } catch (Exception ex2) {
            bumpStat(12);

            ex2.printStackTrace();
        }
        if (exitRequested) {
            try {
                BlkMIDlet.instance.destroyApp(false);
            } catch (Exception ex3) {
                ex3.printStackTrace();

            }
        }
        System.out.println("Exit thread");
    }

    /**
     * The board is fixed at 10 columns by 20 rows; the HUD is rebuilt after it because buildHud
     * reads Board's sizes.
     */
    private void relayout() {
        board.resize(10, 20);
        Shape.initTemplates();
        buildHud();
    }

    /**
     * Lays out the play screen: board at the bottom, HUD tiles around it, a 4 × 3 cell preview
     * window right of the board and the stats below that. With cellSize 8, an 80 × 160 px board, a
     * 176 × 208 screen and a 42 px wide score: spaceBelow 48, extraHeight 8, hudY 40 so
     * hasBannerSpace is true; btnWidth 96, padding 2, bottomWidth 48, topWidth 48, and 6 + 6 + 10
     * HUD columns.
     */
    private static void buildHud() {
        // Width of seven digits, the room kept for the score.
        int minWidth = Font.getDefaultFont().charsWidth("9999999".toCharArray(), 0, 7);
        int spaceBelow = screenHeight - Board.pixelHeight;
        // At most one cell of HUD is kept below the board.
        int extraHeight = Math.min(Board.cellSize, spaceBelow);
        int hudRows = extraHeight / Board.cellSize + ((extraHeight % Board.cellSize != 0) ? 1 : 0) + Board.rows;
        int boardY = Board.pixelHeight + extraHeight;
        int hudY = screenHeight - boardY;
        hasBannerSpace = (hudY >= 3 * Board.cellSize);
        int btnWidth = screenWidth - Board.pixelWidth;
        int padding = Math.min(2, Math.max(1, btnWidth / 3));
        // The right-hand column is at least half the spare width and wide enough for seven digits
        // plus padding; the rest goes to the left of the board.
        int bottomWidth = Math.max(btnWidth / 2, minWidth + 2 * padding);
        int topWidth = btnWidth - bottomWidth;
        int bottomTiles = bottomWidth / Board.cellSize + ((bottomWidth % Board.cellSize != 0) ? 1 : 0);
        int topTiles = topWidth / Board.cellSize + ((topWidth % Board.cellSize != 0) ? 1 : 0);
        int hudCols = bottomTiles + topTiles + Board.columns;
        int gap = Math.min(Board.cellSize, Math.max(1, boardY / 3));
        // The board's left edge is topWidth from the screen edge and its top is hudY.
        Board.setPosition(topWidth, hudY);
        lineHeight = fontHeight;
        statsRowHeight = lineHeight + 2;
        hudLayer = new TiledLayer(hudCols, hudRows,
                loadImage("/hud_" + Board.cellSize + "_" + Board.theme + ".png"),
                Board.cellSize, Board.cellSize);
        // Shifted left so tile column topTiles starts exactly at topWidth; with topWidth 44 and
        // cellSize 8, topTiles is 6 and the layer starts at x -4.
        hudLayer.setPosition(topWidth - topTiles * Board.cellSize, screenHeight - boardY);
        // Fills every cell with HUD tile 16, then clears the board area and the preview window so
        // those show through.
        for (int row = 0; row < hudRows; ++row) {
            for (int col = 0; col < hudCols; ++col) {
                Board.placeTile(hudLayer, col, row, 16);
            }
        }
        for (int y = 0; y < Board.rows; ++y) {
            for (int x = topTiles; x < topTiles + Board.columns; ++x) {
                Board.removeTile(hudLayer, x, y);
            }
        }
        // Rows 1 to 3 of the four columns starting one cell right of the board: the preview window
        // that paintPlayfield blanks and centres nextPiece in.
        for (int y = 1; y < 4; ++y) {
            for (int x = topTiles + Board.columns + 1; x < topTiles + Board.columns + 1 + 4; ++x) {
                Board.removeTile(hudLayer, x, y);
            }
        }
        int statsLeft = topWidth + Board.pixelWidth + padding;
        panelX = statsLeft;
        statsX = statsLeft;
        // Below the preview window, which ends at HUD row 4, plus the gap and one text line; the
        // score label is drawn above this y and the digits below it.
        int statsY = hudY + 4 * Board.cellSize + gap + fontHeight;
        scoreY = statsY;
        digitWidth = minWidth;
        // The level line sits two text lines lower.
        linesY = statsY + 2 * fontHeight;
    }

    private static Displayable currentDisplayable() {
        return Display.getDisplay(BlkMIDlet.instance).getCurrent();
    }

    /**
     * Leaving the canvas starts the play timer that throttleFrame later stops.
     */
    private void showScreen(Displayable next) {
        if (next != this) {
            startPlayTimer();
        }
        Display.getDisplay(BlkMIDlet.instance).setCurrent(next);
    }

    public final void showAlert(Alert alert, Displayable next) {
        startPlayTimer();
        Display.getDisplay(BlkMIDlet.instance).setCurrent(alert, next);
    }

    /**
     * Runs only on the game thread at the top of a frame, so a screen's set-up never overlaps its
     * painting. The time stamp at the end uses now from the previous frame; paintRoundIntro and
     * paintGameOver measure their fades from it.
     */
    private void changeScreen() {
        if (pendingScreen != -99) {
            // Frees the old screen's objects before the new screen loads its own images and
            // layers.
            System.gc();
            // A key held on the old screen must not act on the new one.
            keyAction = 0;
            previousScreen = currentScreen;
            currentScreen = pendingScreen;
            pendingScreen = -99;

            switch (previousScreen) {
                case -1:
                case 7:
                    frameDelay = 40L;
                    break;
            }

            switch (currentScreen) {
                case -1:
                    loadSplash();
                    break;
                case 0:
                    startTitleScreen();
                    break;
                case 1:
                    showRoundIntro();
                    break;
                case 2:
                    startGame();
                    break;
                case 3:
                    startBoardFill();
                    break;
                case 4:
                    startGameOver();
                    break;
                case 5:
                    showHelp();
                    break;
                case 6:
                    initRecords();
                    break;
                case 7:
                    initCredits();
                    break;
            }
            // Commands follow the new screen and the current language.
            refreshCommands();
            screenStart = now;
        }
    }

    /**
     * Only records the wish; changeScreen applies it next frame, so the last request in a frame
     * wins. In paintPlay a demo quick-play round that ends at level 5 requests 3 and then -1, and
     * the splash screen is what appears.
     */
    private void requestScreen(int next) {
        pendingScreen = next;
        // The demo build stops offering games after its last allowed run
        if (demoMode && demoRuns >= 4 && pendingScreen == 2) {
            pendingScreen = -1;
            menuIndex = 8;
        }
    }

    /**
     * Starts on the last name of the last group, so paintCredits, finding splashStart 0 far in the
     * past, wraps at once to group 0, name 0.
     */
    private static void initCredits() {
        splashStart = 0L;
        creditGroup = splashTextIds.length - 1;
        creditIndex = credits[creditGroup].length - 1;
        frameDelay = 40L;
    }

    /**
     * splashStart lets paintSplash wait 2 s before showing the logo and lets keyPressed ignore
     * keys for 5 s in demo mode.
     */
    private static void loadSplash() {
        splashImages[0] = loadImage("/ff0.png");
        splashImages[1] = loadImage("/ff1.png");
        splashImages[2] = loadImage("/ff2.png");
        splashStart = System.currentTimeMillis();
        frameDelay = 40L;
    }

    /**
     * Needs columns and rows from startTitleScreen, which always runs first since this screen is
     * reached from the menu. The text lists quick play (table 1) before challenge (table 0).
     */
    private void initRecords() {
        pit = new TiledLayer(columns, rows, Board.blockImage, Board.cellSize, Board.cellSize);
        int titleRows = 2 * fontHeight / Board.cellSize;

        int col;
        int group;

        for (int row = 0; row < rows; ++row) {
            // Rows behind the two title lines use one tile group, the rest another; placeTile gets
            // 16 + group * 16.
            if (row < titleRows) {
                group = 4;
            } else {
                group = 6;
            }
            for (col = 0; col < columns; ++col) {
                Board.placeTile(pit, col, row, 16 + group * 16);
            }
        }
        String score = "· " + texts[languageIndex][47] + " ·";
        for (int i = 0; i < 5; ++i) {
            score = score + "\n· " + (i + 1) + ". " + getRecordName(1, i) + "·";
            score = score + "\n" + texts[languageIndex][45] + ": " + getRecordScore(1, i);
            score = score + "\n" + texts[languageIndex][35] + ": " + getRecordLevel(1, i);
            score = score + "\n" + texts[languageIndex][46] + getRecordLines(1, i);
        }
        score = score + "\n·····\n· " + texts[languageIndex][48] + " ·";
        for (int j = 0; j < 5; ++j) {
            score = score + "\n· " + (j + 1) + ". " + getRecordName(0, j) + "·";
            score = score + "\n" + texts[languageIndex][45] + ": " + getRecordScore(0, j);
            score = score + "\n" + texts[languageIndex][35] + ": " + getRecordLevel(0, j);
            score = score + "\n" + texts[languageIndex][46] + getRecordLines(0, j);
        }
        TextPanel.setup(score, screenWidth, screenHeight, 0, -1, 0, upImage, downImage);
    }

    /**
     * roundTitle uses level + 1 before the increment below. In quick play the round's level data
     * is loaded and the board prepared, and level becomes 1-based: the first round loads level 0,
     * shows "Level 1" and leaves level at 1, the value the HUD and the demo limit in paintPlay
     * see.
     */
    private static void showRoundIntro() {
        roundTitle = texts[languageIndex][35] + " " + (level + 1);
        if (quickPlay) {
            linesCleared = 0;
            Level.loadLevel(level);
            TextPanel.setup(Level.description, screenWidth, screenHeight / 2, 0, -1, 0, upImage, downImage);
            Board.clearGrid();
            // A fixed layout is placed against the bottom; otherwise Level.randomRows random rows
            // are filled at the bottom.
            if (Level.layout != null) {
                Board.setCells(0, Board.rows - Level.layout.length, Level.layout);
            } else if (Level.randomRows > 0) {
                Board.fillRandomBlocks(0, Board.rows - Level.randomRows, Board.columns, Level.randomRows);
            }
            dropInterval = Level.dropInterval;
            ++level;
        }
    }

    /**
     * Runs on each entry into play, including after each round intro, so every round starts with
     * two fresh pieces and reset timers.
     */
    private void startGame() {
        if (hasBannerSpace) {
            // Centres the logo in the space above the HUD.
            logoLayer.setPosition(centerX - logoLayer.getWidth() / 2,
                    (hudLayer.getY() - logoLayer.getHeight()) / 2);
        }
        needsRedraw = true;
        random.setSeed(System.currentTimeMillis());
        currentPiece = newPiece();
        nextPiece = newPiece();

        resetGameClock();
    }

    private static Shape newPiece() {
        // One of seven shapes, centred: a 3-wide shape on the 10-column board starts at column 3,
        // row 0.
        final Shape shape = Shape.create(0, 0, randomBelow(7));
        shape.setPosition((Board.columns - shape.layers[shape.frame].getColumns()) / 2, 0);
        return shape;
    }

    private static void startBoardFill() {
        board.spawnFallingBlocks();
    }

    /**
     * Starts the game-over animation on an empty full-screen pit with two bands of blocks.
     */
    private void startGameOver() {
        newRecordIndex = -1;
        falling = true;
        pit = new TiledLayer(columns, rows, Board.blockImage, Board.cellSize, Board.cellSize);
        spawnGameOverSprites();
    }

    /**
     * Blocks of the first band start above the screen with positive speed, those of the second
     * below it with negative speed. With fontHeight 12, cellSize 8 and a 176 × 208 screen: leftCol
     * 5, bottomRow 10, sideCount 9, sideOffset 4, rightCol 8, topRow 11.
     */
    private static void spawnGameOverSprites() {
        sprites.removeAllElements();
        leftCol = (centerX - 4 * fontHeight) / Board.cellSize;
        bottomRow = (centerY - 2 * fontHeight) / Board.cellSize;
        sideCount = 6 * fontHeight / Board.cellSize;
        sideOffset = 3 * fontHeight / Board.cellSize;
        for (int col = leftCol; col < leftCol + sideCount; ++col) {
            sprites.addElement(new FallingBlock(col, -1, bottomRow + sideOffset,
                    randomRange(Board.cellSize, 2 * Board.cellSize),
                    randomSpriteKind()));
        }
        rightCol = (centerX - 2 * fontHeight) / Board.cellSize;
        topRow = (centerY - fontHeight) / Board.cellSize;
        for (int col = rightCol; col < rightCol + sideCount; ++col) {
            sprites.addElement(new FallingBlock(col, rows + 1, topRow,
                    -randomRange(Board.cellSize, 2 * Board.cellSize),
                    randomSpriteKind()));
        }
    }

    /**
     * nextDropTime is set 1 s back so the first gravity step comes on the first play frame; the
     * Level marks restart the quick-play brick and advance timers that placePiece compares.
     */
    private static void resetGameClock() {
        random.setSeed(now);
        nextDropTime = System.currentTimeMillis() - 1000L;
        Level.markBrick();
        Level.markAdvance();
    }

    public static void setShowClock(boolean show) {
        showClock = show;
    }

    /**
     * Rebuilds the HUD after a theme change, then starts the title animation with the pit empty
     * and sprites dropping into it.
     */
    private void startTitleScreen() {
        if (layoutDirty) {
            relayout();
            layoutDirty = false;
        }
        falling = true;
        // Rounded up so the pit covers the screen: 176 px at cellSize 12 gives 15 columns.
        columns = screenWidth / Board.cellSize + (screenWidth % Board.cellSize != 0 ? 1 : 0);
        rows = screenHeight / Board.cellSize + (screenHeight % Board.cellSize != 0 ? 1 : 0);
        // Needs columns and rows from above; pit may still hold the previous screen's layer here,
        // which the falling branch of spawnRowSprites does not read.
        spawnRowSprites();
        pit = new TiledLayer(columns, rows, Board.blockImage, Board.cellSize, Board.cellSize);
        logoLayer = new TiledLayer(15, 3, Board.blockImage, Board.cellSize, Board.cellSize);
        logoLayer.setCell(0, 0, 1);
        logoLayer.setCell(1, 0, 3);
        logoLayer.setCell(0, 1, 5);
        logoLayer.setCell(1, 1, 10);
        logoLayer.setCell(2, 1, 3);
        logoLayer.setCell(0, 2, 9);
        logoLayer.setCell(1, 2, 14);
        logoLayer.setCell(2, 2, 11);
        logoLayer.setCell(3, 0, 84);
        logoLayer.setCell(3, 1, 88);
        logoLayer.setCell(3, 2, 89);
        logoLayer.setCell(4, 2, 95);
        logoLayer.setCell(4, 0, 97);
        logoLayer.setCell(5, 0, 99);
        logoLayer.setCell(4, 1, 105);
        logoLayer.setCell(5, 1, 107);
        logoLayer.setCell(6, 0, 49);
        logoLayer.setCell(7, 0, 63);
        logoLayer.setCell(6, 1, 56);
        logoLayer.setCell(6, 2, 57);
        logoLayer.setCell(7, 2, 63);
        logoLayer.setCell(8, 0, 17);
        logoLayer.setCell(9, 0, 31);
        logoLayer.setCell(8, 1, 21);
        logoLayer.setCell(9, 1, 19);
        logoLayer.setCell(8, 2, 28);
        logoLayer.setCell(9, 2, 28);
        logoLayer.setCell(10, 0, 33);
        logoLayer.setCell(11, 0, 35);
        logoLayer.setCell(10, 1, 37);
        logoLayer.setCell(11, 1, 43);
        logoLayer.setCell(10, 2, 41);
        logoLayer.setCell(11, 2, 47);
        logoLayer.setCell(12, 0, 65);
        logoLayer.setCell(13, 0, 67);
        logoLayer.setCell(12, 1, 69);
        logoLayer.setCell(13, 1, 74);
        logoLayer.setCell(14, 1, 67);
        logoLayer.setCell(12, 2, 76);
        logoLayer.setCell(14, 2, 76);
        // The 15 × 3 cell logo is aligned to the cell grid, starting 7 cells left of and 3 cells
        // above the centre cell. logoCol and logoRow keep that cell for moveTitleSprites.
        logoLayer.setPosition(Board.cellSize * (centerX / Board.cellSize - 7),
                Board.cellSize * (centerY / Board.cellSize - 3));
        logoCol = centerX / Board.cellSize - 7;
        logoRow = centerY / Board.cellSize - 3;
        loadMenuItems();
    }

    /**
     * Falling: one sprite per column, aimed at the bottom row. Otherwise each tile of the bottom
     * pit row becomes a sprite that leaves past the bottom edge, and the tile is removed.
     */
    private static void spawnRowSprites() {
        sprites.removeAllElements();
        if (falling) {
            for (int col = 0; col < columns; ++col) {
                sprites.addElement(new FallingBlock(col, -1, rows - 1,
                        randomRange(2, 2 * Board.cellSize),
                        randomSpriteKind()));
            }
        } else {
            for (int col = 0; col < columns; ++col) {
                sprites.addElement(new FallingBlock(col, rows - 1, rows + randomBelow(3),
                        randomRange(2, 2 * Board.cellSize),
                        pit.getCell(col, rows - 1) / 16 - 1));
                Board.removeTile(pit, col, rows - 1);
            }
        }
    }

    /**
     * Weighted choice of a kind 0 to 7 from a roll of 24: rolls 1 to 3, 22 and 23 give 0 or 6; 4
     * to 9 give 0 to 2; 10, 11 and 13 to 15 give 2 to 4; 16 to 21 give 3 to 5; only 0 and 12 reach
     * the default. Kind 7 thus comes from 2 rolls in 24 times 1 in 8, once in 96.
     */
    public static int randomSpriteKind() {
        switch (randomBelow(24)) {
            case 1:
            case 2:
            case 3:
            case 22:
            case 23:
                if (randomBelow(2) == 0) {
                    return 6;
                }
                return 0;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                return randomRange(0, 3);
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
                return randomRange(2, 5);
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                return randomRange(3, 6);
            default:
                return randomBelow(8);
        }
    }

    /**
     * Menu positions are fixed numbers elsewhere. selectMenuItem and paintTitleScreen switch on
     * menuIndex, resetRecords starts on 7, requestScreen and paintPlay jump to 8, and the menu
     * wraps at 11. The order here must stay in step with them.
     */
    private static void loadMenuItems() {
        // Item 0 is quick play and 1 the challenge, texts 1 then 0; items 9 to 11 take texts 10,
        // 11 and 9, so Exit comes last.
        menuItems = new String[]{texts[languageIndex][1],
            texts[languageIndex][0],
            texts[languageIndex][2],
            texts[languageIndex][3],
            texts[languageIndex][4],
            texts[languageIndex][5],
            texts[languageIndex][6],
            texts[languageIndex][7],
            texts[languageIndex][8],
            texts[languageIndex][10],
            texts[languageIndex][11],
            texts[languageIndex][9]
        };
    }

    /**
     * Back is added to the form too; handleBack sees the form is current and returns to the
     * canvas.
     */
    private void showMessageForm(String title, String body) {
        form = new Form(title);
        phoneField = new TextField(texts[languageIndex][23], "", 15, TextField.PHONENUMBER);
        messageField = new TextField(texts[languageIndex][25], body, 256, TextField.ANY);
        sendCommand = new Command(texts[languageIndex][24], Command.SCREEN, 0x1);
        form.append(phoneField);
        form.append(messageField);
        form.setCommandListener(this);
        form.addCommand(sendCommand);
        form.addCommand(backCommand);
        showScreen(form);
    }

    private void showSendForm() {
        showMessageForm(texts[languageIndex][10], "");
    }

    /**
     * If any status counter is set, an alert lists them before the help text, returning to
     * whatever is shown now.
     */
    private void showHelp() {
        int count = 0;
        String status = "Status:\n";
        for (int i = 0; i < statusCounts.length; ++i) {
            if (statusCounts[i] > 0) {
                ++count;
                status = status + "St " + i + ": " + statusCounts[i] + "\n";
            }
        }
        if (count > 0) {
            showAlert(new Alert(null, status, null, AlertType.INFO), currentDisplayable());
        }
        String helpText = "";
        // Order: play instructions, general info, menu keys.
        helpText += (texts[languageIndex][19]);
        helpText += (texts[languageIndex][17]);
        helpText += (texts[languageIndex][18]);
        TextPanel.setup(helpText, screenWidth - fontHeight / 2, screenHeight, 0, -1, fontHeight / 2, upImage, downImage);
    }

    /**
     * Play and bonus screens skip the black clear so the HUD, drawn once when needsRedraw is set,
     * stays on screen while the board area is redrawn every frame.
     */
    public final void paint(Graphics g) {
        if (currentScreen != 2 && currentScreen != 3) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0x0);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        g.translate(offsetX, offsetY);
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (currentScreen) {
            case -1:
                paintSplash(g);
                break;
            case 0:
                paintTitleScreen(g);
                break;
            case 1:
                paintRoundIntro(g);
                break;
            case 2:
                paintPlay(g);
                break;
            case 3:
                paintBoardFill(g);
                break;
            case 4:
                paintGameOver(g);
                break;
            case 5:
                paintHelp(g);
                break;
            case 6:
                paintRecords(g);
                break;
            case 7:
                paintCredits(g);
                break;
        }
        if (showClock) {
            // The BOTTOM | LEFT anchor puts the clock in the lower left corner.
            g.drawImage(clockImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(0x0);
            // A spinner: (now / 250) % 4 draws the hand up, right, down or left from point (7,
            // screenHeight - 8), one step per 250 ms; now 1000 gives 0, the hand up.
            switch ((int) (now / 250L % 4L)) {
                case 0:
                    g.drawLine(7, screenHeight - 13, 7, screenHeight - 8);
                    break;
                case 1:
                    g.drawLine(7, screenHeight - 8, 12, screenHeight - 8);
                    break;
                case 2:
                    g.drawLine(7, screenHeight - 8, 7, screenHeight - 3);
                    break;
                case 3:
                    g.drawLine(2, screenHeight - 8, 7, screenHeight - 8);
                    break;
            }
        }
        g.translate(-offsetX, -offsetY);
    }

    /**
     * Each name fades in from white over 1 s, stays black for 1 s and fades back to white in the
     * third; then the next name follows, moving to the next group after its last name. At 500 ms
     * the grey level is 255 - 127 = 128.
     */
    private void paintCredits(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(splashImages[2], centerX, fontHeight, Graphics.TOP | Graphics.HCENTER);
        int alpha = 0;
        if (now - splashStart < 1000L) {
            alpha = 0xFF - (int) (255L * (now - splashStart) / 1000L);
        } else if (now - splashStart < 2000L) {
            alpha = 0;
        } else if (now - splashStart < 3000L) {
            alpha = (int) (255L * (now - splashStart - 2000L)) / 1000;
        } else {
            splashStart = now;
            if (++creditIndex > credits[creditGroup].length - 1) {
                creditIndex = 0;
                if (++creditGroup > splashTextIds.length - 1) {
                    creditGroup = 0;
                }
            }
        }
        // setColor(int) uses the low 24 bits, so the heading is black.
        g.setColor(0x0F000000);
        g.drawString(texts[languageIndex][splashTextIds[creditGroup]], centerX, centerY + fontHeight, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(alpha, alpha, alpha);
        g.drawString(credits[creditGroup][creditIndex], centerX, centerY + fontHeight, Graphics.TOP | Graphics.HCENTER);
        paintDecor(g);
    }

    private void paintSplash(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // alpha only flags whether 2 s have passed; the logo and text appear after that.
        int alpha = -1;
        long elapsed;
        if ((elapsed = now - splashStart) >= 2000L) {
            alpha = 0;
        }
        if (alpha != -1) {
            // Small pseudo-random jitter of the logo and text
            int dx = 0;
            int dy = 0;
            // The cast can give a negative int, so Math.abs keeps the cases reachable; dx and dy
            // themselves may still be negative, moving the logo either way.
            switch (Math.abs((int) now % 10)) {
                case 0:
                    dx = (int) now % 3;
                    break;
                case 2:
                    dy = (int) now % 5;
                    break;
                case 4:
                    dx = (int) now % 2;
                    break;
                case 5:
                    dy = (int) now % 3;
                    break;
                case 8:
                    dx = (int) now % 1;
                    break;
                case 9:
                    dy = (int) now % 7;
                    break;
            }
            // Flicker: splashImages[2] in 12 of 16 time slots, [1] in 2 and [0] in 2.
            switch (Math.abs((int) now % 16)) {
                case 0:
                case 2:
                case 4:
                case 5:
                case 7:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    g.drawImage(splashImages[2], centerX + dx, centerY + dy, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                case 1:
                case 6:
                    g.drawImage(splashImages[1], centerX + dx, centerY + dy, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                case 3:
                case 8:
                    g.drawImage(splashImages[0], centerX + dx, centerY + dy, Graphics.VCENTER | Graphics.HCENTER);
                    break;
            }
            if (demoMode) {
                int lh = fontHeight;
                switch (Math.abs((int) now % 3)) {
                    case 0:
                        g.setColor(0x0);
                        break;
                    case 1:
                        g.setColor(0xAAAAAA);
                        break;
                    case 2:
                        g.setColor(0x666666);
                        break;
                }
                g.drawString(texts[languageIndex][26], centerX + dy, centerY - dx - 2 * lh, Graphics.BASELINE | Graphics.HCENTER);
                g.drawString(texts[languageIndex][27], centerX - dx, centerY + dy - lh, Graphics.BASELINE | Graphics.HCENTER);
            }
        }
        paintDecor(g);
    }

    /**
     * Draws one brief mark per frame picked by now % 10: a set of arcs in six cases, a vertical
     * line in two, a horizontal line in one, nothing in the last. Positions mix now with the hash
     * codes of the array and images, which stay fixed, so they change only with time.
     */
    private static void paintDecor(Graphics g) {
        switch (Math.abs((int) (now % 10L))) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                final int x = Math.abs((int) (now * splashImages.hashCode())
                        % (1 + screenWidth));
                final int y = Math.abs((int) (now * splashImages[0].hashCode())
                        % (1 + screenHeight));
                final int radius = 2 + Math.abs((int) (now * splashImages[1].hashCode())
                        % 12);
                g.setColor(0);
                g.drawArc(x - radius, y - radius, 2 * radius, 2 * radius, 0, 360);
                g.setColor(0x888888);
                g.drawArc(x - radius + 1, y - radius + 1, 2 * radius - 2, 2 * radius - 2, 315 - radius - 1, 315 + radius + 1);
                g.drawArc(x - radius + 2, y - radius + 2, 2 * radius - 4, 2 * radius - 4, 315 - radius, 315 + radius);
                g.drawArc(x - radius + 3, y - radius + 3, 2 * radius - 6, 2 * radius - 6, 315 - radius - 1, 315 + radius + 1);
                g.setColor(0xCCCCCC);
                g.drawArc(x - radius + 2, y - radius + 2, 2 * radius - 4, 2 * radius - 4, 315 - radius + 1, 315 + radius - 3);
                break;
            }
            case 6:
            case 7: {
                final int x = Math.abs((int) (now * splashImages.hashCode()) % screenWidth);
                final int spread = Math.abs((int) (now * splashImages[1].hashCode()) % 5);
                g.setColor(0xCCCCCC);
                g.drawLine(x - spread, 0, x - spread, screenHeight);
                g.setColor(0x888888);
                g.drawLine(x - spread / 2, 0, x - spread / 2, screenHeight);
                g.setColor(0);
                g.drawLine(x, 0, x, screenHeight);
                break;
            }
            case 9: {
                final int y = (int) (now * splashImages.hashCode()) % screenWidth;
                final int spread = (int) (now * splashImages[1].hashCode()) % 5;
                g.setColor(0xCCCCCC);
                g.drawLine(0, y - spread, screenWidth, y - spread);
                g.setColor(0x888888);
                g.drawLine(0, y - spread / 2, screenWidth, y - spread / 2);
                g.setColor(0);
                g.drawLine(0, y, screenWidth, y);
                break;
            }
        }
    }

    /**
     * Advances the sprite animation before painting, so the title screen moves only as often as
     * paint runs.
     */
    private void paintTitleScreen(Graphics g) {
        moveTitleSprites();
        paintSprites(g);
        pit.paint(g);
        if (demoMode) {
            // In demo mode the corner alternates every 3 s between the demo notice and the runs
            // left, 4 - demoRuns - 1 but at least 0, so the first launch shows 2.
            if (now / 3000L % 2L == 0L) {
                TextPanel.drawOutlinedText(g, texts[languageIndex][20], 0xFF000000, 0xFFFFFFFF, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                final int runsLeft = Math.max(0, 4 - demoRuns - 1);
                TextPanel.drawOutlinedText(g, "" + runsLeft + texts[languageIndex][21], 0xFF000000, 0xFFFFFFFF, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The menu label sits a quarter of the screen from the bottom, but at least two lines up:
        // 208 px gives y 156.
        int menuY = screenHeight - Math.max(screenHeight / 4, 2 * fontHeight);
        logoLayer.paint(g);
        // Items with a value (language, level, height, theme) draw it one line below the label,
        // with arrows 5 px from each side, centred on that line.
        if (menuIndex == 7) {
            final int stringWidth = Font.getDefaultFont().charsWidth(languageLabel.toCharArray(), 0, languageLabel.length());
            g.drawImage(leftImage, centerX - stringWidth / 2 - 5, menuY + fontHeight + fontHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
            g.drawImage(rightImage, centerX + stringWidth / 2 + 5, menuY + fontHeight + fontHeight / 2, Graphics.LEFT | Graphics.VCENTER);
            TextPanel.drawOutlinedText(g, languageLabel, 0xFF000000, 0xFF00CCFF, centerX, menuY + fontHeight, Graphics.TOP | Graphics.HCENTER);
        } else if (menuIndex == 2) {
            final int stringWidth = Font.getDefaultFont().charsWidth(startLevelText.toCharArray(), 0, startLevelText.length());
            g.drawImage(leftImage, centerX - stringWidth / 2 - 5, menuY + fontHeight + fontHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
            g.drawImage(rightImage, centerX + stringWidth / 2 + 5, menuY + fontHeight + fontHeight / 2, Graphics.LEFT | Graphics.VCENTER);
            TextPanel.drawOutlinedText(g, startLevelText, 0xFF000000, 0xFF00CCFF, centerX, menuY + fontHeight, Graphics.TOP | Graphics.HCENTER);
        } else if (menuIndex == 3) {
            final int stringWidth = Font.getDefaultFont().charsWidth(startHeightText.toCharArray(), 0, startHeightText.length());
            g.drawImage(leftImage, centerX - stringWidth / 2 - 5, menuY + fontHeight + fontHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
            g.drawImage(rightImage, centerX + stringWidth / 2 + 5, menuY + fontHeight + fontHeight / 2, Graphics.LEFT | Graphics.VCENTER);
            TextPanel.drawOutlinedText(g, startHeightText, 0xFF000000, 0xFF00CCFF, centerX, menuY + fontHeight, Graphics.TOP | Graphics.HCENTER);
        } else if (menuIndex == 4) {
            final int stringWidth = Font.getDefaultFont().charsWidth(themeNames[languageIndex][Board.theme].toCharArray(), 0, themeNames[languageIndex][Board.theme].length());
            g.drawImage(leftImage, centerX - stringWidth / 2 - 5, menuY + fontHeight + fontHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
            g.drawImage(rightImage, centerX + stringWidth / 2 + 5, menuY + fontHeight + fontHeight / 2, Graphics.LEFT | Graphics.VCENTER);
            TextPanel.drawOutlinedText(g, themeNames[languageIndex][Board.theme], 0xFF000000, 0xFF00CCFF, centerX, menuY + fontHeight, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawImage(upImage, screenWidth - 1, screenHeight - arrowHeight, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawImage(downImage, screenWidth - 1, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        TextPanel.drawOutlinedText(g, menuItems[menuIndex], 0xFF000000, 0xFFFFFFFF, centerX, menuY, Graphics.TOP | Graphics.HCENTER);
    }

    private static void paintSprites(Graphics g) {
        for (int count = sprites.size(), i = 0; i < count; ++i) {
            ((FallingBlock) sprites.elementAt(i)).layer.paint(g);
        }
    }

    /**
     * Moves every sprite down by its speed; on reaching its target it hands its tile over and is
     * replaced by a new sprite for the same column until the column is done. count and i step back
     * when an element is removed so the next one is not skipped.
     */
    private void moveTitleSprites() {
        int count = sprites.size();
        for (int i = 0; i < count; ++i) {
            tempSprite = (FallingBlock) sprites.elementAt(i);
            tempSprite.pixelY += tempSprite.speed;
            if (tempSprite.pixelY >= tempSprite.targetY) {
                if (falling) {
                    Board.placeTile(pit, tempSprite.col, tempSprite.targetRow, tempSprite.tile);
                    if (tempSprite.targetRow > 0) {
                        // Skip the rows covered by the logo
                        if (tempSprite.col >= logoCol - 1 && tempSprite.col < logoCol + 16) {
                            if (tempSprite.targetRow == logoRow + 4) {
                                // With logoRow 10, landing on row 14 moves the next target to row
                                // 8, so rows 9 to 13 stay clear across columns logoCol - 1 to
                                // logoCol + 15, one more than the logo on each side.
                                tempSprite.targetRow -= 5;
                            }
                        }
                        tempSprite = new FallingBlock(tempSprite.col, -1, tempSprite.targetRow - 1, randomRange(Board.cellSize / 2, 2 * Board.cellSize), randomSpriteKind());
                        sprites.setElementAt(tempSprite, i);
                    } else {
                        sprites.removeElementAt(i);
                        --count;
                        --i;
                    }
                } else if (tempSprite.row > 0) {
                    if (tempSprite.col >= logoCol - 1 && tempSprite.col < logoCol + 16) {
                        if (tempSprite.row == logoRow + 4) {
                            tempSprite.row -= 5;
                        }
                    }
                    final int cell = pit.getCell(tempSprite.col, tempSprite.row - 1);
                    Board.removeTile(pit, tempSprite.col, tempSprite.row - 1);
                    tempSprite = new FallingBlock(tempSprite.col, tempSprite.row - 1, rows + randomBelow(3), randomRange(Board.cellSize / 2, 2 * Board.cellSize), (cell - 1) / 16);
                    sprites.setElementAt(tempSprite, i);
                } else {
                    sprites.removeElementAt(i);
                    --count;
                    --i;
                }
            } else {
                tempSprite.layer.setPosition(tempSprite.pixelX, tempSprite.pixelY);
            }
            // When the last sprite is gone the phase flips and a new bottom row of sprites starts,
            // so filling and emptying alternate.
            if (sprites.size() == 0) {
                falling = !falling;
                spawnRowSprites();
            }
        }
    }

    private static void paintRecords(Graphics g) {
        pit.paint(g);
        TextPanel.paintMenu(g, centerX, 5, Graphics.TOP | Graphics.HCENTER, 0xFFFFCC00, 0xFF000000, 0xFFFFFFFF);
    }

    /**
     * Text fades in over 250 ms, so 125 ms gives grey 127; any key then starts play, see
     * keyPressed.
     */
    private void paintRoundIntro(Graphics g) {
        final int elapsed = (int) (now - screenStart);
        g.setColor(0x0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (elapsed > 0) {
            int color;
            if (elapsed < 250) {
                int i = 255 * elapsed / 250;
                color = 0xFF000000 | i << 16 | i << 8 | i;
            } else {
                color = 0xFFFFFFFF;
            }
            g.setColor(color);
            g.drawString(roundTitle, centerX, centerY - 2 * fontHeight, Graphics.BASELINE | Graphics.HCENTER);
            TextPanel.paintMenu(g, centerX, centerY - fontHeight, Graphics.BASELINE | Graphics.HCENTER, color, 0xFF00CCFF, 0xFF0088AA);
        }
        paintBlinkText(g);
    }

    /**
     * Replays the held key while no rows are being cleared. A fresh press has lastKeyTime 0 and
     * acts at once, keeping the 300 ms delay; the next act comes 300 ms later, sets inputDelay to
     * 0 and the key then repeats every frame.
     */
    private void handleRepeatKeys() {
        if (Board.fullRows.size() > 0) {
            return;
        }
        if (keyAction == 0 && keyMask == 0) {
            inputDelay = 300;
        } else if (now - lastKeyTime >= inputDelay) {
            // After the first repeat, further repeats fire every frame
            if (lastKeyTime > 0L) {
                inputDelay = 0;
            }
            // Numeric keys win over game actions: 0 hard drop, 1 rotates back, 2, 3 and 5 rotate,
            // 4 and 6 move, 7, 8 and 9 drop one row.
            if (keyMask != 0) {
                if (1 == (keyMask & 0x1)) {
                    hardDropKey();
                    lastKeyTime = now;
                    return;
                }
                if (2 == (keyMask & 0x2)) {
                    counterRotateKey();
                    lastKeyTime = now;
                    return;
                }
                if (4 == (keyMask & 0x4)) {
                    rotateKey();
                    lastKeyTime = now;
                    return;
                }
                if (8 == (keyMask & 0x8)) {
                    rotateKeyAlt();
                    lastKeyTime = now;
                    return;
                }
                if (16 == (keyMask & 0x10)) {
                    moveLeft();
                    lastKeyTime = now;
                    return;
                }
                if (32 == (keyMask & 0x20)) {
                    rotateKeyAlt2();
                    lastKeyTime = now;
                    return;
                }
                if (64 == (keyMask & 0x40)) {
                    moveRight();
                    lastKeyTime = now;
                    return;
                }
                if (128 == (keyMask & 0x80)) {
                    softDropKey();
                    lastKeyTime = now;
                    return;
                }
                if (256 == (keyMask & 0x100)) {
                    softDropAlt2();
                    lastKeyTime = now;
                    return;
                }
                if (512 == (keyMask & 0x200)) {
                    softDropAlt();
                    lastKeyTime = now;
                    return;
                }
            } else {
                // Joystick: left and right move, up rotates, down drops one row.
                if (LEFT_PRESSED == (keyAction & LEFT_PRESSED)) {
                    moveLeft();
                    lastKeyTime = now;
                } else if (RIGHT_PRESSED == (keyAction & RIGHT_PRESSED)) {
                    moveRight();
                    lastKeyTime = now;
                }
                if (UP_PRESSED == (keyAction & UP_PRESSED)) {
                    rotateKey();
                    lastKeyTime = now;
                    return;
                }
                if (DOWN_PRESSED == (keyAction & DOWN_PRESSED)) {
                    softDropAlt2();
                    lastKeyTime = now;
                    return;
                }

            }
        }
    }

    /**
     * Input, line removal and drawing come before the round and demo checks, so those checks see
     * this frame's state.
     */
    private void paintPlay(Graphics g) {
        handleRepeatKeys();
        board.clearFullRows();
        paintPlayfield(g);
        // A finished quick-play round moves to the bonus fill screen with bonus zeroed.
        if (quickPlay && levelComplete()) {
            bonus = 0;
            requestScreen(3);
        }
        if (demoMode) {
            // Demo limits: a quick-play game stops as soon as its fifth round begins, a challenge
            // once the score passes 1000; the menu then opens on the buy item.
            if ((quickPlay && level >= 5) || (!quickPlay && score > 1000)) {
                requestScreen(-1);
                menuIndex = 8;
            }
        }

    }

    /**
     * Rows still in Board.fullRows are being cleared, so the round ends only after they are gone.
     */
    private static boolean levelComplete() {
        if (Level.lineTarget <= linesCleared && Board.fullRows.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Called with the ClearedLine entries of the rows just removed; ignored outside play and the
     * bonus fill.
     */
    public final void onLinesCleared(Vector v) {
        if (currentScreen != 2 && currentScreen != 3) {
            return;
        }
        final int previousLines = totalLines;
        linesCleared += v.size();
        totalLines += v.size();
        needsRedraw = true;
        // Challenge speed-up when totalLines passes a multiple of 10 and its tens are at least
        // level - 1: at level 3, going from 19 to 21 lines gives 2 ≥ 2 and speeds up, going from 9
        // to 11 does not.
        if (!quickPlay && previousLines / 10 < totalLines / 10 && totalLines / 10 >= level - 1) {
            speedUp();
        }
        int points = 0;
        for (int i = 0; i < v.size(); ++i) {
            // Each row scores its height from the bottom times the rows cleared times 10; with 20
            // rows, clearing rows 18 and 19 together gives (2 + 1) * 2 * 10 = 60.
            points += (Board.rows - ((ClearedLine) v.elementAt(i)).row) * v.size() * 10;
        }
        // An empty bottom row afterwards means the pit is clear, worth 500 more.
        if (Board.isRowEmpty(Board.rows - 1)) {
            points += 500;
        }
        bonus += points;
        score += points;
    }

    /**
     * Shortens gravity by 100 ms, down to 100, and derives the level from it: 700 ms becomes 600
     * ms and level 4, matching startChallengeGame, where start level 3 gives 700 ms.
     */
    private static void speedUp() {
        if (!quickPlay) {
            dropInterval = Math.max(dropInterval - 100, 100);
            level = 10 - dropInterval / 100;
            needsRedraw = true;
        }
    }

    private void paintPlayfield(Graphics g) {
        if (needsRedraw) {
            g.setColor(0x0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            hudLayer.paint(g);
            if (hasBannerSpace) {
                logoLayer.paint(g);
            }
            needsRedraw = false;
        }
        // Gravity step once dropInterval has passed; while rows are being cleared the interval
        // restarts instead, so the piece waits.
        if (now - nextDropTime > dropInterval) {
            if (Board.fullRows.size() == 0) {
                softDrop();
            } else {
                nextDropTime = now;
            }
        }
        board.paint(g);
        currentPiece.paint(g);
        g.setColor(0x0);
        // Blanks the preview window and the score box before redrawing them, since the screen is
        // not cleared each frame.
        g.fillRect(Board.originX + Board.pixelWidth + Board.cellSize, Board.originY + Board.cellSize, 4 * Board.cellSize, 3 * Board.cellSize);
        g.fillRect(panelX, scoreY, digitWidth, statsRowHeight);
        g.setColor(0xFFFFFF);
        // Centres nextPiece in the 4 × 3 cell window; a 2 × 2 shape with cellSize 8 is offset 8 px
        // across and 4 px down.
        nextPiece.layers[nextPiece.frame].setPosition(Board.originX + Board.pixelWidth + Board.cellSize + Board.cellSize * (4 - nextPiece.layers[nextPiece.frame].getColumns()) / 2, Board.originY + Board.cellSize + Board.cellSize * (3 - nextPiece.layers[nextPiece.frame].getRows()) / 2);
        nextPiece.paint(g);
        currentPiece.setPosition(currentPiece.gridX, currentPiece.gridY);
        TextPanel.drawOutlinedText(g, texts[languageIndex][45], 0xFF000000, 0xFFFFFFFF, statsX, scoreY - 1, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("" + score, statsX + digitWidth - 1, scoreY + 1, Graphics.RIGHT | Graphics.TOP);
        TextPanel.drawOutlinedText(g, texts[languageIndex][35] + " " + level, 0xFF000000, 0xFFFFFFFF, statsX, linesY, Graphics.BOTTOM | Graphics.LEFT);
        // The Lines label is drawn only when more than 30 px remain below linesY; otherwise the
        // count takes its line.
        if (linesY < screenHeight - 30) {
            TextPanel.drawOutlinedText(g, texts[languageIndex][46], 0xFF000000, 0xFFFFFFFF, statsX, linesY + fontHeight, Graphics.BOTTOM | Graphics.LEFT);
            if (quickPlay) {
                TextPanel.drawOutlinedText(g, "" + linesCleared + "/" + totalLines, 0xFF000000, 0xFFFFFFFF, statsX, linesY + 2 * fontHeight, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                TextPanel.drawOutlinedText(g, "" + totalLines, 0xFF000000, 0xFFFFFFFF, statsX, linesY + 2 * fontHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
        } else {
            if (quickPlay) {
                TextPanel.drawOutlinedText(g, "" + linesCleared + "/" + totalLines, 0xFF000000, 0xFFFFFFFF, statsX, linesY + fontHeight, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                TextPanel.drawOutlinedText(g, "" + totalLines, 0xFF000000, 0xFFFFFFFF, statsX, linesY + fontHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        // The points popup fades over 1 s and rises a pixel per frame, clipped to the board, and
        // is right-aligned in the right half so it stays inside.
        if (now - popupTime < 1000L) {
            g.setClip(Board.originX, Board.originY, Board.pixelWidth, Board.pixelHeight);
            final int shade = 255 - (int) (255L * (now - popupTime)) / 1000;
            --popupY;
            g.setColor(shade, shade, shade);
            if (popupX > Board.originX + Board.pixelWidth / 2) {
                g.drawString("" + bonus, popupX, popupY, Graphics.RIGHT | Graphics.TOP);
            } else {
                g.drawString("" + bonus, popupX, popupY, Graphics.LEFT | Graphics.TOP);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Bonus screen after a quick-play round: rows are removed and falling blocks painted until
     * both are done, then the bonus is shown once and added to score, and after its 1 s fade the
     * next round intro is requested.
     */
    private void paintBoardFill(Graphics g) {
        board.paint(g);
        Board.removeExpiredRows();
        g.setClip(Board.originX, Board.originY, Board.pixelWidth, Board.pixelHeight);
        board.paintFallingBlocks(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (board.fallingBlocks.size() == 0 && Board.fullRows.size() == 0) {
            if (board.nonEmptyRowCount >= 0) {
                if (board.nonEmptyRowCount > 0) {
                    // The bonus is fallSpeed times the non-empty rows, or fallSpeed alone when
                    // there are none.
                    showPopup(board.nonEmptyRowCount * board.fallSpeed, Board.originX + Board.pixelWidth / 2, Board.originY + Board.pixelHeight / 2);
                } else {
                    showPopup(board.fallSpeed, Board.originX + Board.pixelWidth / 2, Board.originY + Board.pixelHeight / 2);
                }
                // -1 marks the bonus as given, so it is added once.
                board.nonEmptyRowCount = -1;
                score += bonus;
            }
            if (now - popupTime < 1000L) {
                g.setClip(Board.originX, Board.originY, Board.pixelWidth, Board.pixelHeight);
                final int alpha = 255 - (int) (255L * (now - popupTime)) / 1000;
                --popupY;
                g.setColor(alpha, alpha, alpha);
                g.drawString("" + bonus, popupX, popupY, Graphics.TOP | Graphics.HCENTER);
                g.setClip(0, 0, screenWidth, screenHeight);
            } else {
                requestScreen(1);
            }
        }
    }

    private void paintGameOver(Graphics g) {
        final int elapsed = (int) (now - screenStart);
        g.setColor(0x0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        pit.paint(g);
        moveGameOverSprites();
        paintSprites(g);
        if (elapsed > 0) {
            int green;
            if (elapsed < 250) {
                green = 255 * elapsed / 250;
            } else {
                green = 255;
            }
            g.setColor(0, green, 0);
            TextPanel.drawOutlinedText(g, texts[languageIndex][36], 0xFF000000, 0xFFFFFFFF, centerX, centerY, Graphics.BASELINE | Graphics.HCENTER);
        }
        // The prompt appears only when the sprites have settled, the same condition tryFinishGame
        // checks.
        if (sprites.size() == 0) {
            paintBlinkText(g);
        }
    }

    /**
     * Like moveTitleSprites but in both directions: positive speeds stop at or below the target,
     * negative at or above. A downward column keeps stacking upward while its landing row is
     * greater than bottomRow, an upward one stacks downward while its row is less than topRow +
     * sideOffset; with bottomRow 10 the downward band fills rows 14 up to 10.
     */
    private void moveGameOverSprites() {
        int count = sprites.size();
        for (int i = 0; i < count; ++i) {
            tempSprite = (FallingBlock) sprites.elementAt(i);
            tempSprite.pixelY += tempSprite.speed;
            if ((tempSprite.speed > 0 && tempSprite.pixelY >= tempSprite.targetY) || (tempSprite.speed < 0 && tempSprite.pixelY <= tempSprite.targetY)) {
                if (falling) {
                    Board.placeTile(pit, tempSprite.col, tempSprite.targetRow, tempSprite.tile);
                    if (tempSprite.speed > 0 && tempSprite.targetRow > bottomRow) {
                        tempSprite = new FallingBlock(tempSprite.col, -1, tempSprite.targetRow - 1, randomRange(Board.cellSize, 2 * Board.cellSize), randomSpriteKind());
                        sprites.setElementAt(tempSprite, i);
                    } else if (tempSprite.speed < 0 && tempSprite.targetRow < topRow + sideOffset) {
                        tempSprite = new FallingBlock(tempSprite.col, rows + 1, tempSprite.targetRow + 1, -randomRange(Board.cellSize, 2 * Board.cellSize), randomSpriteKind());
                        sprites.setElementAt(tempSprite, i);
                    } else {
                        sprites.removeElementAt(i);
                        --count;
                        --i;
                    }
                }
            } else {
                tempSprite.layer.setPosition(tempSprite.pixelX, tempSprite.pixelY);
            }
            // falling stays false afterwards, so this animation does not restart.
            if (sprites.size() == 0) {
                falling = !falling;
            }
        }
    }

    /**
     * Triangle wave over one second: shade steps 0 to 490 by 10 every 20 ms and is mirrored above
     * 250, so now 600 gives 300, drawn as 200.
     */
    private static void paintBlinkText(Graphics g) {
        int shade;
        if ((shade = 10 * (int) (Math.abs(now / 20) % 50)) > 250) {
            g.setColor(500 - shade, 500 - shade, 500 - shade);
        } else {
            g.setColor(shade, shade, shade);
        }

        g.drawString(texts[languageIndex][37], centerX, screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private static void paintHelp(Graphics g) {
        TextPanel.paintMenu(g, 0, 0, Graphics.TOP | Graphics.LEFT, 0xFFFFFFFF, 0xFFCC7700, 0xFFCC00);
    }

    /**
     * getGameAction throws for key codes that are not valid; those map to no action.
     */
    private int gameAction(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Runs on the UI thread under the board lock, shared with keyReleased and exitGame. Both the
     * game action and the digit bit are kept for handleRepeatKeys, then the key is routed by
     * screen; the bonus screen 3 has no case, so keys do nothing there.
     */
    public final void keyPressed(final int keyCode) {
        synchronized (board) {
            switch (gameAction(keyCode)) {
                case UP:
                    keyAction = UP_PRESSED;
                    break;
                case LEFT:
                    keyAction = LEFT_PRESSED;
                    break;
                case RIGHT:
                    keyAction = RIGHT_PRESSED;
                    break;
                case DOWN:
                    keyAction = DOWN_PRESSED;
                    break;
                default:
                    keyAction = 0;
                    break;
            }
            switch (keyCode) {
                case KEY_NUM0:
                    keyMask = 1;
                    break;
                case KEY_NUM1:
                    keyMask = 2;
                    break;
                case KEY_NUM2:
                    keyMask = 4;
                    break;
                case KEY_NUM3:
                    keyMask = 8;
                    break;
                case KEY_NUM4:
                    keyMask = 16;
                    break;
                case KEY_NUM5:
                    keyMask = 32;
                    break;
                case KEY_NUM6:
                    keyMask = 64;
                    break;
                case KEY_NUM7:
                    keyMask = 128;
                    break;
                case KEY_NUM8:
                    keyMask = 256;
                    break;
                case KEY_NUM9:
                    keyMask = 512;
                    break;
            }
            switch (currentScreen) {
                case -1:
                    // In demo mode the splash cannot be skipped for its first 5 s.
                    if (demoMode) {
                        if (now - splashStart > 5000L) {
                            requestScreen(0);
                        }
                        break;
                    }
                    requestScreen(0);
                    break;
                case 0:
                    handleMenuKey(keyCode);
                    break;
                case 1:
                    requestPlay();
                    break;
                case 2:
                    handleDigitKey(keyCode);
                    break;
                case 4:
                    tryFinishGame();
                    break;
                case 5:
                case 6:
                    handleScrollKey(keyCode);
                    break;
                case 7:
                    requestScreen(0);
                    break;
            }
            board.notifyAll();
        }
    }

    /**
     * Keeps the low 8 bits of each char.
     */
    public static byte[] toBytes(final String s) {
        final byte[] array = new byte[s.length()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = (byte) s.charAt(i);
        }
        return array;
    }

    private boolean sendSms(final String messageBody, final String phone) {
        if (worker != null && worker.isAlive()) {
            // The running worker hides the clock again when it ends.
            setShowClock(true);
            showAlert(new Alert(null, getText(30), null, AlertType.INFO), this);
            return false;
        }
        BlockerCanvas.messageBody = messageBody;
        phoneNumber = phone;
        worker = new Thread() {
            private final BlockerCanvas canvas;

            public final void run() {
                try {
                    if (BlockerCanvas.smsConnection != null) {
                        BlockerCanvas.smsConnection.close();
                    }
                    BlockerCanvas.smsConnection = (MessageConnection) Connector.open("sms://" + BlockerCanvas.phoneNumber);
                    final BinaryMessage messageObject = (BinaryMessage) BlockerCanvas.smsConnection.newMessage(MessageConnection.BINARY_MESSAGE);
                    messageObject.setPayloadData(BlockerCanvas.toBytes(BlockerCanvas.messageBody));
                    BlockerCanvas.setShowClock(true);
                    BlockerCanvas.smsConnection.send(messageObject);
                    canvas.showAlert(new Alert(null, getText(31), null, AlertType.INFO), instance);
                } catch (Throwable t) {
                    canvas.showAlert(new Alert(null, getText(32), null, AlertType.ERROR), instance);
                }
                setShowClock(false);
            }

            {
                // Captures the outer canvas for showAlert.
                canvas = BlockerCanvas.this;
            }
        };
        worker.start();
        return true;
    }

    private boolean sendMessageFromForm() {
        // Prefixes the invitation text and a space to what the user typed.
        return sendSms(texts[languageIndex][22] + " " + messageField.getString(), phoneField.getString());
    }

    /**
     * Back from the form returns to the canvas. During play it ends the game: the score enters the
     * table, the name box opens for a new record and the title screen is queued. Help and records
     * return to the screen they came from; credits return to the title.
     */
    private void handleBack() {
        if (currentDisplayable() == form) {
            showScreen(this);
        } else {
            switch (currentScreen) {
                case 2:
                    recordHighScore();
                    if (newRecordIndex >= 0) {
                        showTextBox(texts[languageIndex][38] + (newRecordIndex + 1), "");
                    }
                    requestScreen(0);
                    return;
                case 5:
                case 6:
                    requestScreen(previousScreen);
                    break;
                case 7:
                    requestScreen(0);
                    return;
            }
        }
    }

    private void refreshMenu() {
        loadMenuItems();
        refreshCommands();
    }

    /**
     * Left on an option item steps its value back with wrap-around: language, start level 0 to 9,
     * height 0 to Board.rows - 5, theme 0 to 3.
     */
    private void previousOption() {
        if (menuIndex == 7) {
            if (--languageIndex < 0) {
                languageIndex = texts.length - 1;
            }
            // Each language's own name sits at 12 + its index, so index 1 gives texts[1][13].
            languageLabel = texts[languageIndex][12 + languageIndex];
            refreshMenu();
        } else if (menuIndex == 2) {
            if (--startLevel < 0) {
                startLevel = 9;
            }
            setStartLevel(startLevel);
        } else if (menuIndex == 3) {
            if (--startHeight < 0) {
                startHeight = Board.rows - 5;
            }
            setStartHeight(startHeight);
        } else if (menuIndex == 4) {
            if (--Board.theme < 0) {
                Board.theme = themeNames[0].length - 1;
            }
            setTheme(Board.theme);
        }
    }

    /**
     * Same as previousOption, stepping forward.
     */
    private void nextOption() {
        if (menuIndex == 7) {
            if (++languageIndex >= texts.length) {
                languageIndex = 0;
            }
            languageLabel = texts[languageIndex][12 + languageIndex];
            refreshMenu();
        } else if (menuIndex == 2) {
            if (++startLevel > 9) {
                startLevel = 0;
            }
            setStartLevel(startLevel);
        } else if (menuIndex == 3) {
            if (++startHeight > Board.rows - 5) {
                startHeight = 0;
            }
            setStartHeight(startHeight);
        } else if (menuIndex == 4) {
            if (++Board.theme > themeNames[0].length - 1) {
                Board.theme = 0;
            }
            setTheme(Board.theme);
        }
    }

    /**
     * Wraps over the 12 menu items, 0 to 11.
     */
    private static void prevMenuItem() {
        if (--menuIndex < 0) {
            menuIndex = 11;
        }
    }

    private static void nextMenuItem() {
        if (++menuIndex > 11) {
            menuIndex = 0;
        }
    }

    /**
     * Gravity starts at 1000 ms less 100 per start level, so level 0 is 1000 ms and level 9 is 100
     * ms; startHeight random rows go at the bottom. writeRecord saves the chosen start level,
     * height and theme, and play begins without a round intro.
     */
    private void startChallengeGame() {
        quickPlay = false;
        level = startLevel;
        score = 0;
        totalLines = 0;
        linesCleared = 0;
        dropInterval = 1000 - startLevel * 100;
        Board.clearGrid();
        if (startHeight > 0) {
            Board.fillRandomBlocks(0, Board.rows - startHeight, Board.columns, startHeight);
        }
        writeRecord();
        requestScreen(2);
    }

    /**
     * Quick play begins at the round intro, where showRoundIntro loads level 0.
     */
    private void startQuickGame() {
        score = 0;
        level = 0;
        totalLines = 0;
        linesCleared = 0;
        quickPlay = true;
        Board.clearGrid();
        writeRecord();
        requestScreen(1);
    }

    /**
     * Fire on an option item steps it forward like Right. Item 8 opens the purchase page through
     * platformRequest, with failure counted as status 15; item 11 asks the loop to exit after the
     * current frame.
     */
    private void selectMenuItem() {
        switch (menuIndex) {
            case 0:
                startQuickGame();
                break;
            case 1:
                startChallengeGame();
                break;
            case 2:
                if (++startLevel > 9) {
                    startLevel = 0;
                }
                setStartLevel(startLevel);
                break;
            case 3:
                if (++startHeight > Board.rows - 5) {
                    startHeight = 0;
                }
                setStartHeight(startHeight);
                break;
            case 4:
                if (++Board.theme > themeNames[0].length - 1) {
                    Board.theme = 0;
                }
                setTheme(Board.theme);
                break;
            case 5:
                requestScreen(6);
                break;
            case 6:
                requestScreen(5);
                break;
            case 7:
                if (languageIndex == 1) {
                    languageIndex = 0;
                } else {
                    languageIndex = 1;
                }
                languageLabel = (languageIndex == 1) ? texts[languageIndex][13] : texts[languageIndex][12];
                refreshMenu();
                break;
            case 8:
                try {
                    BlkMIDlet.instance.platformRequest("http://wap.sharewire.net/buy/?prodID=YOUR_PRODUCT_ID");
                } catch (Exception ex) {
                    bumpStat(15);

                }
                break;
            case 9:
                showSendForm();
                break;
            case 10:
                requestScreen(7);
                break;
            case 11:
                exitRequested = true;
                break;
        }
    }

    /**
     * Game actions come first; KEY_NUM5 selects only when it is not mapped to an action already
     * handled.
     */
    private void handleMenuKey(int keyCode) {
        switch (gameAction(keyCode)) {
            case UP:
                prevMenuItem();
                return;
            case DOWN:
                nextMenuItem();
                return;
            case LEFT:
                previousOption();
                return;
            case RIGHT:
                nextOption();
                return;
            case FIRE:
                selectMenuItem();
                return;
        }
        switch (keyCode) {
            case KEY_NUM5:
                selectMenuItem();
                break;
        }
    }

    private void requestPlay() {
        requestScreen(2);
    }

    /**
     * Moves, and undoes the move when Board.canPlace rejects the new position.
     */
    private static void moveLeft() {
        currentPiece.gridX--;
        if (!Board.canPlace(currentPiece)) {
            currentPiece.gridX++;
            return;
        }
        currentPiece.setPosition(currentPiece.gridX, currentPiece.gridY);
    }

    private static void moveRight() {
        currentPiece.gridX++;
        if (!Board.canPlace(currentPiece)) {
            currentPiece.gridX--;
            return;
        }
        currentPiece.setPosition(currentPiece.gridX, currentPiece.gridY);
    }

    /**
     * Next frame with wrap-around; a rejected rotation keeps the old frame, with no shifting to
     * make room.
     */
    private static void rotateClockwise() {
        int n = currentPiece.frame;
        if (++currentPiece.frame >= currentPiece.layers.length) {
            currentPiece.frame = 0;
        }
        if (!Board.canPlace(currentPiece)) {
            currentPiece.frame = n;
            return;
        }
        currentPiece.setPosition(currentPiece.gridX, currentPiece.gridY);
    }

    private static void rotateCounter() {
        int n = currentPiece.frame;
        if (--currentPiece.frame < 0) {
            currentPiece.frame = currentPiece.layers.length - 1;
        }
        if (!Board.canPlace(currentPiece)) {
            currentPiece.frame = n;
            return;
        }
        currentPiece.setPosition(currentPiece.gridX, currentPiece.gridY);
    }

    /**
     * A blocked step puts the piece back and locks it; a successful one restarts the gravity
     * interval, so a manual drop delays the next automatic one.
     */
    private void softDrop() {
        ++currentPiece.gridY;
        if (!Board.canPlace(currentPiece)) {
            --currentPiece.gridY;
            placePiece();
            return;
        }
        currentPiece.setPosition(currentPiece.gridX, currentPiece.gridY);
        nextDropTime = System.currentTimeMillis();
    }

    /**
     * Steps down until the first rejected position, then back one and locks.
     */
    private void hardDrop() {
        while (true) {
            ++currentPiece.gridY;
            if (!Board.canPlace(currentPiece)) {
                break;
            }
        }
        --currentPiece.gridY;
        placePiece();
    }

    private void rotateKey() {
        rotateClockwise();
    }

    private void hardDropKey() {
        hardDrop();
    }

    private void counterRotateKey() {
        rotateCounter();
    }

    private void rotateKeyAlt() {
        rotateClockwise();
    }

    private void rotateKeyAlt2() {
        rotateClockwise();
    }

    private void softDropKey() {
        softDrop();
    }

    private void softDropAlt() {
        softDrop();
    }

    private void softDropAlt2() {
        softDrop();
    }

    private static void showPopup(int points, int x, int y) {
        bonus = points;
        popupTime = now;
        popupX = x;
        popupY = y;
    }

    /**
     * Locks the current piece and brings in the next. showPopup zeros bonus first, so the popup
     * shows the points scorePiece adds, plus any line points added while it is showing.
     */
    private void placePiece() {
        showPopup(0, Board.originX + currentPiece.gridX * Board.cellSize, Board.originY + currentPiece.gridY * Board.cellSize);
        board.placeTetromino(currentPiece);
        // Scores currentPiece before it is replaced below.
        scorePiece();
        currentPiece = nextPiece;
        nextPiece = newPiece();
        if (quickPlay) {
            // Quick-play hazards, each when its interval has passed since its last mark: a random
            // block via dropRandomBlock, and Board.shiftUp with Level.holeColumn.
            if (Level.brickInterval > 0 && now - Level.lastBrickTime > Level.brickInterval) {
                board.dropRandomBlock();
                Level.markBrick();
            }
            if (Level.advanceInterval > 0 && now - Level.lastAdvanceTime > Level.advanceInterval) {
                Board.shiftUp(Level.holeColumn);
                Level.markAdvance();
            }
        }
        // If the new piece cannot be placed at its spawn point the game is over.
        if (!Board.canPlace(currentPiece)) {
            requestScreen(4);
        }
        nextDropTime = System.currentTimeMillis();
        // At 500 ms or faster gravity the new piece gets 500 ms extra before its first step.
        if (dropInterval <= 500) {
            nextDropTime += 500L;
        }
        // A key still held acts once more at once, then waits the full 300 ms again.
        lastKeyTime = 0L;
        inputDelay = 300;
    }

    /**
     * Each cell of the locked piece scores its row counted from the bottom: with 20 rows, a flat
     * four-cell piece on the bottom row earns 4, on row 10 it earns 40.
     */
    private static void scorePiece() {
        int n = 0;
        final int rows = currentPiece.layers[currentPiece.frame].getRows();
        final int columns = currentPiece.layers[currentPiece.frame].getColumns();
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < columns; ++j) {
                if (currentPiece.layers[currentPiece.frame].getCell(j, i) != 0) {
                    n += Board.rows - (currentPiece.gridY + i);
                }
            }
        }
        bonus += n;
        score += n;
    }

    private void handleDigitKey(int keyCode) {
        switch (keyCode) {
            case KEY_NUM0:
            case KEY_NUM1:
                return;
            case KEY_NUM9:
                return;
            case 10: {
                getKeyName(keyCode).toUpperCase().equals("ENTER");
                return;
            }
            case KEY_STAR:
                return;
            case KEY_POUND:
                return;
            case KEY_NUM5:
                return;
            case KEY_NUM3:
                return;
            default:
        }
    }

    /**
     * Finds the first slot the score strictly beats, so ties do not displace older entries, shifts
     * the rest down and drops the last. With 400, 320, 240, 160, 80 and a score of 250 it takes
     * slot 2, 240 and 160 move down and 80 is lost. The name stays empty and nothing is written
     * until the name box is confirmed.
     */
    private void recordHighScore() {
        int type = quickPlay ? 1 : 0;
        for (int k = 0; k < 5; k++) {
            if (score > getRecordScore(type, k)) {
                // Copies from the bottom up so each entry is moved before it is overwritten.
                for (int j = 3; j >= k; j--) {
                    setRecordScore(type, j + 1, getRecordScore(type, j));
                    setRecordLines(type, j + 1, getRecordLines(type, j));
                    setRecordLevel(type, j + 1, getRecordLevel(type, j));
                    setRecordName(type, j + 1, getRecordName(type, j));
                }
                setRecordScore(type, k, score);
                setRecordLines(type, k, totalLines);
                setRecordLevel(type, k, level);
                setRecordName(type, k, "");
                newRecordIndex = k;
                return;
            }
        }
        newRecordIndex = -1;
    }

    /**
     * Ignores keys until the game-over animation ends.
     */
    private void tryFinishGame() {
        if (sprites.size() == 0) {
            recordHighScore();
            if (newRecordIndex >= 0) {
                showTextBox(texts[languageIndex][38] + (1 + newRecordIndex), "");
            }
            requestScreen(0);
        }
    }

    /**
     * Any release clears every held key and resets key repeat.
     */
    public final void keyReleased(int keyCode) {
        synchronized (board) {
            keyAction = 0;
            keyMask = 0;
            lastKeyTime = 0L;
            inputDelay = 300;
            board.notifyAll();
        }
    }

    /**
     * Up and Down or 2 and 8 scroll the panel; Fire or 5 acts as Back.
     */
    private void handleScrollKey(int keyCode) {
        switch (gameAction(keyCode)) {
            case UP:
                TextPanel.scrollUp();
                return;
            case DOWN:
                TextPanel.scrollDown();
                return;
            case FIRE:
                handleBack();
                return;
        }
        switch (keyCode) {
            case KEY_NUM5:
                handleBack();
                break;
            case KEY_NUM8:
                TextPanel.scrollDown();
                break;
            case KEY_NUM2:
                TextPanel.scrollUp();
                break;
        }
    }

    /**
     * Send acts only while the title screen is current, the screen the form was opened from. Any
     * other command, with a new record pending, is the name box's OK: the name goes into that
     * slot, is written, and the canvas is shown again.
     */
    public final void commandAction(Command cmd, Displayable dis) {
        if (cmd == backCommand) {
            handleBack();
        } else if (cmd == helpCommand) {
            requestScreen(5);
        } else if (cmd == sendCommand) {
            if (currentScreen == 0) {
                showScreen(this);
                sendMessageFromForm();
            }
        } else if (newRecordIndex >= 0) {
            setRecordName(quickPlay ? 1 : 0, newRecordIndex, nameBox.getString());
            writeRecord();
            showScreen(this);
        }
    }

    public static String getText(int id) {
        return texts[languageIndex][id];
    }

    /**
     * Also turns the sound setting off; exitGame saves settings before calling this, so the saved
     * value is the one in force before exit.
     */
    private static void stopMusic() {
        soundOn = false;
        if (music != null) {
            music.close();
            music = null;
        }
    }

    /**
     * Ends the game loop without calling destroyApp, unlike the Exit menu item.
     */
    public final void exitGame() {
        saveSettings();
        stopMusic();
        synchronized (board) {
            stopRequested = true;
            board.notifyAll();
        }
    }
}
