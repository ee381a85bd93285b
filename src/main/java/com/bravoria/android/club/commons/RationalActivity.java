/*
 * Base for the app's activities. Static getters read the portal settings from system properties on
 * every call, and UrlPath builds its addresses from them. Instance methods check the network, open
 * the wireless settings and keep the login (user name, password, access token) in one private
 * SharedPreferences file. They also show a plain alert with an OK button.
 */
package com.bravoria.android.club.commons;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import java.util.Arrays;
import java.util.List;

/**
 * Base of all activities: the portal settings, the network state and the stored login.
 * The settings are Java system properties, read when used: club.dev (true uses the dev
 * system), club.live.url, club.dev.url, club.dev.user and club.dev.password.
 */
public class RationalActivity extends FragmentActivity {

	/**
	 * The one preferences file that the three login keys below share; editSecurePreferences and
	 * the getters must use the same keys.
	 */
	private static final String PREFS_LOGIN = "club_login";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_ACCESS_TOKEN = "accessToken";

	/**
	 * Read again on every call, so changing club.dev while the app runs switches systems at once,
	 * as CommonsTest does. Only "true", in any letter case, enables the dev system; a missing or
	 * any other value gives false.
	 */
	public static boolean isUseDevStystem() {
		return Boolean.parseBoolean(System.getProperty("club.dev", "false"));
	}

	/**
	 * Empty when club.dev.user is unset, as it is for the live system.
	 */
	public static String getBasicAuthUser() {
		return System.getProperty("club.dev.user", "");
	}

	public static String getBasicAuthPW() {
		return System.getProperty("club.dev.password", "");
	}

	/**
	 * Package-private for UrlPath. The flag comes from the caller, not from club.dev, so DEV_
	 * entries always build dev addresses and LIVE_ entries always build live ones.
	 */
	static String getBaseUrl(boolean dev) {
		return dev
			? System.getProperty("club.dev.url", "http://dev.vendor.example")
			: System.getProperty("club.live.url", "http://www.vendor.example");
	}

	/**
	 * Unlike getBaseUrl, this follows club.dev, so it names whichever system the app currently
	 * uses.
	 */
	public static String getDomain() {
		return getBaseUrl(isUseDevStystem());
	}

	public static List<String> facebookPermissons() {
		return Arrays.asList("public_profile", "email");
	}

	/**
	 * getActiveNetworkInfo returns null when no network is active, which gives false here instead
	 * of a NullPointerException.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Only opens the system wireless settings screen; it does not wait for the user or check the
	 * network again afterwards.
	 */
	public void connect() {
		startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}

	public SharedPreferences getSecurePreferences() {
		return getSharedPreferences(PREFS_LOGIN, Context.MODE_PRIVATE);
	}

	/**
	 * Each null argument removes its key, so clearPrefLogin(null, null, null) wipes the whole
	 * login. commit writes synchronously, so getUsername sees the new value as soon as this
	 * returns.
	 */
	public void editSecurePreferences(String username, String password, String accessToken) {
		SharedPreferences.Editor editor = getSecurePreferences().edit();
		putOrRemove(editor, KEY_USERNAME, username);
		putOrRemove(editor, KEY_PASSWORD, password);
		putOrRemove(editor, KEY_ACCESS_TOKEN, accessToken);
		editor.commit();
	}

	private static void putOrRemove(SharedPreferences.Editor editor, String key, String value) {
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
	}

	/**
	 * Null when no user name is stored, for example after clearPrefLogin or after a login with
	 * only an access token.
	 */
	public String getUsername() {
		return getSecurePreferences().getString(KEY_USERNAME, null);
	}

	public String getPassword() {
		return getSecurePreferences().getString(KEY_PASSWORD, null);
	}

	public void clearPrefLogin() {
		editSecurePreferences(null, null, null);
	}

	/**
	 * The single neutral OK button only dismisses the dialog; it starts no follow-up action.
	 */
	public void showAlertBox(String title, String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * Returns the activity itself, so code inside anonymous inner classes can get the Context
	 * without writing ClassName.this.
	 */
	public Context getContext() {
		return this;
	}
}
