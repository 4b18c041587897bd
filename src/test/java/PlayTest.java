/*
 * Checks pausing, the last drop of a day and resuming a suspended day, all while day 1 is in play
 * (30).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PlayTest
{
	@Test
	public void onlyTheRightSoftKeyResumesAPause() throws Exception {
		final WaterCanvas canvas = Game.playDayOne(Game.start());
		Game.press(Game.RIGHT_SOFT);
		assertEquals(70, canvas.state);
		final int time = canvas.timeLeft;
		// Other keys leave the pause (70) in place, and 300 ms later the clock has not moved.
		Game.press(Game.SELECT, Game.LEFT_SOFT, Game.RIGHT);
		Thread.sleep(300L);
		assertEquals(70, canvas.state);
		assertEquals(time, canvas.timeLeft);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(30, canvas.state);
		canvas.hideNotify();
		assertEquals(70, canvas.state);
	}

	@Test
	public void aSecondDropInOneTickIsNotTakenPastTheLast() throws Exception {
		final WaterCanvas canvas = Game.playDayOne(Game.start());
		Game.drop(canvas, Arrays.copyOf(Game.MISSES, 6));
		// Moves from (2, 2), where the sixth miss left the cursor, to (0, 3). Of the two selects,
		// only one drop is taken.
		Game.press(Game.LEFT, Game.LEFT, Game.DOWN);
		Game.press(Game.SELECT, Game.SELECT);
		assertEquals(0, canvas.dropsLeft);
		Game.waitFor(canvas, 28);
	}

	@Test
	public void suspendedDayContinuesAsItWas() throws Exception {
		final WaterCanvas canvas = Game.playDayOne(Game.start());
		// Cell (2, 1) is empty on day 1, so this drop bursts nothing and spends one drop.
		Game.drop(canvas, new int[][] { { 2, 1 } });
		final int[][] cells = (int[][]) Game.field(Game.field(canvas, "grid"), "cells");
		final int[][] before = new int[6][];
		for (int y = 0; y < 6; ++y) {
			before[y] = (int[]) cells[y].clone();
		}
		final int time = canvas.timeLeft;
		Game.press(Game.LEFT_SOFT);
		Game.waitFor(canvas, 60);
		assertEquals(0, canvas.selection);
		Game.press(Game.UP);
		assertEquals(3, canvas.selection);
		Game.press(Game.DOWN);
		assertEquals(0, canvas.selection);
		Game.press(Game.SELECT);
		Game.waitFor(canvas, 30);
		assertTrue(Arrays.deepEquals(before, cells));
		assertEquals(2, Game.field(canvas, "cursorX"));
		assertEquals(1, Game.field(canvas, "cursorY"));
		assertEquals(6, canvas.dropsLeft);
		// The clock moved by less than 10 while the day was suspended.
		assertTrue(canvas.timeLeft <= time && canvas.timeLeft > time - 10);
	}
}
