// Stand-in for the Ixsano web server, which can't be had: a small working replacement written from the
// app's calls. JDK only. HTTP on port 80 and HTTPS on port 443 of one address; state in memory, seeded
// from data.txt beside it; every answer computed from the request and that state.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class IxsanoServer {

	/** A call of the app, given the request's parameters (query and form body together). */
	public interface Call {
		Answer handle(Request request) throws IOException;
	}

	public static final class Request {
		public final String path;
		public final Map<String, String> params;
		public final byte[] body;
		public final String contentType;

		Request(String path, Map<String, String> params, byte[] body, String contentType) {
			this.path = path;
			this.params = params;
			this.body = body;
			this.contentType = contentType;
		}

		public String get(String name) {
			return params.get(name);
		}

		public int getInt(String name, int otherwise) {
			try {
				return Integer.parseInt(params.get(name).trim());
			} catch (RuntimeException e) {
				return otherwise;
			}
		}
	}

	public static final class Answer {
		final int code;
		final String type;
		final byte[] body;

		public Answer(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		public static final Answer NOT_FOUND = new Answer(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));

		public static Answer text(String text) {
			return new Answer(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		public static Answer json(Object value) {
			return new Answer(200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** One call as the stand-in received it. */
	public static final class Received {
		public final String path;
		public final Map<String, String> params;
		/** Whether it came over HTTPS. */
		public final boolean secure;

		Received(String path, Map<String, String> params, boolean secure) {
			this.path = path;
			this.params = params;
			this.secure = secure;
		}
	}

	public final Path home;
	public final Data data;
	/** Every call received, in order. */
	public final List<Received> received = new CopyOnWriteArrayList<>();
	/** Session id to nickname. */
	public final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final Map<String, Call> calls = new ConcurrentHashMap<>();
	private HttpServer http;
	private HttpsServer https;

	public IxsanoServer(Path home) throws IOException {
		this.home = home;
		this.data = Data.load(home.resolve("data.txt"));
		route("/app/CheckConn", r -> Answer.text("OK"));
		for (String report : new String[] { "ErrorMobileapp", "RecordClick2Call", "AdClickMobileApp", "AdVisibleMobileApp" })
			route("/app/" + report, r -> Answer.text("OK"));
		route("/app/SavePrefs", this::savePrefs);
		ExploreCalls.register(this);
		PageCalls.register(this);
		MediaCalls.register(this);
		AccountCalls.register(this);
		UploadCalls.register(this);
	}

	public void route(String path, Call call) {
		calls.put(path, call);
	}

	/** Starts on ports 80 and 443 of the address that the app's host names map to. */
	public IxsanoServer start(String address, Path keyStore, char[] password) throws Exception {
		InetSocketAddress plain = new InetSocketAddress(address, 80);
		InetSocketAddress secure = new InetSocketAddress(address, 443);
		http = HttpServer.create(plain, 50);
		https = HttpsServer.create(secure, 50);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore.toFile())) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", this::exchange);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		return this;
	}

	public void stop() {
		if (http != null) http.stop(0);
		if (https != null) https.stop(0);
	}

	/** The stand-in's own address as the app writes it: links to its files and pages. */
	public static String url(String path) {
		return "http://www.tourapp.example" + path;
	}

	private void exchange(HttpExchange ex) throws IOException {
		Answer answer;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String contentType = ex.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> params = new LinkedHashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), params);
			if (contentType == null || !contentType.startsWith("multipart/"))
				parseForm(new String(body, StandardCharsets.UTF_8), params);
			String path = ex.getRequestURI().getPath();
			received.add(new Received(path, Collections.unmodifiableMap(params), ex instanceof HttpsExchange));
			Call call = calls.get(path);
			if (call != null) answer = call.handle(new Request(path, params, body, contentType));
			else answer = file(path);
		} catch (RuntimeException e) {
			e.printStackTrace();
			answer = new Answer(500, "text/plain", "Problem".getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", answer.type);
		ex.sendResponseHeaders(answer.code, answer.body.length == 0 ? -1 : answer.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(answer.body);
		}
	}

	/** Files of the stand-in's folder: images, media and pages. */
	private Answer file(String path) throws IOException {
		Path file = home.resolve("files").resolve(path.substring(1)).normalize();
		if (!file.startsWith(home.resolve("files")) || !Files.isRegularFile(file))
			return Answer.NOT_FOUND;
		String name = file.getFileName().toString();
		String type = name.endsWith(".html") ? "text/html; charset=utf-8"
				: name.endsWith(".png") ? "image/png"
				: name.endsWith(".mp3") ? "audio/mpeg"
				: name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
		return new Answer(200, type, Files.readAllBytes(file));
	}

	static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) continue;
			into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** The calls received on one path, oldest first. */
	public List<Map<String, String>> received(String path) {
		List<Map<String, String>> list = new ArrayList<>();
		for (Received r : received)
			if (r.path.equals(path)) list.add(r.params);
		return list;
	}

	// Accounts ---------------------------------------------------------------

	/** Opens a session for a nickname and returns its id. */
	public String openSession(String nickname) {
		String sid = UUID.randomUUID().toString();
		sessions.put(sid, nickname);
		return sid;
	}

	/** The account row of the request's cid and sid, or null when they don't make a session. */
	public Map<String, String> account(Request r) {
		String nickname = r.get("cid"), sid = r.get("sid");
		if (nickname == null || sid == null || !nickname.equals(sessions.get(sid))) return null;
		return data.find("accounts", "nickname", nickname);
	}

	private Answer savePrefs(Request r) {
		Map<String, String> account = account(r);
		if (account == null) return Answer.text("Problem");
		for (String[] pref : new String[][] { { "lu", "mi|km" }, { "time", "short|long" }, { "res", "low|high" },
				{ "cl", "always|check" } }) {
			String value = r.get(pref[0]);
			if (value != null && !value.matches(pref[1])) return Answer.text("InputProblem");
		}
		for (String pref : new String[] { "lu", "time", "res", "cl" })
			if (r.get(pref) != null) account.put(pref, r.get(pref));
		return Answer.text("PrefsOK");
	}

	// Items ------------------------------------------------------------------

	/** Distance in miles between two points in degrees. */
	public static double miles(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The request's location in degrees, or null when it sent none. */
	public static double[] location(Request r) {
		int lat = r.getInt("lat", -99999999), lng = r.getInt("lng", -99999999);
		if (lat == -99999999 || lng == -99999999) return null;
		return new double[] { lat / 1e6, lng / 1e6 };
	}

	/** Miles from the request's location to a row's lat and lng, or -1 when either is unknown. */
	public static double milesTo(Request r, Map<String, String> row) {
		double[] here = location(r);
		if (here == null || row.get("lat") == null) return -1;
		return miles(here[0], here[1], Double.parseDouble(row.get("lat")), Double.parseDouble(row.get("lng")));
	}

	/** A distance written in the request's length unit (lu: mi or km). */
	public static String distance(Request r, double miles) {
		if ("km".equals(r.get("lu"))) return String.format("%.1f km", miles * 1.609344);
		return String.format("%.1f mi", miles);
	}

	/**
	 * The list and page keys of one tour stop ("stops"), tour ("tours") or custom tour ("customtours")
	 * row: ids, title, author, image, format, rating, place, distance, walking time, date and, for a stop,
	 * whether it is processed.
	 */
	public Map<String, Object> item(Request r, String table, Map<String, String> row) {
		Map<String, Object> json = new LinkedHashMap<>();
		int id = Integer.parseInt(row.get("id"));
		json.put(table.equals("stops") ? "TourStopID" : table.equals("tours") ? "TourID" : "CustomTourID", id);
		json.put("Title", row.get("title"));
		json.put("Author", row.get("author"));
		json.put("ImageURL", url("/" + row.get("image")));
		json.put("Format", row.get("format"));
		json.put("ShowAds", Boolean.parseBoolean(row.get("showads")));
		int count = Integer.parseInt(row.get("numratings"));
		json.put("NumRatings", count);
		json.put("Rating", count == 0 ? 0.0 : Double.parseDouble(row.get("ratingsum")) / count);
		json.put("Lat", Double.parseDouble(row.get("lat")));
		json.put("Lng", Double.parseDouble(row.get("lng")));
		double miles = milesTo(r, row);
		if (miles >= 0) {
			json.put("Distance", distance(r, miles));
			// on foot at three miles an hour
			json.put("Time", Math.round(miles / 3 * 60) + " min");
		}
		json.put("Uploaded", row.get("uploaded"));
		if (table.equals("stops")) json.put("Completed", Boolean.parseBoolean(row.get("completed")));
		return json;
	}

	/** One page (cp, from 1) of rows, 20 a page: their TotalCount, the page's Offset and its Results, each an item. */
	public Map<String, Object> page(Request r, String table, List<Map<String, String>> rows) {
		int offset = (Math.max(1, r.getInt("cp", 1)) - 1) * 20;
		List<Object> results = new ArrayList<>();
		for (Map<String, String> row : rows.subList(Math.min(offset, rows.size()), Math.min(offset + 20, rows.size())))
			results.add(item(r, table, row));
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("TotalCount", rows.size());
		json.put("Offset", offset);
		json.put("Results", results);
		return json;
	}

	public static void main(String[] args) throws Exception {
		Path home = Path.of(System.getProperty("standin.home", "stubs/server"));
		Path keyStore = Path.of(System.getProperty("standin.dir", "target/standin"), "server.p12");
		String password = System.getProperty("standin.password", "changeit");
		String address = args.length > 0 ? args[0] : "127.0.0.1";
		new IxsanoServer(home).start(address, keyStore, password.toCharArray());
		System.out.println("Ixsano stand-in server on " + address + " ports 80 and 443");
	}
}
