/*
 * Byte codes that tag packet kinds. Requests and their responses are paired as consecutive values
 * from 1 to 8, and the heartbeat stands apart at 99. The values must stay distinct for packets to
 * be told apart.
 */
package com.melritor.common;

public interface Type {

    /**
     *        心跳，PING
     */
    byte HEART_BEAT_REQ = 99;

    /**
     *        客户端登录
     */
    byte LOGIN_REQ = 1;

    /**
     *        登录响应
     */
    byte LOGIN_RESP = 2;

    /**
     *        加入/退出群组
     */
    byte JOIN_GROUP_REQ = 3;

    /**
     *        加入/退出群组后的响应
     */
    byte JOIN_GROUP_RESP = 4;

    /**
     *        点对点单聊请求
     */
    byte P2P_REQ = 5;

    /**
     *        点对点单聊响应
     */
    byte P2P_RESP = 6;

    /**
     *        群组请求
     */
    byte GROUP_MSG_REQ = 7;

    /**
     *        群组响应
     */
    byte GROUP_MSG_RESP = 8;
}
