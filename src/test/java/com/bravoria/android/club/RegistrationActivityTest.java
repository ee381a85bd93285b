package com.bravoria.android.club;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravoria.android.club.commons.UrlPath;
import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Locale;

import portal.PortalStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest extends PortalTestBase {

	/**
	 * Opened anew before each test through start, so PortalTestBase destroys it afterwards.
	 */
	private RegistrationActivity activity;
	private Locale locale;

	@Before
	public void openForm() {
		activity = start(RegistrationActivity.class, null);
		// The activity's own locale, so the expected URLs match the ones the activity builds.
		locale = activity.getResources().getConfiguration().locale;
	}

	/**
	 * Sets the text fields and the terms checkbox, then clicks the button. The spinners keep
	 * whatever the activity selected, unless a test changes them first.
	 */
	private void register(String firstname, String lastname, String email, String password, boolean agb) {
		((EditText) activity.findViewById(R.id.editTextFirstname)).setText(firstname);
		((EditText) activity.findViewById(R.id.editTextLastName)).setText(lastname);
		((EditText) activity.findViewById(R.id.editTextEmail)).setText(email);
		((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
		((CheckBox) activity.findViewById(R.id.checkBoxAGB)).setChecked(agb);
		activity.findViewById(R.id.buttonRegistration).performClick();
	}

	/**
	 * Removes the next started intent from the queue and checks its target class.
	 */
	private Intent nextStarted(Class<?> expected) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void validFormRegistersAndOpensPortal() {
		register("Anna", "Berg", "anna@example.org", "secret12", true);

		assertTrue(portal.hasAccount("anna@example.org"));
		assertEquals("anna@example.org", activity.getUsername());
		assertSessionNotLogged();
		Intent intent = nextStarted(WebActivity.class);
		// After a registration the home page without a locale is opened, marked by the
		// registration extra.
		assertEquals(UrlPath.LIVE_HOME_URL_WITHOUT_LOCAL.buildUrl(locale), intent.getStringExtra("url"));
		assertTrue(intent.getBooleanExtra("registration", false));

		// the session cookie of the registration lets WebActivity load the home page
		WebActivity web = start(WebActivity.class, intent);
		// WebActivity loads the URL from the intent exactly as it was given.
		assertEquals(intent.getStringExtra("url"), shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void devSystemRegistrationAnswersBasicAuth() throws Exception {
		useDevPortal();

		register("Anna", "Berg", "anna@example.org", "secret12", true);

		assertTrue(portal.hasAccount("anna@example.org"));
		assertEquals(UrlPath.DEV_HOME_URL_WITHOUT_LOCAL.buildUrl(locale), nextStarted(WebActivity.class).getStringExtra("url"));
	}

	@Test
	public void invalidFieldsAreMarkedAndNothingIsSent() {
		// Every field except the last name is invalid: an empty first name, an e-mail with no
		// top-level domain, a password of five characters and unchecked terms.
		register("", "Berg", "anna@example", "short", false);

		assertNotNull(((EditText) activity.findViewById(R.id.editTextFirstname)).getError());
		// The valid last name must not be marked, so errors are set field by field.
		assertNull(((EditText) activity.findViewById(R.id.editTextLastName)).getError());
		assertNotNull(((EditText) activity.findViewById(R.id.editTextEmail)).getError());
		assertNotNull(((EditText) activity.findViewById(R.id.editTextPassword)).getError());
		assertNotNull(((TextView) activity.findViewById(R.id.textViewAgb)).getError());
		assertEquals(activity.getString(R.string.checkInputs), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(portal.hasAccount("anna@example"));
		// Nothing starts and no account exists, so validation stops the submission before any
		// request.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void placeholderCountryAloneStopsRegistration() {
		((Spinner) activity.findViewById(R.id.spinnerCountry)).setSelection(0);

		register("Anna", "Berg", "anna@example.org", "secret12", true);

		assertEquals(activity.getString(R.string.checkInputs), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(portal.hasAccount("anna@example.org"));
	}

	@Test
	public void knownEmailOffersLogin() {
		// An active account with the same e-mail already exists on the portal.
		portal.addAccount("anna@example.org", "secret12", "de", "DE", PortalStandIn.State.ACTIVE);

		register("Anna", "Berg", "anna@example.org", "secret12", true);

		// The positive button of the error dialog leads to the login screen.
		assertDialogButtonOpens(activity, activity.getString(R.string.errorEmailAccount), DialogInterface.BUTTON_POSITIVE, LoginActivity.class);
	}

	@Test
	public void pendingAccountShowsItsAlert() {
		// A pending account gets its own message and opens no other screen.
		portal.addAccount("anna@example.org", "secret12", "de", "DE", PortalStandIn.State.PENDING);

		register("Anna", "Berg", "anna@example.org", "secret12", true);

		assertEquals(activity.getString(R.string.errorRegistrationPending), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void unreachablePortalShowsRegistrationError() {
		portal.stop();

		register("Anna", "Berg", "anna@example.org", "secret12", true);

		assertEquals(activity.getString(R.string.errorRegistration), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void noNetworkShowsDialogAndReturnsToStart() {
		// No active network, so isNetworkAvailable reports false.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

		register("Anna", "Berg", "anna@example.org", "secret12", true);

		assertFalse(portal.hasAccount("anna@example.org"));
		// The neutral button of the network dialog returns to the start screen.
		assertDialogButtonOpens(activity, activity.getString(R.string.error_network_not_avaible), DialogInterface.BUTTON_NEUTRAL, MainActivity.class);
	}

	@Test
	public void termsLabelOpensConditions() {
		activity.findViewById(R.id.textViewAgb).performClick();

		// The intent from the terms label starts ConditionActivity, which must show the
		// R.string.txtConditions text.
		ConditionActivity conditions = start(ConditionActivity.class, nextStarted(ConditionActivity.class));
		assertEquals(conditions.getString(R.string.txtConditions), ((TextView) conditions.findViewById(R.id.textViewConditions)).getText().toString());
	}

	@Test
	public void facebookButtonOpensPortalWithAccessToken() {
		activity.findViewById(R.id.auth_facebook_button).performClick();
		// Runs the Facebook session callbacks queued on the main looper.
		idle();

		Session session = Session.getActiveSession();
		// A Facebook login stores only the access token and no user name.
		assertNull(activity.getUsername());
		assertEquals(session.getAccessToken(), activity.getSecurePreferences().getString("accessToken", null));
		Intent intent = nextStarted(WebActivity.class);
		// The token is added as an access_token query parameter to the locale's Facebook login-ok
		// page.
		String url = UrlPath.LIVE_FACEBOOK_LOGIN_URL_OK.buildUrl(locale) + "?access_token=" + session.getAccessToken();
		assertEquals(url, intent.getStringExtra("url"));

		WebActivity web = start(WebActivity.class, intent);
		WebView webView = (WebView) web.findViewById(R.id.webview);
		ShadowWebView shadowWebView = shadowOf(webView);
		assertEquals(url, shadowWebView.getLastLoadedUrl());

		// The logout link is handled by the app itself (true is returned) and also closes the
		// Facebook session.
		assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, UrlPath.LIVE_LOGOUT_URL.buildUrl(locale)));
		assertTrue(session.isClosed());
	}

	@Test
	public void facebookAnswerAfterLeavingTheFormIsIgnored() {
		// A second form, separate from the one opened in openForm, that starts the Facebook login.
		ActivityController<RegistrationActivity> left = Robolectric.buildActivity(RegistrationActivity.class).setup();
		left.get().findViewById(R.id.auth_facebook_button).performClick();
		try {
			// The form is destroyed before idle lets the session's answer arrive.
			left.pause().stop().destroy();
			idle();
		} finally {
			// The active session is global; closing it keeps it from leaking into later tests.
			Session.getActiveSession().close();
		}

		// only the form that is still open goes on to the portal
		nextStarted(WebActivity.class);
		// Exactly one WebActivity start is expected from the form opened in openForm, and nothing
		// more.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
