/*
 * Buys from the offer screens through the test SMS connection, which refuses unless accept(true)
 * was called. It then checks what reaches the record store.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class SaveTaskTest
{
	@After
	public void refuse() {
		// The flag is static, so it is put back for the next test.
		Connection.accept(false);
	}

	private static WaterCanvas clearDayOne() throws InterruptedException {
		final WaterCanvas canvas = Game.playDayOne(Game.start());
		Game.drop(canvas, WaterGrid.levels[0]);
		Game.waitFor(canvas, 91);
		return canvas;
	}

	@Test
	public void refusedPurchaseKeepsTheStoredProgress() throws Exception {
		final WaterCanvas canvas = clearDayOne();
		// Up from the first option wraps to the last: all features, five messages.
		Game.press(Game.UP, Game.SELECT);
		// The last option sends five messages.
		assertEquals(5, Game.field(canvas, "smsCount"));
		Game.waitFor(canvas, 45);
		assertEquals(0, Game.field(canvas, "unlockLevel"));
		// The refused send reloaded the store, so the cleared day did not raise maxDay either.
		assertEquals(0, Game.field(Game.stored(), "unlockLevel"));
		assertEquals(0, Game.field(Game.stored(), "maxDay"));
	}

	@Test
	public void paidPurchaseIsStoredWithTheRecording() throws Exception {
		Connection.accept(true);
		final WaterCanvas canvas = clearDayOne();
		Game.press(Game.UP, Game.SELECT);
		Game.waitFor(canvas, 45);
		final WaterCanvas stored = Game.stored();
		// Paid: unlock level 2, maxDay 1 from the cleared day, and the last day's answer flag set.
		assertEquals(2, Game.field(stored, "unlockLevel"));
		assertEquals(1, Game.field(stored, "maxDay"));
		assertEquals(1, ((int[][]) Game.field(stored, "unlocks"))[19][0]);
		final RecordStore recordings = RecordStore.openRecordStore("waterRecorder", false);
		// Record 1 of the recordings store holds the day's drops as {x, y} int pairs in play
		// order.
		final DataInputStream recording = new DataInputStream(new ByteArrayInputStream(recordings.getRecord(1)));
		for (int i = 0; i < WaterGrid.levels[0].length; ++i) {
			assertEquals(WaterGrid.levels[0][i][0], recording.readInt());
			assertEquals(WaterGrid.levels[0][i][1], recording.readInt());
		}
		recordings.closeRecordStore();
	}

	@Test
	public void paidPurchaseAfterTheLastChanceLeadsToTheAnswer() throws Exception {
		Connection.accept(true);
		final WaterCanvas canvas = Game.playDayOne(Game.start());
		Game.drop(canvas, Game.MISSES);
		// With the first run above, two more runs spend all three chances.
		for (int chance = 2; chance > 0; --chance) {
			Game.waitFor(canvas, 28);
			Game.press(Game.SELECT);
			Game.waitFor(canvas, 30);
			Game.drop(canvas, Game.MISSES);
		}
		Game.waitFor(canvas, 92);
		// Select buys the first option. The paid purchase leads to the answer menu (26) and stores
		// day 1's answer flag.
		Game.press(Game.SELECT);
		Game.waitFor(canvas, 26);
		assertEquals(1, ((int[][]) Game.field(Game.stored(), "unlocks"))[0][0]);
	}
}
