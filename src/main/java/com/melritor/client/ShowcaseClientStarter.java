/*
 * Holds the one client handler in a static field and exposes static entry points to it. initHandle
 * builds the handler and runs it on its own thread only when none exists, and the handler's stop
 * clears the field again. reconnect builds a login packet from the stored user id and token.
 * sendMsg falls back to that login when the handler refuses a packet.
 */
package com.melritor.client;

import com.galdeno.entity.TokenInfo;
import com.galdeno.service.ITokenInfoService;
import com.galdeno.service.impl.TokenInfoService;
import com.melritor.common.ShowcasePacket;
import com.melritor.common.Type;
import com.melritor.common.packets.LoginReqBody;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.tio.json.Json;

public class ShowcaseClientStarter {

  public static ShowcaseClientNioHandler clientHandle;

	static String serverIp = "203.0.113.10";
	static int serverPort = 5678;
	private static ITokenInfoService tokenInfoService = new TokenInfoService();
	
  public static void startClient(String serverIp) {
		ShowcaseClientStarter.start(serverIp);
  }
  
  public static void start(String serverIp) {
	  ShowcaseClientStarter.initHandle(serverIp, serverPort);
  }
  
  public static void stop() {
	  if(clientHandle!=null) {
		  clientHandle.stop();
	  }
  }
  
	/**
	 * Synchronizing the null check means that concurrent calls create at most one handler.
	 */
	public static synchronized void initHandle(String ip, int port) {
		if (clientHandle == null) {
			try {
				clientHandle = new ShowcaseClientNioHandler(ip, port);
				new Thread(clientHandle, "Server").start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
  
	public static void reconnect() {
		// Without a stored TokenInfo nothing is sent; the stored token travels in the password
		// field.
		TokenInfo tokenInfo = tokenInfoService.getTokenInfo();
		if (tokenInfo != null) {
			ShowcasePacket reqPacket = new ShowcasePacket();
			reqPacket.setType(Type.LOGIN_REQ);
			LoginReqBody loginReqBody = new LoginReqBody();
			loginReqBody.setLoginname(tokenInfo.getUserId());
			loginReqBody.setPassword(tokenInfo.getToken());
			try {
				reqPacket.setBody(Json.toJson(loginReqBody).getBytes("utf-8"));
				ShowcaseClientStarter.login(reqPacket);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	public static void login(ShowcasePacket packet) {
		if (clientHandle != null) {
			clientHandle.login(packet);
		}
	}

	public static void sendMsg(ShowcasePacket packet) {
		// Nothing is done when no handler exists.
		if (clientHandle != null && !clientHandle.sendMsg(packet)) {
			reconnect();
		}
	}
}
