/*
 * Replacement of the server of the older chat protocol (not the real server), for the tests.
 * Written from the protocol as ShowcaseClientNioHandler sends and reads it: a frame is a type
 * byte (com.melritor.common.Type), the body's length in 4 bytes big-endian and a JSON body.
 * Accounts (user id, token) are given at start.
 *   LOGIN_REQ (1, {"loginname","password"}): a known user and token is answered with LOGIN_RESP (2)
 *     {"token": a new token, "msg": the URL-encoded JSON array of the messages kept for the user
 *     while offline, each {senderId, senderBody, imType, senderDate "yyyy-MM-dd HH:mm:ss"}, or ""};
 *     the connection is then that user's. Unknown: no answer.
 *   P2P_REQ (5, a JSON object naming its recipient in toUserid): to the recipient as P2P_RESP (6)
 *     {id, fromUserid (the sender), text, imType, time}, or kept for the recipient's next login.
 *   HEART_BEAT_REQ (99): ignored.
 */
package servers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowcaseServer extends FrameServer {
	private final Map<String, OutputStream> online = new ConcurrentHashMap<>();
	private final Map<String, JSONArray> offline = new ConcurrentHashMap<>();

	/** Listens on the loopback address; accounts maps user ids to their tokens. */
	public ShowcaseServer(int port, Map<String, String> accounts) throws IOException {
		super("showcase server", accounts);
		listen(port);
	}

	@Override
	protected void serve(Socket socket) {
		String user = null;
		OutputStream out = null;
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			while (true) {
				byte type = in.readByte();
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				if (type == 1) {
					JSONObject login = new JSONObject(new String(body, StandardCharsets.UTF_8));
					String name = login.optString("loginname");
					if (!login.optString("password").equals(tokens.get(name))) {
						log("login of " + name + " with an unknown token, no answer");
						continue;
					}
					user = name;
					online.put(user, out);
					String token = UUID.randomUUID().toString();
					tokens.put(user, token);
					JSONArray kept = offline.remove(user);
					log("login of " + user + (kept == null ? "" : ", " + kept.length() + " kept messages"));
					String msg = kept == null ? "" : URLEncoder.encode(kept.toString(), "utf-8");
					write(out, 2, new JSONObject().put("token", token).put("msg", msg).toString());
				} else if (type == 5 && user != null) {
					JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
					String to = request.optString("toUserid");
					long time = request.optLong("time", System.currentTimeMillis());
					OutputStream recipient = online.get(to);
					if (recipient != null) {
						log("message from " + user + " to " + to);
						write(recipient, 6, new JSONObject().put("id", request.optString("id", UUID.randomUUID().toString()))
								.put("fromUserid", user).put("text", request.optString("text"))
								.put("imType", request.optInt("imType")).put("time", time).toString());
					} else {
						log("message from " + user + " to " + to + " kept");
						offline.computeIfAbsent(to, k -> new JSONArray()).put(new JSONObject().put("senderId", user)
								.put("senderBody", request.optString("text"))
								.put("imType", String.valueOf(request.optInt("imType")))
								.put("senderDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time))));
					}
				}
			}
		} catch (IOException | JSONException closed) {
			if (user != null) {
				online.remove(user, out);
				log("connection of " + user + " closed");
			}
		}
	}
}
