/*
 * Prints group-message responses on the client. AbsShowcaseBsHandler decodes the packet body's
 * JSON into a GroupMsgRespBody and calls handler, which writes that body back out as JSON to
 * standard output under a Chinese label. It returns null, so there is no reply object.
 */
package com.melritor.client.handler;

import com.melritor.common.ShowcasePacket;
import com.melritor.common.ShowcaseSessionContext;
import com.melritor.common.intf.AbsShowcaseBsHandler;
import com.melritor.common.packets.GroupMsgRespBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.core.ChannelContext;
import org.tio.json.Json;

public class GroupMsgRespHandler extends AbsShowcaseBsHandler<GroupMsgRespBody> {
	private static Logger log = LoggerFactory.getLogger(GroupMsgRespHandler.class);

	public static void main(String[] args) {}

	@Override
	public Class<GroupMsgRespBody> bodyClass() {
		// The base class hands this class to Json.toBean, so it decides which type the body JSON
		// becomes.
		return GroupMsgRespBody.class;
	}

	@Override
	public Object handler(ShowcasePacket packet, GroupMsgRespBody bsBody, ChannelContext<ShowcaseSessionContext, ShowcasePacket, Object> channelContext) throws Exception {
		System.out.println("收到群组消息:"+Json.toJson(bsBody));

		return null;
	}
}
