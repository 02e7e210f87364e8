/*
 * Implements TimClient over a Java asynchronous socket. connect builds a two-thread channel group
 * and a TCP channel in it, then starts a non-blocking connect whose outcome arrives in
 * ConnectCompletionHandler, which also begins reading. login and sendMsg hand text to one lazily
 * made WriteCompletionHandler, which queues and writes it, and they report failures to the
 * caller's TimCompletionHandler through messagesHandler. stop tears down the writer, the channel
 * and the group, in that order. The channel, group and writer are shared fields, so connect must
 * run before any send.
 */
package com.lanlevio.aio;

import android.annotation.TargetApi;

import com.lanlevio.TimClient;
import com.lanlevio.aio.handler.ConnectCompletionHandler;
import com.lanlevio.aio.handler.WriteCompletionHandler;
import com.lanlevio.monitor.IMessagesMonitor;
import com.lanlevio.protocol.MessagesHandler;
import com.lanlevio.protocol.MessagesResponceCallback;
import com.lanlevio.protocol.MessagesType;
import com.melritor.h5plugin.TimCompletionHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.Executors;

/**
 * Aio客户端
 *
 */
@TargetApi(26)
public class AioClient implements TimClient {
    /**
     * Runs the channel's completion handlers on the two pool threads created in connect, and is
     * replaced on each connect.
     */
    private AsynchronousChannelGroup channelGroup;
    private AsynchronousSocketChannel sockerChannel;
    private IMessagesMonitor messagesMonitor;
    /**
     * Made on the first send after connect and cleared by stop; login and every send share it, and
     * so share its queue.
     */
    private WriteCompletionHandler handler;

    public AioClient(IMessagesMonitor messagesMonitor) {
        this.messagesMonitor = messagesMonitor;
    }

    /**
     * 连接服务器
     *
     * @param ip         ip
     * @param port       端口
     */
    @Override
    public boolean connect(String ip, int port) {
        // result is never changed, so true means only that the connect was started; a refused or
        // unreachable server is reported later through messagesMonitor.connectFailed.
        boolean result = true;
        try {
            channelGroup = AsynchronousChannelGroup.withThreadPool(Executors.newFixedThreadPool(2));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        try {
            sockerChannel = AsynchronousSocketChannel.open(channelGroup);
            sockerChannel.setOption(StandardSocketOptions.TCP_NODELAY, true);
            sockerChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            sockerChannel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
        } catch (IOException e) {
            e.printStackTrace();
            // Closes the opened channel too, so the group's threads end.
            try {
                channelGroup.shutdownNow();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return false;
        }
        InetSocketAddress remoteServer = new InetSocketAddress(ip, port);
        ConnectCompletionHandler completionHandler = new ConnectCompletionHandler(messagesMonitor);
        // The channel is passed as the attachment so the handler can start the first read on it
        // once the connect completes.
        sockerChannel.connect(remoteServer, sockerChannel, completionHandler);
        return result;
    }

    /**
     * 关闭连接
     */
    @Override
    public void stop() {
        // handler.close closes the channel and drops it from SocketChannelContext; the pending
        // read then fails on the group's threads, so the group is shut down after it. Without a
        // handler (nothing sent yet) the channel is closed here. A later connect gets a new handler.
        if (handler != null) {
            handler.close();
            handler = null;
        } else if (sockerChannel != null) {
            try {
                sockerChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (channelGroup != null) {
            channelGroup.shutdown();
        }
    }

    /**
     * 发送消息
     *
     * @param type     类型
     * @param string   消息
     * @param <T>      泛型
     * @param userId   用户名
     * @param handler  返回监听器
     * @param atta     返回附属对象
     */
    @Override
    public <T> void sendMsg(MessagesType type, String string, String userId, final TimCompletionHandler<String,
            T> handler, final T atta) {
        initHandler();
        // Here this.handler is the shared writer, while handler is the caller's listener, which
        // the callback captures.
        boolean result = this.handler.sendMsg(string, userId, type, new MessagesResponceCallback() {
            @Override
            public void callback(MessagesHandler msg, Throwable exception) {
                messagesHandler(msg, exception, handler, atta);
            }
        });
        // The writer answers false only for a null or empty string, or when building the message
        // throws UnsupportedEncodingException, so the listener gets failed(null, atta) at once;
        // for example sendMsg(type, "", ...) fails here without touching the network.
        if (!result) {
            if (handler != null) {
                handler.failed(null, atta);
            }
        }
    }

    /**
     * 发送登录请求
     *
     * @param token    令牌
     * @param <T>      泛型
     * @param handler  监听器
     * @param atta     附属对象
     */
    @Override
    public <T> void login(final String token, final TimCompletionHandler<String, T> handler, final T atta) {
        initHandler();
        // The three-argument sendMsg passes the writer's own id as the user id, and that id is
        // null for the writer initHandler builds.
        boolean result = this.handler.sendMsg(token, MessagesType.LOGIN, new MessagesResponceCallback() {
            @Override
            public void callback(MessagesHandler msg, Throwable exception) {
                messagesHandler(msg, exception, handler, atta);
            }
        });
        if (!result) {
            if (handler != null) {
                handler.failed(null, atta);
            }
        }
    }

    private void initHandler() {
        // No writer is built until connect has opened a channel, and an existing one is kept, so
        // repeated sends reuse one queue.
        if (sockerChannel != null && handler == null) {
            handler = new WriteCompletionHandler(sockerChannel, messagesMonitor);
        }
    }

    private <T> void messagesHandler(MessagesHandler msg, Throwable exception, final
    TimCompletionHandler<String, T> handler, final T atta) {
        if (handler != null) {
            // Only results whose type is not SEND_SUCCESS reach the listener, always through
            // failed; a successful send makes no call on it.
            if (!MessagesType.SEND_SUCCESS.equals(msg.getType())) {
                if (exception != null) {
                    handler.failed(exception, atta);
                } else {
                    handler.failed(null, atta);
                }
            }
        }
    }
}
