/*
 * Drives the dozator screen, state 27, by keys and reads the cost label that prepare keeps
 * current. change types a base of 100 and changes the mode and flag A selectors; the tests check
 * the cost after each change and that Back saves the values, which the next start loads.
 */
package box;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DozatorTest extends MidletHarness {
	void open() throws Exception {
		choose(7);
		waitState(27);
	}

	String cost() throws Exception {
		return (String) get(get(controller(), "info"), "text");
	}

	/** Types 100 for the base, sets mode 1 and flag A. */
	void change() throws Exception {
		key(RIGHT);
		key(RIGHT);
		key(-8);
		key(-8);
		key('1');
		key('0');
		key('0');
		for (int i = 0; i < 4; i++) {
			key(DOWN);
		}
		key(RIGHT);
		key(DOWN);
		key(LEFT);
	}

	@Test
	public void showsTheCostAsEachValueChanges() throws Exception {
		open();
		// The cost of the stored values, shown as soon as the screen opens.
		assertEquals("Стоимость: 1120", cost());
		change();
		assertEquals("Стоимость: 640", cost());
		key(DOWN);
		key(DOWN);
		key(RIGHT);
		assertEquals("Стоимость: 0", cost());
	}

	@Test
	public void savesTheValuesAndLoadsThemBackAtTheNextStart() throws Exception {
		open();
		change();
		key(BACK);
		waitState(1);
		start();
		open();
		assertEquals("100", get(get(controller(), "baseField"), "text"));
		assertEquals(1, get("DozatorConfig", "mode"));
		assertEquals(true, get("DozatorConfig", "flagA"));
		assertEquals("Стоимость: 640", cost());
	}
}
