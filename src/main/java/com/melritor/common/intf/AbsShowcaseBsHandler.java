/*
 * Links the untyped handler interface to typed bodies. The two-argument handler reads the packet
 * body bytes as UTF-8 JSON and decodes them into the class the subclass returns from bodyClass. It
 * then passes the packet, the decoded body and the channel context to the subclass's
 * three-argument handler and returns that result unchanged.
 */
package com.melritor.common.intf;

import com.melritor.common.ShowcasePacket;
import com.melritor.common.ShowcaseSessionContext;
import com.melritor.common.packets.BaseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.core.ChannelContext;
import org.tio.json.Json;

public abstract class AbsShowcaseBsHandler<T extends BaseBody> implements ShowcaseBsHandlerIntf {
	private static Logger log = LoggerFactory.getLogger(AbsShowcaseBsHandler.class);

	public AbsShowcaseBsHandler() {
	}

	@Override
	public Object handler(ShowcasePacket packet, ChannelContext<ShowcaseSessionContext, ShowcasePacket, Object> channelContext) throws Exception {
		T bsBody = null;
		// When a packet has no body, the typed handler receives null as bsBody and must cope with
		// it.
		if (packet.getBody() != null) {
			String jsonStr = new String(packet.getBody(), "utf-8");
			bsBody = Json.toBean(jsonStr, bodyClass());
		}
		return handler(packet, bsBody, channelContext);
	}

	public abstract Class<T> bodyClass();

	public abstract Object handler(ShowcasePacket packet, T bsBody, ChannelContext<ShowcaseSessionContext, ShowcasePacket, Object> channelContext) throws Exception;

}
