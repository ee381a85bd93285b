/*
 * Start screen with two buttons; each one starts LoginActivity or RegistrationActivity and passes
 * nothing with it.
 */
package com.bravoria.android.club;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bravoria.android.club.commons.RationalActivity;

/**
 * The start screen: opens the login or the registration.
 */
public class MainActivity extends RationalActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	/**
	 * MainActivityTest reaches this handler by clicking R.id.buttonLogin, and the registration
	 * handler by clicking R.id.buttonRegistration.
	 */
	public void onClickLogin(View view) {
		Intent intent = new Intent(view.getContext(), LoginActivity.class);
		startActivity(intent);
	}

	public void onClickRegistration(View view) {
		Intent intent = new Intent(view.getContext(), RegistrationActivity.class);
		startActivity(intent);
	}
}
