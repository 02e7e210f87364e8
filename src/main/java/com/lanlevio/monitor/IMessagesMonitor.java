/*
 * Failure callbacks shared by both monitors: failing to connect, and failing to write or read for
 * an id.
 */
package com.lanlevio.monitor;

/**
 * 消息监视器，约定消息监视回调的具体执行方法
 */
public interface IMessagesMonitor {
  public void connectFailed(Throwable e);

  public void writeFailed(String id, Throwable e);

  public void readFailed(String id, Throwable e);
}
