/*
 * Checks day 1 by keys, and checks every day's answer directly on a separate grid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WaterGridTest
{
	@Test
	public void dayOneAnswerByKeysClearsTheDay() throws InterruptedException {
		final WaterCanvas canvas = Game.playDayOne(Game.start());
		Game.drop(canvas, WaterGrid.levels[0]);
		Game.waitFor(canvas, 91);
		assertEquals(3, canvas.chances);
	}

	@Test
	public void runningOutOfDropsCostsAChance() throws InterruptedException {
		final WaterCanvas canvas = Game.playDayOne(Game.start());
		assertEquals(7, canvas.dropsLeft);
		Game.drop(canvas, Game.MISSES);
		Game.waitFor(canvas, 28);
		// Seven misses use the whole allowance and cost one of three chances.
		assertEquals(2, canvas.chances);
	}

	@Test
	public void everyAnswerClearsItsDayWithinItsAllowance() throws InterruptedException {
		final WaterCanvas canvas = Game.start();
		final WaterGrid grid = new WaterGrid(canvas);
		for (int day = 0; day < 20; ++day) {
			grid.setup(day, false);
			assertTrue(WaterGrid.levels[day].length <= canvas.dropsLeft);
			for (int i = 0; i < WaterGrid.levels[day].length; ++i) {
				grid.drop(WaterGrid.levels[day][i][0], WaterGrid.levels[day][i][1]);
				// At least one flow runs even when no cell burst, since only flow recounts
				// wetCells. It then repeats until every droplet is gone.
				do {
					grid.flow();
				} while (!canvas.active);
			}
			assertEquals(new StringBuffer().append("day ").append(day).toString(), 0, grid.wetCells);
		}
	}
}
