package com.lanlevio.protocol;

import static com.wolf.bubukj.PageRecorder.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanlevio.aio.AioClient;
import com.lanlevio.RecordingMonitor;
import com.lanlevio.protocol.ByteBufferFactory.ParseStatus;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ProtocolTest {

	private static byte[] encode(MessagesType type, String body, String id) throws Exception {
		MessagesHandler handler = new MessagesHandler(type, body, id);
		handler.readyRead();
		byte[] bytes = new byte[handler.getByteBuffer().remaining()];
		handler.getByteBuffer().get(bytes);
		return bytes;
	}

	/** Parses bytes as one read into a fresh read buffer. */
	private static MessagesHandler read(ByteBufferFactory factory, byte[] bytes) {
		MessagesHandler handler = new MessagesHandler();
		handler.resetByteBuffer().put(bytes);
		factory.parseByteBufferToString(handler, bytes.length);
		return handler;
	}

	@Test
	public void requestTypesButLoginCarryTheirIdAfterTheBody() throws Exception {
		assertArrayEquals(new byte[] {11, 0, 0, 0, 2, 4, 'h', 'i', '1', '0', '0', '2'}, encode(MessagesType.P2P, "hi", "1002"));
		assertArrayEquals(new byte[] {1, 0, 0, 0, 3, 't', 'o', 'k'}, encode(MessagesType.LOGIN, "tok", null));
		assertArrayEquals(new byte[] {12, 0, 0, 0, 2, 'h', 'i'}, encode(MessagesType.P2P_RESP, "hi", "1002"));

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
		assertEquals(7, factory.hasPrevBytesAndStart());
		MessagesHandler second = new MessagesHandler(ByteBuffer.allocate(0));
		assertEquals("{}", factory.parseByteBufferToString(second, 0));
		assertEquals(MessagesType.SEND_SUCCESS, second.getType());
		assertEquals(0, factory.hasPrevBytesAndStart());
	}

	@Test
	public void malformedReadsAreReported() throws Exception {
		ByteBufferFactory factory = new ByteBufferFactory();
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
				socket.getOutputStream().write(both.toByteArray());
				await(monitor.got, "LOGIN_RESP tok", 1);
				await(monitor.got, "P2P_RESP {\"id\":\"m1\"}", 1);
			}
		} finally {
			client.stop();
		}
	}
}
