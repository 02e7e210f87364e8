/*
 * Drives SqlPlugin's page-facing calls and MsgModelService on an emptied database under
 * Robolectric, reading each reply through PageRecorder. It checks the single-row token store, the
 * contact list, paged chat history, content updates, deletion by contact or by message, and which
 * message types save keeps.
 */
package com.galdeno;

import static com.wolf.bubukj.PageRecorder.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.galdeno.entity.MsgModel;
import com.galdeno.h5plugin.SqlPlugin;
import com.galdeno.service.impl.MsgModelService;
import com.wolf.bubukj.PageRecorder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SqlPluginTest {
	private final PageRecorder page = new PageRecorder();
	private SQLiteDatabase db;
	private SqlPlugin plugin;
	private MsgModelService messages;

	/**
	 * The plugin and service are built after the store is emptied, since each mapper takes the
	 * database when it is created.
	 */
	@Before
	public void setUp() {
		db = PageRecorder.emptyStore();
		plugin = new SqlPlugin();
		messages = new MsgModelService();
	}

	private void store(String msgId, int imType, String userId, int type, int isRead, int isOk, String time) {
		messages.save(new MsgModel(msgId, imType, "text " + msgId, userId, null, type, isRead, isOk, time));
	}

	/**
	 * Looks a message up by id alone; the tests rely on a null result once the row is gone.
	 */
	private MsgModel row(String msgId) {
		return messages.queryModelById(new MsgModel(msgId, null));
	}

	@Test
	public void tokenIsSavedReadAndDeleted() throws Exception {
		// Arguments are user id then token; with no argument getToken returns the stored pair,
		// with a user id only when it matches, and an empty object otherwise.
		plugin.saveToken(page, args("u1", "t1"));
		assertEquals("{\"result\":\"success\"}", page.reply());
		plugin.getToken(page, args());
		assertEquals("t1", new JSONObject(page.reply()).getString("token"));
		assertEquals("u1", new JSONObject(page.reply()).getString("userId"));
		plugin.getToken(page, args("u1"));
		assertEquals("t1", new JSONObject(page.reply()).getString("token"));
		plugin.getToken(page, args("u2"));
		assertEquals("{}", page.reply());

		plugin.delToken(page, args());
		assertEquals("success", page.reply());
		plugin.getToken(page, args());
		assertEquals("{}", page.reply());
	}

	@Test
	public void saveTokenKeepsOneRow() throws Exception {
		plugin.saveToken(page, args("u1", "t1"));
		plugin.saveToken(page, args("u1", "t2"));
		plugin.saveToken(page, args("u2", "t3"));
		// Saving for u1 twice and then for u2 leaves one row: the last save wins and u1 is no
		// longer found.
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "tokeninfo"));
		plugin.getToken(page, args());
		assertEquals("t3", new JSONObject(page.reply()).getString("token"));
		plugin.getToken(page, args("u1"));
		assertEquals("{}", page.reply());
	}

	@Test
	public void contactListHasLatestMessagePerContactWithUserInfoAndUnreadCount() throws Exception {
		plugin.saveToken(page, args("me", "t"));
		plugin.saveUserInfo(page, args("a", "Ann", "a.png"));
		assertEquals("{}", page.reply());
		// Contact a has received messages at 100 and 300, both unread, and a sent one at 200;
		// contact b has one read received message.
		store("a1", 0, "a", 1, 0, 0, "100");
		store("a2", 0, "a", 1, 0, 0, "300");
		store("a3", 0, "a", 0, 0, 0, "200");
		store("b1", 0, "b", 1, 1, 0, "150");

		// One entry per contact holding its newest message by time (a2 at 300 beats a3 at 200),
		// with count 2 for a, its unread received messages; a3 is sent, so it is not counted. b
		// has no user info, so realName is absent.
		plugin.getMsgModelList(page, args("me"));
		JSONArray list = new JSONArray(page.reply());
		assertEquals(2, list.length());
		JSONObject a = list.getJSONObject(0).getString("userId").equals("a") ? list.getJSONObject(0) : list.getJSONObject(1);
		JSONObject b = a == list.getJSONObject(0) ? list.getJSONObject(1) : list.getJSONObject(0);
		assertEquals("a2", a.getString("msgId"));
		assertEquals("Ann", a.getString("realName"));
		assertEquals("a.png", a.getString("headImg"));
		assertEquals(2, a.getInt("count"));
		assertEquals("me", a.getString("myUserId"));
		assertEquals("b1", b.getString("msgId"));
		assertEquals(0, b.getInt("count"));
		assertFalse(b.has("realName"));

		// The rows were stored with myUserId null yet list under "me", the user of the stored
		// token; an unknown owner gets an empty list and no argument lists every contact.
		plugin.getMsgModelList(page, args("someone else"));
		assertEquals("[]", page.reply());
		plugin.getMsgModelList(page, args());
		assertEquals(2, new JSONArray(page.reply()).length());

		// Another owner's newer message from the same contact hides it from neither owner.
		plugin.saveToken(page, args("other", "t"));
		store("a9", 0, "a", 1, 0, 0, "900");
		plugin.getMsgModelList(page, args("me"));
		assertEquals(2, new JSONArray(page.reply()).length());
	}

	@Test
	public void chatRecordPagesNewestFirstWithTotalAndImTypeFilter() throws Exception {
		// m1 to m5 get times 101 to 105 and imType i % 2, so m1, m3 and m5 have imType 1.
		for (int i = 1; i <= 5; i++) {
			store("m" + i, i % 2, "a", 0, 0, 0, String.valueOf(100 + i));
		}
		store("x", 1, "b", 0, 0, 0, "999");

		// Arguments are page number, page size, contact and an optional imType. Page 1 of size 2
		// holds the two newest; page 3 starts at row (3-1)*2 = 4, which leaves only m1 of five.
		plugin.getChatRecord(page, args("1", "2", "a"));
		JSONObject first = new JSONObject(page.reply());
		assertEquals(5, first.getInt("totalCount"));
		assertEquals("m5", first.getJSONArray("result").getJSONObject(0).getString("msgId"));
		assertEquals("m4", first.getJSONArray("result").getJSONObject(1).getString("msgId"));
		plugin.getChatRecord(page, args("3", "2", "a"));
		JSONArray last = new JSONObject(page.reply()).getJSONArray("result");
		assertEquals(1, last.length());
		assertEquals("m1", last.getJSONObject(0).getString("msgId"));

		plugin.getChatRecord(page, args("1", "10", "a", 1));
		JSONObject odd = new JSONObject(page.reply());
		assertEquals(3, odd.getInt("totalCount"));
		assertEquals("m5", odd.getJSONArray("result").getJSONObject(0).getString("msgId"));
		assertEquals("m1", odd.getJSONArray("result").getJSONObject(2).getString("msgId"));

		plugin.getChatRecord(page, args("1", "10"));
		assertEquals(6, new JSONObject(page.reply()).getInt("totalCount"));
	}

	@Test
	public void updateStatusSetsContentAndLeavesReadAndSentAlone() throws Exception {
		store("m1", 0, "a", 1, 1, 0, "100");
		plugin.updateStatus(page, args("m1", "new text"));
		assertEquals("ok", page.reply());
		MsgModel m1 = row("m1");
		assertEquals("new text", m1.getContent());
		assertEquals(1, m1.getIsRead());
		assertEquals(0, m1.getIsOk());

		MsgModel failed = new MsgModel("m1", null);
		// A model holding only an id and defaults (content null, isRead 0, isOk 1) gives update
		// nothing to set, and it returns -1; isOk 2 is then written.
		assertEquals(-1, messages.update(failed));
		failed.setIsOk(2);
		messages.update(failed);
		assertEquals(2, row("m1").getIsOk());
	}

	@Test
	public void deleteRecordByContactAndByMessage() throws Exception {
		store("a1", 0, "a", 1, 0, 0, "100");
		store("a2", 0, "a", 1, 0, 0, "101");
		store("b1", 0, "b", 1, 0, 0, "102");
		store("b2", 0, "b", 1, 0, 0, "103");

		// The second argument picks the mode: 0 deletes every message of the contact id, 1 the
		// single message id, and 2 deletes nothing and replies an empty object.
		plugin.deleteRecord(page, args("a", "0"));
		assertEquals("{\"result\":\"success\"}", page.reply());
		assertNull(row("a1"));
		assertNull(row("a2"));
		plugin.deleteRecord(page, args("b1", "1"));
		assertNull(row("b1"));
		assertEquals("b2", row("b2").getMsgId());
		plugin.deleteRecord(page, args("b2", "2"));
		assertEquals("{}", page.reply());
		assertEquals("b2", row("b2").getMsgId());
	}

	@Test
	public void saveDropsTheUnstoredImTypesAndFillsIdAndTime() {
		// Each of these imTypes is dropped by save, while 11 among them is kept.
		for (int imType : new int[] {7, 8, 9, 10, 12, 13, 14}) {
			store("d" + imType, imType, "a", 1, 0, 0, "100");
			assertNull(row("d" + imType));
		}
		store("k11", 11, "a", 1, 0, 0, "100");
		assertEquals(11, row("k11").getImType());

		// With no id and no time, save fills a 36-character id, the length of a UUID's text form,
		// and a ten-character time.
		messages.save(new MsgModel(0, "no id", "a", null, null));
		MsgModel kept = messages.queryModelList(new MsgModel()).stream()
				.filter(m -> "no id".equals(m.getContent())).findFirst().get();
		assertEquals(36, kept.getMsgId().length());
		assertEquals(10, kept.getTime().length());
	}
}
