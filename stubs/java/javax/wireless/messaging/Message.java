/*
 * Stand-in for the JSR-120 (Wireless Messaging API) Message interface, which no registry serves.
 * Only the members that app.sms.SmsSender calls.
 */
package javax.wireless.messaging;

public interface Message {
	void setAddress(String address);

	String getAddress();
}
