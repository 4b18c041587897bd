package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the operator's SMS billing, which the host opens for "sms://" addresses. It refuses
 * every send, as an unpaid purchase, unless a test's own call to accept(true) has set it to take
 * them.
 */
public final class Connection implements ConnectionImplementation, MessageConnection
{
	private static boolean accepting = false;

	public static void accept(final boolean accept) {
		accepting = accept;
	}

	public final javax.microedition.io.Connection openConnection(final String name, final int mode, final boolean timeouts) {
		return this;
	}

	public final Message newMessage(final String type) {
		return new TextMessage() {
			// The text is dropped, unlike JSR 120, where getPayloadText returns it.
			public void setPayloadText(final String text) {
			}
		};
	}

	public final void send(final Message message) throws IOException {
		if (!accepting) {
			throw new IOException("unpaid");
		}
	}

	public final void close() {
	}
}
