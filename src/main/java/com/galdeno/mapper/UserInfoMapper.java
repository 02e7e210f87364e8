/*
 * Stores contact profiles (userId, real name, head image) in the userinfo SQLite table;
 * MsgModelMapper looks them up here to fill each message it returns.
 */
package com.galdeno.mapper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galdeno.SqliteUtil;
import com.galdeno.entity.UserInfo;

public class UserInfoMapper extends BaseMapper<UserInfo>{
	private String tableName = "userinfo";
	private SQLiteDatabase db = SqliteUtil.getDb();
	private String idSql = "select * from " + tableName + " where userId = ?";

	@Override
	public long save(UserInfo entity) {
		ContentValues cv = new ContentValues();
		cv.put("userId", entity.getUserId());
		cv.put("realName", entity.getRealName());
		cv.put("headImg", entity.getHeadImg());
		return db.insert(tableName, null, cv);
	}
	
	@Override
	public UserInfo queryModelById(UserInfo entity) {
		String userId = entity.getUserId();
		 
		Cursor c = db.rawQuery(idSql, new String[]{userId});
		UserInfo info = null;
		// Only the first matching row is read, since save inserts without replacing an existing
		// userId; no match returns null.
		if(c.moveToFirst())
		{
			String realName = c.getString(c.getColumnIndex("realName"));
			String headImg = c.getString(c.getColumnIndex("headImg"));
			info = new UserInfo(userId, realName, headImg);
		}
		c.close();
		return info;
	}

}
