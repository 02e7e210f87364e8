package com.wolf.bubukj;

import android.app.Activity;

import io.dcloud.common.DHInterface.IWebview;

/**
 * The app's Activity. webView is the page that chat pushes go to.
 */
public class SDK_WebApp extends Activity {

	public static IWebview webView;
}
