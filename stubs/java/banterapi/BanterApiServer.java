/*
 * Stand-in for the Banter API server, for tests and tries on this machine. It serves every URL the
 * app names (/me, /everyone, /userlist, /grouplist, /privacy, /gcm, /calllog, /bugreport,
 * /rotation and the pictures) from the data in banter-api.json beside it and from what the app
 * posts. Point the app at it with the system property banter.api.base=<getBaseUrl()>.
 */
package banterapi;

import com.dorranor.telephony.banter.BanterApiException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BanterApiServer {

	private static final String DATA_RESOURCE = "/banterapi/banter-api.json";
	private static final Pattern USER_AGENT_VERSION = Pattern.compile("^[\\w.]+-(\\d+)-");
	private static final Pattern PART_NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

	private final int mPort;
	private final JSONObject mData;
	private final Map<String, JSONObject> mUsers = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> mGroups = new LinkedHashMap<String, JSONObject>();
	private final List<Map<String, Object>> mCallLogs = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> mBugreports = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> mRotations = new ArrayList<Map<String, Object>>();
	private HttpServer mServer;
	private volatile int mBoundPort;

	/**
	 * Port 0 takes any free port; start() returns the one bound.
	 */
	public BanterApiServer(int port) {
		mPort = port;
		try {
			InputStream in = BanterApiServer.class.getResourceAsStream(DATA_RESOURCE);
			if (in == null) {
				throw new IllegalStateException("Missing " + DATA_RESOURCE);
			}
			mData = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			JSONArray users = mData.getJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				mUsers.put(users.getJSONObject(i).getString("id"), users.getJSONObject(i));
			}
			JSONArray groups = mData.getJSONArray("groups");
			for (int i = 0; i < groups.length(); i++) {
				mGroups.put(groups.getJSONObject(i).getString("id"), groups.getJSONObject(i));
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("Cannot read " + DATA_RESOURCE, e);
		}
	}

	public synchronized int start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mPort), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					BanterApiServer.this.handle(exchange);
				} catch (JSONException e) {
					sendJson(exchange, 500, error(500, "Server data error: " + e.getMessage()));
				} finally {
					exchange.close();
				}
			}
		});
		mServer.start();
		mBoundPort = mServer.getAddress().getPort();
		return mBoundPort;
	}

	/**
	 * Not synchronized: stopping waits for a request in progress, which needs the lock.
	 */
	public void stop() {
		HttpServer server;
		synchronized (this) {
			server = mServer;
			mServer = null;
		}
		if (server != null) {
			server.stop(0);
		}
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + mBoundPort;
	}

	/** Posted call logs, each as its form fields: text as String, files as byte[]. */
	public synchronized List<Map<String, Object>> getCallLogs() {
		return new ArrayList<Map<String, Object>>(mCallLogs);
	}

	/** Posted bug reports, each as its form fields: text as String, files as byte[]. */
	public synchronized List<Map<String, Object>> getBugreports() {
		return new ArrayList<Map<String, Object>>(mBugreports);
	}

	/** Posted camera rotation reports, each as its form fields. */
	public synchronized List<Map<String, Object>> getRotations() {
		return new ArrayList<Map<String, Object>>(mRotations);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException, JSONException {
		String path = exchange.getRequestURI().getPath();
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		parseQuery(exchange.getRequestURI().getRawQuery(), params);
		if ("POST".equals(exchange.getRequestMethod())) {
			parseBody(exchange, params);
		}

		if (path.startsWith("/pictures/") && path.endsWith(".png")) {
			JSONObject owner = mUsers.get(path.substring(10, path.length() - 4));
			if (owner == null) {
				owner = mGroups.get(path.substring(10, path.length() - 4));
			}
			if (owner == null) {
				sendJson(exchange, 404, error(404, "No such picture"));
			} else {
				send(exchange, 200, "image/png", png(Integer.parseInt(owner.getString("colour").substring(1), 16)));
			}
			return;
		}

		int version = appVersionCode(exchange.getRequestHeaders().getFirst("User-Agent"));
		if (version >= 0 && version < mData.getInt("min_version_code")) {
			sendJson(exchange, 403, error(BanterApiException.ERROR_TOO_OLD_VERSION,
					"Version " + version + " is too old, at least " + mData.getInt("min_version_code") + " is needed"));
			return;
		}

		if (path.equals("/calllog") || path.equals("/bugreport") || path.equals("/rotation")) {
			List<Map<String, Object>> store = path.equals("/calllog") ? mCallLogs
					: path.equals("/bugreport") ? mBugreports : mRotations;
			store.add(params);
			sendJson(exchange, 200, new JSONObject().put("received", store.size()));
			return;
		}

		JSONObject me = null;
		Object token = params.get("access_token");
		for (JSONObject user : mUsers.values()) {
			if (token != null && token.equals(user.optString("access_token", null))) {
				me = user;
				break;
			}
		}
		boolean known = path.equals("/me") || path.equals("/everyone") || path.equals("/userlist")
				|| path.equals("/grouplist") || path.equals("/privacy") || path.equals("/gcm");
		if (!known) {
			sendJson(exchange, 404, error(404, "Unknown path " + path));
		} else if (me == null) {
			sendJson(exchange, 401, error(BanterApiException.ERROR_INVALID_TOKEN, "Invalid access token"));
		} else if (path.equals("/me")) {
			sendJson(exchange, 200, meJson(me));
		} else if (path.equals("/everyone")) {
			JSONArray friends = new JSONArray();
			for (JSONObject friend : users(me.getJSONArray("friends"))) {
				String state = friend.optString("state");
				if (state.equals("online") || state.equals("pushable")) {
					friends.put(userJson(friend));
				}
			}
			JSONArray testUsers = new JSONArray();
			for (JSONObject testUser : users(mData.getJSONArray("test_users"))) {
				if (testUser != me) {
					testUsers.put(userJson(testUser));
				}
			}
			sendJson(exchange, 200, new JSONObject().put("friends", friends).put("test_users", testUsers));
		} else if (path.equals("/userlist")) {
			JSONArray ids;
			if (params.get("user") != null) {
				JSONObject user = "me".equals(params.get("user")) ? me : mUsers.get(params.get("user"));
				ids = user == null ? null : user.getJSONArray("friends");
			} else {
				JSONObject group = mGroups.get(params.get("group"));
				ids = group == null ? null : group.getJSONArray("members");
			}
			if (ids == null) {
				sendJson(exchange, 404, error(404, "No such user or group"));
			} else {
				JSONArray data = new JSONArray();
				for (JSONObject user : users(ids)) {
					data.put(userJson(user));
				}
				sendJson(exchange, 200, new JSONObject().put("data", data));
			}
		} else if (path.equals("/grouplist")) {
			JSONArray data = new JSONArray();
			for (JSONObject group : mGroups.values()) {
				if (users(group.getJSONArray("members")).contains(me)) {
					data.put(new JSONObject().put("id", group.getString("id")).put("name", group.getString("name"))
							.put("picture_url", pictureUrl(group)));
				}
			}
			sendJson(exchange, 200, new JSONObject().put("data", data));
		} else if (path.equals("/privacy")) {
			Object privacy = params.get("privacy");
			if (privacy == null || privacy.toString().length() == 0) {
				sendJson(exchange, 400, error(400, "Missing privacy"));
			} else {
				me.put("privacy", privacy.toString());
				sendJson(exchange, 200, new JSONObject().put("privacy", privacy.toString()));
			}
		} else {
			Object udid = params.get("udid");
			Object gcmToken = params.get("gcm_token");
			if (udid == null || gcmToken == null) {
				sendJson(exchange, 400, error(400, "Missing udid or gcm_token"));
				return;
			}
			JSONArray oldTokens = me.getJSONArray("c2dm_tokens");
			JSONArray tokens = new JSONArray();
			for (int i = 0; i < oldTokens.length(); i++) {
				if (!udid.equals(oldTokens.getJSONObject(i).getString("udid"))) {
					tokens.put(oldTokens.getJSONObject(i));
				}
			}
			if ("1".equals(params.get("on"))) {
				tokens.put(new JSONObject().put("udid", udid).put("gcm_token", gcmToken));
			}
			me.put("c2dm_tokens", tokens);
			sendJson(exchange, 200, new JSONObject().put("c2dm_tokens", tokens));
		}
	}

	private JSONObject meJson(JSONObject me) throws JSONException {
		JSONObject json = userJson(me);
		json.put("sip_password", me.getString("sip_password"));
		json.put("privacy", me.optString("privacy"));
		json.put("c2dm_tokens", me.getJSONArray("c2dm_tokens"));
		for (String key : new String[] { "stun_server_host", "stun_server_port", "userlist_refresh_interval", "http_timeout", "debug" }) {
			json.put(key, mData.get(key));
		}
		return json;
	}

	private JSONObject userJson(JSONObject user) throws JSONException {
		return new JSONObject()
				.put("id", user.getString("id"))
				.put("first_name", user.getString("first_name"))
				.put("last_name", user.getString("last_name"))
				.put("name", user.getString("first_name") + " " + user.getString("last_name"))
				.put("picture_url", pictureUrl(user))
				.put("state", user.getString("state"));
	}

	private String pictureUrl(JSONObject owner) throws JSONException {
		return getBaseUrl() + "/pictures/" + owner.getString("id") + ".png";
	}

	private List<JSONObject> users(JSONArray ids) throws JSONException {
		List<JSONObject> users = new ArrayList<JSONObject>();
		for (int i = 0; i < ids.length(); i++) {
			JSONObject user = mUsers.get(ids.getString(i));
			if (user != null) {
				users.add(user);
			}
		}
		return users;
	}

	/**
	 * The version code from a User-Agent such as "com.example.app-12-1.2/Android/...", or -1 when
	 * it names none.
	 */
	private static int appVersionCode(String userAgent) {
		Matcher m = USER_AGENT_VERSION.matcher(userAgent == null ? "" : userAgent);
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	private static JSONObject error(int code, String message) {
		try {
			return new JSONObject().put("error_code", code).put("error_message", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void parseQuery(String query, Map<String, Object> params) throws UnsupportedEncodingException {
		if (query == null || query.length() == 0) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/**
	 * Reads a multipart/form-data body (parts with a filename become byte[], others String) or an
	 * application/x-www-form-urlencoded one.
	 */
	private static void parseBody(HttpExchange exchange, Map<String, Object> params) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
		if (contentType == null || !contentType.startsWith("multipart/form-data") || !boundary.find()) {
			parseQuery(new String(body, StandardCharsets.UTF_8).trim(), params);
			return;
		}
		byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		// A leading CRLF lets the first delimiter be found like the others.
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		int pos = indexOf(data, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 >= data.length || (data[start] == '-' && data[start + 1] == '-')) {
				break;
			}
			int contentStart = indexOf(data, headerEnd, start);
			int next = contentStart < 0 ? -1 : indexOf(data, delimiter, contentStart + 4);
			if (next < 0) {
				break;
			}
			String headers = new String(data, start, contentStart - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(data, contentStart + 4, next);
			Matcher name = PART_NAME.matcher(headers);
			if (name.find()) {
				params.put(name.group(1), headers.contains("filename=") ? content : new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/**
	 * A 32x32 PNG of one solid colour (0xRRGGBB).
	 */
	private static byte[] png(int rgb) throws IOException {
		int size = 32;
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
		for (int y = 0; y < size; y++) {
			deflater.write(0);
			for (int x = 0; x < size; x++) {
				deflater.write(rgb >> 16);
				deflater.write(rgb >> 8);
				deflater.write(rgb);
			}
		}
		deflater.close();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(size);
		h.writeInt(size);
		h.write(new byte[] { 8, 2, 0, 0, 0 });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
		crc.update(data);
		d.writeInt(data.length);
		d.write(type.getBytes(StandardCharsets.ISO_8859_1));
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
		send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	public static void main(String[] args) throws IOException {
		BanterApiServer server = new BanterApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
		server.start();
		System.out.println(server.getBaseUrl());
	}
}
