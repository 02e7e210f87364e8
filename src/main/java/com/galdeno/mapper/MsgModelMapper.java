/*
 * Reads and writes the msgmodel SQLite table of chat messages. save stamps each row with the
 * owner's userId from the token table, while update and delete choose their where clause from
 * whichever id is set. queryModelList runs either a latest-message-per-contact query or a
 * filtered, ordered, paged chat-record query, then adds the contact's profile from UserInfoMapper
 * and an unread count. getPageList counts matching rows first and then fetches the page through
 * queryModelList.
 */
package com.galdeno.mapper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galdeno.SqliteUtil;
import com.galdeno.entity.MsgModel;
import com.galdeno.entity.Page;
import com.galdeno.entity.TokenInfo;
import com.galdeno.entity.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class MsgModelMapper extends BaseMapper<MsgModel>{
	private String tableName = "msgmodel";
	private SQLiteDatabase db = SqliteUtil.getDb();
	private UserInfoMapper userInfoMapper = new UserInfoMapper();
	private TokenInfoMapper tokenMapper = new TokenInfoMapper();
	
	/**
	 * The "where 1=1" tail lets every optional filter be appended as " and ..." without tracking
	 * which one comes first.
	 */
	private String querySql = "select * from "+tableName +" where 1=1";
	private String countSql = "select count(*) from "+tableName +" where 1=1";
	/**
	 * The inner query groups by userId and, by SQLite's rule for a bare column beside max(), keeps
	 * the msgId of each contact's newest row; joining back on msgId returns that whole row, and
	 * rows without a userId are dropped.
	 */
	private String groupSql = "select m.* from "+tableName +" m, (select msgId, max(time) from "+tableName +" group by userId) t where m.msgId = t.msgId and m.userId is not null";
	
	@Override
	public long save(MsgModel entity) {
		ContentValues cv = new ContentValues();
		cv.put("msgId", entity.getMsgId());
		cv.put("imType", entity.getImType());
		cv.put("content", entity.getContent());
		cv.put("type", entity.getType());
		cv.put("userId", entity.getUserId());
		cv.put("isRead", entity.getIsRead());
		cv.put("isOk", entity.getIsOk());
		cv.put("time", entity.getTime());
		
		// The owner is known only when the token table holds exactly one row; with none or
		// several, the row is stored with an empty myUserId.
		String myUserId = "";
		List<TokenInfo> tokeInfos = tokenMapper.queryModelList(null, null);
		if(tokeInfos.size() == 1){
			myUserId = tokeInfos.get(0).getUserId();
		}
		
		cv.put("myUserId", myUserId);
		return db.insert(tableName, null, cv);
	}
	
	@Override
	public MsgModel queryModelById(MsgModel entity) {
		String msgId = entity.getMsgId();
		MsgModel msg = null;
		if(msgId != null)
		{
			String sql = querySql + " and msgId = ?";
			Cursor c = db.rawQuery(sql, new String[]{msgId});
			if(c.moveToFirst())
			{
				msg = parse(c);
			}			
			c.close();
		}
		return msg;
	}
	

	@Override
	public int update(MsgModel entity){
		ContentValues cv = new ContentValues();
		String msgId = entity.getMsgId();
		List<String> list = new ArrayList<String>();
		String whereClause = "";
		// A column is written only when it differs from its leave-unchanged value: non-empty
		// content, isRead other than 0, isOk other than 1, so this method cannot set isRead back
		// to 0 or isOk to 1.
		if(msgId != null)
		{
			whereClause = "msgId=?";
			list.add(msgId);
			String content = entity.getContent();
			if(!"".equals(content) && content !=null){
				cv.put("content", content);
			}
			if(entity.getIsRead()!=0){
				cv.put("isRead", entity.getIsRead());
			}
			if(entity.getIsOk()!=1){
				cv.put("isOk", entity.getIsOk());
			}
		}
		
		String[] whereArgs = list.toArray(new String[list.size()]);
		// Nothing to write, which includes a missing msgId, returns -1 without touching the
		// database.
		if( cv.size()==0){
			return -1;
		}
		return db.update(tableName, cv, whereClause, whereArgs);
	}
	
	
	@Override
	public int delete(MsgModel entity){
		String whereClause = "";
		String[] whereArgs = null;
		// msgId wins over userId when both are set; with neither, the empty where clause makes
		// Android delete every row of the table.
		if(entity.getMsgId() != null)
		{
			whereClause = "msgId=?";
			whereArgs = new String[]{entity.getMsgId()};
		}else if(entity.getUserId() != null){
			whereClause = "userId=?";
			whereArgs = new String[]{entity.getUserId()};
		}
		return db.delete(tableName, whereClause, whereArgs);
	}
	
	private MsgModel parse(Cursor c){
		MsgModel msg = null;
		if(c != null)
		{
			String msgId = c.getString(c.getColumnIndex("msgId"));
			int imType = c.getInt(c.getColumnIndex("imType"));
			String content = c.getString(c.getColumnIndex("content"));				
			String user = c.getString(c.getColumnIndex("userId"));
			String myUserId = c.getString(c.getColumnIndex("myUserId"));
			int type = c.getInt(c.getColumnIndex("type"));
			int isRead = c.getInt(c.getColumnIndex("isRead"));
			int isOk = c.getInt(c.getColumnIndex("isOk"));
			String time = c.getString(c.getColumnIndex("time"));
			msg = new MsgModel(msgId, imType, content, user, myUserId, type, isRead, isOk, time);
		}
		return msg;
	}
	
	@Override
	public List<MsgModel> queryModelList(MsgModel entity,Page page){
		String userId = entity.getUserId();
		int iType = entity.getImType();
		String sql = "";
		List<String> args = new ArrayList<String>();
		String group = entity.getGroup();
		if("0".equals(group)){//contact list
			// Contact mode ignores userId, imType, order, flag and page; the later " and
			// m.myUserId=?" also limits the joined rows to the owner.
			sql += groupSql;
			String myUserId = entity.getMyUserId();
			if(myUserId != null){
				// The latest message is picked among this owner's rows, so another owner's newer
				// message from the same contact does not hide the contact.
				sql = sql.replace(" group by userId", " where myUserId=? group by userId");
				args.add(myUserId);
				sql += " and m.myUserId=?";
				args.add(myUserId);
			}
			
		}else{//chat record
			if(userId !=null && !"".equals(userId)){
				sql += " and userId = ?";
				args.add(userId);
			}
			if(iType != -1){
				sql += " and imType = " + iType;
			}
			
			// Order "2" leaves rows unsorted, "0" sorts newest first and any other value, null
			// included, sorts oldest first.
			String order = entity.getOrder();
			if(!"2".equals(order)){
				sql += " order by time";
				if("0".equals(order)){
					sql += " desc";
				}
			}
			String flag = entity.getFlag();
			// Paging needs flag "0" and a page; lineNumber 20 with startRow 40 appends " limit 20
			// offset 40".
			if("0".equals(flag) && page!= null){
				sql += " limit " + page.getLineNumber() + " offset " + page.getStartRow();
			}
			
			// Filters are built first and prefixed here, giving for userId "u1", imType -1 and
			// order "0": "select * from msgmodel where 1=1 and userId = ? order by time desc".
			sql = querySql + sql;
		}
		
		Cursor c = db.rawQuery(sql, args.toArray(new String[args.size()]));
		List<MsgModel> lists = new ArrayList<MsgModel>();
			
		while(c.moveToNext()){
			String msgId = c.getString(c.getColumnIndex("msgId"));
			int imType = c.getInt(c.getColumnIndex("imType"));
			String content = c.getString(c.getColumnIndex("content"));				
			String user = c.getString(c.getColumnIndex("userId"));
			String myUserId = c.getString(c.getColumnIndex("myUserId"));
			int type = c.getInt(c.getColumnIndex("type"));
			int isRead = c.getInt(c.getColumnIndex("isRead"));
			int isOk = c.getInt(c.getColumnIndex("isOk"));
			String time = c.getString(c.getColumnIndex("time"));
			MsgModel msg = new MsgModel(msgId, imType, content, user, myUserId, type, isRead, isOk, time);
			
			// Each row costs two more queries: the contact's profile, left unset without a
			// userinfo row, and the count of that contact's unread incoming rows (isRead 0, type
			// 1) across the whole table.
			UserInfo userInfo = userInfoMapper.queryModelById(new UserInfo(user, null, null));
			
			if(userInfo != null){
				msg.setRealName(userInfo.getRealName());
				msg.setHeadImg(userInfo.getHeadImg());
			}
			
			String countUnReadSql = countSql;
			
			countUnReadSql += " and userId=? and isRead=0 and type=1";
			
			Cursor c2 = db.rawQuery(countUnReadSql, new String[]{String.valueOf(user)});
			
			if(c2.moveToFirst()){
				msg.setCount(c2.getInt(0));
			}
			c2.close();

			lists.add(msg);
		}
		
		c.close();
		return lists;
	}
	
	@Override
	public Page getPageList(MsgModel r,Page page) {
		String userId = r.getUserId();
		String sql = "";
		List<String> args = new ArrayList<String>();
		if(userId !=null && !"".equals(userId)){
			sql += " and userId = ?";
			args.add(userId);
		}
		int iType = r.getImType();
		
		if(iType != -1){
			sql += " and imType = " + iType;
		}
		
		// The total uses the same userId and imType filters as the row query but no paging, so it
		// counts all matching rows.
		sql = countSql + sql;
		Cursor c = db.rawQuery(sql, args.toArray(new String[args.size()]));
		int totalCount = 0;
		
		if(c.moveToFirst()){
			totalCount = c.getInt(0);
		}
		c.close();
		page.setTotalCount(totalCount);
		
		// The rows come from queryModelList with r's own group, order and flag, so callers must
		// set those to reach the chat-record branch.
		page.setResult(queryModelList(r,page));
		return page;
	}
	
}
