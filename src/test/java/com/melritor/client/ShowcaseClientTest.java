/*
 * Runs the app's chat client against a ShowcaseServer on loopback, with a second user as a raw
 * socket peer. The checks cover offline messages kept until login, token refresh, pushes to the
 * page and sending before login. Each test starts from empty tables and a recorder in the app's
 * page slot. The recorder's scripts, the server log and the database are polled with the
 * PageRecorder waits.
 */
package com.melritor.client;

import static com.wolf.bubukj.PageRecorder.await;
import static com.wolf.bubukj.PageRecorder.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galdeno.entity.MsgModel;
import com.galdeno.entity.TokenInfo;
import com.galdeno.service.impl.MsgModelService;
import com.galdeno.service.impl.TokenInfoService;
import com.melritor.common.ShowcasePacket;
import com.wolf.bubukj.PageRecorder;
import com.wolf.bubukj.SDK_WebApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import servers.ShowcaseServer;

/** The app side is user 2001 through ShowcaseClientStarter; the peer is user 2002 on a plain socket. */
@RunWith(RobolectricTestRunner.class)
public class ShowcaseClientTest {
	private final PageRecorder page = new PageRecorder();
	private int port;
	private ShowcaseServer server;
	private Socket peer;

	@Before
	public void setUp() throws Exception {
		// Clearing the msgmodel, tokeninfo and userinfo tables makes messages().get(0) the message
		// this test produced.
		PageRecorder.emptyStore();
		// The recorder takes SDK_WebApp's page slot; the tests then await the scripts pushed to
		// it.
		SDK_WebApp.webView = page;
		// The port is read from the starter's private static field, so the server listens exactly
		// where the client will connect.
		port = ReflectionHelpers.getStaticField(ShowcaseClientStarter.class, "serverPort");
		server = new ShowcaseServer(port, Map.of("2001", "s1", "2002", "s2"));
		// This seeds 2001 with the token the server holds for it, "s1"; the login test later waits
		// for it to change.
		new TokenInfoService().save(new TokenInfo("2001", "s1"));
	}

	@After
	public void tearDown() throws Exception {
		// The client is stopped before the server closes, so the next test starts with no handle
		// and a free port.
		ShowcaseClientStarter.stop();
		server.close();
	}

	private static byte[] frame(int type, String body) {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// A frame is a type byte, the body length as a 4-byte big-endian int (ByteBuffer's default
		// order) and the UTF-8 body. For example, the body "ab" gives 7 bytes: type, 0,0,0,2, 'a',
		// 'b'.
		return ByteBuffer.allocate(5 + bytes.length).put((byte) type).putInt(bytes.length).put(bytes).array();
	}

	/** Logs the peer in as 2002, then sends it text for toUserid. */
	private void peerSends(String toUserid, String text) throws Exception {
		// The peer connects and logs in only once per test; later calls reuse the same socket.
		if (peer == null) {
			peer = new Socket(InetAddress.getLoopbackAddress(), port);
			peer.getOutputStream().write(frame(1, "{\"loginname\":\"2002\",\"password\":\"s2\"}"));
			// Waiting for the server's login line makes the type 5 message frame arrive after 2002
			// is logged in.
			await(server.log, "login of 2002", 1);
		}
		peer.getOutputStream().write(frame(5, new JSONObject().put("toUserid", toUserid).put("text", text)
				.put("imType", 3).put("time", 1700000000000L).toString()));
	}

	private static List<MsgModel> messages() {
		return new MsgModelService().queryModelList(new MsgModel());
	}

	@Test
	public void loginStoresOfflineMessagesRefreshesTheTokenAndTellsThePage() throws Exception {
		// 2001 is not connected yet, so the server must keep this message until 2001 logs in.
		peerSends("2001", "while away");
		await(server.log, "message from 2002 to 2001 kept", 1);

		ShowcaseClientStarter.startClient("127.0.0.1");
		ShowcaseClientStarter.reconnect();
		// The login script's argument is cut out by removing the "javascript:login(" prefix and
		// the trailing ")", which leaves the JSON text.
		JSONObject login = new JSONObject(page.await("javascript:login(").substring("javascript:login(".length()).replaceAll("\\)$", ""));
		await(server.log, "login of 2001, 1 kept messages", 1);
		// waitUntil returns silently after ten seconds, so a timeout shows up as a failure of the
		// assertions that follow.
		waitUntil(() -> !messages().isEmpty());
		MsgModel kept = messages().get(0);
		assertEquals("while away", kept.getContent());
		assertEquals("2002", kept.getUserId());
		assertEquals(1, kept.getType());
		assertEquals(0, kept.getIsRead());
		assertEquals(3, kept.getImType());
		// The expected time is the sent value formatted to whole seconds in the default zone and
		// parsed back to milliseconds, then compared as a string.
		assertEquals(String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(1700000000000L)).getTime()), kept.getTime());
		// Once the stored token is no longer "s1", it must equal the token the page was given in
		// the login script.
		waitUntil(() -> !new TokenInfoService().getTokenInfo().getToken().equals("s1"));
		assertEquals(login.getString("token"), new TokenInfoService().getTokenInfo().getToken());

		ShowcaseClientStarter.stop();
		assertNull(ShowcaseClientStarter.clientHandle);
		await(server.log, "connection of 2001 closed", 1);
	}

	@Test
	public void incomingMessageIsStoredAndPushed() throws Exception {
		ShowcaseClientStarter.initHandle("127.0.0.1", port);
		ShowcaseClientStarter.reconnect();
		page.await("javascript:login(");
		peerSends("2001", "hello");
		String js = page.await("javascript:getStr(");
		// The JSON pushed to the page sits between "javascript:getStr(" and the final ")"; its
		// msgId must match the stored row.
		JSONObject pushed = new JSONObject(js.substring("javascript:getStr(".length(), js.length() - 1));
		MsgModel stored = messages().get(0);
		assertEquals(pushed.getString("msgId"), stored.getMsgId());
		assertEquals("hello", stored.getContent());
		assertEquals("2002", stored.getUserId());
		assertEquals(1, stored.getType());
		// A frame longer than one read's 1024 bytes
		String longText = "x".repeat(3000);
		peerSends("2001", longText);
		// This passes only if the whole 3000-character text reaches the page inside one script.
		page.await(longText);
	}

	@Test
	public void sendMsgLogsInFirstWhenNotLoggedIn() throws Exception {
		// Sending to 2003 only serves to log the peer in, so that it can receive 2001's message
		// later.
		peerSends("2003", "make the peer log in");
		ShowcaseClientStarter.initHandle("127.0.0.1", port);
		ShowcasePacket packet = new ShowcasePacket((byte) 5, "{\"toUserid\":\"2002\",\"text\":\"hi\"}".getBytes(StandardCharsets.UTF_8));
		// connected, not logged in
		waitUntil(() -> ReflectionHelpers.getField(ShowcaseClientStarter.clientHandle, "currentLongState") != null);
		ShowcaseClientStarter.sendMsg(packet);
		page.await("javascript:login(");
		// The page hears of the login before the client counts itself logged in.
		waitUntil(() -> Boolean.TRUE.equals(ReflectionHelpers.getField(ShowcaseClientStarter.clientHandle, "currentLongState")));
		ShowcaseClientStarter.sendMsg(packet);
		await(server.log, "message from 2001 to 2002", 1);
		// The first frame on the peer's stream is type 2, and its body is skipped. The next frame
		// must be type 6 and carry 2001's message.
		DataInputStream in = new DataInputStream(peer.getInputStream());
		assertEquals(2, in.readByte());
		in.readFully(new byte[in.readInt()]);
		assertEquals(6, in.readByte());
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		JSONObject got = new JSONObject(new String(body, StandardCharsets.UTF_8));
		assertEquals("hi", got.getString("text"));
		assertEquals("2001", got.getString("fromUserid"));
		assertTrue(got.has("id"));
	}
}
