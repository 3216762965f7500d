/*
 * Stand-in for the JSR-120 TextMessage interface. Only the members that app.sms.SmsSender calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String text);

	String getPayloadText();
}
