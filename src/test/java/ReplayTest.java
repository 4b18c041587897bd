/*
 * Checks replaying a stored recording, and the prompt that saves one after a cleared day.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ReplayTest
{
	@Test
	public void storedRecordingReplaysAndClearsTheDay() throws Exception {
		final WaterCanvas canvas = Game.startWith(0, 0, 0, 0, 1);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream output = new DataOutputStream(bytes);
		// A recording is 15 {x, y} int pairs. Day 1's three answer drops come first, and (0, 0)
		// pads the rest.
		for (int i = 0; i < 15; ++i) {
			output.writeInt(i < WaterGrid.levels[0].length ? WaterGrid.levels[0][i][0] : 0);
			output.writeInt(i < WaterGrid.levels[0].length ? WaterGrid.levels[0][i][1] : 0);
		}
		final RecordStore recordings = RecordStore.openRecordStore("waterRecorder", true);
		recordings.addRecord(bytes.toByteArray(), 0, bytes.size());
		recordings.closeRecordStore();
		Game.begin(canvas, 0);
		Game.waitFor(canvas, 24);
		Game.press(Game.SELECT);
		// With the recording flag set, the help screen leads to 27 and then to the replay (81).
		Game.waitFor(canvas, 27);
		Game.press(Game.SELECT);
		Game.waitFor(canvas, 81);
		// The replay stays on 81 until a key moves on.
		Thread.sleep(300L);
		assertEquals(81, canvas.state);
		Game.press(Game.LEFT);
		Game.waitFor(canvas, 45);
	}

	@Test
	public void saveRecordingPromptStoresOnYesOnly() throws Exception {
		for (int key = Game.RIGHT_SOFT; key <= Game.LEFT_SOFT; ++key) {
			// Unlock level 2 makes a cleared day end on the save prompt (82).
			final WaterCanvas canvas = Game.playDayOne(Game.startWith(2, 0, 0, 0, 0));
			Game.drop(canvas, WaterGrid.levels[0]);
			Game.waitFor(canvas, 82);
			Game.press(key);
			Game.waitFor(canvas, 45);
			final int saved = key == Game.LEFT_SOFT ? 1 : 0;
			assertEquals(saved, ((int[][]) Game.field(Game.stored(), "unlocks"))[0][1]);
			final RecordStore recordings = RecordStore.openRecordStore("waterRecorder", true);
			// Yes stores 20 records and sets the day's recording flag; no stores neither.
			assertEquals(saved * 20, recordings.getNumRecords());
			recordings.closeRecordStore();
		}
	}
}
