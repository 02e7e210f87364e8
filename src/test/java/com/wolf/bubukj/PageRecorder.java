package com.wolf.bubukj;

import android.database.sqlite.SQLiteDatabase;

import com.galdeno.SqliteUtil;

import io.dcloud.common.DHInterface.IWebview;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;

/** A page for tests: keeps every script it gets. */
public class PageRecorder implements IWebview {
	public final List<String> scripts = new CopyOnWriteArrayList<>();

	@Override
	public void evalJS(String js) {
		scripts.add(js);
	}

	/** A page call's arguments: [callbackId, JSON text of values]. */
	public static JSONArray args(Object... values) throws Exception {
		return new JSONArray().put("cb").put(new JSONArray(values).toString());
	}

	/** The message of the last callback the page got. */
	public String reply() throws Exception {
		String js = scripts.get(scripts.size() - 1);
		JSONArray call = new JSONArray("[" + js.substring("javascript:callback(".length(), js.length() - 1) + "]");
		return call.isNull(2) ? null : call.getString(2);
	}

	/** Waits up to ten seconds for a script that contains part, and returns it. */
	public String await(String part) throws InterruptedException {
		return await(scripts, part, 1);
	}

	/** Waits up to ten seconds for the count-th line that contains part, and returns it. */
	public static String await(List<String> lines, String part, int count) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			int seen = 0;
			for (String line : lines) {
				if (line.contains(part) && ++seen == count) {
					return line;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + count + " lines with " + part + ": " + lines);
	}

	/** Waits up to ten seconds until done gives true. */
	public static void waitUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
		}
	}

	/** Opens the app's database with its tables empty. */
	public static SQLiteDatabase emptyStore() {
		SQLiteDatabase db = SqliteUtil.open(RuntimeEnvironment.getApplication());
		for (String table : new String[] {"msgmodel", "tokeninfo", "userinfo"}) {
			db.delete(table, null, null);
		}
		return db;
	}
}
