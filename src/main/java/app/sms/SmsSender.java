package app.sms;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
	private String text;
	private SmsListener listener;
	private MessageConnection connection;
	private String address;
	// the messages that send has handed over and no run has taken yet, oldest first
	private Vector queue = new Vector();

	public SmsSender(final SmsListener listener) {
		this.connection = null;
		this.listener = listener;
	}

	/**
	 * Because send and run lock the same object, a new send waits until a running send has
	 * finished. Each run sends the oldest message in the queue, so no send overwrites another.
	 */
	public final synchronized void send(final String number, final String text) {
		this.queue.addElement(new String[] { "sms://" + number, text });
		new Thread(this).start();
	}

	@Override
	public final synchronized void run() {
		final String[] message = (String[]) this.queue.elementAt(0);
		this.queue.removeElementAt(0);
		this.address = message[0];
		this.text = message[1];
		try {
			this.connection = (MessageConnection) Connector.open(this.address);
			final TextMessage textMessage = (TextMessage) this.connection.newMessage("text");
			textMessage.setAddress(this.address);
			this.listener.onSendStart();
			Thread.sleep(200L);
			// A null text throws here and is reported through onSendFailure.
			this.text.length();
			textMessage.setPayloadText(this.text);
			this.connection.send(textMessage);
			if (this.connection != null) {
				this.connection.close();
			}
		} catch (Exception ex) {
			try {
				if (this.connection != null) {
					this.connection.close();
				}
			} catch (Exception closeEx) {
			}
			this.listener.onSendFailure();
			return;
		}
		this.listener.onSendSuccess();
	}
}
