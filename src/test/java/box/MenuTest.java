package box;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class MenuTest extends MidletHarness {
	@Test
	public void startsOnTheMainMenuAndWalksTheGreetingTree() throws Exception {
		assertEquals(0, get("SmsMenu", "depth"));
		assertEquals("sms", ((Vector) get(controller(), "menuKeys")).elementAt(0));
		key(FIRE);
		waitState(1);
		assertEquals(1, get("SmsMenu", "depth"));
		assertEquals("Поздравления", call("SmsMenu", "currentTitle"));
	}
}
