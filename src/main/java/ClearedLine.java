/**
 * Holds a cleared row and its creation time from BlockerCanvas.now.
 */
public final class ClearedLine {
	public long time;
	public int row;
	public static long fadeDuration = 250;
	
	public ClearedLine(int row) {
		this.row = row;
		this.time = BlockerCanvas.now;
	}

}
