/*
 * Exercises SmsBox's greeting menu under the emulator harness, driving it with key presses and
 * reading SmsMenu's static state by reflection. One test walks the tree with keys and checks that
 * each Back restores both depth and focus. Two tests call loadTree, goForward and goBack directly
 * on /data/sms.lst to check the parsed levels and the saved index at each level. The last test
 * checks that the Exit row ends the MIDlet and leaves a stats log entry.
 */
package box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class MenuTest extends MidletHarness {
	@Test
	public void walksTheGreetingTreeAndBackLevelByLevel() throws Exception {
		// The main menu has 10 rows, so choose(9) in the exit test lands on the last one.
		assertEquals(10, ((Vector) get(controller(), "menuKeys")).size());
		key(FIRE);
		assertEquals("Поздравления", call("SmsMenu", "currentTitle"));
		key(DOWN);
		key(FIRE);
		// DOWN then FIRE opens row 1 of the greeting level, and the second FIRE opens that level's
		// row 0, giving depth 3.
		key(FIRE);
		assertEquals(3, get("SmsMenu", "depth"));
		assertEquals("Шуточные", call("SmsMenu", "currentTitle"));
		key(BACK);
		assertEquals(2, get("SmsMenu", "depth"));
		// Focus returns to row 0 because row 0 is where the third level was opened; the next Back
		// restores row 1, then row 0 at the top.
		assertEquals(0, get(controller(), "focusIndex"));
		key(BACK);
		assertEquals(1, get("SmsMenu", "depth"));
		assertEquals(1, get(controller(), "focusIndex"));
		key(BACK);
		assertEquals(0, get("SmsMenu", "depth"));
		assertEquals(0, get(controller(), "focusIndex"));
	}

	@Test
	public void parsesNestedLevelsWithParents() throws Exception {
		call("SmsMenu", "loadTree", "/data/sms.lst", "root");
		Vector root = (Vector) get("SmsMenu", "rootMenu");
		assertEquals(5, root.size());
		// Each level Vector holds its title at 0 and its parent at 1, and its entries start at 2,
		// so index 3 is root's second entry.
		Vector friends = (Vector) root.elementAt(3);
		assertEquals("Друзьям", friends.elementAt(0));
		assertTrue(friends.elementAt(1) == root);
		Vector warm = (Vector) friends.elementAt(3);
		assertEquals("Тёплые", warm.elementAt(0));
		assertTrue(warm.elementAt(1) == friends);
		// A size of 4 means two entries, so element 3 is the second entry, a text item with id 7.
		assertEquals(4, warm.size());
		assertEquals(7, get(warm.elementAt(3), "id"));
		// Subtracting the title and parent slots gives the three entries of root's first submenu.
		assertEquals(3, ((Vector) root.elementAt(2)).size() - 2);
	}

	@Test
	public void goForwardAndBackKeepLevelAndIndex() throws Exception {
		call("SmsMenu", "loadTree", "/data/sms.lst", "root");
		// A byte 0 from goForward means a submenu was entered, and a byte 1 means a text item.
		assertEquals((byte) 0, call("SmsMenu", "goForward"));
		call("SmsMenu", "setCurrentIndex", 1);
		assertEquals((byte) 0, call("SmsMenu", "goForward"));
		call("SmsMenu", "setCurrentIndex", 1);
		assertEquals((byte) 0, call("SmsMenu", "goForward"));
		// The second and third steps at index 1 follow root entry 1 (Друзьям) and then its entry 1
		// (Тёплые).
		assertEquals("Тёплые", call("SmsMenu", "currentTitle"));
		call("SmsMenu", "setCurrentIndex", 1);
		assertEquals((byte) 1, call("SmsMenu", "goForward"));
		assertEquals(7, get(call("SmsMenu", "currentTextItem"), "id"));
		call("SmsMenu", "goBack");
		assertEquals(3, get("SmsMenu", "depth"));
		call("SmsMenu", "goBack");
		assertEquals(2, get("SmsMenu", "depth"));
		// goBack restores the index that was chosen at that level, here 1.
		assertEquals(1, call("SmsMenu", "currentIndex"));
		call("SmsMenu", "goBack");
		assertEquals(1, call("SmsMenu", "currentIndex"));
		assertEquals("root", call("SmsMenu", "currentTitle"));
	}

	@Test
	public void exitEndsTheMidletAndSavesTheLog() throws Exception {
		choose(9);
		assertTrue(((Boolean) get(midlet, "destroyed")).booleanValue());
		Vector log = new Vector();
		// loadStats fills the given Vector from storage, so the exit is expected to have logged an
		// entry of kind 2.
		call("SmsProtocol", "loadStats", log);
		assertEquals((byte) 2, get(log.elementAt(0), "kind"));
	}
}
