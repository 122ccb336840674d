package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the Wireless Messaging API (JSR 120) connection that Connector.open("sms://...")
 * returns on a phone with SMS, which no registry serves.
 */
public interface MessageConnection extends Connection
{
	public static final String	TEXT_MESSAGE	= "text";

	public Message newMessage(String type);

	public void send(Message msg) throws IOException;
}
