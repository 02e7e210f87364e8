package com.wolf.bubukj;

import io.dcloud.WebAppRuntime;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, doing the host's part: launches SDK_WebApp, sends the page
 * calls in the file named by -Dcalls (one a line: feature, method, JSON array of arguments) and
 * prints what the page receives. Not a test: README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Robolectric.buildActivity(SDK_WebApp.class).setup();
		int n = 0;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "stubs/page-calls.txt")))) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] call = line.trim().split("\\s+", 3);
			System.out.println("page -> " + line.trim());
			WebAppRuntime.call(SDK_WebApp.webView, call[0], call[1], "cb" + ++n, call.length > 2 ? call[2] : "[]");
			// Replies that come over the network have time to arrive before the next call.
			Thread.sleep(500);
		}
	}
}
