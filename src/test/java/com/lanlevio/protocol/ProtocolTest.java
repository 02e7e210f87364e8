/*
 * Checks the wire format and its parser: how MessagesHandler encodes each type, how
 * ByteBufferFactory rebuilds frames that share a read or span several, which malformed input it
 * reports, and how AioClient and NioClient deliver, write, stop and fail as a monitor sees it.
 */
package com.lanlevio.protocol;

import static com.wolf.bubukj.PageRecorder.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanlevio.aio.AioClient;
import com.lanlevio.RecordingMonitor;
import com.lanlevio.TimClient;
import com.lanlevio.nio.NioClient;
import com.lanlevio.protocol.ByteBufferFactory.ParseStatus;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ProtocolTest {

	private static byte[] encode(MessagesType type, String body, String id) throws Exception {
		MessagesHandler handler = new MessagesHandler(type, body, id);
		// After readyRead the buffer's remaining bytes are exactly the encoded frame.
		handler.readyRead();
		byte[] bytes = new byte[handler.getByteBuffer().remaining()];
		handler.getByteBuffer().get(bytes);
		return bytes;
	}

	/** Parses bytes as one read into a fresh read buffer. */
	private static MessagesHandler read(ByteBufferFactory factory, byte[] bytes) {
		MessagesHandler handler = new MessagesHandler();
		handler.resetByteBuffer().put(bytes);
		// The read length tells the factory how many of the buffer's bytes are new.
		factory.parseByteBufferToString(handler, bytes.length);
		return handler;
	}

	@Test
	public void requestTypesButLoginCarryTheirIdAfterTheBody() throws Exception {
		// P2P lays out type 11, body length as four big-endian bytes, one byte of id length, the
		// body, then the id. LOGIN has no id byte, P2P_RESP leaves out the id it is given, and a
		// null id on P2P gives id length 0.
		assertArrayEquals(new byte[] {11, 0, 0, 0, 2, 4, 'h', 'i', '1', '0', '0', '2'}, encode(MessagesType.P2P, "hi", "1002"));
		assertArrayEquals(new byte[] {1, 0, 0, 0, 3, 't', 'o', 'k'}, encode(MessagesType.LOGIN, "tok", null));
		assertArrayEquals(new byte[] {12, 0, 0, 0, 2, 'h', 'i'}, encode(MessagesType.P2P_RESP, "hi", "1002"));
		assertArrayEquals(new byte[] {11, 0, 0, 0, 2, 0, 'h', 'i'}, encode(MessagesType.P2P, "hi", null));
		// A handler with content compares below an empty one.
		assertEquals(-1, new MessagesHandler(MessagesType.P2P, "hi", "1002").compareTo(new MessagesHandler()));

		// Decoding an encoded P2P_READ frame gives back its type, body and id.
		MessagesHandler read = read(new ByteBufferFactory(), encode(MessagesType.P2P_READ, "m1", "1002"));
		assertEquals(MessagesType.P2P_READ, read.getType());
		assertEquals("m1", new String(read.getBody(), StandardCharsets.UTF_8));
		assertEquals("1002", new String(read.getId(), StandardCharsets.UTF_8));
	}

	@Test
	public void twoPacketsInOneReadAreBothParsed() throws Exception {
		ByteArrayOutputStream both = new ByteArrayOutputStream();
		both.write(encode(MessagesType.LOGIN_RESP, "tok", null));
		both.write(encode(MessagesType.SEND_SUCCESS, "{}", null));
		ByteBufferFactory factory = new ByteBufferFactory();
		MessagesHandler first = read(factory, both.toByteArray());
		assertEquals(MessagesType.LOGIN_RESP, first.getType());
		// 7 is the held-over SEND_SUCCESS frame: one type byte, four length bytes and two body
		// bytes.
		assertEquals(7, factory.hasPrevBytesAndStart());
		MessagesHandler second = new MessagesHandler(ByteBuffer.allocate(0));
		// An empty buffer and read length 0 make the factory parse only the bytes held over from
		// the earlier read.
		assertEquals("{}", factory.parseByteBufferToString(second, 0));
		assertEquals(MessagesType.SEND_SUCCESS, second.getType());
		assertEquals(0, factory.hasPrevBytesAndStart());
	}

	@Test
	public void messagesSplitAcrossReadsAreJoined() throws Exception {
		String big = "x".repeat(3000);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(encode(MessagesType.P2P_RESP, "a", null)); // 0-6
		stream.write(encode(MessagesType.P2P_RESP, big, null)); // 6-3011
		stream.write(encode(MessagesType.P2P_RESP, "cc", null)); // 3011-3018
		stream.write(encode(MessagesType.LOGIN_RESP, "d", null)); // 3018-3024
		byte[] all = stream.toByteArray();
		// a and the start of big; big over three reads, the last with part of cc's header; cc over two
		// reads, the last with d.
		int[] cuts = {0, 21, 1021, 2021, 3015, 3017, 3024};
		ByteBufferFactory factory = new ByteBufferFactory();
		List<String> got = new ArrayList<>();
		for (int i = 1; i < cuts.length; i++) {
			MessagesHandler handler = read(factory, Arrays.copyOfRange(all, cuts[i - 1], cuts[i]));
			// A read may finish several frames, so finished frames are taken and held-over bytes
			// parsed again until none remain; five rounds bound the loop should leftovers keep
			// being reported.
			for (int more = 0; more < 5 && factory.parseStatus() == ParseStatus.SUCCESS && factory.prevIsFinish(); more++) {
				got.add(handler.getType() + " " + ByteBufferFactory.bytesToString(handler.getBody(), "utf-8"));
				if (factory.hasPrevBytesAndStart() == 0) {
					break;
				}
				handler = new MessagesHandler(ByteBuffer.allocate(0));
				factory.parseByteBufferToString(handler, 0);
			}
		}
		assertEquals(List.of("P2P_RESP a", "P2P_RESP " + big, "P2P_RESP cc", "LOGIN_RESP d"), got);
	}

	@Test
	public void malformedReadsAreReported() throws Exception {
		ByteBufferFactory factory = new ByteBufferFactory();
		// Three bytes are shorter than the five-byte header; 50 is no known type; a P2P frame with
		// id length 0 is rejected.
		read(factory, new byte[] {2, 0, 0});
		assertEquals(ParseStatus.IM_PROTOCOL_ERROR, factory.parseStatus());
		read(factory, new byte[] {50, 0, 0, 0, 0});
		assertEquals(ParseStatus.IM_PROTOCOL_TYPE_ERROR, factory.parseStatus());
		read(factory, new byte[] {11, 0, 0, 0, 0, 0});
		assertEquals(ParseStatus.IM_PROTOCOL_ID_LENGTH_ERROR, factory.parseStatus());
	}

	@Test
	public void twoPacketsInOneReadReachTheMonitorWithTheirOwnTypes() throws Exception {
		RecordingMonitor monitor = new RecordingMonitor();
		AioClient client = new AioClient(monitor);
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			client.connect("127.0.0.1", server.getLocalPort());
			try (Socket socket = server.accept()) {
				ByteArrayOutputStream both = new ByteArrayOutputStream();
				both.write(encode(MessagesType.LOGIN_RESP, "tok", null));
				both.write(encode(MessagesType.P2P_RESP, "{\"id\":\"m1\"}", null));
				// Both frames go out in one write, and each must still reach the monitor under its
				// own type.
				socket.getOutputStream().write(both.toByteArray());
				await(monitor.got, "LOGIN_RESP tok", 1);
				await(monitor.got, "P2P_RESP {\"id\":\"m1\"}", 1);
			}
		} finally {
			client.stop();
		}
	}

	/** One frame of a type without an id, as "type body". */
	private static String frame(Socket socket) throws Exception {
		// DataInputStream reads the length as a big-endian int, the order the encoder uses.
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte type = in.readByte();
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		return type + " " + new String(body, StandardCharsets.UTF_8);
	}

	@Test
	public void bothClientsWriteALargeMessageWholeAndThenTheNext() throws Exception {
		// 1 << 24 gives a body of 16,777,216 characters.
		String big = "x".repeat(1 << 24);
		for (boolean aio : new boolean[] {true, false}) {
			RecordingMonitor monitor = new RecordingMonitor();
			TimClient client = aio ? new AioClient(monitor) : new NioClient(monitor);
			try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				client.connect("127.0.0.1", server.getLocalPort());
				try (Socket socket = server.accept()) {
					socket.setSoTimeout(10000);
					await(monitor.got, "CONNECT_SUCCESS", 1);
					// The logins run on another thread so this thread can drain the socket while
					// the large frame is written.
					new Thread(() -> {
						client.login(big, null, null);
						client.login("tok", null, null);
					}).start();
					// The set allows either order, but each frame must arrive whole, since a
					// length-prefixed read of interleaved bytes would not match.
					assertEquals(Set.of("1 " + big, "1 tok"), Set.of(frame(socket), frame(socket)));
				}
			} finally {
				client.stop();
			}
		}
	}

	@Test
	public void stoppedClientsCloseTheirSocketAndConnectAgain() throws Exception {
		for (boolean aio : new boolean[] {true, false}) {
			RecordingMonitor monitor = new RecordingMonitor();
			TimClient client = aio ? new AioClient(monitor) : new NioClient(monitor);
			try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				// Nothing is sent on the first connection.
				for (int i = 1; i <= 3; i++) {
					// The same client object connects again after each stop.
					client.connect("127.0.0.1", server.getLocalPort());
					try (Socket socket = server.accept()) {
						socket.setSoTimeout(10000);
						await(monitor.got, "CONNECT_SUCCESS", i);
						if (i > 1) {
							client.login("tok" + i, null, null);
							assertEquals("1 tok" + i, frame(socket));
						}
						// For AioClient after a login, its handler's executorService is fetched
						// before stop so its shutdown can be checked afterwards.
						Object sender = aio && i > 1 ? ReflectionHelpers.getField(ReflectionHelpers.getField(client, "handler"), "executorService") : null;
						client.stop();
						// -1 is end of stream: stop closed the client's side of the socket.
						assertEquals(-1, socket.getInputStream().read());
						if (sender != null) {
							assertTrue(((ExecutorService) sender).awaitTermination(5, TimeUnit.SECONDS));
						}
					}
				}
			}
		}
	}

	@Test
	public void aRefusedConnectionIsReportedAsFailed() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The port comes from a server already closed, so the connection is refused.
			port = closed.getLocalPort();
		}
		RecordingMonitor monitor = new RecordingMonitor();
		NioClient client = new NioClient(monitor);
		try {
			client.connect("127.0.0.1", port);
			await(monitor.got, "CONNECT_FAILED java.net.ConnectException", 1);
			// A refused connect must not also be reported as a success.
			assertFalse(monitor.got.contains("CONNECT_SUCCESS null"));
		} finally {
			client.stop();
		}
	}
}
