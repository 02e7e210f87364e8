/*
 * Runs one shared chat connection per process, reached through build. A connect handler, a login
 * handler and a send handler are chained, so a successful connect logs in with the stored token,
 * and a successful login sends any message parked by send. Incoming frames go to
 * StringMessagesMonitor.handler, which stores messages, updates read and delivery flags in the
 * local store, and passes results to the web view through evalJS. Network calls run on a fixed
 * thread pool, while isConnect, isLogin, client and the monitor's current handler are shared
 * between callers and completion callbacks.
 */
package com.lanlevio;

import android.os.Build;

import com.galdeno.entity.MsgModel;
import com.galdeno.entity.TokenInfo;
import com.galdeno.service.IMsgModelService;
import com.galdeno.service.ITokenInfoService;
import com.galdeno.service.impl.MsgModelService;
import com.galdeno.service.impl.TokenInfoService;
import com.lanlevio.aio.AioClient;
import com.lanlevio.monitor.IStringMessagesMonitor;
import com.lanlevio.nio.NioClient;
import com.lanlevio.protocol.MessagesType;
import com.melritor.h5plugin.TimCompletionHandler;
import com.utils.Const;
import com.wolf.bubukj.SDK_WebApp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TimService {
	
	private final static String SERVER_IP = Const.IP;

	private final static int DEFAULT_PORT = Const.PORT;

	/**
	 * Set to true by the connect handler on success, and cleared on connect failure or close;
	 * login uses it to choose between opening a connection and logging in directly.
	 */
	private boolean isConnect = false;

	/**
	 * Set by the login handler's results and cleared by connect failure and close; send uses it to
	 * choose between parking a message and sending it at once.
	 */
	private boolean isLogin = false;
	
	/**
	 * Created by the first build call and returned by every later one.
	 */
	private static TimService timService;

	/**
	 * Replaced by each open call, after the previous client has been stopped.
	 */
	private TimClient client;

	/**
	 * Created on the first open call with that call's user and handler, and kept afterwards, so
	 * later open calls still report to the first user and handler.
	 */
	private StringMessagesMonitor stringMessagesMonitor;

	private SendCompletionHandler sendHandler;
	private LoginCompletionHandler loginHandler;
	private ConnectCompletionHandler connectHandler;

	private IMsgModelService msgModelService;
	private ITokenInfoService tokenInfoService;

	/**
	 * Wires the handler chain connect, then login, then send, and sizes the pool at processors
	 * plus one; for example, 4 cores give 5 threads.
	 */
	private TimService() {
		if (sendHandler == null) {
			sendHandler = new SendCompletionHandler();
		}

		if (loginHandler == null) {
			loginHandler = new LoginCompletionHandler();
			loginHandler.setSendHandler(sendHandler);
		}

		if (connectHandler == null) {
			connectHandler = new ConnectCompletionHandler();
			connectHandler.setLoginHandler(loginHandler);
		}
		
		if (executorService == null) {
			executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1);
		}

		if (msgModelService == null) {
			msgModelService = new MsgModelService();
		}

		if (tokenInfoService == null) {
			tokenInfoService = new TokenInfoService();
		}
	}
	
	public static TimService build() {
		if (timService == null) {
			timService = new TimService();
		}
		
		return timService;
	}

	/**
	 * The token given here is stored on the connect handler, but on the connect path it is
	 * replaced by the stored token once the connection succeeds. When already connected and logged
	 * in, the call does nothing.
	 */
	public void login(String userId, String tokenId){
		connectHandler.setUserId(userId);
		connectHandler.setToken(tokenId);

		if(!isConnect){
			// 连接并登录
			this.open(userId,connectHandler);
		}else{
			if(!isLogin){
				this.login(userId,tokenId,loginHandler);
			}
		}
	}

	/**
	 * 发送消息
	 * @param type 消息类型
	 * @param userId 接收人
	 * @param txt 消息内容
	 */
	public void send(MessagesType type, String userId, String txt) {

		// Only one message can be parked: a second send before login completes overwrites the
		// type, user and text of the first.
		if (!isLogin) {
			loginHandler.setTxt(txt);
			loginHandler.setUserId(userId);
			loginHandler.setType(type);

			// Needs exactly one stored token record; getTokenInfo returns null otherwise, and the
			// message then waits for the next login.
			TokenInfo tokenInfo = tokenInfoService.getTokenInfo();

			if (tokenInfo != null) {
				this.login(tokenInfo.getUserId(), tokenInfo.getToken());
			}
		} else {
			// When logged in, the message is queued on the pool, and its result reaches
			// sendHandler.
			this.sendTxt(type, userId,txt, sendHandler);
		}
	}

	/**
	 * Called by the monitor on CONNECT_SUCCESS or connectFailed, with the TimService as
	 * attachment.
	 */
	private class ConnectCompletionHandler implements TimCompletionHandler<String, TimService> {

		private String userId;
		private String token;
		private TimCompletionHandler<String, String> loginHandler;

		public String getUserId() {
			return userId;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}

		public String getToken() {
			return token;
		}

		public void setToken(String token) {
			this.token = token;
		}

		void setLoginHandler(TimCompletionHandler<String, String> loginHandler) {
			this.loginHandler = loginHandler;
		}

		@Override
		public void completed(String result, TimService attachment) {
			TimService.this.isConnect = true;

			TokenInfo tokenInfo = tokenInfoService.getTokenInfo();
			// The stored token replaces the one given to login; when the store does not hold
			// exactly one record the token is null, no login is attempted, and isLogin stays
			// false.
			this.token = tokenInfo == null ? null : tokenInfo.getToken();
			if (!isLogin) {
				if(this.token != null){
					attachment.login(userId,this.token,loginHandler);
				}
			}
		}

		@Override
		public void failed(Throwable exc, TimService attachment) {
			// Clearing both flags makes the next login call open a new connection instead of
			// reusing this one.
			TimService.this.isConnect = false;
			TimService.this.isLogin = false;
			if (exc != null) {
				exc.printStackTrace();
			}
		}
	}

	/**
	 * Holds one parked message and sends it after a successful login.
	 */
	private class LoginCompletionHandler implements TimCompletionHandler<String, String> {
		private String userId;
		private SendCompletionHandler sendHandler;
		private String txt;
		private MessagesType type;

		void setTxt(String txt) {
			this.txt = txt;
		}

		void setType(MessagesType type) {
			this.type = type;
		}

		public String getUserId() {
			return userId;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}

		void setSendHandler(SendCompletionHandler sendHandler) {
			this.sendHandler = sendHandler;
		}

		@Override
		public void failed(Throwable exc, String attachment) {
			// The parked text is kept, so a later successful login still sends it.
			TimService.this.isLogin = false;
		}

		@Override
		public void completed(String result, String attachment) {
			System.out.println("登录结果：成功");
			TimService.this.isLogin = true;

			// Sends the message parked by send() once; txt is null when login ran without one.
			if (txt != null) {
				TimService.this.sendTxt(type, userId, txt, sendHandler);
				txt = null;
			}
		}
	}

	/**
	 * The attachment is the sent text, which SendRunnable passes back, so it must parse as message
	 * JSON; success is written to isOk as 0 on completion and 1 on failure.
	 */
	private class SendCompletionHandler implements TimCompletionHandler<String, String> {

		@Override
		public void completed(String result, String attachment) {
			notifiWebView(attachment,0);
		}

		@Override
		public void failed(Throwable exc, String attachment) {
			notifiWebView(attachment,1);
		}

		/**
		 * Reads the stored message by the id parsed from body, sets type 0 and the isOk value,
		 * saves it, and pushes it to the web view. Any exception is printed and swallowed, and
		 * then the web view is not called.
		 */
		private void notifiWebView(String body,int success){
			try{
				JSONObject jsonObject = new JSONObject(body);
				MsgModel msgModel = MsgModel.initMsgRespBody(jsonObject);
				MsgModel msgModel1 = msgModelService.queryModelById(msgModel);
				msgModel1.setType(0);
				msgModel1.setIsOk(success);
				msgModelService.update(msgModel1);
				SDK_WebApp.webView.evalJS("javascript:getStr(" + toJsLiteral(String.valueOf(msgModel1)) + ")");
			}catch(Exception e){
				e.printStackTrace();
			}

		}
	}

	/**
	 * Runs the send on a pool thread and passes txt both as the text and as the handler's
	 * attachment.
	 */
	private class SendRunnable implements Runnable {
		private String toUser;
		private String txt;
		private MessagesType type;
		private TimCompletionHandler handler;

		private SendRunnable(String toUser, String txt, MessagesType type, TimCompletionHandler handler) {
			this.toUser = toUser;
			this.txt = txt;
			this.type = type;
			this.handler = handler;
		}

		@Override
		public void run() {
			client.sendMsg(type, txt, toUser, handler, txt);
		}
	}

	private class StringMessagesMonitor implements IStringMessagesMonitor {
		/**
		 * Whichever handler login or sendTxt set most recently; delivery and read results for
		 * later frames go to it.
		 */
		private TimCompletionHandler<String, String> readHandler;
		private String user;
		private TimCompletionHandler<String, TimService> handler;

		private StringMessagesMonitor(String user, TimCompletionHandler<String, TimService> handler) {
			this.user = user;
			this.handler = handler;
		}

		private void setTimCompletionHandler(TimCompletionHandler<String, String> handler) {
			this.readHandler = handler;
		}

		/**
		 * 读回调函数
		 * @param id
		 * @param type
		 * @param body
		 */
		@Override
		public void handler(String id, MessagesType type, String body) {

			// 登录响应的内容是 token，不打印
			System.out.println((MessagesType.LOGIN_RESP.equals(type) ? "***" : body) + "---" + type);
			if (MessagesType.CONNECT_SUCCESS.equals(type)) {
				// Passes the user given when the monitor was created on the first open call.
				handler.completed(user, TimService.this);
			} else if (MessagesType.LOGIN_RESP.equals(type)) {

				// The web view gets the login body before the token is stored; a null body is sent
				// as the literal null.
				SDK_WebApp.webView.evalJS("javascript:login(" + toJsLiteral(body) + ")");

				// A non-null body is taken as the new token and written into the stored record,
				// but only when exactly one record exists.
				if (body != null) {
					TokenInfo tokenInfo = tokenInfoService.getTokenInfo();
					if(tokenInfo!=null) {
						tokenInfo.setToken(body);
						tokenInfoService.save(tokenInfo);
					}

					if (readHandler != null) {
						readHandler.completed(user, body);
					}
				} else {
					if (readHandler != null) {
						readHandler.failed(null, body);
					}
				}
			} else if (MessagesType.P2P_RESP.equals(type)) {

				try{
					// An incoming message is stored as unread with isOk 0; save may still skip it
					// by type, but the web view is notified either way. A parse failure is
					// printed, and the message is dropped.
					JSONObject jsonObject = new JSONObject(body);
					MsgModel msgModel = MsgModel.initMsgRespBody(jsonObject);
					msgModel.setIsRead(0);//标记为未读
					msgModel.setIsOk(0);
					msgModelService.save(msgModel);
					SDK_WebApp.webView.evalJS("javascript:getStr(" + toJsLiteral(String.valueOf(msgModel)) + ")");
				}catch (Exception e){
					e.printStackTrace();
				}

			} else if(MessagesType.P2P_READ_RESP.equals(type)){
				// The update carries only the message id and isRead 1, and the web view then gets
				// this partial model.
				MsgModel msgModel = new MsgModel();
				msgModel.setMsgId(body);
				msgModel.setIsRead(1);
				msgModelService.update(msgModel);
				SDK_WebApp.webView.evalJS("javascript:getStr(" + toJsLiteral(String.valueOf(msgModel)) + ")");

			} else if (MessagesType.SEND_FAIL_CHANNEL_CLOSE.equals(type)) {
				// The body goes to the current handler as the failure attachment; for sendHandler,
				// it must parse as message JSON.
				readHandler.failed(null,body);//服务器close
			} else if (MessagesType.SEND_SUCCESS.equals(type)) {
				// The handler runs first, and then the stored message is marked delivered with
				// isOk 0.
				readHandler.completed(user, body);
				MsgModel msgModel = new MsgModel();
				msgModel.setMsgId(body);
				msgModel.setIsOk(0);
				msgModelService.update(msgModel);
			} else if (MessagesType.SEND_FAIL_OFFLINE.equals(type)) {
				readHandler.completed(user, body);
			} else if(MessagesType.P2P_READ.equals(type)){//前端读取
				// A read notice marks the stored message read without notifying the web view.
				MsgModel msgModel = new MsgModel();
				msgModel.setMsgId(body);
				msgModel.setIsRead(1);
				msgModelService.update(msgModel);
			}

		}

		@Override
		public void connectFailed(Throwable exc) {
			if (exc != null) {
				exc.printStackTrace();
			}
			// Passes the failure to the connect handler, which clears isConnect and isLogin.
			handler.failed(exc, TimService.this);
		}

		@Override
		public void readFailed(String id,Throwable exc) {
			if (exc != null) {
				exc.printStackTrace();
			}
			// Read failures go to the last set handler, if any, with the id as attachment.
			if (readHandler != null) {
				// The id is passed as the attachment, so a sendHandler here tries to parse it as
				// message JSON.
				readHandler.failed(exc, id);
			}
		}

		@Override
		public void writeFailed(String id, Throwable exc) {
			// Write failures are only printed; no handler or flag is changed.
			if (exc != null) {
				exc.printStackTrace();
			}
		}
	}

	private ExecutorService executorService;

	/**
	 * Turns text into a JavaScript argument: JSON objects and arrays come back in JSON form,
	 * numbers, booleans and null stay bare, and any other text is quoted. For example, {"a":1}
	 * stays an object, 42 stays 42, hi becomes "hi", and a null input gives null.
	 */
	private static String toJsLiteral(String text) {
		if (text == null) {
			return "null";
		}
		try {
			Object value = new JSONTokener(text).nextValue();
			if (value instanceof JSONObject || value instanceof JSONArray) {
				return value.toString();
			}
			if (value instanceof Number || value instanceof Boolean || value == JSONObject.NULL) {
				return String.valueOf(value);
			}
		} catch (JSONException e) {
			// not JSON, passed as a string
		}
		return JSONObject.quote(text);
	}

	/**
	 * Returns before the connection exists; the result arrives through the monitor as
	 * CONNECT_SUCCESS or connectFailed. Android API 26 or later uses AioClient, and earlier
	 * versions use NioClient.
	 */
	public TimService open(String user, TimCompletionHandler<String, TimService> handler) {
		if (stringMessagesMonitor == null) {
			stringMessagesMonitor = new StringMessagesMonitor(user, handler);
		}

		if (client != null) {
			client.stop();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			client = new AioClient(stringMessagesMonitor);
		} else {
			client = new NioClient(stringMessagesMonitor);
		}
		executorService.execute(new Runnable() {
			
			@Override
			public void run() {
				// 拿client并连接
				client.connect(SERVER_IP,DEFAULT_PORT);
			}
		});

		return this;
	}


	public void login(String user, String token, TimCompletionHandler<String, String> handler) {
		if (client != null) {
			// The monitor's handler is set before the login is queued, so the LOGIN_RESP frame
			// reaches this handler.
			stringMessagesMonitor.setTimCompletionHandler(handler);
			executorService.execute(new Runnable() {
				@Override
				public void run() {
					client.login(token, handler, token);
				}
			});
		} else {
			if (handler != null) {
				// With no client, failure is reported at once, with the user as the attachment.
				handler.failed(null, user);
			}
		}
	}

	public void sendTxt(MessagesType type, String toUser, String txt, TimCompletionHandler<String, String> handler) {

		if (client != null) {
			// Each send replaces the monitor's handler, so the replies that follow go to this
			// handler.
			stringMessagesMonitor.setTimCompletionHandler(handler);
			executorService.execute(new SendRunnable(toUser, txt,type, handler));
		} else {
			if (handler != null) {
				// With no client, failure is reported at once, with the text as the attachment.
				handler.failed(null, txt);
			}
		}
	}

	public void close() {
		if (client != null) {
			// The stopped client stays referenced; the next open stops it again and replaces it.
			client.stop();
		}
		// The next login or send connects again.
		isConnect = false;
		isLogin = false;
	}

	public IMsgModelService getMsgModelService() {
		return msgModelService;
	}

	public ITokenInfoService getTokenInfoService() {
		return tokenInfoService;
	}
}
