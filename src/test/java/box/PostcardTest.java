/*
 * Orders postcards from the fourth main-menu section through the compose form and waits on the
 * controller's state numbers after each step. One test sets a send date and checks the stamp, text
 * and number the controller derives from it. Another test shows that the order SMS to the short
 * number only goes through once the emulated connection is paid. The last test adds a postcard
 * link to an open greeting.
 */
package box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;

import org.junit.Test;

public class PostcardTest extends MidletHarness {
	/** Opens the first postcard of the main menu's section and fills the order form for 89161234567. */
	Object orderForm() throws Exception {
		// Row 3 of the main menu opens the postcard section; FIRE opens the first postcard and the
		// next FIRE opens its order form.
		choose(3);
		key(FIRE);
		waitState(17);
		key(FIRE);
		Object form = form();
		textField(form, "phoneField").setString("89161234567");
		return form;
	}

	@Test
	public void ordersAPostcardForASetDate() throws Exception {
		Object form = orderForm();
		((ChoiceGroup) get(form, "sendTimeChoice")).setSelectedIndex(1, true);
		// The watcher sets the field to now before it appends it and a new button.
		for (int i = 0; i < 100 && ((javax.microedition.lcdui.Form) form).size() < 4; i++) {
			Thread.sleep(50);
		}
		// For 1 January 2027 at 09:07 the stamp is "+" then yyyyMMddHHmm, giving +202701010907,
		// and the text is dd/MM/yy в HH:mm.
		Calendar date = Calendar.getInstance();
		date.set(2027, Calendar.JANUARY, 1, 9, 7);
		((DateField) get(form, "dateField")).setDate(date.getTime());
		command(form, "sendCommand");
		waitState(19);
		assertEquals("+202701010907", get(controller(), "scheduleStamp"));
		assertEquals("01/01/27 в 09:07", get(controller(), "scheduleText"));
		// The number typed as 89161234567 is stored with its leading 8 replaced by 7.
		assertEquals("79161234567", get(controller(), "phoneNumber"));
	}

	@Test
	public void anOrderGoesToTheShortNumberOnlyWhenPaid() throws Exception {
		command(orderForm(), "sendCommand");
		waitState(19);
		key(FIRE);
		command(form(), "sendCommand");
		waitState(8);
		// While unpaid the send fails; the whole-outbox check below shows that only the later paid
		// send was written.
		assertEquals(true, get(controller(), "sendFailed"));
		org.microemu.cldc.sms.Connection.paid = true;
		key(FIRE);
		waitState(19);
		key(FIRE);
		command(form(), "sendCommand");
		waitState(8);
		assertEquals(false, get(controller(), "sendFailed"));
		// The order goes to 1234 as "BOX 101" followed by the converted number.
		assertEquals("1234 BOX 101 79161234567\n", outboxText());
	}

	@Test
	public void addsAPostcardLinkToAGreeting() throws Exception {
		openGreeting(0);
		Object greeting = form();
		command(greeting, "addPostcardCommand");
		waitState(18);
		key(FIRE);
		waitState(18);
		key(FIRE);
		assertEquals(2, state());
		// Finishing the postcard choice returns to the same greeting form instance, with the card
		// link appended and the menu still at depth 2.
		assertTrue(form() == greeting);
		assertTrue(javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent() == greeting);
		assertTrue(textField(greeting, "messageField").getString().endsWith("удачу! http://www.greetings.example/card/101"));
		assertEquals(2, get("SmsMenu", "depth"));
	}
}
