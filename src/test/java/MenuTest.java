/*
 * Checks how the menu, the story pages and the day list move and wrap under the arrow keys.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest
{
	@Test
	public void menuWrapsWithinItsEntries() throws InterruptedException {
		final WaterCanvas canvas = Game.menu(Game.start());
		// The menu opens on 1, and up from there wraps to 3.
		Game.press(Game.UP);
		assertEquals(3, canvas.selection);
		Game.press(Game.DOWN);
		assertEquals(1, canvas.selection);
	}

	@Test
	public void storyPagesWrapAndEitherSoftKeyGoesBack() throws Exception {
		final WaterCanvas canvas = Game.menu(Game.start());
		// Counts down, so the left soft key is tried first and then the right.
		for (int key = Game.LEFT_SOFT; key >= Game.RIGHT_SOFT; --key) {
			Game.press(Game.DOWN, Game.SELECT);
			assertEquals(1, Game.field(canvas, "menuScreen"));
			Game.press(Game.UP);
			assertEquals(3, Game.field(canvas, "page"));
			Game.press(Game.DOWN);
			assertEquals(0, Game.field(canvas, "page"));
			Game.press(key);
			assertEquals(0, Game.field(canvas, "menuScreen"));
			// Moves the selection from 2 back to 1 for the next pass.
			Game.press(Game.UP);
		}
	}

	@Test
	public void dayListStaysWithinTheDaysReached() throws Exception {
		final WaterCanvas canvas = Game.menu(Game.startWith(0, 2, 0, 0, 0));
		// With maxDay 2, three downs end on day 2, not past it.
		Game.press(Game.SELECT, Game.DOWN, Game.DOWN, Game.DOWN);
		assertEquals(2, Game.field(canvas, "day"));
		Game.press(Game.RIGHT_SOFT);
		assertEquals(0, Game.field(canvas, "menuScreen"));
		Game.press(Game.SELECT, Game.UP);
		assertEquals(0, Game.field(canvas, "day"));
		Game.press(Game.UP, Game.DOWN, Game.SELECT);
		assertEquals(3, canvas.chances);
		Game.waitFor(canvas, 15);
		assertEquals(1, Game.field(canvas, "day"));
	}
}
