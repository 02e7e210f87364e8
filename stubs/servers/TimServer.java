/*
 * Replacement of the chat server for TimService's protocol (not the real server), for the start
 * and the tests. Written from the protocol as the client sends and reads it: a frame is a type
 * byte and the body's length in 4 bytes, big-endian; request types other than LOGIN (odd, above 1)
 * then carry the id's length in 1 byte, and the id follows the body. Accounts (user id, token) are
 * given at start.
 *   LOGIN (1, body the token): a known token makes the connection its user's and is answered with
 *     LOGIN_RESP (2), a new token for that user. An unknown token gets no answer.
 *   P2P (11, id the recipient): P2P_RESP (12) with the body to each of the recipient's connections,
 *     then SEND_SUCCESS (-126) with the body to the sender; SEND_FAIL_OFFLINE (-100) when the
 *     recipient has none.
 *   P2P_READ (13, id the message's sender, body the message id): P2P_READ_RESP (14) to that user.
 */
package servers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TimServer extends FrameServer {
	private final Map<String, List<OutputStream>> online = new ConcurrentHashMap<>();

	/** Listens on the loopback address; accounts maps user ids to their tokens. */
	public TimServer(int port, Map<String, String> accounts) throws IOException {
		super("chat server", accounts);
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
				byte[] id = new byte[type > 1 && type % 2 == 1 ? in.readUnsignedByte() : 0];
				in.readFully(body);
				in.readFully(id);
				String text = new String(body, StandardCharsets.UTF_8);
				String to = new String(id, StandardCharsets.UTF_8);
				if (type == 1) {
					String known = userOf(text);
					if (known == null) {
						log("login with an unknown token, no answer");
						continue;
					}
					user = known;
					online.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>()).add(out);
					String token = UUID.randomUUID().toString();
					tokens.put(user, token);
					log("login of " + user);
					write(out, 2, token);
				} else if (type == 11 && user != null) {
					List<OutputStream> recipient = online.get(to);
					if (recipient == null || recipient.isEmpty()) {
						log("message from " + user + " to " + to + ": offline");
						write(out, -100, text);
					} else {
						log("message from " + user + " to " + to);
						for (OutputStream connection : recipient) {
							write(connection, 12, text);
						}
						write(out, -126, text);
					}
				} else if (type == 13 && user != null) {
					log("read receipt from " + user + " to " + to);
					for (OutputStream connection : online.getOrDefault(to, List.of())) {
						write(connection, 14, text);
					}
				}
			}
		} catch (IOException closed) {
			if (user != null) {
				online.get(user).remove(out);
				log("connection of " + user + " closed");
			}
		}
	}

	private String userOf(String token) {
		for (Map.Entry<String, String> account : tokens.entrySet()) {
			if (account.getValue().equals(token)) {
				return account.getKey();
			}
		}
		return null;
	}
}
