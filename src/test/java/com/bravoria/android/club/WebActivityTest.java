package com.bravoria.android.club;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.provider.Settings;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.bravoria.android.club.commons.RationalActivity;
import com.bravoria.android.club.commons.UrlPath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import portal.PortalStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest extends PortalTestBase {

	private static final String EMAIL = "anna@example.org";
	private static final String PASSWORD = "secret12";

	/**
	 * Creates the account, submits the login form and starts WebActivity with the intent that
	 * LoginActivity queued.
	 */
	private WebActivity loginAs(PortalStandIn.State state) {
		portal.addAccount(EMAIL, PASSWORD, "de", "DE", state);
		LoginActivity login = start(LoginActivity.class, null);
		((EditText) login.findViewById(R.id.editTextUsername)).setText(EMAIL);
		((EditText) login.findViewById(R.id.editTextPassword)).setText(PASSWORD);
		login.findViewById(R.id.buttonLogin).performClick();
		return start(WebActivity.class, shadowOf(login).getNextStartedActivity());
	}

	private static WebView webView(WebActivity activity) {
		return (WebView) activity.findViewById(R.id.webview);
	}

	/** Records whether the activity opens the web contents to debugging. */
	@Implements(WebView.class)
	public static class DebuggingShadowWebView extends ShadowWebView {

		/**
		 * Static, so it keeps its value between tests in the same JVM; false means it was never
		 * enabled.
		 */
		static boolean debugging;

		@Implementation
		public static void setWebContentsDebuggingEnabled(boolean enabled) {
			debugging = enabled;
		}
	}

	@Test
	@Config(shadows = DebuggingShadowWebView.class)
	public void loginLoadsHomeOfAnsweredLocale() {
		WebActivity web = loginAs(PortalStandIn.State.ACTIVE);

		// The account's language de and country DE make the portal answer with de_DE, which
		// selects the German home page.
		assertEquals(UrlPath.LIVE_HOME_URL.buildUrl(Locale.GERMANY), shadowOf(webView(web)).getLastLoadedUrl());
		assertTrue(CookieManager.getInstance().getCookie(RationalActivity.getDomain()).contains("CLUBSESSION="));
		assertSessionNotLogged();
		// The web contents must not be opened to debugging.
		assertFalse(DebuggingShadowWebView.debugging);
	}

	@Test
	public void refusedLoginShowsErrorAndOpensLogin() {
		// An inactive account is refused by the portal.
		WebActivity web = loginAs(PortalStandIn.State.INACTIVE);

		// A refused login leaves no user name stored.
		assertNull(web.getUsername());
		assertDialogButtonOpens(web, web.getString(R.string.errorNotActive), DialogInterface.BUTTON_NEUTRAL, LoginActivity.class);
	}

	@Test
	public void portalLinksLoadAndLogoutReturnsToStart() {
		WebActivity web = loginAs(PortalStandIn.State.ACTIVE);
		WebView view = webView(web);
		WebViewClient client = shadowOf(view).getWebViewClient();
		// A page on the portal's own domain.
		String page = portal.baseUrl() + "/de_DE/profile";

		// Returning true means the app loads the page itself, so it can add its own headers.
		assertTrue(client.shouldOverrideUrlLoading(view, page));
		assertEquals(page, shadowOf(view).getLastLoadedUrl());
		// Links loaded by the app carry a Referer header.
		assertTrue(shadowOf(view).getLastAdditionalHttpHeaders().containsKey("Referer"));

		// Logout clears the stored login and returns to the start screen.
		assertTrue(client.shouldOverrideUrlLoading(view, UrlPath.LIVE_LOGOUT_URL.buildUrl(web.getResources().getConfiguration().locale)));
		assertNull(web.getUsername());
		assertEquals(MainActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pageAndSslErrorsShowDialogsAndReturnToStart() {
		WebActivity web = loginAs(PortalStandIn.State.ACTIVE);
		WebView view = webView(web);
		WebViewClient client = shadowOf(view).getWebViewClient();

		// A failed host lookup counts as a network error, clears the login and leads back to the
		// start screen.
		client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", portal.baseUrl());
		assertNull(web.getUsername());
		assertDialogButtonOpens(web, web.getString(R.string.error_network_not_avaible), DialogInterface.BUTTON_NEUTRAL, MainActivity.class);

		SslCertificate certificate = new SslCertificate("portal", "portal", "01.01.2020", "01.01.2021");
		// The handler is null, so the app must answer the SSL error without calling proceed or
		// cancel on it. The expected message is the text for an expired certificate.
		client.onReceivedSslError(view, null, new SslError(SslError.SSL_EXPIRED, certificate, portal.baseUrl()));
		assertDialogButtonOpens(web, "Certificate has expired.", DialogInterface.BUTTON_NEUTRAL, MainActivity.class);
	}

	@Test
	public void noNetworkOpensSettingsAndReturnsToStart() {
		// Set before WebActivity starts, so its startup check already sees no network.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

		WebActivity web = start(WebActivity.class, null);

		// The wireless settings screen opens first; the network dialog then leads back to the
		// start screen.
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(web).getNextStartedActivity().getAction());
		assertDialogButtonOpens(web, web.getString(R.string.error_network_not_avaible), DialogInterface.BUTTON_NEUTRAL, MainActivity.class);
	}

	@Test
	public void backLeavesOnlyForgotPasswordAndTermsPages() {
		Locale locale = RuntimeEnvironment.getApplication().getResources().getConfiguration().locale;
		WebActivity home = start(WebActivity.class, new Intent().putExtra("url", UrlPath.LIVE_HOME_URL.buildUrl(locale)));
		// On the home page, back does not finish the activity.
		home.onBackPressed();
		assertFalse(home.isFinishing());

		WebActivity terms = start(WebActivity.class, new Intent().putExtra("url", UrlPath.LIVE_AGB_URL.buildUrl(locale)));
		terms.onBackPressed();
		// On the terms page, back finishes the activity.
		assertTrue(terms.isFinishing());
	}

	@Test
	public void pdfDownloadCarriesSessionAndReportsSuccess() throws InterruptedException {
		WebActivity web = loginAs(PortalStandIn.State.ACTIVE);

		// A download from the portal's own domain, with the file name in a quoted
		// Content-Disposition.
		shadowOf(webView(web)).getDownloadListener().onDownloadStart(portal.baseUrl() + "/de_DE/invoice",
			"WebView", "attachment; filename=\"invoice.pdf\"", "application/pdf", 120);

		DownloadManager manager = web.getSystemService(DownloadManager.class);
		// The first request queued in the shadow DownloadManager.
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
		// The title comes from the Content-Disposition file name.
		assertEquals("invoice.pdf", request.getTitle());
		// A download from the portal domain carries the session cookie.
		assertTrue(cookieHeader(request).contains("CLUBSESSION="));

		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		String finished = web.getString(R.string.txtFinishDownload);
		// The success message arrives asynchronously, so this polls for up to 500 × 10 ms = 5 s,
		// running the looper between tries.
		for (int i = 0; i < 500 && !finished.equals(latestMessage()); i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(finished, latestMessage());
	}

	@Test
	public void foreignFailedAndRemovedDownloadsEndWithoutSessionOrSuccess() throws InterruptedException {
		WebActivity web = loginAs(PortalStandIn.State.ACTIVE);
		DownloadListener listener = shadowOf(webView(web)).getDownloadListener();
		DownloadManager manager = web.getSystemService(DownloadManager.class);
		// Collects uncaught exceptions from every thread, since the download watchers run off the
		// main thread.
		final List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable error) {
				crashes.add(error);
			}
		});
		try {
			// Snapshot of the running threads, so awaitNewThreads waits only for threads started
			// after it.
			Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
			// A download from another host, with no Content-Disposition.
			listener.onDownloadStart("http://files.example.org/report.pdf", "WebView", null, "application/pdf", 120);
			ShadowDownloadManager.ShadowRequest foreign = shadowOf(shadowOf(manager).getRequest(0));
			// A foreign host must not receive the portal's session cookie.
			assertFalse(cookieHeader(foreign).contains("CLUBSESSION="));
			// A failed download must end its thread without a crash.
			foreign.setStatus(DownloadManager.STATUS_FAILED);
			awaitNewThreads(before);

			listener.onDownloadStart(portal.baseUrl() + "/de_DE/invoice", "WebView", null, "application/pdf", 120);
			// The download is removed from the manager before it ever gets a status.
			manager.remove(1);
			awaitNewThreads(before);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		// Runs anything the ended threads posted to the main looper before the results are
		// checked.
		idle();

		// No thread may have thrown an uncaught exception.
		assertEquals(new ArrayList<Throwable>(), crashes);
		// Neither the failed nor the removed download may report success.
		assertNotEquals(web.getString(R.string.txtFinishDownload), latestMessage());
	}

	/**
	 * Joins every new thread whose name starts with "Thread-", the default for unnamed threads,
	 * for up to 5 s each, and fails if one is still running.
	 */
	private static void awaitNewThreads(Set<Thread> before) throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
				thread.join(5000);
				assertFalse(thread.isAlive());
			}
		}
	}

	/**
	 * Returns the value of the last Cookie header, or null when the request has none.
	 */
	private static String cookieHeader(ShadowDownloadManager.ShadowRequest request) {
		String cookie = null;
		for (Pair<String, String> header : request.getRequestHeaders()) {
			if (header.first.equals("Cookie")) {
				cookie = header.second;
			}
		}
		return cookie;
	}

	/**
	 * Null when no alert dialog has been shown yet.
	 */
	private static CharSequence latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void devSystemLoginAnswersBasicAuth() throws Exception {
		useDevPortal();

		WebActivity web = loginAs(PortalStandIn.State.ACTIVE);

		// The dev system builds the German home page on the dev base URL.
		assertEquals(UrlPath.DEV_HOME_URL.buildUrl(Locale.GERMANY), shadowOf(webView(web)).getLastLoadedUrl());
		final String[] given = new String[2];
		// The basic-auth request must be answered with the club.dev.user and club.dev.password
		// values that useDevPortal set.
		shadowOf(webView(web)).getWebViewClient().onReceivedHttpAuthRequest(webView(web), new HttpAuthHandler() {
			@Override
			public void proceed(String username, String password) {
				given[0] = username;
				given[1] = password;
			}
		}, "127.0.0.1", "dev");
		assertArrayEquals(new String[] {"dev", "dev-secret"}, given);
	}
}
