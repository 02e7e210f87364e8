package com.melritor.common.packets;

import java.util.UUID;

/**
 * Common part of every body: a new body gets its id and its time (milliseconds) at once.
 */
public class BaseBody {
	private String id = UUID.randomUUID().toString();
	private Long time = System.currentTimeMillis();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}
}
