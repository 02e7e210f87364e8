/*
 * Runs the receive loop of one asynchronous socket channel. Each completed read goes through a
 * ByteBufferFactory, whole messages go to the monitor as text or bytes, and the same
 * MessagesHandler is reset and read into again while the channel is open. End of stream closes the
 * channel and removes it from SocketChannelContext; a failed read removes it and reports
 * readFailed. When the handler has a user id, each handled message also refreshes that channel's
 * use time.
 */
package com.lanlevio.aio.handler;

import android.annotation.TargetApi;

import com.lanlevio.aio.context.SocketChannelContext;
import com.lanlevio.monitor.IBytesMessagesMonitor;
import com.lanlevio.monitor.IMessagesMonitor;
import com.lanlevio.monitor.IStringMessagesMonitor;
import com.lanlevio.protocol.ByteBufferFactory;
import com.lanlevio.protocol.MessagesHandler;
import com.lanlevio.protocol.MessagesType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;

/**
 * AIO网络可读事件处理类
 *
 */
@TargetApi(26)
public class ReadCompletionHandler implements CompletionHandler<Integer, MessagesHandler> {
    private AsynchronousSocketChannel socketChannel;
    private IMessagesMonitor messagesMonitor;
    /**
     * Kept across reads of this channel, so any state the factory keeps between parses carries
     * from one read to the next.
     */
    private ByteBufferFactory factory;
    /**
     * Null when the two-argument constructor is used; the monitor then gets a null id and no use
     * time is updated.
     */
    private String id;

    public ReadCompletionHandler(AsynchronousSocketChannel socketChannel, IMessagesMonitor messagesMonitor) {
        this.socketChannel = socketChannel;
        this.messagesMonitor = messagesMonitor;
        factory = new ByteBufferFactory();
    }

    public ReadCompletionHandler(String id, AsynchronousSocketChannel socketChannel, IMessagesMonitor messagesMonitor) {
        this(socketChannel, messagesMonitor); // 使用另一个构造器进行构造
        this.id = id;
    }


    @TargetApi(26)
    @Override
    public void completed(Integer result, MessagesHandler attachment) {
        try {
            String msg;
            // Zero is only logged, and the finally block issues the next read. At end of stream
            // (-1) the channel is closed and dropped and the monitor is told, so no read follows.
            if (result > 0) {
                msg = factory.parseByteBufferToString(attachment, result);
                // Nothing is dispatched for this read unless the parse succeeded and prevIsFinish
                // holds; the bytes still go through the factory, and the next read follows.
                if (factory.parseStatus().equals(ByteBufferFactory.ParseStatus.SUCCESS) && factory.prevIsFinish()) { // 处理当前数据
                    handler(msg, result, attachment);
                    int length;
                    // Drains what the factory still holds. Each pass gives it a fresh
                    // MessagesHandler with an empty buffer and a count of 0, then dispatches the
                    // text with the length returned here, until that length is 0 or less.
                    while ((length = factory.hasPrevBytesAndStart()) > 0) {
                        MessagesHandler handler = new MessagesHandler();
                        handler.setBuffer(ByteBuffer.allocate(0));
                        msg = factory.parseByteBufferToString(handler, 0);
                        System.out.println("解析一次数据：" + msg);
                        handler(msg, length, handler); // 处理留存数据
                    }
                }
            } else {
                System.out.println("读到的数据长度为:" + result);
                if (result < 0) {
                    // Removed from the registry before closing, so sends that look it up no longer
                    // reach this channel.
                    SocketChannelContext.getSocketChannelContext().remove(socketChannel);
                    try {
                        socketChannel.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (messagesMonitor != null) {
                        messagesMonitor.connectFailed(null);
                    }
                }
            }
        } finally {
            // This sits in finally so the read loop continues even if handling throws, while the
            // channel is open. The buffer is reset before reuse.
            if (socketChannel.isOpen()) {
                socketChannel.read(attachment.resetByteBuffer(), attachment, this);
            }
        }
    }

    private void handler(String msg, Integer result, MessagesHandler attachment) {
        SocketChannelContext context = SocketChannelContext.getSocketChannelContext();
        MessagesType type = attachment.getType();
        if (MessagesType.LOGIN_RESP.equals(type) || MessagesType.P2P_RESP.equals(type) || MessagesType.JOIN_GROUP_RESP.equals(type) || MessagesType.GROUP_MSG_RESP.equals(type) || MessagesType.HEART_BEAT.equals(type) || MessagesType.LOGIN.equals(type) || MessagesType.UNKNOWN.equals(type)) {
        } else if (MessagesType.CONNECT_SUCCESS.equals(type)) {
        } else {
        }
        if (messagesMonitor != null) {
            // String monitors get the parsed text; byte monitors get the attachment's raw body.
            type = attachment.getType();
            if (messagesMonitor instanceof IStringMessagesMonitor) {
                ((IStringMessagesMonitor) messagesMonitor).handler(id, type, msg);
            } else if (messagesMonitor instanceof IBytesMessagesMonitor) {
                ((IBytesMessagesMonitor) messagesMonitor).handler(id, type, attachment.getBody());
            }
        }
        //更新上次活跃时间
        if (id != null) {
            context.updateUseTime(id, socketChannel);
        }
    }

    @Override
    public void failed(Throwable exc, MessagesHandler attachment) {
        System.out.println(getClass().getName());
        // 由于已经关闭，所以把通道移除
        SocketChannelContext.getSocketChannelContext().remove(socketChannel);
        // No new read is started, so the loop for this channel ends after a failure.
        if (messagesMonitor != null) {
            messagesMonitor.readFailed(id, exc);
        }
    }
}
