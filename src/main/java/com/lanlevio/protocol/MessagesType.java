/*
 * Maps each message kind to its one-byte protocol code. Positive odd codes are requests, and the
 * next even code is their response. Zero is the heartbeat, and negative codes mark local events
 * such as a finished connect. valueOf(byte) returns UNKNOWN, never null, for a code not listed.
 */
package com.lanlevio.protocol;

/**
 * IM自定义通讯协议操作类型，根据获得的值，从而判断是什么类型的消息动作
 */
public enum MessagesType {

  LOGIN(1), LOGIN_RESP(2),

  P2P(11), P2P_RESP(12), P2P_READ(13), P2P_READ_RESP(14),

  JOIN_GROUP(21), JOIN_GROUP_RESP(22), GROUP_MSG(23), GROUP_MSG_RESP(24),

  HEART_BEAT(0),

  UNKNOWN(-128),

  CONNECT_SUCCESS(-127), SEND_SUCCESS(-126), SEND_LOCAL_SUCCESS(-125),

  SEND_FAIL_OFFLINE(-100), SEND_FAIL_CHANNEL_CLOSE(-101)

  ;

  public byte value;

  private MessagesType(int v) {
    this.value = (byte) v;
  }

  public static MessagesType valueOf(byte value) {
    MessagesType[] vaules = values();
    for (int i = 0; i < vaules.length; i++) {
      MessagesType type = vaules[i];
      if (type.value == value) {
        return type;
      }
    }
    return UNKNOWN;
  }

  public static void main(String[] args) {
    System.out.println(0);
  }

  public boolean isNeedResponseType() {
    // Example: P2P is 11, which is odd, so it needs a response, and getResponseType() gives 12,
    // P2P_RESP.
    return value > 0 && value % 2 == 1;
  }

  public boolean isNeedResponseTypeButNoLogin() {
    return isNeedResponseType() && !LOGIN.equals(this);
  }

  public boolean isResponseType() {
    return value > 0 && value % 2 == 0;
  }

  public MessagesType getResponseType() {
    MessagesType type;
    if (isNeedResponseType()) {
      type = valueOf((byte) (value + 1));
      if (type == null) {
        type = this;
      }
    } else {
      type = this;
    }
    return type;
  }


}
