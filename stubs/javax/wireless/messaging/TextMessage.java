package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (JSR 120) text message, which no registry serves.
 */
public interface TextMessage extends Message
{
	public void setPayloadText(String data);
}
