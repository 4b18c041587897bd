/*
 * Plays days through the emulator and checks which state follows each step.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DayTest
{
	@Test
	public void dateCardLeavesByItselfThenTalkThenHelp() throws Exception {
		final WaterCanvas canvas = Game.menu(Game.start());
		Game.press(Game.SELECT, Game.SELECT);
		Game.waitFor(canvas, 15);
		final long shown = System.currentTimeMillis();
		Game.waitFor(canvas, 20);
		// The card (15) gives way to the talk (20) by itself. Adding 500 ms rounds to whole
		// seconds, so anything from 2.5 s to just under 3.5 s passes.
		assertEquals(3, (System.currentTimeMillis() - shown + 500L) / 1000L);
		Game.press(Game.SELECT, Game.SELECT);
		assertEquals(2, Game.field(canvas, "page"));
		Game.press(Game.SELECT);
		Game.waitFor(canvas, 24);
	}

	@Test
	public void unlockFlagsRouteTheDay() throws Exception {
		// Rows are {answer flag, recording flag, state reached} for day 1: both flags give 25,
		// answer only 26, recording only 27.
		final int[][] routes = { { 1, 1, 25 }, { 1, 0, 26 }, { 0, 1, 27 } };
		for (int i = 0; i < routes.length; ++i) {
			final WaterCanvas canvas = Game.startWith(0, 1, 1, routes[i][0], routes[i][1]);
			Game.begin(canvas, 1);
			Game.waitFor(canvas, routes[i][2]);
		}
		final WaterCanvas canvas = Game.startWith(0, 0, 0, 1, 1);
		// On day 0 the help picture (24) comes first, and only then 25.
		Game.begin(canvas, 0);
		Game.waitFor(canvas, 24);
		Game.press(Game.SELECT);
		Game.waitFor(canvas, 25);
	}

	@Test
	public void skippedDayTalksThenAdvancesTheStoredDay() throws Exception {
		final WaterCanvas canvas = Game.startWith(1, 2, 2, 1, 1);
		Game.begin(canvas, 2);
		Game.waitFor(canvas, 25);
		// Two downs and select skip day 2 to the talk (45), which needs two selects to leave. The
		// day and the stored maxDay then become 3.
		Game.press(Game.DOWN, Game.DOWN, Game.SELECT);
		Game.waitFor(canvas, 45);
		Game.press(Game.SELECT);
		assertEquals(45, canvas.state);
		Game.press(Game.SELECT);
		Game.waitFor(canvas, 15);
		assertEquals(3, Game.field(canvas, "day"));
		assertEquals(3, Game.field(Game.stored(), "maxDay"));
	}

	@Test
	public void lastDayOffersNoSkipAndItsAnswerWins() throws Exception {
		final WaterCanvas canvas = Game.startWith(1, 19, 19, 1, 1);
		Game.begin(canvas, 19);
		Game.waitFor(canvas, 25);
		// On the last day the same two downs stop on selection 5, which leads to 80, then 45, 50
		// and the menu.
		Game.press(Game.DOWN, Game.DOWN);
		assertEquals(5, canvas.selection);
		Game.press(Game.SELECT);
		Game.waitFor(canvas, 80);
		Game.press(Game.RIGHT);
		Game.waitFor(canvas, 45);
		Game.press(Game.SELECT, Game.SELECT);
		Game.waitFor(canvas, 50);
		Game.waitFor(canvas, 60);
	}

	@Test
	public void failureScreenReturnsToTheMenu() throws Exception {
		final WaterCanvas canvas = Game.playDayOne(Game.start());
		// Each run of misses spends a chance. The last run leads to the offer (92), where the
		// right soft key buys nothing and the failure screen (40) follows.
		for (int chance = 3; chance > 0; --chance) {
			Game.waitFor(canvas, 30);
			Game.drop(canvas, Game.MISSES);
			Game.waitFor(canvas, chance > 1 ? 28 : 92);
			Game.press(chance > 1 ? Game.SELECT : Game.RIGHT_SOFT);
		}
		Game.waitFor(canvas, 40);
		Game.press(Game.SELECT);
		Game.waitFor(canvas, 60);
	}
}
