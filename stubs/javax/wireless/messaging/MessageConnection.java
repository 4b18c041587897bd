package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the Wireless Messaging API (JSR 120), which the host lacks: a connection that
 * makes and sends messages.
 */
public interface MessageConnection extends Connection
{
	/**
	 * JSR 120 also declares BINARY_MESSAGE, receive and listeners.
	 */
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message message) throws IOException;
}
