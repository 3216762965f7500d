/*
 * Callbacks SmsSender makes from its send thread: onSendStart, then success or failure.
 */
package app.sms;

public interface SmsListener {
	void onSendStart();

	void onSendSuccess();

	void onSendFailure();
}
