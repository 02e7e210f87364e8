/*
 * Transport used by TimService: connect, log in with a token, send typed text, and stop, with
 * results reported through completion handlers.
 */
package com.lanlevio;

import com.lanlevio.protocol.MessagesType;
import com.melritor.h5plugin.TimCompletionHandler;

public interface TimClient {

	boolean connect(String host, int port);

	<T> void login(String token, TimCompletionHandler<String, T> handler, T attachment);

	<T> void sendMsg(MessagesType type, String text, String userId, TimCompletionHandler<String, T> handler, T attachment);

	void stop();


}
