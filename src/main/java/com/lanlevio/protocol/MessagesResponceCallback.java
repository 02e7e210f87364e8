/*
 * Callback given a message handler and a Throwable, through one method.
 */
package com.lanlevio.protocol;

/**
 * 消息回调处理接口，约定了响应回调的具体处理方法
 */
@FunctionalInterface
public interface MessagesResponceCallback {
  public void callback(MessagesHandler handler, Throwable e);
}
