package app.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The string table and the text helpers. The table is a resource of "key~value~" pairs in UTF-8.
 */
public final class Localizer {
	private static Hashtable strings = new Hashtable();

	// Latin spellings of а to я, in alphabet order
	private static final String[] LATIN = { "a", "b", "v", "g", "d", "e", "zh", "z", "i", "y", "k", "l", "m", "n",
			"o", "p", "r", "s", "t", "u", "f", "h", "c", "ch", "sh", "sch", "'", "y", "'", "e", "yu", "ya" };

	/**
	 * Reads the table dir + lang, for example "/data/ru". The mode argument is not used.
	 */
	public static void load(final int mode, final String dir, final String lang) throws IOException {
		final String text = readText(dir + lang).toString();
		int start = 0;
		String key = null;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '~') {
				if (key == null) {
					key = text.substring(start, i).trim();
				} else {
					strings.put(key, text.substring(start, i));
					key = null;
				}
				start = i + 1;
			}
		}
	}

	/** The text for key, or the key itself when the table has none. */
	public static String get(final String key) {
		final String value = (String) strings.get(key);
		return value == null ? key : value;
	}

	/** A resource's UTF-8 text. */
	public static StringBuffer readText(final String name) throws IOException {
		final InputStream in = Localizer.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("no resource " + name);
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return new StringBuffer(new String(out.toByteArray(), "UTF-8"));
	}

	/** Russian letters written in Latin ones; other characters stay. */
	public static StringBuffer transliterate(final String s) {
		final StringBuffer result = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (c >= 'а' && c <= 'я' || c == 'ё') {
				result.append(c == 'ё' ? "yo" : LATIN[c - 'а']);
			} else if (c >= 'А' && c <= 'Я' || c == 'Ё') {
				final String latin = c == 'Ё' ? "yo" : LATIN[c - 'А'];
				result.append(latin.toUpperCase().charAt(0)).append(latin.substring(1));
			} else {
				result.append(c);
			}
		}
		return result;
	}

	/** The JAD attribute as it is: the attributes are plain UTF-8. */
	public static String decode(final String s) {
		return s;
	}
}
