public final class ClearedLine {
	public long startedAt;
	public int ticks;
	public static long intervalMs = 250;
	
	/**
	 * The start time comes from the canvas clock, not System.currentTimeMillis.
	 */
	public ClearedLine(int ticks) {
		this.ticks = ticks;
		this.startedAt = BlockerCanvas.now;
	}

}
