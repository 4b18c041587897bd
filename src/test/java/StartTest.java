/*
 * Right leaves the title (5) for the menu, and the third entry ends the MIDlet, seen when the
 * current MIDlet changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class StartTest
{
	@Test
	public void titleThenMenuThenExit() throws InterruptedException {
		final WaterCanvas canvas = Game.start();
		assertEquals(5, canvas.state);
		Game.press(Game.RIGHT);
		Game.waitFor(canvas, 60);
		assertEquals(1, canvas.selection);
		final MIDlet midlet = Game.midlet();
		Game.press(Game.DOWN, Game.DOWN, Game.SELECT);
		for (int i = 0; i < 100 && Game.midlet() == midlet; ++i) {
			Thread.sleep(100L);
		}
		assertNotSame(midlet, Game.midlet());
	}
}
