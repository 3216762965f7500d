package box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

import host.ContentServer;

public class PictureTest extends MidletHarness {
	/** Opens the pictures list and the picture in row. */
	void open(int row) throws Exception {
		choose(1);
		choose(row);
	}

	@Test
	public void showsABundledPictureAtOnceAndSendsItsLink() throws Exception {
		open(0);
		waitState(3);
		assertNotNull(get(controller(), "picture"));
		assertEquals(0, requests(".png"));
		key(FIRE);
		sendTo("89161234567");
		assertEquals("89161234567 http://www.greetings.example/card/1\n", outboxText());
	}

	@Test
	public void downloadsAPictureOnceThenShowsItFromTheCache() throws Exception {
		open(2);
		waitState(3);
		assertNotNull(get(controller(), "picture"));
		key(BACK);
		waitState(1);
		key(FIRE);
		waitState(3);
		start();
		open(2);
		waitState(3);
		assertEquals(1, requests("/pics/3.png"));
	}

	@Test
	public void cancellingADownloadSaysSoAndReturnsToTheList() throws Exception {
		synchronized (ContentServer.requests) {
			// the server waits for this lock, so the download is still going when Back comes
			open(3);
			assertTrue(scene() == get("AppController", "progressBar"));
			key(BACK);
		}
		waitState(13);
		assertEquals(1, get("SmsMenu", "errorCode"));
		assertEquals(0, ((Vector) get("SmsMenu", "resourceIds")).size());
		key(FIRE);
		waitState(1);
		assertEquals(true, get("SmsMenu", "atPageItem"));
		assertEquals(3, get(controller(), "focusIndex"));
	}

	@Test
	public void aDownloadShorterThanItsListedSizeFailsAndIsNotCached() throws Exception {
		choose(1);
		// the list says the picture of row 2 is longer than the file the server has
		Object page = ((Vector) get("SmsMenu", "currentLevel")).elementAt(2 + 2);
		Field size = page.getClass().getDeclaredField("size");
		size.setAccessible(true);
		size.setInt(page, 1392 + 10);
		choose(2);
		waitState(13);
		assertEquals(0, get("SmsMenu", "errorCode"));
		assertEquals(0, ((Vector) get("SmsMenu", "resourceIds")).size());
	}
}
