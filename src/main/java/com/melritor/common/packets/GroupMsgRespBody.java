/*
 * Bean for a group-message response, holding the sender id, the target group and the text.
 * AbsShowcaseBsHandler fills it by decoding the packet body as JSON.
 */
package com.melritor.common.packets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupMsgRespBody extends BaseBody {
	private static Logger log = LoggerFactory.getLogger(GroupMsgRespBody.class);

	public static void main(String[] args) {}

	private String fromUserid;
	private String toGroup;
	private String text;// 消息正文

	public String getText() {
		return text;
	}

	

	public void setText(String text) {
		this.text = text;
	}

	public String getFromUserid() {
		return fromUserid;
	}

	public void setFromUserid(String fromUserid) {
		this.fromUserid = fromUserid;
	}

	public String getToGroup() {
		return toGroup;
	}

	public void setToGroup(String toGroup) {
		this.toGroup = toGroup;
	}

}
