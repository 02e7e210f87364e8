/*
 * Monitor that receives each message's content as raw bytes, with its id and type.
 */
package com.lanlevio.monitor;

import com.lanlevio.protocol.MessagesType;

/**
 * 消息监视器，以byte[]回传消息内容
 */
public interface IBytesMessagesMonitor extends IMessagesMonitor {
  public void handler(String id, MessagesType type, byte[] bs);
}
