/**
 * Turns a level number into shared static settings. loadLevel picks a preset layout and derives
 * the line target, drop interval, random row count, brick and advance intervals, a hole column and
 * a description built from BlockerCanvas texts. Every setting is a static field, so each loadLevel
 * call overwrites the previous level's values, and any reader sees the last level loaded. Most
 * values change in steps: every twelve levels form a stage, every three levels form a step, and
 * the level's place inside its stage adds smaller changes. markBrick and markAdvance only stamp
 * the wall-clock time into lastBrickTime and lastAdvanceTime.
 */
public final class Level {
	
	public static long		lastBrickTime;
	public static long		lastAdvanceTime;
	/**
	 * Starts at 5 and grows by 5 for each group of three levels, plus 5 for each place inside that
	 * group.
	 */
	public static int		lineTarget;
	/**
	 * This is 500 at level 0, and it stays between 109 and 200 from level 36 on.
	 */
	public static int		dropInterval;
	/**
	 * Below level 24 only levels 5 and 17 get random rows. From 24 on, the count grows with the
	 * stage and the phase.
	 */
	public static int		randomRows;		// [0-7]
	/**
	 * This is 0 for levels without it, and otherwise between 10000 and 30000.
	 */
	public static int		brickInterval;
	/**
	 * This is 0 for levels without it, and otherwise between 30000 and 60000.
	 */
	public static int		advanceInterval;
	public static int		holeColumn;
	/**
	 * The preset starting grid: rows of ten values, with 0 for an empty cell. It is null when the
	 * level has no preset or is 24 or above.
	 */
	public static int[][]	layout;
	public static String	description;
	
	// preset layouts; null where a level has none
	private static final int[][][] layouts = {
		null,	// layout 0
		null,	// layout 1
		null,	// layout 2
		{ // layout 3
			{  32,  0,  0,  0,  0,  0,  0,  0, 0,  32 },
			{  16,  0,  0,  0,  0,  0,  0,  0, 0,  64 },
			{  48,  0,  0,  0,  0,  0,  0,  0, 0,  80 },
			{  64,  0,  0,  0,  0,  0,  0,  0, 0,  48 },
			{  32,  0,  0,  0,  0,  0,  0,  0, 0,  32 },
			{  80,  0,  0,  0,  0,  0,  0,  0, 0,  64 }
		},
		{ // layout 4
			{   0,  0,  0,  0, 64, 64,  0,  0, 0,   0 },
			{   0,  0,  0, 48,  0,  0, 48,  0, 0,   0 },
			{   0,  0, 80, 16, 32, 32, 16, 80, 0,   0 },
			{   0, 48, 32, 64,  0,  0, 64, 32, 48,  0 },
			{  16, 32,  0, 16, 48, 48, 16,  0, 32, 16 }
		},
		null,	// layout 5
		null,	// layout 6
		null,	// layout 7
		null,	// layout 8
		null,	// layout 9
		null,	// layout 10
		null,	// layout 11
		{	// layout 12
			{   0, 64, 64, 64, 64, 48, 48, 48, 48,  0 },
			{  64,  0,  0,  0,  0,  0,  0,  0, 0,  48 },
			{  64,  0,  0,  0,  0,  0,  0,  0, 0,  48 },
			{  64,  0,  0,  0,  0,  0,  0,  0, 0,  48 }
		},
		{ // layout 13
			{   0,  0,  0,  0, 16, 32,  0,  0, 0,   0 },
			{   0,  0,  0, 16, 64, 48, 32,  0, 0,   0 },
			{   0,  0, 16, 64, 80, 80, 48, 32, 0,   0 },
			{   0,  0,  0, 16, 64, 48, 32,  0, 0,   0 },
			{   0,  0,  0,  0, 16, 32,  0,  0, 0,   0 }
		},
		{ // layout 14
			{   0,  0,  0,  0, 64, 64,  0,  0, 0,   0 },
			{   0,  0,  0,  0, 64, 64,  0,  0, 0,   0 },
			{  16, 16, 16, 16, 64, 64, 64, 64, 0,   0 },
			{  16, 16, 16, 16, 64, 64, 64, 64, 0,   0 },
			{   0,  0, 16, 16, 16, 16, 64, 64, 0,   0 },
			{   0,  0, 16, 16, 16, 16, 64, 64, 0,   0 }
		},
		{ // layout 15
			{   0,  0,  0,  0,  0,  0, 48, 48, 48, 48 },
			{   0,  0,  0,  0,  0,  0, 48, 48, 48, 48 },
			{   0,  0, 32, 32, 32, 32, 32, 32, 48, 48 },
			{   0,  0, 32, 32, 32, 32, 32, 32, 48, 48 },
			{   0,  0,  0,  0, 32, 32,  0,  0, 48, 48 },
			{   0,  0,  0,  0, 32, 32,  0,  0, 48, 48 }
		},
		{ // layout 16
			{  16, 32, 32, 16,  0,  0, 48, 64, 64, 48 },
			{  16, 32, 32, 16,  0,  0, 48, 64, 64, 48 },
			{   0,  0,  0, 32, 96, 96, 32,  0,  0,  0 },
			{   0,  0,  0, 32, 96, 96, 32,  0,  0,  0 },
			{  96, 48, 48, 96,  0,  0, 80, 16, 16, 80 },
			{  96, 48, 48, 96,  0,  0, 80, 16, 16, 80 }
		},
		null,	// layout 17
		{	// layout 18
			{   0,  0,  0, 16,  0,  0,  0,  0, 0, 16 },
			{   0,  0, 16, 32, 16,  0,  0,  0, 16,32 },
			{   0, 16, 32,  0, 32, 16,  0, 16, 32, 0 },
			{  16, 32,  0,  0,  0, 32, 16, 32, 0,  0 }
		},
		{ // layout 19
			{  16, 32, 32,  0, 64, 64, 64,  0, 96, 96 },
			{  16,  0, 32,  0, 64,  0, 80,  0, 96,  0 },
			{  16,  0, 32,  0, 48,  0, 80,  0, 96,  0 },
			{  16,  0, 48, 48, 48,  0, 80, 80, 96,  0 }
		},
		{ // layout 20
			{   0, 64, 64, 48,  0, 16, 16, 32, 0,  64 },
			{  96,  0, 64, 64, 48,  0, 16, 16,32,   0 },
			{  48, 96,  0, 64, 64, 48, 0,  16,16,  32 },
			{  48, 48, 96,  0, 64, 64,48,  0, 16, 16  }
		},
		{ // layout 21
			{   0,  0,  0, 96, 96, 96, 96,  0, 0,   0 },
			{   0,  0,  0, 96, 80, 80, 96,  0, 0,   0 },
			{   0,  0,  0, 96, 80, 80, 96,  0, 0,   0 },
			{   0,  0,  0, 96, 80, 80, 96,  0, 0,   0 }
		},
		{ // layout 22
			{  48,  0,  0,  0,  0,  0,  0,  0, 0,  48},
			{  32, 48,  0,  0,  0,  0,  0,  0,48,  32},
			{  32, 32, 48,  0,  0,  0,  0, 48, 32, 32},
			{  32, 32, 32, 48,  0,  0, 48, 32, 32, 32}
		},
		{ // layout 23
			{  64, 64,  0, 96, 96, 96,  0,  0,64,  64},
			{  96, 64,  0, 96, 64, 96,  0,  0,64,  96},
			{  64, 64,  0, 96, 96, 96,  0,  0,64,  64},
			{   0,  0,  0,  0,  0,  0,  0,  0, 0,   0}
		}
	};
	
	public static void loadLevel(int level) {
		// The bounds check covers only the upper end, so every level from 24 on gets no layout.
		Level.layout = level < Level.layouts.length? Level.layouts[level] : null;
		int maxTime;		int interval;
		int stage = level / 12;
		int phase = level % 12;
		int cycle = phase % 3;
		int step = level / 3;
		// Example: level 13 has step 4 and phase 1, so cycle 1, which gives 5 + 20 + 5 = 30 lines.
		Level.lineTarget = 5 + 5 * step + 5 * cycle;
		// Later branches may append text 41 and text 42, each on its own line after this one.
		Level.description = BlockerCanvas.getText(39) + Level.lineTarget + BlockerCanvas.getText(40);
		maxTime = Math.max(200,500 - 100 * stage);
		// Example: level 13 has stage 1, which gives 400, and phase 1 takes off 100 / 12 = 8,
		// leaving 392. The largest phase, 11, takes off 91.
		maxTime -= phase * 100 / 12;
		Level.dropInterval = Math.max(100, maxTime);
		if(level < 24) {
			if(level == 17) Level.randomRows = 6;
			else if(level == 5) Level.randomRows = 5;
			else Level.randomRows = 0;
		} else {
			// Integer division truncates toward zero, so level 24 gives (-1) / 12 = 0 and
			// 1 random row. Level 37 gives 2 + 1 = 3.
			Level.randomRows = Math.min(7, (1 + (level - 25) / 12) + phase);
			
		}
		if(level >= 12) {
			// Example: level 12 (step 4, cycle 0) keeps 27000, and level 30 (step 10, cycle 0)
			// drops to 27000 - 6000 = 21000. The 10000 floor applies once cycle + step - 4 reaches
			// 17.
			interval = 27000;
			interval -= cycle * 1000;
			interval -= (step - 4) * 1000;
			Level.brickInterval = Math.max(10000, interval);
			Level.description = Level.description + "\n" + BlockerCanvas.getText(41);
		} else if(level == 6) {
			// Levels 6 to 8 step down by 5000 from 30000. Levels 9 to 11 fall to the last branch
			// and get no bricks.
			Level.brickInterval = 30000;
			Level.description = Level.description + "\n" + BlockerCanvas.getText(41);
		} else if(level == 7) {
			Level.brickInterval = 25000;
			Level.description = Level.description + "\n" + BlockerCanvas.getText(41);
		} else if(level == 8) {
			Level.brickInterval = 20000;
			Level.description = Level.description + "\n" + BlockerCanvas.getText(41);
		} else {
			// Levels with no brick interval add no extra description line.
			Level.brickInterval = 0;
		}
		if(level >= 21) {
			// Example: level 21 (step 7) keeps 50000, and level 30 (step 10) gives 42500. From
			// step 15, level 45, the value stays at the 30000 floor.
			interval = 50000;
			interval -= (step - 7) * 2500;
			Level.advanceInterval = Math.max(30000, interval);
			Level.description = Level.description + "\n" + BlockerCanvas.getText(42);
		} else if(level == 9) {
			// Levels 9 to 11 step down by 5000 from 60000. Levels 12 to 20 reach the last branch,
			// so their advance interval is 0.
			Level.advanceInterval = 60000;
			Level.description = Level.description + "\n" + BlockerCanvas.getText(42);
		} else if(level == 10) {
			Level.advanceInterval = 55000;
			Level.description = Level.description + "\n" + BlockerCanvas.getText(42);
		} else if(level == 11) {
			Level.advanceInterval = 50000;
			Level.description = Level.description + "\n" + BlockerCanvas.getText(42);
		} else {
			// Levels that take this branch get no text 42 line.
			Level.advanceInterval = 0;
		}
		// This is drawn anew on every loadLevel call, even when the level is the same.
		Level.holeColumn = BlockerCanvas.randomBelow(Board.columns);
	}

	
	/**
	 * Wall-clock milliseconds of the last added brick and the last advancing line.
	 */
	public static void markBrick() {
		lastBrickTime = System.currentTimeMillis();
	}
	public static void markAdvance() {
		lastAdvanceTime = System.currentTimeMillis();
	}
	
}
