/*
 * Body of a one-to-one chat request, holding the sender id, an integer message type and the text.
 * ImUtils.p2pMsg fills it, reads the id and time it inherits for the local record, and sends it as
 * JSON.
 */
package com.melritor.common.packets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 点对点请求类
 *
 */
public class P2PReqBody extends BaseBody {
    private static Logger log = LoggerFactory.getLogger(P2PReqBody.class);

    public static void main(String[] args) {
    }

    //谁发的？
    private String fromUserid;

    //消息类型
    private int imType;

    //消息正文
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFromUserid() {
        return fromUserid;
    }

    public void setFromUserid(String userid) {
        this.fromUserid = userid;
    }

    public int getImType() {
        return imType;
    }

    public void setImType(int imType) {
        this.imType = imType;
    }

}
