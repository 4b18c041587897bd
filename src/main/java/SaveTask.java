/*
 * Sends the option's text messages off the canvas thread, then either stores the progress (and,
 * from 91, the day's recording) or reloads the stored progress. Last it gives the canvas its
 * current and next states and switches it to state 10.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Buys an offer of screen 91 or 92 by text messages, then leaves screen 90 through the loading
 * state. The purchase holds only when every message is sent. Otherwise the stored progress is
 * loaded back over what the offer screen set.
 */
public final class SaveTask extends Thread
{
	private static final String NUMBER = "5550100";
	private static final String TEXT = "WATER";
	/**
	 * Messages each option sends, indexed by option 1..4 less one.
	 */
	private static final int[] MESSAGES = { 1, 1, 3, 5 };
	private final WaterCanvas canvas;
	private final int option;
	private final int origin;

	public SaveTask(final WaterCanvas canvas, final int option, final int origin) {
		this.canvas = canvas;
		this.option = option;
		this.origin = origin;
	}

	public final void run() {
		boolean bought = true;
		try {
			// option must be 1..4; for example, option 4 sends MESSAGES[3] = 5 messages. The first
			// failed send ends the loop.
			for (int i = 0; i < MESSAGES[this.option - 1]; ++i) {
				this.send();
			}
		}
		catch (IOException ex) {
			bought = false;
		}
		catch (SecurityException ex) {
			bought = false;
		}
		if (bought) {
			WaterCanvas.saveProgressFor(this.canvas);
			if (this.origin == 91) {
				WaterCanvas.saveRecordingFor(this.canvas, WaterCanvas.getDayOf(this.canvas));
			}
		}
		else {
			WaterCanvas.loadProgressFor(this.canvas);
		}
		WaterCanvas.setCurrentFor(this.canvas, this.origin);
		// From 91 the day's talk follows, as on 91's back key. From 92 a purchase leads to the
		// answer menu, and no purchase to the failure screen, as on 92's back key.
		if (this.origin == 91) {
			WaterCanvas.setFutureFor(this.canvas, 45);
		}
		else {
			WaterCanvas.setFutureFor(this.canvas, bought ? 26 : 40);
		}
		// Set last, after current and future, so the loading state starts with both already in
		// place.
		this.canvas.state = 10;
	}

	private void send() throws IOException {
		final MessageConnection connection = (MessageConnection) Connector.open(new StringBuffer().append("sms://").append(NUMBER).toString());
		try {
			final TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(TEXT);
			connection.send(message);
		}
		finally {
			// Runs even when newMessage or send throws. Each message opens its own connection.
			connection.close();
		}
	}
}
