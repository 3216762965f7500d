/*
 * Passes each send to one shared SmsSender; the flag argument is not used.
 */
package app.sms;

public final class SmsService {
	private SmsSender sender;

	public SmsService(final SmsListener smsListener) {
		this.sender = new SmsSender(smsListener);
	}

	public final synchronized void send(final String number, final String text, final boolean flag) {
		this.sender.send(number, text);
	}
}
