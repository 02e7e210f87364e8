package com.wolf.bubukj;

import android.app.Activity;
import android.os.Bundle;

import com.galdeno.SqliteUtil;
import com.utils.KeyBoardUtil;

import io.dcloud.WebAppRuntime;
import io.dcloud.common.DHInterface.IWebview;

/**
 * The app's Activity: opens the database before any feature builds its services, tracks the soft
 * keyboard and starts the page. webView is the page that chat pushes go to.
 */
public class SDK_WebApp extends Activity {

	public static IWebview webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SqliteUtil.open(this);
		KeyBoardUtil.track(this);
		webView = WebAppRuntime.startWebApp(this);
	}
}
