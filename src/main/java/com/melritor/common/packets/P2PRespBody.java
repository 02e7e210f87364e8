/*
 * Adds a one-to-one message's sender id, numeric message type and text to the id and millisecond
 * time that BaseBody gives every new body.
 */
package com.melritor.common.packets;

/**
 * A one-to-one message as received: sender, type and text.
 */
public class P2PRespBody extends BaseBody {
	private String fromUserid;
	private int imType;
	private String text;

	public String getFromUserid() {
		return fromUserid;
	}

	public void setFromUserid(String fromUserid) {
		this.fromUserid = fromUserid;
	}

	public int getImType() {
		return imType;
	}

	public void setImType(int imType) {
		this.imType = imType;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
