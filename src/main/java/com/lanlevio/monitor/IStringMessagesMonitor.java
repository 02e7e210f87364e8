/*
 * Monitor that receives each message's content as decoded text, with its id and type.
 */
package com.lanlevio.monitor;

import com.lanlevio.protocol.MessagesType;

/**
 * 消息监视器，以String回传消息内容
 */
public interface IStringMessagesMonitor extends IMessagesMonitor {
  public void handler(String id, MessagesType type, String msg);
}
