package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the servers the app talks to, which are outside the project: the bookstore
 * (www.bookstore.example), the usage statistics (stats.channel.example) and the share service
 * (www.appshare.example). The hosts file in this folder points those names at this machine,
 * where this server answers on port 80. Its answers come from the files in stubs/server; the
 * paging of the book list is real. Every request is recorded, so a caller can see what reached
 * it.
 */
public class StubServer {
	private static final File DATA = new File("stubs/server");
	private static HttpServer server;
	private static volatile boolean down = false;
	private static final List<Map<String, String>> requests =
			Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/** Starts the server once; later calls do nothing. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		// the address that the hosts file gives the bookstore
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("www.bookstore.example"), 80), 0);
		server.createContext("/", StubServer::handle);
		server.start();
	}

	/** While down, every request gets 503, as from a server that is out of order. */
	public static void setDown(boolean isDown) {
		down = isDown;
	}

	/** The requests so far, each as its path (under "path") and its form fields. */
	public static List<Map<String, String>> requests() {
		synchronized (requests) {
			return new ArrayList<Map<String, String>>(requests);
		}
	}

	public static void clearRequests() {
		requests.clear();
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> form = readForm(ex);
		form.put("path", path);
		requests.add(form);
		try {
			if (down) {
				send(ex, 503, "out of order".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/ace/queryDistrFlag.action")) {
				send(ex, 200, Files.readAllBytes(new File(DATA, "adstatus.json").toPath()));
			} else if (path.equals("/ace/recommendEbkList.action")) {
				send(ex, 200, bookPage(form).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/ace/register.action")) {
				boolean ok = !form.getOrDefault("userName", "").isEmpty()
						&& !form.getOrDefault("password", "").isEmpty();
				send(ex, ok ? 200 : 400, new JSONObject().put("result", ok ? "1" : "0").toString()
						.getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/upload/")) {
				File file = new File(DATA, path.substring("/upload/".length()));
				if (file.isFile() && file.getCanonicalPath().startsWith(DATA.getCanonicalPath())) {
					send(ex, 200, Files.readAllBytes(file.toPath()));
				} else {
					send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
				}
			} else {
				// the statistics and share reports: recorded above, and acknowledged
				send(ex, 200, "ok".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** One page of books.json: pageIndex counts from 0, limit books a page. */
	private static String bookPage(Map<String, String> form) throws Exception {
		JSONArray books = new JSONArray(new String(Files.readAllBytes(
				new File(DATA, "books.json").toPath()), StandardCharsets.UTF_8));
		int pageIndex = Integer.parseInt(form.getOrDefault("pageIndex", "0"));
		int limit = Integer.parseInt(form.getOrDefault("limit", "10"));
		JSONArray page = new JSONArray();
		for (int i = pageIndex * limit; i < Math.min(books.length(), (pageIndex + 1) * limit); i++) {
			page.put(books.getJSONObject(i));
		}
		return new JSONObject().put("totalItem", books.length()).put("recommendEbkList", page).toString();
	}

	private static Map<String, String> readForm(HttpExchange ex) throws IOException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			body.write(buf, 0, n);
		}
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
