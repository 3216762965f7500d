/*
 * Runs the buy flow through the harness: an unpaid payment leaves the program unregistered, a paid
 * one registers it for the next start too, the friend text goes to a typed number, and Back from a
 * greeting form shows the buy screen first.
 */
package box;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BuyTest extends MidletHarness {
	@Test
	public void aRefusedPaymentLeavesTheProgramUnregistered() throws Exception {
		pay();
		assertEquals(true, get(controller(), "sendFailed"));
		assertEquals(false, get("SmsBox", "registered"));
		assertEquals(false, call("SmsBox", "verifyLicense"));
	}

	@Test
	public void aPaymentThatWentRegistersTheNextStart() throws Exception {
		// Set before pay, so the payment message counts as paid.
		org.microemu.cldc.sms.Connection.paid = true;
		pay();
		assertEquals("1234 BOX FULL\n", outboxText());
		assertEquals(true, get("SmsBox", "registered"));
		start();
		assertEquals(true, get("SmsBox", "registered"));
	}

	@Test
	public void sendsTheFriendTextToTheNumberTyped() throws Exception {
		choose(8);
		sendTo("89161234567");
		assertEquals("89161234567 Попробуй SmsBox: новогодние поздравления, картинки и мелодии!\n", outboxText());
	}

	@Test
	public void backFromAGreetingFormOffersToBuyFirst() throws Exception {
		openGreeting(0);
		command(form(), "backCommand");
		waitState(26);
		key(BACK);
		waitState(2);
	}
}
