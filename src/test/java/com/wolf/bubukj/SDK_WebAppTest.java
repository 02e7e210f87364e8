package com.wolf.bubukj;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galdeno.SqliteUtil;

import io.dcloud.WebAppRuntime;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDK_WebAppTest {

	@Test
	public void startOpensTheStoreAndAPageCallReachesItsFeature() throws Exception {
		Robolectric.buildActivity(SDK_WebApp.class).setup();
		assertTrue(SqliteUtil.getDb().isOpen());
		assertNotNull(SDK_WebApp.webView);

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output goes to a UTF-8 buffer and is restored in finally, even if a call throws.
		System.setOut(new PrintStream(printed, true, "utf-8"));
		try {
			WebAppRuntime.call(SDK_WebApp.webView, "SqlPlugin", "saveToken", "cb1", "[\"u1\",\"t1\"]");
			WebAppRuntime.call(SDK_WebApp.webView, "SqlPlugin", "getToken", "cb2", "[]");
		} finally {
			System.setOut(out);
		}
		// The expected line is callback "cb2" with status 1 and the saved token as quoted JSON.
		// Its backslashes are both the JSON quoting and the Java string's escaping.
		assertTrue(printed.toString("utf-8"), printed.toString("utf-8").contains(
				"page <- javascript:callback(\"cb2\",1,\"{\\\"userId\\\":\\\"u1\\\",\\\"token\\\":\\\"t1\\\"}\")"));
	}
}
