/*
 * Tests the shared channel registry on real loopback sockets: channels kept per user, lookups by
 * user, channel id and socket, sends to all or to one user, removal, the idle timeout and closing
 * everything.
 */
package com.lanlevio.aio.context;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanlevio.RecordingMonitor;
import com.lanlevio.aio.handler.WriteCompletionHandler;
import com.lanlevio.protocol.MessagesHandler;
import com.lanlevio.protocol.MessagesType;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SocketChannelContextTest {
	private final SocketChannelContext context = SocketChannelContext.getSocketChannelContext();
	private AsynchronousServerSocketChannel server;
	/** The far ends of the channels made by channel(). */
	private final List<AsynchronousSocketChannel> far = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// The context is a shared singleton, so it is emptied before and after each test.
		context.wolfClose();
		server = AsynchronousServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
	}

	@After
	public void tearDown() throws Exception {
		context.wolfClose();
		server.close();
	}

	private ServerChannelModel channel(String id) throws Exception {
		AsynchronousSocketChannel channel = AsynchronousSocketChannel.open();
		channel.connect(server.getLocalAddress()).get();
		// Far ends are kept so bytes sent on a channel can be read back.
		far.add(server.accept().get());
		return new ServerChannelModel(id, channel, new WriteCompletionHandler(id, channel, new RecordingMonitor()));
	}

	@Test
	public void channelsAreKeptPerUserFoundSentToAndRemoved() throws Exception {
		ServerChannelModel a1 = channel("a1");
		ServerChannelModel a2 = channel("a2");
		ServerChannelModel b1 = channel("b1");
		context.put("a", a1);
		context.put("a", a2);
		context.put("b", b1);
		assertEquals(2, context.get("a").size());
		assertSame(a2, context.get("a", "a2"));
		assertEquals("b", context.getIdByChannel(b1.getSocketChannel()));
		assertEquals("a2", context.getChannelIdByChannel(a2.getSocketChannel()));
		// connectCount counts users, not channels: three channels under two users give 2.
		assertEquals(2, context.connectCount());
		assertTrue(context.sendMsg("hi", MessagesType.P2P_RESP));

		assertTrue(context.sendMsg("b", new MessagesHandler(MessagesType.P2P_RESP, "hi", null)));
		ByteBuffer got = ByteBuffer.allocate(7);
		// Index 2 is b1's far end, the third channel made.
		far.get(2).read(got).get(5, TimeUnit.SECONDS);
		// A P2P_RESP frame: type 12, body length 2 as four big-endian bytes, then the body, with
		// no id.
		assertArrayEquals(new byte[] {12, 0, 0, 0, 2, 'h', 'i'}, got.array());
		// A user with no channels makes the send return false.
		assertFalse(context.sendMsg("nobody", new MessagesHandler(MessagesType.P2P_RESP, "hi", null)));

		context.remove(a1.getSocketChannel());
		assertEquals(1, context.get("a").size());
		context.remove("a2");
		// Removing a user's last channel drops the user too, leaving one user.
		assertNull(context.get("a"));
		assertEquals(1, context.connectCount());
	}

	@Test
	public void idleChannelsAreClosedAndCloseAllEmptiesTheRegistry() throws Exception {
		ServerChannelModel idle = channel("idle");
		ServerChannelModel used = channel("used");
		// One millisecond past FREE_TIME, so only this channel counts as idle.
		idle.setUseTime(System.currentTimeMillis() - SocketChannelContext.FREE_TIME - 1);
		context.put("a", idle);
		context.put("a", used);
		context.closeFreeTimeout();
		assertFalse(idle.getSocketChannel().isOpen());
		assertSame(used, context.get("a", "used"));
		assertNull(context.get("a", "idle"));

		// Closing all shuts the remaining socket and leaves no users.
		context.wolfClose();
		assertFalse(used.getSocketChannel().isOpen());
		assertEquals(0, context.connectCount());
	}
}
