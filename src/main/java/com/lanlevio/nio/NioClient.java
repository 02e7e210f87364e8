/*
 * Runs a non-blocking TCP client for the message protocol, with one background thread that reacts
 * to selector events. connect() opens the selector and channel, starts the connection and queues
 * the read loop. The loop finishes the connection, then feeds each read into a shared
 * ByteBufferFactory and MessagesHandler, which carry partial messages between reads, and hands
 * every whole message to the monitor. send() frames the text and writes it on the caller's thread,
 * and only once the connection is finished. stop() clears the volatile started flag the loop
 * checks, then closes the selector and channel.
 */
package com.lanlevio.nio;

import com.lanlevio.TimClient;
import com.lanlevio.monitor.IStringMessagesMonitor;
import com.lanlevio.protocol.ByteBufferFactory;
import com.lanlevio.protocol.MessagesHandler;
import com.lanlevio.protocol.MessagesType;
import com.melritor.h5plugin.TimCompletionHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Nio类Tim客户端
 */
public class NioClient implements TimClient {

  private Selector selector; // 多路复用器
  private SocketChannel socketChannel; // TCP客户端通道
  /**
   * A single thread, so selector events are handled in order, and only this thread touches factory
   * and handler.
   */
  private ExecutorService readExecutorService; // 读操作的线程池
  private ByteBufferFactory factory;
  private MessagesHandler handler;
  private IStringMessagesMonitor messagesMonitor;
  /**
   * Written by connect, stop and the loop itself, and read by the loop each round; volatile so a
   * stop() from another thread is seen.
   */
  private volatile boolean started;

  public NioClient(IStringMessagesMonitor monitor) {
    this.messagesMonitor = monitor;
  }

  /**
   * Returns true once the connection is started, not finished; success is reported later to the
   * monitor as CONNECT_SUCCESS, and each failure here goes to connectFailed with false returned.
   */
  @Override
  public boolean connect(String ip, int port) {

    // 打开多路复用器
    try {
      if (selector == null || !selector.isOpen()) {
        selector = Selector.open();
      }
    } catch (IOException e1) {
      e1.printStackTrace();
      messagesMonitor.connectFailed(e1);
      return false;
    }

    // 连接
    try {
      // A new channel only when there is none or stop() closed it; an open one is kept.
      if (socketChannel == null || !socketChannel.isOpen()) {
        socketChannel = SocketChannel.open();
        socketChannel.configureBlocking(false); // 将通道设置为非阻塞
      }
    } catch (IOException e1) {
      e1.printStackTrace();
      messagesMonitor.connectFailed(e1);
      return false;
    }

    InetSocketAddress inetSocketAddress = new InetSocketAddress(ip, port);
    // A non-blocking connect usually returns before the handshake ends; the OP_CONNECT event lets
    // the read loop finish it.
    if (!socketChannel.isConnected()) {
      try {
        socketChannel.connect(inetSocketAddress);
        if (selector.isOpen()) {
          socketChannel.register(selector, SelectionKey.OP_CONNECT); // 向多路复用(轮询)器进行注册
        }
      } catch (IOException e1) {
        messagesMonitor.connectFailed(e1);
        e1.printStackTrace();
        return false;
      }
    }

    startRead();

    return true;
  }

  /**
   * Reuses the executor unless stop() shut it down, then queues the select loop, which runs until
   * started turns false.
   */
  private void startRead() {
    if (readExecutorService == null || readExecutorService.isShutdown()) {
      readExecutorService = Executors.newSingleThreadExecutor();
    }
    started = true;
    readExecutorService.execute(new Runnable() {
      @Override
      public void run() {
        // Counts select failures over the loop's whole life and is never reset: the first 50 are
        // retried, and the 51st ends the loop and reports connectFailed.
        int index = 0;
        while (started) {
          try {
            selector.select(1000); // 轮询是否有通道就绪，每1000ms检测一次，阻塞操作
          } catch (IOException e) {
            e.printStackTrace();
            if (index++ < 50) {
              continue;
            }
            started = false;
            messagesMonitor.connectFailed(e);
          } catch (ClosedSelectorException e) {
            started = false;
            messagesMonitor.connectFailed(e);
          }

          // selectedKeys() throws on a closed selector, so key handling is skipped once the
          // selector is closed.
          if (selector.isOpen()) {
            Set<SelectionKey> selectionKeys = selector.selectedKeys(); // 返回就绪的通道
            Iterator<SelectionKey> iterator = selectionKeys.iterator();
            while (iterator.hasNext()) {
              SelectionKey selectionKey = iterator.next();
              handleInput(selectionKey); // 处理相应事件
              // The selector never clears its selected set itself; without this the key would be
              // handled again next round.
              iterator.remove();
            }
          }
        }
      }
    });
  }

  /**
   * Handles one ready key on the loop thread; an IOException is passed to connectFailed and the
   * loop goes on.
   */
  private void handleInput(SelectionKey key) {
    try {
      if (key.isValid()) {
        SocketChannel sc = (SocketChannel) key.channel();
        if (key.isConnectable()) { // 判断是否为连接事件

          // 向多路复用器对象注册读操作，以便让该通道监听读事件
          try {
            // A refused connection throws here and is reported as a failed connect.
            sc.finishConnect();
            // Registering again replaces the interest set, so only read events arrive from now on.
            socketChannel.register(selector, SelectionKey.OP_READ);
            messagesMonitor.handler(null, MessagesType.CONNECT_SUCCESS, null);
          } catch (IOException e) {
            e.printStackTrace();
            messagesMonitor.connectFailed(e);
          }
        } else if (key.isReadable()) {

          // Made once on the first read and reused, so a partial message survives to the next
          // read.
          if (factory == null) {
            factory = new ByteBufferFactory();
          }

          if (handler == null) {
            handler = new MessagesHandler();
          }

          // 读来自服务器端的数据
          int result = sc.read(handler.resetByteBuffer());
          // result is the number of bytes read into the fresh 2048-byte buffer; 0 does nothing,
          // and -1 means the server ended the stream.
          if (result > 0) {
            String msg = factory.parseByteBufferToString(handler, result);
            // Only a successful parse with no message still pending is passed on; a partial one
            // waits silently for more bytes. Then whole leftover messages are drained: if one read
            // held two, the first goes out here and the loop parses the second from prevBytes
            // alone, passing 0 as the new byte count.
            if (factory.parseStatus().equals(ByteBufferFactory.ParseStatus.SUCCESS)
                && factory.prevIsFinish()) {
              handler(msg, handler);

              int prevLen = factory.hasPrevBytesAndStart();
              while (prevLen > 0) {
                msg = factory.parseByteBufferToString(handler, 0);
                System.out.println("解析一次数据：" + msg);
                handler(msg, handler);
                prevLen = factory.hasPrevBytesAndStart();
              }
            }
            System.out.println("客户端收到消息：" + msg);
          } else if (result == -1) {
            // The key is dropped and the channel closed; the monitor hears of it with a null
            // throwable.
            key.cancel();
            sc.close();
            messagesMonitor.connectFailed(null);
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      messagesMonitor.connectFailed(e);
    }

  }

  /**
   * Forwards one parsed message with the type read from its header; the id is always null here.
   */
  private void handler(String stringMsg, MessagesHandler handler) {
    MessagesType status = handler.getType();
    if (MessagesType.LOGIN_RESP.equals(status) || MessagesType.P2P_RESP.equals(status)
        || MessagesType.P2P_READ_RESP.equals(status) || MessagesType.JOIN_GROUP_RESP.equals(status)
        || MessagesType.GROUP_MSG_RESP.equals(status) || MessagesType.UNKNOWN.equals(status)) {

    } else if (MessagesType.CONNECT_SUCCESS.equals(status)) {

    }

    if (messagesMonitor != null) {
      messagesMonitor.handler(null, handler.getType(), stringMsg);
    }
  }

  @Override
  public <T> void login(String msg, TimCompletionHandler<String, T> completionHandler,
      T attachment) {
    send(MessagesType.LOGIN, msg, null, completionHandler, attachment);
  }


  @Override
  public <T> void sendMsg(MessagesType type, String msg, String id,
      TimCompletionHandler<String, T> completionHandler, T attachment) {
    send(type, msg, id, completionHandler, attachment);
  }

  /**
   * synchronized so frames from different caller threads are not interleaved on the channel.
   * completionHandler hears only of failures; a sent message goes to the monitor instead, with its
   * own type and text.
   */
  private synchronized <T> void send(MessagesType type, String msg, String id,
      TimCompletionHandler<String, T> completionHandler, T attachment) {
    try {
      MessagesHandler wr = new MessagesHandler(type, msg, id);

      try {
        // On a non-blocking channel this returns false while the handshake is still going, and the
        // message fails with a null cause.
        if (socketChannel.finishConnect()) {
          // Rewinds the read-only frame, whose position sits at its end after assembly, so the
          // whole frame is written.
          wr.readyRead();
          // A non-blocking write may take only part of the buffer.
          while (wr.getByteBuffer().hasRemaining()) {
            socketChannel.write(wr.getByteBuffer());
          }
          if (messagesMonitor != null) {
            System.out.println("消息发送成功：" + msg);
            messagesMonitor.handler(null, type, msg);
          }
        } else {
          if (completionHandler != null) {
            completionHandler.failed(null, attachment);
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
        if (completionHandler != null) {
          completionHandler.failed(e, attachment);
        }
      }
    } catch (UnsupportedEncodingException e1) {
      e1.printStackTrace();
      if (completionHandler != null) {
        completionHandler.failed(e1, attachment);
      }
    }

  }

  @Override
  public void stop() {
    // The read loop ends, so a later connect starts its own.
    started = false;
    try {
      selector.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      socketChannel.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // shutdown() does not stop the running loop, which ends on its own once started is false;
    // connect() makes a new executor because this one is shut down.
    if (readExecutorService != null) {
      readExecutorService.shutdown();
    }
  }
}
