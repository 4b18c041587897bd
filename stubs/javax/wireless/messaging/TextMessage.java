package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (JSR 120), which the host lacks: a text message.
 */
public interface TextMessage extends Message
{
	/**
	 * JSR 120 also has getPayloadText.
	 */
	void setPayloadText(String text);
}
