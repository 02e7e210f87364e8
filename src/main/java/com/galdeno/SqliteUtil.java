package com.galdeno;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the app's SQLite database. open must run before any mapper is built, since each mapper
 * takes the database when it is created.
 */
public class SqliteUtil {
	private static SQLiteDatabase db;

	/**
	 * Opens the database, creating the file and its tables on first use.
	 */
	public static synchronized SQLiteDatabase open(Context context) {
		if (db == null || !db.isOpen()) {
			db = context.openOrCreateDatabase("im.db", Context.MODE_PRIVATE, null);
			db.execSQL("create table if not exists msgmodel (msgId text, imType integer, content text, type integer,"
					+ " userId text, isRead integer, isOk integer, time integer, myUserId text)");
			db.execSQL("create table if not exists tokeninfo (userId text, token text)");
			db.execSQL("create table if not exists userinfo (userId text, realName text, headImg text)");
		}
		return db;
	}

	public static SQLiteDatabase getDb() {
		return db;
	}
}
