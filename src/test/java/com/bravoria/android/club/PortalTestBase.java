package com.bravoria.android.club;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.CookieManager;

import com.bravoria.android.club.commons.RationalActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import portal.PortalStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** Runs the portal stand-in for each test, points the app's settings at it and ends the activities. */
public abstract class PortalTestBase {

	/**
	 * Replaced by useDevPortal, so tests must read it again after that call.
	 */
	protected PortalStandIn portal;
	/**
	 * Collects every controller from start, so stopPortal can take each activity down even when a
	 * test fails partway.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void startPortal() throws IOException {
		portal = new PortalStandIn(null, null);
		// Only the live URL is set; club.dev stays unset, so the app uses the live system.
		System.setProperty("club.live.url", portal.baseUrl());
	}

	/** Restarts the stand-in as the dev system, asking for basic auth, and switches the app to it. */
	protected void useDevPortal() throws IOException {
		portal.stop();
		portal = new PortalStandIn("dev", "dev-secret");
		System.setProperty("club.dev", "true");
		System.setProperty("club.dev.url", portal.baseUrl());
		System.setProperty("club.dev.user", "dev");
		System.setProperty("club.dev.password", "dev-secret");
	}

	@After
	public void stopPortal() {
		for (ActivityController<?> controller : controllers) {
			controller.pause().stop().destroy();
		}
		portal.stop();
		// System properties belong to the whole JVM; clearing them keeps one test's settings out
		// of the next test.
		for (String key : new String[] {"club.live.url", "club.dev", "club.dev.url", "club.dev.user", "club.dev.password"}) {
			System.clearProperty(key);
		}
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup drives the activity through create, start and resume, so its views exist and are
		// shown when it is returned.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	protected static void idle() {
		// Runs every task queued on the main looper, such as callbacks that button clicks or
		// network answers posted.
		shadowOf(getMainLooper()).idle();
	}

	/** Checks that no log line holds the value of the portal's session cookie. */
	protected static void assertSessionNotLogged() {
		// Requires that a cookie exists for the current domain. Everything after the first '=' is
		// searched for, so "CLUBSESSION=abc" looks for "abc" in every log message.
		String cookie = CookieManager.getInstance().getCookie(RationalActivity.getDomain());
		String value = cookie.substring(cookie.indexOf('=') + 1);
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains(value));
		}
	}

	/** Checks the latest dialog's message, presses its button and checks the activity that this opens. */
	protected static void assertDialogButtonOpens(Activity activity, String message, int button, Class<?> opened) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage());
		// idle lets the click handler's queued work run before the started activity is checked.
		dialog.getButton(button).performClick();
		idle();
		assertEquals(opened.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
