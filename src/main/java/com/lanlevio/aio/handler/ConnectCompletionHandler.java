/*
 * Handles the end of the asynchronous connect that AioClient starts. On success it starts the read
 * loop on the channel with a ReadCompletionHandler that has no user id, then tells the monitor
 * CONNECT_SUCCESS, using the channel's text form as the message. On failure it passes the
 * exception to the monitor's connectFailed.
 */
package com.lanlevio.aio.handler;

import android.annotation.TargetApi;

import com.lanlevio.monitor.IBytesMessagesMonitor;
import com.lanlevio.monitor.IMessagesMonitor;
import com.lanlevio.monitor.IStringMessagesMonitor;
import com.lanlevio.protocol.MessagesHandler;
import com.lanlevio.protocol.MessagesType;

import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;

/**
 * AIO连接处理类
 *
 */
@TargetApi(26)
public class ConnectCompletionHandler implements CompletionHandler<Void, AsynchronousSocketChannel> {
    private IMessagesMonitor messagesMonitor;

    public ConnectCompletionHandler(IMessagesMonitor messagesMonitor) {
        this.messagesMonitor = messagesMonitor;
    }

    @TargetApi(26)
    @Override
    public void completed(Void src, AsynchronousSocketChannel sockerChannel) {
        MessagesHandler readMsg = new MessagesHandler();
        // This is the only read started here; the ReadCompletionHandler issues each later read
        // itself.
        sockerChannel.read(readMsg.resetByteBuffer(), readMsg, new ReadCompletionHandler(sockerChannel,
                messagesMonitor));
        // Byte monitors get the channel text from getBytes() with no argument, so it is encoded in
        // the platform default charset.
        if (messagesMonitor != null) {
            if (messagesMonitor instanceof IStringMessagesMonitor) {
                ((IStringMessagesMonitor) messagesMonitor).handler(null, MessagesType.CONNECT_SUCCESS, sockerChannel
                        .toString());
            } else if (messagesMonitor instanceof IBytesMessagesMonitor) {
                ((IBytesMessagesMonitor) messagesMonitor).handler(null, MessagesType.CONNECT_SUCCESS, sockerChannel
                        .toString().getBytes());
            }
        }
    }

    @Override
    public void failed(Throwable exc, AsynchronousSocketChannel sockerChannel) {
        System.out.println(getClass().getName());
        if (messagesMonitor != null) {
            messagesMonitor.connectFailed(exc);
        }
    }

}
