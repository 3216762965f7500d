/*
 * Does the host's part: starts the server stand-in (ContentServer) on a free loopback port, points
 * every http URL at it through the proxy properties, then hands the other arguments to the
 * emulator's main class (org.microemu.app.Main for the window, org.microemu.app.Headless without).
 * Usage: host.Launcher <main class> <its arguments>
 */
package host;

import java.io.File;

public final class Launcher {
	public static void main(String[] args) throws Exception {
		int port = ContentServer.start(new File(System.getProperty("stubs.www", "stubs/www")));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		String[] rest = new String[args.length - 1];
		System.arraycopy(args, 1, rest, 0, rest.length);
		Class.forName(args[0]).getMethod("main", new Class[] { String[].class }).invoke(null, new Object[] { rest });
	}
}
