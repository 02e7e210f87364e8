/*
 * Runs HttpClientUtil's login and logout against a BackendServer on the port of Const.SERVER. The
 * backend's session map and log show whether the cookie from login was sent back at logout.
 */
package com.utils;

import static com.wolf.bubukj.PageRecorder.await;
import static com.wolf.bubukj.PageRecorder.waitUntil;
import static org.junit.Assert.assertEquals;

import java.net.URI;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import servers.BackendServer;

public class HttpClientUtilTest {

	/** Waits until the last response has set (or dropped) the session cookie. */
	private static void awaitCookie(boolean set) throws Exception {
		// The private static session field is read by reflection; it is non-null while a cookie is
		// held.
		waitUntil(() -> set == (ReflectionHelpers.getStaticField(HttpClientUtil.class, "session") != null));
	}

	@Test
	public void logoutEndsTheSessionOfLoginAndAfterClearNoCookieGoes() throws Exception {
		try (BackendServer backend = new BackendServer(URI.create(Const.SERVER).getPort())) {
			// Clearing first keeps a cookie left by another test from being sent.
			HttpClientUtil.clear();
			HttpClientUtil.login("1001");
			awaitCookie(true);
			assertEquals(List.of("1001"), List.copyOf(backend.sessions.values()));
			HttpClientUtil.logout();
			await(backend.log, "logout of user 1001, session ended", 1);
			assertEquals(0, backend.sessions.size());

			awaitCookie(false);
			HttpClientUtil.login("1002");
			awaitCookie(true);
			// After clear, logout sends no cookie, so the backend logs a logout without a session
			// and 1002's session stays open.
			HttpClientUtil.clear();
			HttpClientUtil.logout();
			await(backend.log, "logout without a session", 1);
			assertEquals(List.of("1002"), List.copyOf(backend.sessions.values()));
		}
	}
}
