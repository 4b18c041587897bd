import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts WaterMid in a headless MicroEmulator, with a new in-memory record store, and drives its
 * canvas by keys.
 */
final class Game
{
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int SELECT = -5;
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	/**
	 * Day 1's seven drops, each on an empty cell, so none bursts and the day is not cleared.
	 */
	static final int[][] MISSES = { { 0, 0 }, { 1, 0 }, { 2, 0 }, { 0, 2 }, { 1, 2 }, { 2, 2 }, { 0, 3 } };

	private Game() {
	}

	/**
	 * Starts a new WaterMid and waits up to 20 seconds for its canvas to be shown.
	 */
	static WaterCanvas start() throws InterruptedException {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "WaterMid" });
		for (int i = 0; i < 200 && !(Display.getDisplay(midlet()).getCurrent() instanceof WaterCanvas); ++i) {
			Thread.sleep(100L);
		}
		return (WaterCanvas) Display.getDisplay(midlet()).getCurrent();
	}

	static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	static void press(final WaterCanvas canvas, final int... keys) {
		for (int i = 0; i < keys.length; ++i) {
			canvas.keyPressed(keys[i]);
		}
	}

	/**
	 * Polls for the state for up to 20 seconds.
	 */
	static void waitFor(final WaterCanvas canvas, final int state) throws InterruptedException {
		for (int i = 0; i < 200 && canvas.state != state; ++i) {
			Thread.sleep(100L);
		}
		assertEquals(state, canvas.state);
	}

	/**
	 * From the title screen to the menu, then day 1 from the day list, through its date card,
	 * talk, help picture and chance count to play (30).
	 */
	static WaterCanvas playDayOne() throws InterruptedException {
		final WaterCanvas canvas = start();
		press(canvas, SELECT);
		waitFor(canvas, 60);
		press(canvas, SELECT, SELECT);
		waitFor(canvas, 15);
		press(canvas, SELECT);
		waitFor(canvas, 20);
		press(canvas, SELECT, SELECT, SELECT);
		waitFor(canvas, 24);
		press(canvas, SELECT);
		waitFor(canvas, 28);
		press(canvas, SELECT);
		waitFor(canvas, 30);
		return canvas;
	}

	/**
	 * Moves the cursor from (0, 0) and drops on each {x, y}, each drop once the grid has settled.
	 */
	static void drop(final WaterCanvas canvas, final int[][] moves) throws InterruptedException {
		int x = 0;
		int y = 0;
		for (int i = 0; i < moves.length; ++i) {
			for (; x < moves[i][0]; ++x) {
				press(canvas, RIGHT);
			}
			for (; x > moves[i][0]; --x) {
				press(canvas, LEFT);
			}
			for (; y < moves[i][1]; ++y) {
				press(canvas, DOWN);
			}
			for (; y > moves[i][1]; --y) {
				press(canvas, UP);
			}
			for (int n = 0; n < 100 && !canvas.active; ++n) {
				Thread.sleep(50L);
			}
			press(canvas, SELECT);
		}
	}

	static Object field(final Object owner, final String name) throws Exception {
		final Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
