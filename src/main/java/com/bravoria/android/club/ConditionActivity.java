/*
 * Screen that only shows the activity_condition layout, opened from the registration form's AGB
 * link.
 */
package com.bravoria.android.club;

import android.os.Bundle;

import com.bravoria.android.club.commons.RationalActivity;

public class ConditionActivity extends RationalActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_condition);
	}
}
