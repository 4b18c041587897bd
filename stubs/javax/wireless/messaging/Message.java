package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (JSR 120), which the host lacks: a message.
 */
public interface Message
{
}
