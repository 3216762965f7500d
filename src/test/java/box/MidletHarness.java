package box;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;

import host.ContentServer;
import host.Launcher;

/**
 * Starts SmsBox under the emulator (Headless, through the launcher and its server stand-in) with a
 * record store of its own, presses keys and reads the MIDlet's classes through its class loader.
 */
public abstract class MidletHarness {
	static final int FIRE = -5, LEFT_SOFT = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	protected File outbox;
	protected MIDlet midlet;

	@Before
	public void startMidlet() throws Exception {
		outbox = File.createTempFile("outbox", ".txt");
		System.setProperty("sms.outbox", outbox.getPath());
		org.microemu.cldc.sms.Connection.paid = false;
		ContentServer.requests.clear();
		ContentServer.stats.clear();
		delete(org.microemu.app.Config.getConfigPath());
		start();
	}

	/** Deletes the record stores that the tests before left. */
	private static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	/** Starts the MIDlet again on the same record store. */
	protected void start() throws Exception {
		if (midlet != null) {
			stop();
		}
		Launcher.main(new String[] { "org.microemu.app.Headless", "--quiet", "--rms", "file", "--appclasspath",
				"target/classes", "--propertiesjad", "SmsBox.jad", "box.SmsBox" });
		midlet = MIDletBridge.getCurrentMIDlet();
		for (int i = 0; i < 200 && (get("AppController", "Screen") == null || scene() != controller()); i++) {
			Thread.sleep(50);
		}
		waitState(1);
	}

	@After
	public void stop() throws Exception {
		Object view = get("app.layout.ScrollPanel", "screen");
		view.getClass().getField("stopped").setBoolean(view, true);
		try {
			call("app.layout.ScrollPanel", "show", midlet);
		} catch (Exception destroyed) {
		}
		Thread.sleep(100);
	}

	Class type(String name) throws Exception {
		return Class.forName(name.indexOf('.') < 0 ? "box." + name : name, true, midlet.getClass().getClassLoader());
	}

	private Field field(Class type, String name) throws Exception {
		for (Class c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A static field of a MIDlet class. */
	Object get(String type, String name) throws Exception {
		return field(type(type), name).get(null);
	}

	void set(String type, String name, Object value) throws Exception {
		field(type(type), name).set(null, value);
	}

	/** A field of an object of the MIDlet's. */
	Object get(Object object, String name) throws Exception {
		return field(object.getClass(), name).get(object);
	}

	/** Calls the static method name of a MIDlet class with these arguments. */
	Object call(String type, String name, Object... args) throws Exception {
		for (Method m : type(type).getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	Object controller() throws Exception {
		return get("AppController", "Screen");
	}

	Object scene() throws Exception {
		Object view = get("app.layout.ScrollPanel", "screen");
		return view == null ? null : get(view, "scene");
	}

	/** The screen on view, read once the controller has finished building it. */
	int state() throws Exception {
		Object controller = controller();
		synchronized (controller) {
			return ((Number) get(controller, "state")).intValue();
		}
	}

	/** Presses a key and gives the view a few frames to take it. */
	void key(int code) throws Exception {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
		Thread.sleep(150);
	}

	void waitState(int state) throws Exception {
		Displayable view = (Displayable) get("app.layout.ScrollPanel", "screen");
		for (int i = 0; i < 200 && !(state() == state && scene() == controller() && view.isShown()); i++) {
			Thread.sleep(50);
		}
		org.junit.Assert.assertEquals(state, state());
	}

	/** The compose form on view. */
	Object form() throws Exception {
		return get(controller(), "composeForm");
	}

	TextField textField(Object form, String name) throws Exception {
		return (TextField) get(form, name);
	}

	/** Runs one of the form's own commands, as the phone's soft key would. */
	void command(Object form, String name) throws Exception {
		((CommandListener) form).commandAction((Command) get(form, name), (Displayable) form);
	}

	/** Chooses row of the list on view. */
	void choose(int row) throws Exception {
		for (int i = 0; i < row; i++) {
			key(DOWN);
		}
		key(FIRE);
	}

	/** From the main menu, opens the send form of greeting row of the first submenu. */
	void openGreeting(int row) throws Exception {
		key(FIRE);
		key(FIRE);
		choose(row);
		waitState(2);
		key(FIRE);
	}

	/** The same, then sends it to number; ends on the result. */
	void send(int row, String number) throws Exception {
		openGreeting(row);
		sendTo(number);
	}

	/** Sends the form on view to number and waits for the result. */
	void sendTo(String number) throws Exception {
		textField(form(), "phoneField").setString(number);
		command(form(), "sendCommand");
		waitState(8);
	}

	/** The same, then back to the main menu. */
	void sendGreeting(int row, String number) throws Exception {
		send(row, number);
		key(FIRE);
		waitState(2);
		key(BACK);
		key(BACK);
		key(BACK);
		waitState(1);
	}

	/** From the main menu, buys the first release from the buy screen. */
	void pay() throws Exception {
		choose(6);
		waitState(26);
		org.junit.Assert.assertEquals("[Полная версия, Версия с мелодиями]", rows("text").toString());
		key(FIRE);
		org.junit.Assert.assertEquals("1234", textField(form(), "phoneField").getString());
		org.junit.Assert.assertEquals("BOX FULL", textField(form(), "messageField").getString());
		command(form(), "sendCommand");
		waitState(8);
	}

	/** The text of each row on view. */
	java.util.Vector rows(String field) throws Exception {
		java.util.Vector items = (java.util.Vector) get(controller(), "focusableItems");
		java.util.Vector values = new java.util.Vector();
		for (int i = 0; i < items.size(); i++) {
			values.addElement(get(items.elementAt(i), field));
		}
		return values;
	}

	/** Runs one of the form's item commands, as chosen on its phone field. */
	void itemCommand(Object form, String name) throws Exception {
		((ItemCommandListener) form).commandAction((Command) get(form, name), (Item) get(form, "phoneField"));
	}

	/** How many requests the server stand-in has had for paths ending in suffix. */
	int requests(String suffix) {
		int count = 0;
		for (int i = 0; i < ContentServer.requests.size(); i++) {
			count += ((String) ContentServer.requests.elementAt(i)).endsWith(suffix) ? 1 : 0;
		}
		return count;
	}

	String outboxText() throws Exception {
		byte[] data = new byte[(int) outbox.length()];
		FileInputStream in = new FileInputStream(outbox);
		in.read(data);
		in.close();
		return new String(data, "UTF-8");
	}
}
