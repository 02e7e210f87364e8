/*
 * Keeps one non-blocking TCP connection to a server. Outgoing packets are framed as a type byte, a
 * big-endian 4-byte body length and the body, and incoming frames of the same shape are decoded.
 * run() connects once, then gives the reconnect pool a loop that reconnects while the channel is
 * down and otherwise sends a heartbeat. Each successful connect registers the channel with the
 * shared selector and queues a read loop on the single read thread, which passes whole frames to
 * handleRespMsg. Writes run on the single write thread. The started flag, currentLongState and
 * readBuffer are shared between these threads.
 */
package com.melritor.client;

import com.galdeno.entity.MsgModel;
import com.galdeno.entity.TokenInfo;
import com.galdeno.service.IMsgModelService;
import com.galdeno.service.ITokenInfoService;
import com.galdeno.service.impl.MsgModelService;
import com.galdeno.service.impl.TokenInfoService;
import com.melritor.common.ShowcasePacket;
import com.melritor.common.Type;
import com.utils.DateUtil;
import com.wolf.bubukj.SDK_WebApp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tio.core.threadpool.DefaultThreadFactory;
import org.tio.core.threadpool.SynThreadPoolExecutor;

public class ShowcaseClientNioHandler implements Runnable {

	private Selector selector;
	private SocketChannel socketChannel;
	private String host;
	private int port;
	/**
	 * Keeps the read loop running; doConnect clears it before registering a new channel, and stop
	 * clears it for good.
	 */
	private volatile boolean started;
	/**
	 * Ends the reconnect and heartbeat loop; only stop sets it.
	 */
	private volatile boolean stopHeart;
	private ExecutorService readExecutorService;
	private ExecutorService reconnectExecutorService;
	private ExecutorService writeExecutorService;
	private IMsgModelService msgModelService = new MsgModelService();
	private ITokenInfoService tokenInfoService = new TokenInfoService();
	/**
	 * Set to false by each doConnect and to true once a login response is handled; sendMsg writes
	 * only while it is true.
	 */
	private Boolean currentLongState;
	// Bytes read and not yet handled: the start of a frame that has not arrived whole.
	private ByteBuffer readBuffer = ByteBuffer.allocate(1024);

	public ShowcaseClientNioHandler(String ip, int port) throws IOException {

		this.host = ip;
		this.port = port;
		// 设置线程池大小
		this.readExecutorService = Executors.newSingleThreadExecutor();
		this.writeExecutorService = Executors.newSingleThreadExecutor();
		BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
		ThreadFactory threadFactory = DefaultThreadFactory.getInstance("im-reconnet", 5);
		this.reconnectExecutorService = new SynThreadPoolExecutor(0, 1, 60L, queue, threadFactory, "im-reconnet");
		this.selector = Selector.open();
		this.socketChannel = SocketChannel.open();
		socketChannel.configureBlocking(false);
		started = true;
	}

	public boolean getCurrentLongState() {
		return currentLongState;
	}

	/**
	 * Shuts down all three pools and closes the channel and selector, then clears the starter's
	 * handle so that initHandle can build a new handler.
	 */
	public void stop() {
		started = false;
		stopHeart = true;
		if (readExecutorService != null) {
			readExecutorService.shutdown();
		}
		if (reconnectExecutorService != null) {
			reconnectExecutorService.shutdown();
		}
		if (writeExecutorService != null) {
			writeExecutorService.shutdown();
		}
		if (socketChannel != null) {
			try {
				socketChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (selector != null) {
			try {
				selector.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		ShowcaseClientStarter.clientHandle = null;
	}

	/**
	 * 连接服务器，并启动重连与心跳线程
	 */
	public void run() {
		doConnect(socketChannel);
		reconnectExecutorService.execute(new Runnable() {

			public void run() {
				while (!stopHeart) {
					// 先判断当前是否连接
					if (!socketChannel.isConnected()) {
						// A closed SocketChannel cannot connect again, so a fresh one is opened; a
						// successful connect sends a login built from the saved token through
						// ShowcaseClientStarter.reconnect.
						try {
							socketChannel.close();
							socketChannel = SocketChannel.open();
							boolean flag = doConnect(socketChannel);
							if (flag) {
								ShowcaseClientStarter.reconnect();
							}
						} catch (IOException e) {
							// 连接异常 直接关闭channel
							try {
								socketChannel.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
					} else {
						try {
							// Heartbeats go out every 100 seconds while the channel stays
							// connected.
							Thread.sleep(100000l);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// 心跳包
						ShowcasePacket packet = new ShowcasePacket(Type.HEART_BEAT_REQ, null);
						// doWrite reports only whether the channel is connected. Trace: failed
						// calls raise i to 1, 2 and 3, each followed by a one-second sleep; the
						// fourth failure makes i 4, closes the channel and breaks, and the outer
						// loop then reconnects.
						int i = 0;
						while (!doWrite(socketChannel, packet)) {
							if (i++ < 5) {
								if (i == 4) {
									if (socketChannel.isConnected()) {
										try {
											socketChannel.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
									break;
								}
								try {
									Thread.sleep(1000l);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								break;
							}
						}
					}
				}
			}
		});

	}

	/**
	 * 开始读取消息
	 */
	private void startRead() {
		started = true;
		// The executor is not shut down, so this waits the full second. The new loop queues behind
		// any old loop still on the single read thread.
		if (!readExecutorService.isShutdown()) {
			try {
				readExecutorService.awaitTermination(1000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		readExecutorService.execute(new Runnable() {

			public void run() {
				while (started) {
					try {
						// The timeout makes the loop recheck started at least once a second.
						selector.select(1000);
						if (selector.isOpen()) {
							Set<SelectionKey> selectionKeySet = selector.selectedKeys();
							Iterator<SelectionKey> iterator = selectionKeySet.iterator();
							SelectionKey key = null;
							while (iterator.hasNext()) {
								key = iterator.next();
								// Selected keys stay in the set until removed, so without this the
								// same key would be handled again on the next pass.
								iterator.remove();
								try {
									handleInput(key);
								} catch (Exception e) {
									// A key whose handling threw is cancelled and its channel
									// closed; the reconnect loop then sees the channel as not
									// connected and opens a new one.
									if (key != null) {
										key.cancel();
										if (key.channel() != null) {
											key.channel().close();
										}
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// After stop() closed the selector the loop just ends.
						if (started) {
							System.exit(1);
						}
					}
				}
			}
		});
	}

	/**
	 * 处理读取接收的数据
	 * 
	 * @param key
	 * @throws IOException
	 */
	private void handleInput(SelectionKey key) throws IOException {
		if (key.isValid()) {
			// Check what event is available and deal with it
			SocketChannel sc = (SocketChannel) key.channel();
			if (key.isConnectable() && !sc.finishConnect()) {
				// 连接失败，进程退出
				System.exit(1);
			}
			if (key.isReadable()) {
				// New bytes land after any partial frame that the previous compact kept at the
				// start of the buffer.
				int readBytes = sc.read(readBuffer);
				if (readBytes > 0) {
					readBuffer.flip();
					// Each whole frame (type, 4-byte length, body) is handled; one read may hold
					// several, and the rest of a frame comes with a later read.
					while (readBuffer.remaining() >= 5 && readBuffer.remaining() >= frameLength()) {
						// Example: 12 bytes are buffered and the first frame declares a 3-byte
						// body, so frameLength is 8 and that frame is handled. The 4 bytes left
						// are fewer than 5, so the loop stops and compact keeps them.
						byte[] bytes = new byte[frameLength()];
						readBuffer.get(bytes);
						// 消息接收
						handleRespMsg(bytes);
						// 测试用
						System.out.println("客户端收到消息" + bytes[0] + "," + new String(Arrays.copyOfRange(bytes, 1, 5), "UTF-8")
								+ "," + new String(Arrays.copyOfRange(bytes, 5, bytes.length), "UTF-8"));
					}
					// A frame larger than the buffer gets a buffer that holds it.
					if (readBuffer.remaining() >= 5 && readBuffer.capacity() < frameLength()) {
						// Example: a declared body of 2000 bytes gives 2005, more than the 1024
						// capacity. The unread bytes are copied into a 2005-byte buffer whose
						// position sits after them, ready for the next read.
						readBuffer = ByteBuffer.allocate(frameLength()).put(readBuffer);
					} else {
						readBuffer.compact();
					}
				} else if (readBytes < 0) {
					// End of stream: the key is cancelled and the channel closed, which the
					// reconnect loop treats as a lost connection.
					key.cancel();
					sc.close();
				}
			}
		}

	}

	/**
	 * Length of the frame that starts at readBuffer's position: the header and the body it declares.
	 */
	private int frameLength() {
		// The absolute getInt reads the length just after the type byte in the buffer's default
		// big-endian order, matching encode. Example: a body length of 10 gives 15.
		return 5 + readBuffer.getInt(readBuffer.position() + 1);
	}

	/**
	 * 处理消息
	 * 
	 * @param bytes
	 * @throws IOException
	 */
	private void handleRespMsg(byte[] bytes) throws IOException {
		byte type = bytes[0];
		// The body is everything after the 5-byte header.
		String body = new String(Arrays.copyOfRange(bytes, 5, bytes.length), "UTF-8");
		try {
			switch (type) {
			case Type.LOGIN_RESP:
				// 登录应答
				JSONObject jsonObject = new JSONObject(body);
				// The whole login response goes to the page's login JavaScript function before any
				// field is read.
				SDK_WebApp.webView.evalJS("javascript:login(" + jsonObject.toString() + ")");
				// getString throws JSONException when a key is absent; the catch below then leaves
				// currentLongState false, so sendMsg keeps refusing.
				String msg = jsonObject.getString("msg");
				String token = jsonObject.getString("token");
				// msg holds a URL-encoded JSON array of messages. When present, they are stored as
				// one batch, each marked with type 1.
				if (msg != null && !"".equals(msg) && !"null".equalsIgnoreCase(msg)) {
					String str = URLDecoder.decode(msg, "utf-8");
					JSONArray jsonArray = new JSONArray(str);
					List<MsgModel> msgModelList = new ArrayList<MsgModel>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						String userId = obj.getString("senderId");
						String sendBody = obj.getString("senderBody");
						String imTypeStr = obj.getString("imType");
						String senderDate = obj.getString("senderDate");
						// The sender date is parsed with this pattern and stored as the
						// millisecond count from getTime.
						String sendTime = String.valueOf(DateUtil.parseDate(senderDate, "yyyy-MM-dd HH:mm:ss").getTime());
						int imType = 0;
						// An imType string with any non-digit character keeps 0.
						if (imTypeStr != null && imTypeStr.matches("^[0-9]*$")) {
							imType = Integer.valueOf(imTypeStr);
						}
						MsgModel msgModel = new MsgModel(imType, sendBody, userId, null, sendTime);
						msgModel.setType(1);
						msgModelList.add(msgModel);
					}
					msgModelService.insertBatch(msgModelList);
				}
				// 如果token不为空，刷新保存的token
				if (token != null) {
					// The new token is saved only if a TokenInfo record already exists.
					TokenInfo tokenInfo = tokenInfoService.getTokenInfo();
					if (tokenInfo != null) {
						tokenInfo.setToken(token);
						tokenInfoService.save(tokenInfo);
					}
				}
				// From here on sendMsg accepts packets.
				currentLongState = true;
				break;

			case Type.P2P_RESP:
				// 单聊消息
				if ((body != null) && body.startsWith("{")) {
					JSONObject obj = new JSONObject(body);
					MsgModel msgModel = MsgModel.initMsgRespBody(obj);
					msgModelService.save(msgModel);
					SDK_WebApp.webView.evalJS("javascript:getStr(" + msgModel + ")");
				}
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 编码
	 * 
	 * @param packet
	 * @return
	 */
	private ByteBuffer encode(ShowcasePacket packet) {
		byte[] body = packet.getBody();
		int bodyLen = 0;
		if (body != null) {
			bodyLen = body.length;
		}
		// 消息头：1字节类型 + 4字节长度
		int allLen = bodyLen + 5;
		// Example: a 3-byte body gives 8 bytes: the type, 00 00 00 03, then the body. A null body
		// gives a bare 5-byte header with length 0.
		ByteBuffer buffer = ByteBuffer.allocate(allLen);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.put(packet.getType());
		buffer.putInt(bodyLen);
		if (body != null) {
			buffer.put(body);
		}
		return buffer;
	}

	/**
	 * 登录消息
	 * 
	 * @param packet
	 */
	public void login(ShowcasePacket packet) {
		int i = 0;
		// Waits through at most five one-second sleeps for the connection, then writes whether or
		// not it is connected.
		while (!socketChannel.isConnected()) {
			if (i++ < 5) {
				try {
					Thread.sleep(1000l);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				break;
			}
		}
		doWrite(this.socketChannel, packet);
	}

	/**
	 * 向服务器发送消息
	 * 
	 * @param packet
	 * @return
	 */
	private boolean doWrite(final SocketChannel channel, ShowcasePacket packet) {
		final ByteBuffer buffer = encode(packet);
		// encode leaves the position at the end, and flip makes the whole frame readable from
		// position 0.
		buffer.flip();
		writeExecutorService.execute(new Runnable() {

			public void run() {
				try {
					// A non-blocking write may take only part of the buffer.
					while (channel.isConnected() && buffer.hasRemaining()) {
						channel.write(buffer);
					}
				} catch (ClosedChannelException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		// The result reflects only whether the channel is connected when the write is queued, not
		// whether bytes were sent.
		return channel.isConnected();
	}

	/**
	 * 连接服务器
	 */
	private boolean doConnect(SocketChannel socketChannel) {
		boolean flag = false;
		try {
			// A fresh connection is not usable for sendMsg until a new login response arrives.
			currentLongState = false;
			socketChannel.configureBlocking(false);
			InetSocketAddress ip = new InetSocketAddress(host, port);
			if (!socketChannel.isConnected()) {
				socketChannel.connect(ip);
			}
			// 判断是否已链接成功状态
			int i = 0;
			// finishConnect is polled with five one-second sleeps; if it is still false after
			// them, the loop gives up and isConnected below stays false.
			while (!socketChannel.finishConnect()) {
				if (i < 5) {
					i++;
					try {
						Thread.sleep(1000l);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					break;
				}
			}
			if (socketChannel.isConnected()) {
				if (selector.isOpen()) {
					// 停止之前在读数据的线程
					started = false;
					// Wakes the old read loop from select so that it sees started as false.
					selector.wakeup();
					// A frame cut off with the old connection is dropped.
					readBuffer.clear();
					try {
						socketChannel.register(selector, SelectionKey.OP_CONNECT | SelectionKey.OP_READ);
						startRead();
					} catch (ClosedChannelException e) {
						e.printStackTrace();
					}
				}
				// Reports success even when the selector is closed and no read loop is started.
				flag = true;
			}
		} catch (ClosedChannelException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * 发送消息
	 * 
	 * @param packet
	 */
	public boolean sendMsg(ShowcasePacket packet) {
		// A false result makes ShowcaseClientStarter.sendMsg send a new login.
		if (currentLongState) {
			return doWrite(socketChannel, packet);
		}
		return false;
	}

}
