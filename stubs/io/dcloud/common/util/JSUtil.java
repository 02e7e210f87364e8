/*
 * Stand-in for the hybrid-app runtime (not its code): hands a feature's reply to the page as a
 * call of callback(callbackId, status, message).
 */
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

public class JSUtil {

	public static final int OK = 1;

	public static void execCallback(IWebview webview, String callbackId, String message, int status,
			boolean keepCallback) {
		webview.evalJS("javascript:callback(" + JSONObject.quote(callbackId) + "," + status + ","
				+ (message == null ? "null" : JSONObject.quote(message)) + ")");
	}
}
