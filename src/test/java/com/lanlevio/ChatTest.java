/*
 * Runs the app's chat end to end under Robolectric against local chat and backend servers: login,
 * token storage, restart, reconnecting after a server drop, sent, received and offline messages
 * with read receipts, and the NIO path below Android 8. Page pushes are caught by PageRecorder in
 * the web view's place, and messages are checked in the database.
 */
package com.lanlevio;

import static com.wolf.bubukj.PageRecorder.args;
import static com.wolf.bubukj.PageRecorder.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.galdeno.entity.MsgModel;
import com.galdeno.h5plugin.SqlPlugin;
import com.lanlevio.nio.NioClient;
import com.lanlevio.protocol.MessagesType;
import com.melritor.h5plugin.ImUtils;
import com.utils.Const;
import com.wolf.bubukj.PageRecorder;
import com.wolf.bubukj.SDK_WebApp;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import servers.BackendServer;
import servers.TimServer;

/** The app side is user 1001 through ImUtils and TimService; the peer is user 1002 on a NioClient. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private final PageRecorder page = new PageRecorder();
	private final ImUtils imUtils = new ImUtils();
	private TimServer chat;
	private BackendServer backend;
	private SqlPlugin store;
	private Peer peer;

	@Before
	public void setUp() throws Exception {
		// The chat server accepts user 1001 with token t1 and 1002 with t2.
		chat = new TimServer(Const.PORT, Map.of("1001", "t1", "1002", "t2"));
		backend = new BackendServer(URI.create(Const.SERVER).getPort());
		// Building the Activity opens the database; it is then emptied and the recorder takes the
		// web view's place, so every push in the test lands in page.
		Robolectric.buildActivity(SDK_WebApp.class).setup();
		PageRecorder.emptyStore();
		SDK_WebApp.webView = page;
		// A new app: the chat service is built anew on the new database.
		ReflectionHelpers.setStaticField(TimService.class, "timService", null);
		store = new SqlPlugin();
	}

	@After
	public void tearDown() throws Exception {
		TimService.build().close();
		if (peer != null) {
			peer.client.stop();
		}
		chat.close();
		backend.close();
	}

	private String login() throws Exception {
		imUtils.login(page, args("1001", "t1"));
		String js = page.await("javascript:login(");
		// The script has the form javascript:login("token"); cutting the prefix and the last two
		// characters, the quote and the parenthesis, leaves the token.
		return js.substring("javascript:login(\"".length(), js.length() - 2);
	}

	private static MsgModel row(String msgId) {
		// Reads through the service's own message store, on the database this test emptied.
		return TimService.build().getMsgModelService().queryModelById(new MsgModel(msgId, null));
	}

	private static void eventually(Callable<Boolean> check) throws Exception {
		// The check is asserted after the wait, so a condition still false when the wait ends
		// fails the test.
		PageRecorder.waitUntil(check);
		assertTrue(check.call());
	}

	private String sendToPeer(String text) throws Exception {
		// Arguments are text, receiver and imType; the peer must see a P2P_RESP whose JSON body
		// names 1001 as sender, and its id is returned.
		imUtils.p2pMsg(page, args(text, "1002", "0"));
		JSONObject body = new JSONObject(await(peer.got, "P2P_RESP " + "{", 1).substring("P2P_RESP ".length()));
		assertEquals(text, body.getString("text"));
		assertEquals("1001", body.getString("fromUserid"));
		return body.getString("id");
	}

	@Test
	public void loginStartsTheSessionAndKeepsTheNewToken() throws Exception {
		String token = login();
		await(backend.log, "login of user 1001, session started", 1);
		// The server hands out a new token at login, and that token must end up stored.
		assertNotEquals("t1", token);
		eventually(() -> {
			store.getToken(page, args());
			return page.reply().contains(token);
		});
	}

	@Test
	public void restartClosesTheConnectionAndLoginAgainUsesTheStoredToken() throws Exception {
		login();
		imUtils.restartClient(page, args());
		assertEquals("success", page.reply());
		await(chat.log, "connection of 1001 closed", 1);
		// With no arguments login uses the stored token, so the server logs a second login and the
		// page gets a second login script.
		imUtils.login(page, args());
		await(chat.log, "login of 1001", 2);
		await(page.scripts, "javascript:login(", 2);
	}

	@Test
	public void afterTheServerDropsTheConnectionTheNextMessageConnectsAgain() throws Exception {
		String token = login();
		chat.close();
		// The server comes back on the same port with the token it handed out.
		chat = new TimServer(Const.PORT, Map.of("1001", token, "1002", "t2"));
		// The client must notice the drop before the next message, which goes to 1001 itself and
		// has to connect again to reach the server.
		eventually(() -> !(Boolean) ReflectionHelpers.getField(TimService.build(), "isConnect"));
		imUtils.p2pMsg(page, args("after the drop", "1001", "0"));
		await(chat.log, "message from 1001 to 1001", 1);
		assertTrue(page.await("getStr(").contains("\"content\":\"after the drop\""));
	}

	@Test
	public void messageToAnOnlineUserReachesItAndIsMarkedSent() throws Exception {
		peer = new Peer();
		login();
		String msgId = sendToPeer("hi");
		page.await("getStr({\"msgId\":\"" + msgId);
		MsgModel sent = row(msgId);
		// type 0 marks it as sent by this user, and isOk 0 as sent.
		assertEquals(0, sent.getType());
		assertEquals(0, sent.getIsOk());
		assertEquals("1002", sent.getUserId());
	}

	@Test
	public void incomingMessageIsStoredUnreadAndReadReceiptsGoBothWays() throws Exception {
		peer = new Peer();
		login();
		peer.client.sendMsg(MessagesType.P2P,
				"{\"id\":\"m-in\",\"fromUserid\":\"1002\",\"text\":\"hello\",\"imType\":0,\"time\":1700000000000}", "1001",
				null, null);
		page.await("getStr({\"msgId\":\"m-in\"");
		MsgModel incoming = row("m-in");
		// Stored as received (type 1) and unread (isRead 0), with the sender as userId.
		assertEquals(1, incoming.getType());
		assertEquals(0, incoming.getIsRead());
		assertEquals("hello", incoming.getContent());
		assertEquals("1002", incoming.getUserId());

		// Opening the chat with 1002 sends the peer a read receipt for m-in and marks it read
		// locally.
		store.getChatRecord(page, args("1", "10", "1002"));
		await(peer.got, "P2P_READ_RESP m-in", 1);
		eventually(() -> row("m-in").getIsRead() == 1);

		String msgId = sendToPeer("hi");
		// The peer's receipt for our message sets isRead 1 and pushes the updated message to the
		// page.
		peer.client.sendMsg(MessagesType.P2P_READ, msgId, "1001", null, null);
		eventually(() -> row(msgId).getIsRead() == 1);
		await(page.scripts, "getStr({\"msgId\":\"" + msgId + "\",\"imType\":-1,\"type\":0,\"isRead\":1", 1);
	}

	@Test
	public void messageToAnOfflineUserIsReportedLikeASentOne() throws Exception {
		login();
		imUtils.p2pMsg(page, args("anyone?", "1003", "0"));
		// The server reports 1003 offline, yet the message is pushed and stored with isOk 0 like a
		// delivered one.
		await(chat.log, "message from 1001 to 1003: offline", 1);
		String js = page.await("getStr(");
		String msgId = new JSONObject(js.substring("javascript:getStr(".length(), js.length() - 1)).getString("msgId");
		assertEquals("anyone?", row(msgId).getContent());
		assertEquals(0, row(msgId).getIsOk());
	}

	@Test
	public void chatRunsOverNioClientBelowAndroid8() throws Exception {
		peer = new Peer();
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is static, so finally restores it for later tests; AsynchronousSocketChannel
		// exists only from API 26.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
		try {
			login();
			assertTrue(ReflectionHelpers.getField(TimService.build(), "client") instanceof NioClient);
			String msgId = sendToPeer("over nio");
			page.await("getStr({\"msgId\":\"" + msgId);
			assertEquals(0, row(msgId).getIsOk());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void withoutAStoredTokenNothingGoesOutUntilTheUserLogsIn() throws Exception {
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
		try {
			imUtils.login(page, args());
			// With no stored token, login sends nothing and this message is not stored, as the
			// empty contact list shows.
			imUtils.p2pMsg(page, args("too early", "1002", "0"));
			store.getMsgModelList(page, args());
			assertEquals("[]", page.reply());
			// Connected without a token: no login, and the connection still reads the login below.
			TimService.build().login("1001", "t1");
			eventually(() -> (Boolean) ReflectionHelpers.getField(TimService.build(), "isConnect"));
			TimService.build().send(MessagesType.P2P, "1001",
					"{\"id\":\"parked\",\"fromUserid\":\"1001\",\"text\":\"parked\",\"imType\":0,\"time\":1}");
			// The parked message reaches the server only after this login.
			login();
			await(chat.log, "message from 1001 to 1001", 1);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	/** The other user's app side, logged in as 1002. */
	private static class Peer extends RecordingMonitor {
		final NioClient client = new NioClient(this);

		Peer() throws Exception {
			// Connects, waits for the connection, then logs in with token t2 and waits for the
			// answer, so a built Peer is ready to receive.
			client.connect(Const.IP, Const.PORT);
			await(got, "CONNECT_SUCCESS", 1);
			client.login("t2", null, null);
			await(got, "LOGIN_RESP", 1);
		}
	}
}
