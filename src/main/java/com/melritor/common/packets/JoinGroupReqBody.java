/*
 * Request body that adds a single group name to what BaseBody already holds.
 */
package com.melritor.common.packets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 加入群组
 
 *
 */
public class JoinGroupReqBody extends BaseBody {
	private static Logger log = LoggerFactory.getLogger(JoinGroupReqBody.class);

	public static void main(String[] args) {}

	private String group;

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}
}
