package com.melritor.common;

import org.tio.core.intf.Packet;

/**
 * A packet of the older protocol: a type code from Type and a JSON body in UTF-8.
 */
public class ShowcasePacket extends Packet {
	private byte type;
	private byte[] body;

	public ShowcasePacket() {
	}

	public ShowcasePacket(byte type, byte[] body) {
		this.type = type;
		this.body = body;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}
}
