/*
 * Describes one client channel registered under a user: its channel id, socket and write handler
 * are fixed at construction, and only useTime changes afterwards. The registry test shows
 * closeFreeTimeout closing and dropping a channel whose useTime is older than FREE_TIME.
 */
package com.lanlevio.aio.context;

import android.annotation.TargetApi;

import com.lanlevio.aio.handler.WriteCompletionHandler;

import java.nio.channels.AsynchronousSocketChannel;

/**
 * One client channel of a user: its id, socket, write handler and the time it was last used.
 */
@TargetApi(26)
public class ServerChannelModel {
    private String id;
    private AsynchronousSocketChannel socketChannel;
    private WriteCompletionHandler writeCompletionHandler;
    /**
     * Milliseconds since the epoch, set at creation, so a freshly built model does not count as
     * idle.
     */
    private long useTime = System.currentTimeMillis();

    public ServerChannelModel(String id, AsynchronousSocketChannel socketChannel,
                              WriteCompletionHandler writeCompletionHandler) {
        this.id = id;
        this.socketChannel = socketChannel;
        this.writeCompletionHandler = writeCompletionHandler;
    }

    public String getId() {
        return id;
    }

    public AsynchronousSocketChannel getSocketChannel() {
        return socketChannel;
    }

    public WriteCompletionHandler getWriteCompletionHandler() {
        return writeCompletionHandler;
    }

    public long getUseTime() {
        return useTime;
    }

    public void setUseTime(long useTime) {
        this.useTime = useTime;
    }
}
