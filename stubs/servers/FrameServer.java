/*
 * Base of the chat server replacements (not a real server): listens on loopback with a thread a
 * connection, keeps the accounts (user id to token), writes frames of a type byte, the body's length
 * in 4 bytes big-endian and the body, and logs what it does.
 */
package servers;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class FrameServer implements Closeable {
	private final String name;
	private final ServerSocket serverSocket = new ServerSocket();
	private final List<Socket> sockets = new CopyOnWriteArrayList<>();
	/** User id to token; a login gives its user a new token. */
	protected final Map<String, String> tokens;
	/** What the server did, a line an event. */
	public final List<String> log = new CopyOnWriteArrayList<>();
	private Thread acceptor;

	protected FrameServer(String name, Map<String, String> accounts) throws IOException {
		this.name = name;
		tokens = new ConcurrentHashMap<>(accounts);
	}

	/** Starts taking connections; each is handed to serve on a thread of its own. */
	protected void listen(int port) throws IOException {
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		acceptor = start(() -> {
			try {
				while (true) {
					Socket socket = serverSocket.accept();
					sockets.add(socket);
					start(() -> serve(socket));
				}
			} catch (IOException closed) {
				// close() ends the server
			}
		});
	}

	/** Reads the connection's frames until it closes. */
	protected abstract void serve(Socket socket);

	private Thread start(Runnable runnable) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/** One frame in one write. */
	protected static void write(OutputStream out, int type, String body) {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ByteBuffer frame = ByteBuffer.allocate(5 + bytes.length).put((byte) type).putInt(bytes.length).put(bytes);
		synchronized (out) {
			try {
				out.write(frame.array());
				out.flush();
			} catch (IOException e) {
				// the reader of that connection sees it closed
			}
		}
	}

	protected void log(String line) {
		System.out.println(name + ": " + line);
		log.add(line);
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
		// The port is free once the accepting thread has left accept, so a new server can take it.
		try {
			acceptor.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (Socket socket : sockets) {
			socket.close();
		}
	}
}
