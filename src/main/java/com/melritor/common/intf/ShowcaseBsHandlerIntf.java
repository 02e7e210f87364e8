/*
 * Single entry point for acting on a received packet and its channel. Implementations decide what
 * object, if any, to return.
 */
package com.melritor.common.intf;

import com.melritor.common.ShowcasePacket;
import com.melritor.common.ShowcaseSessionContext;

import org.tio.core.ChannelContext;

public interface ShowcaseBsHandlerIntf {
	public Object handler(ShowcasePacket packet, ChannelContext<ShowcaseSessionContext, ShowcasePacket, Object> channelContext) throws Exception;
}
