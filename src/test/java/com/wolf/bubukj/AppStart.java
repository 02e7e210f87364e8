package com.wolf.bubukj;

import io.dcloud.WebAppRuntime;

import com.lanlevio.TimService;
import com.utils.Const;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servers.BackendServer;
import servers.TimServer;

/**
 * The app's start under Robolectric, doing the host's part: starts the replacements of the chat
 * server and the HTTP backend on loopback where the settings (pom.xml) point, with the accounts
 * 1001 and 1002 (tokens token-1001, token-1002), launches SDK_WebApp, sends the page calls in the file named by -Dcalls (one a line: feature, method, JSON array of arguments) and
 * prints what the page receives. Not a test: README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		TimServer chat = new TimServer(Const.PORT, Map.of("1001", "token-1001", "1002", "token-1002"));
		BackendServer backend = new BackendServer(URI.create(Const.SERVER).getPort());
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
		TimService.build().close();
		chat.close();
		backend.close();
	}
}
