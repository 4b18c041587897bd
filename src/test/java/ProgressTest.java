/*
 * Checks that a new canvas reads back the stored progress, and that the two-byte SMS state
 * survives a save and load.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgressTest
{
	@Test
	public void newCanvasLoadsTheStoredProgress() throws Exception {
		final WaterCanvas canvas = Game.startWith(2, 7, 4, 1, 1);
		assertEquals(2, Game.field(canvas, "unlockLevel"));
		assertEquals(7, Game.field(canvas, "maxDay"));
		final int[][] unlocks = (int[][]) Game.field(canvas, "unlocks");
		// Only day 4 was given flags.
		assertArrayEquals(new int[] { 1, 1 }, unlocks[4]);
		assertArrayEquals(new int[] { 0, 0 }, unlocks[3]);
	}

	@Test
	public void smsStateKeepsItsTwoBytes() throws InterruptedException {
		final WaterCanvas canvas = Game.start();
		canvas.loadSms();
		// A fresh store gives {2, 5}.
		assertArrayEquals(new byte[] { 2, 5 }, canvas.smsState);
		canvas.smsState = new byte[] { 7, 9, 1 };
		canvas.saveSms();
		canvas.smsState = new byte[] { 0, 0 };
		canvas.loadSms();
		// Only the first two of the three saved bytes come back.
		assertArrayEquals(new byte[] { 7, 9 }, canvas.smsState);
	}
}
