/*
 * Stand-in for the Facebook SDK's LoginButton: a click opens a new active stand-in Session for
 * the read permissions.
 */
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

	private List<String> readPermissions = new ArrayList<String>();

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Log in with Facebook");
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Opens a session at once, whereas the SDK's button shows Facebook's login first.
				Session.openActiveSession(readPermissions);
			}
		});
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions;
	}

	/** The stand-in has no login screen, so no result comes back to the fragment. */
	public void setFragment(Fragment fragment) {
	}
}
