package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the servers the app talks to, which are outside the project: the bookstore
 * (www.bookstore.example), the usage statistics (stats.channel.example) and the share service
 * (www.appshare.example). The hosts file in this folder points those names at this machine,
 * where this server answers on port 80, and on port 443 over TLS for the statistics. Its answers
 * come from the files in stubs/server; the paging of the book list is real. Every request is
 * recorded, so a caller can see what reached it.
 */
public class StubServer {
	private static final File DATA = new File("stubs/server");
	private static HttpServer server;
	private static volatile boolean down = false;
	private static volatile boolean cut = false;
	private static final List<Map<String, String>> requests =
			Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/** Starts the server once; later calls do nothing. */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		// the address that the hosts file gives the bookstore
		InetAddress address = InetAddress.getByName("www.bookstore.example");
		server = HttpServer.create(new InetSocketAddress(address, 80), 0);
		server.createContext("/", StubServer::handle);
		server.start();
		SSLContext tls = tlsContext();
		HttpsServer tlsServer = HttpsServer.create(new InetSocketAddress(address, 443), 0);
		tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
		tlsServer.createContext("/", StubServer::handle);
		tlsServer.start();
		// the device trusts the certificate, as it would the real server's
		SSLContext.setDefault(tls);
	}

	/** A key and certificate for the statistics host, made once by the JDK's keytool. */
	private static SSLContext tlsContext() throws Exception {
		File store = new File("target/stub-tls.p12");
		if (!store.isFile()) {
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "stats", "-keyalg", "RSA", "-dname", "CN=stats.channel.example",
					"-ext", "SAN=dns:stats.channel.example", "-validity", "3650", "-storetype", "PKCS12",
					"-keystore", store.getPath(), "-storepass", "stubpass").inheritIO().start().waitFor();
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, "stubpass".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		keyManagers.init(keys, "stubpass".toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		trustManagers.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		return tls;
	}

	/** While down, every request gets 503, as from a server that is out of order. */
	public static void setDown(boolean isDown) {
		down = isDown;
	}

	/** While cut, the connection drops: a download halfway through, any other request unanswered. */
	public static void setCut(boolean isCut) {
		cut = isCut;
	}

	/** The requests so far, each as its path ("path"), its scheme ("scheme") and its form fields. */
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
		form.put("scheme", ex instanceof HttpsExchange ? "https" : "http");
		requests.add(form);
		// a file that the server hands out under /upload/, kept inside its data folder
		File file = new File(DATA, path.replaceFirst("^/upload/", ""));
		boolean served = path.startsWith("/upload/") && file.isFile()
				&& file.getCanonicalPath().startsWith(DATA.getCanonicalPath());
		if (cut) {
			if (served && path.startsWith("/upload/ebook/")) {
				// half the file is sent before the connection is lost
				byte[] data = Files.readAllBytes(file.toPath());
				ex.sendResponseHeaders(200, 0);
				ex.getResponseBody().write(data, 0, data.length / 2);
				ex.getResponseBody().flush();
			}
			throw new IOException("connection dropped");
		}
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
				if (served) {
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
