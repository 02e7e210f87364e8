/*
 * Tests the ImUtils page methods by calling them directly with a PageRecorder as the page. Each
 * check reads the message of the last callback the recorder got. The keyboard height test also
 * needs a real SDK_WebApp activity, so the runner is Robolectric.
 */
package com.melritor;

import static com.wolf.bubukj.PageRecorder.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.melritor.h5plugin.ImUtils;
import com.wolf.bubukj.PageRecorder;
import com.wolf.bubukj.SDK_WebApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class ImUtilsTest {
	private final PageRecorder page = new PageRecorder();
	private final ImUtils imUtils = new ImUtils();

	@Test
	public void testJoinsFourItems() throws Exception {
		// Four arguments come back joined by "-" as "a-b-c-d". The call with only two arguments
		// must answer with a null message.
		imUtils.test(page, args("a", "b", "c", "d"));
		assertEquals("a-b-c-d", page.reply());
		imUtils.test(page, args("a", "b"));
		assertNull(page.reply());
	}

	@Test
	public void startClientEchoesItsArgument() throws Exception {
		// The argument comes back as the message; an empty argument array gives "success" instead.
		imUtils.startClient(page, args("x"));
		assertEquals("x", page.reply());
		imUtils.startClient(page, args());
		assertEquals("success", page.reply());
	}

	@Test
	public void keyBoardHeightFollowsTheVisibleFrame() throws Exception {
		// The activity is set up fully so that its window has a decor view and a display to
		// measure against.
		SDK_WebApp app = Robolectric.buildActivity(SDK_WebApp.class).setup().get();
		View decor = app.getWindow().getDecorView();
		imUtils.getKeyBoardHeight(page, args());
		assertEquals("0", page.reply());

		ShadowDisplay display = org.robolectric.Shadows.shadowOf(app.getWindowManager().getDefaultDisplay());
		// The display is made 300 pixels shorter than the decor view, and a global layout is
		// dispatched so that the change is seen. The expected reply is the difference, "300".
		display.setHeight(decor.getHeight() - 300);
		decor.getViewTreeObserver().dispatchOnGlobalLayout();
		imUtils.getKeyBoardHeight(page, args());
		assertEquals("300", page.reply());
	}
}
