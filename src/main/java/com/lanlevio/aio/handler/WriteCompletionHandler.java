/*
 * Serialises outgoing messages for one channel. sendMsg puts MessagesHandler objects on a priority
 * queue. A single sender task on a two-thread pool takes them one at a time, waits on a latch for
 * the previous write, then starts the next asynchronous write. completed finishes partial writes,
 * opens the latch and passes the sent body to the monitor on the pool; failed notifies the
 * message's callback, closes everything and reports writeFailed. The queue, pool and sender are
 * created on the first send.
 */
package com.lanlevio.aio.handler;

import android.annotation.TargetApi;

import com.lanlevio.aio.context.SocketChannelContext;
import com.lanlevio.monitor.IBytesMessagesMonitor;
import com.lanlevio.monitor.IMessagesMonitor;
import com.lanlevio.monitor.IStringMessagesMonitor;
import com.lanlevio.protocol.ByteBufferFactory;
import com.lanlevio.protocol.MessagesHandler;
import com.lanlevio.protocol.MessagesResponceCallback;
import com.lanlevio.protocol.MessagesType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * AIO网络可写事件处理类
 */
@TargetApi(26)
public class WriteCompletionHandler implements CompletionHandler<Integer, MessagesHandler> {
    private ExecutorService executorService;
    private AsynchronousSocketChannel socketChannel;
    private IMessagesMonitor messagesMonitor;
    /**
     * The queue is unbounded; 200 is only its starting capacity, so offer never refuses a message.
     * Elements leave in priority order, which need not be arrival order.
     */
    private PriorityBlockingQueue<MessagesHandler> queue;
    /**
     * write replaces it for each message and completed counts it down; the sender awaits it before
     * the next write, so at most one write is outstanding.
     */
    private CountDownLatch countDownLatch;
    private String id;

    public WriteCompletionHandler(AsynchronousSocketChannel socketChannel, IMessagesMonitor messagesMonitor) {
        this.socketChannel = socketChannel;
        this.messagesMonitor = messagesMonitor;
    }

    public WriteCompletionHandler(String id, AsynchronousSocketChannel socketChannel, IMessagesMonitor messagesMonitor) {
        this(socketChannel, messagesMonitor);
        this.id = id;
    }

    @Override
    public void completed(Integer result, final MessagesHandler attachment) {
        final ByteBuffer buffer = attachment.getByteBuffer();
        // On a partial write, the rest of the same buffer is written before the latch is released;
        // the sender waits on that latch, so it is not replaced.
        if (buffer.hasRemaining()) {
            socketChannel.write(buffer, attachment, this);
        } else {
            if (countDownLatch != null) {
                countDownLatch.countDown();
            }
            // The monitor is called on the pool, whose other thread is not held by the sender
            // loop, rather than on the thread that finished the write.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    if (messagesMonitor != null) {
                        MessagesType type = attachment.getType();
                        if (messagesMonitor instanceof IStringMessagesMonitor) {
                            ((IStringMessagesMonitor) messagesMonitor).handler(id, type,
                                    ByteBufferFactory.bytesToString(attachment.getBody(), attachment.getCharset()));
                        } else if (messagesMonitor instanceof IBytesMessagesMonitor) {
                            ((IBytesMessagesMonitor) messagesMonitor).handler(id, type, attachment.getBody());
                        }
                    }
                }
            });
        }

    }

    @Override
    public void failed(Throwable exc, MessagesHandler attachment) {
        System.out.println(getClass().getName());
        // 出现错误时离线并关闭连接
        MessagesResponceCallback cb = attachment.getCallback();
        // The callback gets the failed message and the exception before the channel is closed.
        if (cb != null) {
            cb.callback(attachment, exc);
        }
        // 并关闭连接（与服务器断开）
        close();
        if (messagesMonitor != null) {
            messagesMonitor.writeFailed(id, exc);
        }
    }

    /**
     * 加入队列，等待发送
     */
    public boolean sendMsg(MessagesHandler buffer) {
        // False only for a null buffer, since the unbounded queue accepts every offer.
        boolean result = false;
        if (buffer != null) {
            if (queue == null) {
                initQueue();
            }
            if (queue.offer(buffer)) {
                result = true;
            }
        }
        return result;
    }

    public int getQueueSize() {
        // 0 before the first send and after close, when the queue is null.
        return queue == null ? 0 : queue.size();
    }

    /**
     * 持续发送消息
     */
    public boolean sendMsg(String txt, MessagesType type, MessagesResponceCallback callback) {
        return sendMsg(txt, id, type, callback);
    }

    /**
     * 持续发送消息
     *
     * @param txt 内容
     */
    public boolean sendMsg(String txt, String userId, MessagesType type, MessagesResponceCallback callback) {
        boolean result = false;
        try {
            // A null or empty text is refused before any message is built, and false is returned.
            if (txt == null || txt.length() == 0) {
                return result;
            }
            // Construction may throw UnsupportedEncodingException, which is printed and turned
            // into false.
            MessagesHandler writeMsg = new MessagesHandler(type, txt, userId);
            writeMsg.setCallback(callback);
            result = sendMsg(writeMsg);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void close() {
        SocketChannelContext.getSocketChannelContext().remove(socketChannel);
        try {
            socketChannel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (queue != null) {
            queue.clear();
        }
        if (executorService != null) {
            // Interrupts the sender blocked in take(), so its thread ends.
            executorService.shutdownNow();
        }
        queue = null;
    }

    private void write(final ByteBuffer buffer, final MessagesHandler writeMsg) {
        if (buffer != null && socketChannel.isOpen()) {
            // The latch is made before the write starts, so the sender's next await blocks until
            // completed counts it down. On a closed channel nothing is written and the previous
            // latch stays.
            countDownLatch = new CountDownLatch(1);
            socketChannel.write(buffer, writeMsg, this);
        }
    }

    private void initQueue() {
        if (queue == null) {
            queue = new PriorityBlockingQueue<MessagesHandler>(200);
            if (executorService == null) {
                executorService = Executors.newFixedThreadPool(2);
            }
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            // take blocks until a message arrives. A failed write never counts its
                            // latch down, but failed calls close, and the interrupt from close
                            // also frees an await here, ending the loop through the empty catch.
                            final MessagesHandler w = queue.take();
                            w.readyRead();
                            // 等待上一条消息发送完毕
                            if (countDownLatch != null) {
                                countDownLatch.await();
                            }
                            write(w.getByteBuffer(), w);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            });
        }
    }
}
