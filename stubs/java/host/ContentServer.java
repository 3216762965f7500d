/*
 * Stand-in for the servers SmsBox talks to (the stats server, the shop and the content host), which
 * can't be had: one small HTTP server on loopback that the launcher's proxy properties point every
 * http URL at. It answers the shop protocol (commandId=0 the list, commandId=1 one release with
 * its logo) from the catalogue stubs/www/shop.lst, the stats protocol of SmsMenu.sendStats, and
 * any other path from the files under stubs/www.
 */
package host;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ContentServer implements HttpHandler {
	/** Each request as "METHOD uri", in arrival order. */
	public static final Vector requests = new Vector();
	/** The bodies of the stats posts received. */
	public static final Vector stats = new Vector();

	private final File root;

	private ContentServer(File root) {
		this.root = root;
	}

	/** Starts the server on a free loopback port and returns the port. */
	public static int start(File root) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new ContentServer(root));
		server.start();
		return server.getAddress().getPort();
	}

	public void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		requests.addElement(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		System.out.println("server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
		byte[] answer;
		if ("POST".equals(exchange.getRequestMethod())) {
			answer = stats(new String(read(exchange.getRequestBody()), "windows-1251"));
		} else if (query != null && query.indexOf("commandId=") >= 0) {
			answer = shop(query);
		} else {
			File file = new File(root, exchange.getRequestURI().getPath());
			answer = file.isFile() ? read(new FileInputStream(file)) : null;
		}
		exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
		if (answer != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		}
		exchange.close();
	}

	/** "data=client~token~40~..." or "data=client~0~platform~40~...": 1, or 2 with a new token. */
	private byte[] stats(String body) {
		stats.addElement(body);
		String[] fields = body.split("~");
		if (fields.length > 1 && !fields[1].equals("0")) {
			return new byte[] { 1 };
		}
		String token = "t" + Long.toString(body.hashCode() & 0xFFFFFFFFL, 36);
		byte[] answer = new byte[2 + token.length()];
		answer[0] = 2;
		answer[1] = (byte) token.length();
		System.arraycopy(token.getBytes(), 0, answer, 2, token.length());
		return answer;
	}

	/** commandId=0: "id\1name\1id\1name"; commandId=1: the logo, then five fields split by \1. */
	private byte[] shop(String query) throws IOException {
		String[] lines = new String(read(new FileInputStream(new File(root, "shop.lst"))), "UTF-8").split("\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		if (query.indexOf("commandId=0") >= 0) {
			StringBuffer list = new StringBuffer();
			for (int i = 0; i < lines.length; i++) {
				String[] fields = lines[i].split("~");
				list.append(i == 0 ? "" : "\1").append(fields[0]).append('\1').append(fields[1]);
			}
			byte[] text = list.toString().getBytes("windows-1251");
			data.writeInt(text.length);
			data.write(text);
			return out.toByteArray();
		}
		String id = query.replaceAll(".*Id_Release=([^&]*).*", "$1");
		for (int i = 0; i < lines.length; i++) {
			String[] fields = lines[i].split("~");
			if (fields[0].equals(id)) {
				byte[] logo = read(new FileInputStream(new File(root, fields[2])));
				StringBuffer text = new StringBuffer(fields[3]);
				for (int j = 4; j < 8; j++) {
					text.append('\1').append(fields[j]);
				}
				byte[] bytes = text.toString().getBytes("windows-1251");
				data.writeInt(4 + logo.length + bytes.length);
				data.writeInt(logo.length);
				data.write(logo);
				data.write(bytes);
				return out.toByteArray();
			}
		}
		return null;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
