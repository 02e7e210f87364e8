/*
 * Replacement of the app's HTTP backend (not the real one), for the start and the tests:
 *   POST /smb/SysUserRecord/login.json {"userId":N} starts a session for user N and sets its cookie;
 *   POST /smb/SysUserRecord/logout.json with that cookie ends the session.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer implements Closeable {
	private static final String COOKIE = "SESSION=";
	private final HttpServer server;
	/** Open sessions: session id to user id. */
	public final Map<String, String> sessions = new ConcurrentHashMap<>();
	/** What the backend did, a line a request. */
	public final List<String> log = new CopyOnWriteArrayList<>();

	/** Listens on the loopback address. */
	public BackendServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/smb/SysUserRecord/login.json", this::login);
		server.createContext("/smb/SysUserRecord/logout.json", this::logout);
		server.start();
	}

	private void login(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		try {
			String userId = String.valueOf(new JSONObject(body).get("userId"));
			String session = UUID.randomUUID().toString();
			sessions.put(session, userId);
			exchange.getResponseHeaders().add("Set-Cookie", COOKIE + session + "; Path=/");
			log("login of user " + userId + ", session started");
			reply(exchange, 200);
		} catch (JSONException e) {
			log("login refused: " + body);
			reply(exchange, 400);
		}
	}

	private void logout(HttpExchange exchange) throws IOException {
		String userId = null;
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		for (String part : cookie == null ? new String[0] : cookie.split(";")) {
			if (part.trim().startsWith(COOKIE)) {
				userId = sessions.remove(part.trim().substring(COOKIE.length()));
			}
		}
		log(userId == null ? "logout without a session" : "logout of user " + userId + ", session ended");
		reply(exchange, 200);
	}

	private static void reply(HttpExchange exchange, int status) throws IOException {
		byte[] bytes = "{}".getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private void log(String line) {
		System.out.println("backend: " + line);
		log.add(line);
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
