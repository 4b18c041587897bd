/*
 * start or startWith boots a fresh MIDlet. press feeds keys and returns once the event thread has
 * handled them. waitFor polls the state and then asserts it, so a state that is never reached
 * fails the test instead of hanging it.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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
		// The system class loader makes the MIDlet's WaterCanvas the same class that the tests
		// cast to and read fields from.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "WaterMid" });
		for (int i = 0; i < 200 && !(Display.getDisplay(midlet()).getCurrent() instanceof WaterCanvas); ++i) {
			Thread.sleep(100L);
		}
		// After a timeout the cast throws if another screen is current, or gives null if none is.
		return (WaterCanvas) Display.getDisplay(midlet()).getCurrent();
	}

	static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	/**
	 * Presses the keys through the emulator's event thread, as the window does, and waits up to
	 * 10 seconds for that thread to have handled them.
	 */
	static void press(final int... keys) throws InterruptedException {
		for (int i = 0; i < keys.length; ++i) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keys[i]);
		}
		final boolean[] handled = { false };
		// Runs on the event thread after the keys queued before it, so handled marks them as done.
		// A timeout returns without failing.
		Display.getDisplay(midlet()).callSerially(new Runnable() {
			public void run() {
				handled[0] = true;
			}
		});
		for (int i = 0; i < 1000 && !handled[0]; ++i) {
			Thread.sleep(10L);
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
	 * Starts a new WaterMid, then stores the progress and shows a new canvas that loads it: the
	 * unlock level, the last day reached and the answer and recording flags of one day.
	 */
	static WaterCanvas startWith(final int unlockLevel, final int maxDay, final int day, final int answer, final int recording) throws Exception {
		start();
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream output = new DataOutputStream(bytes);
		output.writeInt(unlockLevel);
		output.writeInt(maxDay);
		// Record layout: unlock level, maxDay, then an answer flag and a recording flag for each
		// of the 20 days, 168 bytes in all. Only the given day gets flags.
		for (int i = 0; i < 20; ++i) {
			output.writeInt(i == day ? answer : 0);
			output.writeInt(i == day ? recording : 0);
		}
		final RecordStore store = RecordStore.openRecordStore("waterSave", true);
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
		// The canvas from start was built before this record existed, so a new canvas is made to
		// load it.
		final WaterCanvas canvas = stored();
		Display.getDisplay(midlet()).setCurrent(canvas);
		canvas.start();
		return canvas;
	}

	/**
	 * From the title screen through the loading state to the menu.
	 */
	static WaterCanvas menu(final WaterCanvas canvas) throws InterruptedException {
		press(SELECT);
		waitFor(canvas, 60);
		return canvas;
	}

	/**
	 * From the title screen to the menu, then the day from the day list, through its date card
	 * and its talk.
	 */
	static void begin(final WaterCanvas canvas, final int day) throws InterruptedException {
		menu(canvas);
		press(SELECT);
		for (int i = 0; i < day; ++i) {
			press(DOWN);
		}
		press(SELECT);
		waitFor(canvas, 15);
		press(SELECT);
		waitFor(canvas, 20);
		// Select is pressed until the talk (20) gives way to whatever the day shows next.
		while (canvas.state == 20) {
			press(SELECT);
		}
	}

	/**
	 * Day 1 through its help picture and chance count to play (30).
	 */
	static WaterCanvas playDayOne(final WaterCanvas canvas) throws InterruptedException {
		begin(canvas, 0);
		waitFor(canvas, 24);
		press(SELECT);
		waitFor(canvas, 28);
		press(SELECT);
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
			// x is reached before y. The position is counted here from (0, 0), so this holds only
			// if the cursor starts there and each arrow moves one cell.
			for (; x < moves[i][0]; ++x) {
				press(RIGHT);
			}
			for (; x > moves[i][0]; --x) {
				press(LEFT);
			}
			for (; y < moves[i][1]; ++y) {
				press(DOWN);
			}
			for (; y > moves[i][1]; --y) {
				press(UP);
			}
			// Waits up to 5 s for the grid to settle, since a select during a burst chain is not
			// taken. After that it presses anyway.
			for (int n = 0; n < 100 && !canvas.active; ++n) {
				Thread.sleep(50L);
			}
			press(SELECT);
		}
	}

	/**
	 * A new canvas of the running WaterMid, which loads the progress stored so far.
	 */
	static WaterCanvas stored() {
		return new WaterCanvas((WaterMid) midlet());
	}

	static Object field(final Object owner, final String name) throws Exception {
		// getDeclaredField finds only fields declared on the owner's own class.
		final Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
