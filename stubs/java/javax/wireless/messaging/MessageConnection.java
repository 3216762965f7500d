/*
 * Stand-in for the JSR-120 MessageConnection interface. Only the members that app.sms.SmsSender
 * calls.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	Message newMessage(String type);

	void send(Message message) throws IOException, InterruptedIOException;
}
