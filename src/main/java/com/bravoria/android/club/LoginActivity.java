/*
 * Reads the member's e-mail and password from the login layout and starts WebActivity with them
 * and the portal's login URL as intent extras; the request to the portal is sent from there, not
 * here. The club.dev setting read through RationalActivity chooses between the dev and the live
 * login address each time the button is clicked.
 */
package com.bravoria.android.club;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.bravoria.android.club.commons.RationalActivity;
import com.bravoria.android.club.commons.UrlPath;

/**
 * Takes the member's e-mail and password and hands them to WebActivity, which logs in.
 */
public class LoginActivity extends RationalActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
	}

	public void onClickLogin(View view) {
		// Neither login path has a %s, so the locale given to buildUrl does not change the result;
		// only the base URL differs between the two systems.
		String loginUrl = isUseDevStystem()
			? UrlPath.DEV_LOGIN_URL.buildUrl(getResources().getConfiguration().locale)
			: UrlPath.LIVE_LOGIN_URL.buildUrl(getResources().getConfiguration().locale);

		Intent intent = new Intent(view.getContext(), WebActivity.class);
		intent.putExtra("url", loginUrl);
		// The user name is trimmed but the password is passed exactly as typed, so leading or
		// trailing spaces in a password are kept.
		intent.putExtra("username", ((EditText) findViewById(R.id.editTextUsername)).getText().toString().trim());
		intent.putExtra("password", ((EditText) findViewById(R.id.editTextPassword)).getText().toString());
		startActivity(intent);
	}
}
