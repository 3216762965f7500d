package app.sms;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
	private String text;
	private SmsListener listener;
	private MessageConnection connection;
	private String address;

	public SmsSender(final SmsListener listener) {
		this.connection = null;
		this.listener = listener;
	}

	/**
	 * Because send and run lock the same object, a new send waits until a running send has
	 * finished.
	 */
	public final synchronized void send(final String number, final String text) {
		this.address = "sms://" + number;
		this.text = text;
		new Thread(this).start();
	}

	@Override
	public final synchronized void run() {
		try {
			this.connection = (MessageConnection) Connector.open(this.address);
			final TextMessage textMessage;
			((Message) (textMessage = (TextMessage) this.connection.newMessage("text"))).setAddress(this.address);
			this.listener.onSendStart();
			Thread.sleep(200L);
			// A null text throws here and is reported through onSendFailure.
			this.text.length();
			textMessage.setPayloadText(this.text);
			this.connection.send(textMessage);
			// The connection is closed only when sending succeeds.
			if (this.connection != null) {
				((Connection) this.connection).close();
			}
		} catch (Exception ex) {
			this.listener.onSendFailure();
			return;
		}
		this.listener.onSendSuccess();
	}
}
