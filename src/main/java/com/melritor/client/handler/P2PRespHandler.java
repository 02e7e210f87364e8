/*
 * Prints one-to-one chat responses on the client. AbsShowcaseBsHandler turns the UTF-8 JSON body
 * into a P2PRespBody, and handler prints it re-encoded as JSON to standard output. It returns
 * null, so there is no reply object.
 */
package com.melritor.client.handler;

import com.melritor.common.ShowcasePacket;
import com.melritor.common.ShowcaseSessionContext;
import com.melritor.common.intf.AbsShowcaseBsHandler;
import com.melritor.common.packets.P2PRespBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.core.ChannelContext;
import org.tio.json.Json;

public class P2PRespHandler extends AbsShowcaseBsHandler<P2PRespBody> {
    private static Logger log = LoggerFactory.getLogger(P2PRespHandler.class);

    public static void main(String[] args) {
    }

    @Override
    public Class<P2PRespBody> bodyClass() {
        // This is the class the base handler decodes the raw body into before the typed handler
        // below runs.
        return P2PRespBody.class;
    }

    @Override
    public Object handler(ShowcasePacket packet, P2PRespBody bsBody, ChannelContext<ShowcaseSessionContext, ShowcasePacket, Object> channelContext) throws Exception {
        System.out.println("收到P2P响应消息:" + Json.toJson(bsBody));

        return null;
    }
}
