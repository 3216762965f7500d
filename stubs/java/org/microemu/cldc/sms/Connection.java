/*
 * Stand-in for a phone's SMS radio (JSR-120 is not served and there is no radio here). The
 * emulator's Connector loads this class for "sms://" addresses. A sent message is appended as one
 * line, address and text, to the file named by the system property sms.outbox, else printed.
 * Numbers of five digits or fewer are premium billing: this stand-in bills nothing, so send
 * refuses them as unpaid. Only test code may set paid.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	/** Billing answer for short numbers; false outside the tests. */
	public static boolean paid = false;

	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		address = name;
		return this;
	}

	public Message newMessage(String type) {
		TextMessage message = new TextMessage() {
			private String to;
			private String text;

			public void setAddress(String address) {
				to = address;
			}

			public String getAddress() {
				return to;
			}

			public void setPayloadText(String payload) {
				text = payload;
			}

			public String getPayloadText() {
				return text;
			}
		};
		message.setAddress(address);
		return message;
	}

	public void send(Message message) throws IOException {
		String number = message.getAddress().substring("sms://".length());
		if (number.startsWith("+")) {
			number = number.substring(1);
		}
		if (number.length() == 0 || !number.matches("[0-9]+")) {
			throw new IOException("bad number: " + number);
		}
		if (number.length() <= 5 && !paid) {
			throw new IOException("premium number " + number + ": not paid");
		}
		String line = message.getAddress().substring("sms://".length()) + " " + ((TextMessage) message).getPayloadText().replace('\n', ' ');
		String outbox = System.getProperty("sms.outbox");
		if (outbox == null) {
			System.out.println("SMS " + line);
			return;
		}
		synchronized (Connection.class) {
			Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8");
			out.write(line + "\n");
			out.close();
		}
	}

	public void close() {
	}
}
