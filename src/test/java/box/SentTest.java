/*
 * Checks the sent-messages screen: phones newest first, each phone's greetings newest first,
 * resending from it, and marking greetings sent to a chosen number. Greetings are sent through the
 * harness, which returns to the main menu after each one, and the app is restarted on the same
 * record store where state must persist.
 */
package box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class SentTest extends MidletHarness {
	/**
	 * A is in the national 8 form and B in international form; the list shows both as typed.
	 */
	static final String A = "89161234567", B = "+79031112233";

	/** Two greetings to A, then one to B, then the "sent" screen. */
	void sendThree() throws Exception {
		sendGreeting(0, A);
		sendGreeting(1, A);
		sendGreeting(0, B);
		// Row 4 of the main menu opens the sent screen.
		choose(4);
		waitState(20);
	}

	@Test
	public void listsThePhonesNewestFirstAndWhatWasSentToEach() throws Exception {
		sendThree();
		// B was sent to last, so it is row 0.
		assertEquals(B, rows("text").elementAt(0));
		assertEquals(A, rows("text").elementAt(1));
		key(DOWN);
		key(FIRE);
		waitState(21);
		Vector sent = rows("text");
		assertEquals(2, sent.size());
		assertTrue(((String) sent.elementAt(0)).endsWith(" Пусть в Новом году сбудутся все мечты, а ёлка будет самой пушистой!"));
		// A's greetings list newest first: row 1's greeting, then row 0's.
		assertTrue(((String) sent.elementAt(1)).endsWith(" С Новым годом! Пусть он принесёт счастье, здоровье и удачу!"));
	}

	@Test
	public void sendingAgainWhenRegisteredPutsTheNewEntryOnTopLogsItAndKeepsTheSelection() throws Exception {
		// Paying first lets the resend below be logged; each restart keeps the record store.
		org.microemu.cldc.sms.Connection.paid = true;
		pay();
		start();
		sendThree();
		start();
		// Waits up to 10 s for the history log to be emptied after the restart.
		for (int i = 0; i < 200 && ((Vector) get("SmsMenu", "history")).size() > 0; i++) {
			Thread.sleep(50);
		}
		choose(4);
		waitState(20);
		key(DOWN);
		key(FIRE);
		waitState(21);
		key(DOWN);
		// Row 1 of A's list is the older row-0 greeting, and the form opens with A already filled
		// in.
		key(FIRE);
		assertEquals(A, textField(form(), "phoneField").getString());
		command(form(), "sendCommand");
		waitState(8);
		Vector log = (Vector) get("SmsMenu", "history");
		assertEquals(1, log.size());
		assertEquals((byte) 5, get(log.elementAt(0), "kind"));
		assertEquals(1, get(log.elementAt(0), "itemId"));
		key(FIRE);
		waitState(21);
		Vector sent = rows("text");
		assertEquals(3, sent.size());
		assertTrue(((String) sent.elementAt(0)).endsWith("удачу!"));
		// The resent greeting goes on top, so the entry that was selected moves from row 1 to row
		// 2 and focus follows it.
		assertEquals(2, get(controller(), "focusIndex"));
		assertTrue(outboxText().endsWith(A + " С Новым годом! Пусть он принесёт счастье, здоровье и удачу!\n"));
	}

	@Test
	public void marksTheGreetingsSentToTheSelectedNumber() throws Exception {
		sendThree();
		key(DOWN);
		key(LEFT_SOFT);
		assertEquals(A, get("SmsMenu", "selectedNumber"));
		start();
		sendGreeting(2, A);
		key(FIRE);
		key(FIRE);
		// Rows 0, 1 and 2 of the first submenu all went to A, so every row has icon 5; the third
		// submenu's rows keep 1.
		assertEquals("[5, 5, 5]", rows("iconColumn").toString());
		key(BACK);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		assertEquals("[1, 1]", rows("iconColumn").toString());
	}
}
