/*
 * Stores login tokens in the tokeninfo SQLite table: save inserts a row, update rewrites the token
 * for a userId, and queryModelById returns the first row for a userId or null.
 */
package com.galdeno.mapper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galdeno.SqliteUtil;
import com.galdeno.entity.Page;
import com.galdeno.entity.TokenInfo;

import java.util.ArrayList;
import java.util.List;

public class TokenInfoMapper extends BaseMapper<TokenInfo>{
	private String tableName = "tokeninfo";
	private SQLiteDatabase db = SqliteUtil.getDb();
	private String idSql = "select * from " + tableName + " where userId = ?";
	private String cleanTabelSql = "delete from " + tableName;
	
	/**
	 * Inserts without checking for an existing userId, so repeated saves leave several rows.
	 */
	@Override
	public long save(TokenInfo entity) {
		ContentValues cv = new ContentValues();
		cv.put("userId", entity.getUserId());
		cv.put("token", entity.getToken());
		return db.insert(tableName, null, cv);
	}
	
	@Override
	public TokenInfo queryModelById(TokenInfo entity) {
		String userId = entity.getUserId();
		 
		Cursor c = db.rawQuery(idSql, new String[]{userId});
		TokenInfo info = null;
		if(c.moveToFirst())
		{
			String token = c.getString(c.getColumnIndex("token"));
			info = new TokenInfo(userId, token);
		}
		c.close();
		return info;
	}

	/**
	 * The entity is ignored: every row is removed and the removed count returned; cleanTable
	 * empties the table the same way but returns nothing.
	 */
	@Override
	public int delete(TokenInfo entity){
		return db.delete(tableName, null, null);
	}

	@Override
	public int update(TokenInfo entity){
		String userId = entity.getUserId();
		String token = entity.getToken();
		ContentValues cv = new ContentValues();
		cv.put("token", token);
		String whereClause = "userId=?";
		String[] whereArgs = {userId};
		return db.update(tableName, cv, whereClause, whereArgs);
	}

	/**
	 * Both arguments are ignored and all rows are returned; MsgModelMapper.save uses the userId
	 * only when this list has exactly one entry.
	 */
	@Override
	public List<TokenInfo> queryModelList(TokenInfo entity,Page page){
		Cursor c = db.query(tableName, null, null, null, null, null, null);
		List<TokenInfo> tokenInfos = new ArrayList<TokenInfo>();
		while(c.moveToNext()){
			String userId = c.getString(c.getColumnIndex("userId"));
			String token = c.getString(c.getColumnIndex("token"));
			tokenInfos.add(new TokenInfo(userId, token));
		}
		c.close();
		return tokenInfos;
	}
	
	@Override
	public void cleanTable(){
		db.execSQL(cleanTabelSql);
	}
}
