package box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import host.ContentServer;

public class ShopStatsTest extends MidletHarness {
	@Test
	public void listsTheShopAndShowsARelease() throws Exception {
		// Row 5 of the main menu opens the shop, listed from the commandId=0 answer.
		choose(5);
		waitState(22);
		assertEquals("[Зимние открытки, Новогодние мелодии]", rows("text").toString());
		key(DOWN);
		key(FIRE);
		waitState(23);
		// The release answer's text fields, split by \1, fill shopFields in order.
		String[] fields = (String[]) get("SmsMenu", "shopFields");
		assertEquals("Новогодние мелодии", fields[0]);
		assertEquals("Цена: 45 руб.", fields[1]);
		assertEquals("Отправьте 1002 на 1234", fields[4]);
		assertNotNull(get("SmsMenu", "logoImage"));
		// The release and its logo come in exactly one request.
		assertEquals(1, requests("commandId=1&Id_Release=1002&Shop-URLPrefix=box&Shop-URLPartnerId=7&waplink=1"));
		key(BACK);
		waitState(22);
	}

	@Test
	public void sendsTheLogOnceAndThenTheTokenItWasGiven() throws Exception {
		// Polls up to 5 s until a token has been stored.
		for (int i = 0; i < 100 && ((String) call("SmsProtocol", "loadStatId")).length() == 0; i++) {
			Thread.sleep(50);
		}
		String token = (String) call("SmsProtocol", "loadStatId");
		// The first post sends client 0 and token 0, so the server answers with a new token.
		assertTrue(((String) ContentServer.stats.elementAt(0)).startsWith("data=0~0~"));
		assertTrue(((String) ContentServer.stats.elementAt(0)).indexOf("~40~1-") > 0);
		assertEquals(0, ((Vector) get("SmsMenu", "history")).size());
		long sent = ((Long) call("SmsProtocol", "loadLastSend")).longValue();
		assertEquals(sent, get("SmsMenu", "lastSend"));
		start();
		for (int i = 0; i < 100 && ContentServer.stats.size() < 2; i++) {
			Thread.sleep(50);
		}
		// The second post starts with the saved last-send time and the token.
		assertTrue(((String) ContentServer.stats.elementAt(1)).startsWith("data=" + sent + "~" + token + "~40~1-"));
	}
}
