package com.galdeno.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat message as stored in table msgmodel. type 0 is sent by this user and 1 received; isRead 1
 * is read; isOk 0 is sent and 1 not (yet) sent. A new model holds isRead 0 and isOk 1, the values
 * the mapper's update leaves untouched, and imType -1, which applies no imType filter.
 * group, flag and order only steer the mapper's queries. toString is the JSON the page receives.
 */
public class MsgModel {
	private String msgId;
	private int imType = -1;
	private String content;
	private String userId;
	private String myUserId;
	private int type;
	private int isRead;
	private int isOk = 1;
	private String time;
	private String realName;
	private String headImg;
	private int count;
	private String group;
	private String flag;
	private String order;

	public MsgModel() {
	}

	public MsgModel(String msgId, String content) {
		this.msgId = msgId;
		this.content = content;
	}

	public MsgModel(String msgId, int imType, String content, String userId, String myUserId, int type, int isRead,
			int isOk, String time) {
		this.msgId = msgId;
		this.imType = imType;
		this.content = content;
		this.userId = userId;
		this.myUserId = myUserId;
		this.type = type;
		this.isRead = isRead;
		this.isOk = isOk;
		this.time = time;
	}

	public MsgModel(int imType, String content, String userId, String myUserId, String time) {
		this.imType = imType;
		this.content = content;
		this.userId = userId;
		this.myUserId = myUserId;
		this.time = time;
	}

	/**
	 * A received message from the body its sender sent (keys id, fromUserid, text, imType, time).
	 */
	public static MsgModel initMsgRespBody(JSONObject body) {
		return new MsgModel(body.optString("id", null), body.optInt("imType", -1),
				body.optString("text", null), body.optString("fromUserid", null), null, 1, 0, 1,
				body.optString("time", null));
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("msgId", msgId);
			json.put("imType", imType);
			json.put("content", content);
			json.put("userId", userId);
			json.put("myUserId", myUserId);
			json.put("type", type);
			json.put("isRead", isRead);
			json.put("isOk", isOk);
			json.put("time", time);
			json.put("realName", realName);
			json.put("headImg", headImg);
			json.put("count", count);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public int getImType() {
		return imType;
	}

	public void setImType(int imType) {
		this.imType = imType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getMyUserId() {
		return myUserId;
	}

	public void setMyUserId(String myUserId) {
		this.myUserId = myUserId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public int getIsOk() {
		return isOk;
	}

	public void setIsOk(int isOk) {
		this.isOk = isOk;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}
}
