/*
 * ProgressDialog with a static show factory that sets the title, message, indeterminate and
 * cancelable flags, shows the dialog at once and returns it, so the caller can dismiss it later.
 */
package com.bravoria.android.club.commons;

import android.app.ProgressDialog;
import android.content.Context;

public class MyProgressDialog extends ProgressDialog {

	public MyProgressDialog(Context context) {
		super(context);
	}

	public static MyProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		// The dialog is already visible when it is returned; the caller owns dismissing it.
		dialog.show();
		return dialog;
	}
}
