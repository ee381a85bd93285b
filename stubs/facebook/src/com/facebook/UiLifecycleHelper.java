/*
 * Stand-in for the Facebook SDK's UiLifecycleHelper: from onCreate to onDestroy of its owner it
 * hands the state changes of the stand-in Session to the callback; the other calls do nothing.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		Session.addStatusCallback(callback);
	}

	public void onResume() {
	}

	/**
	 * The SDK passes this result to the active session to finish a login.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onPause() {
	}

	public void onDestroy() {
		Session.removeStatusCallback(callback);
	}

	public void onSaveInstanceState(Bundle outState) {
	}
}
