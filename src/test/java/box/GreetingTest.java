/*
 * Sends greetings through the harness and checks the outbox, the senders kept across a restart,
 * the not-sent end for an unpaid short number, transliterated sending, the newest-first order of
 * the recent-numbers picker, and two sends in a row through SmsSender.
 */
package box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import app.sms.SmsListener;
import app.sms.SmsSender;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class GreetingTest extends MidletHarness {
	@Test
	public void sendsAGreetingStoresItAndReadsItBackAfterARestart() throws Exception {
		send(0, "89161234567");
		assertEquals(false, get(controller(), "sendFailed"));
		assertEquals("89161234567 С Новым годом! Пусть он принесёт счастье, здоровье и удачу!\n", outboxText());
		// The first fire leaves the sent screen for the greeting, and the second opens a new form
		// for it.
		key(FIRE);
		key(FIRE);
		sendTo("89031112233");
		start();
		Vector phones = (Vector) get("SmsMenu", "senders");
		// The senders are kept in sending order, so the newer number is element 1.
		assertEquals(2, phones.size());
		assertEquals("89031112233", ((Vector) phones.elementAt(1)).elementAt(0));
		Vector phone = (Vector) phones.elementAt(0);
		assertEquals("89161234567", phone.elementAt(0));
		assertEquals(1, call("SmsProtocol", "loadSmsValue", phone.elementAt(1)));
	}

	@Test
	public void anUnpaidShortNumberEndsNotSent() throws Exception {
		send(0, "1234");
		assertEquals(true, get(controller(), "sendFailed"));
		assertEquals("", outboxText());
		key(FIRE);
		waitState(2);
	}

	@Test
	public void sendsTranslitAndOffersTheNewestNumberFirst() throws Exception {
		send(0, "89161234567");
		key(FIRE);
		key(FIRE);
		textField(form(), "phoneField").setString("+79031112233");
		((ChoiceGroup) get(form(), "translitChoice")).setSelectedIndex(0, true);
		command(form(), "sendCommand");
		waitState(8);
		assertTrue(outboxText().endsWith("+79031112233 S Novym godom! Pust' on prinesyot schast'e, zdorov'e i udachu!\n"));
		key(FIRE);
		key(FIRE);
		textField(form(), "phoneField").setString("");
		command(form(), "sendCommand");
		// After sending with an empty number, the outbox still holds only two messages.
		Thread.sleep(500);
		assertEquals(2, outboxText().split("\n").length);
		itemCommand(form(), "lastNumbersCommand");
		for (int i = 0; i < 100 && !(javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent() instanceof List); i++) {
			Thread.sleep(50);
		}
		List picker = (List) javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent();
		// The picker lists the most recent number first.
		assertEquals("+79031112233", picker.getString(0));
		assertEquals("89161234567", picker.getString(1));
	}

	@Test
	public void twoSendsInARowSendBothMessages() throws Exception {
		final int[] sent = new int[1];
		SmsSender sender = new SmsSender(new SmsListener() {
			public void onSendStart() {
			}

			public synchronized void onSendSuccess() {
				sent[0]++;
			}

			public void onSendFailure() {
			}
		});
		sender.send("89161234567", "first");
		sender.send("89031112233", "second");
		// Waits up to 5 seconds, 100 steps of 50 ms, for both success callbacks.
		for (int i = 0; i < 100 && sent[0] < 2; i++) {
			Thread.sleep(50);
		}
		assertEquals("89161234567 first\n89031112233 second\n", outboxText());
	}
}
