/*
 * Builds the country spinner's entries once, in the constructor: a placeholder row first, then one
 * Country per locale code in R.array.countries, kept in resource order. defaultPosition then looks
 * through these rows for the device's country, so callers can preselect it.
 */
package com.bravoria.android.club.commons;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.bravoria.android.club.R;

import java.util.Locale;

/**
 * The placeholder txtPleaseSelect, then the countries of R.array.countries (locale codes such as de_DE).
 */
public class CountrySpinnerAdapter extends ArrayAdapter<Country> {

	public CountrySpinnerAdapter(Context context) {
		super(context, android.R.layout.simple_spinner_item);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The placeholder has null codes and always sits at position 0; callers can treat position
		// 0 as "nothing chosen".
		add(new Country(context.getString(R.string.txtPleaseSelect), null, null));
		for (String code : context.getResources().getStringArray(R.array.countries)) {
			// Every entry must have the form language_COUNTRY; an entry with no underscore has no
			// split[1] and throws ArrayIndexOutOfBoundsException.
			String[] split = code.split("_");
			add(new Country(new Locale(split[0], split[1])));
		}
	}

	/** The entry of the device's country where it is listed, else the placeholder. */
	public int defaultPosition() {
		String deviceCountry = getContext().getResources().getConfiguration().locale.getCountry();
		// Starts at 1 to skip the placeholder. Example: with rows [placeholder, de_DE, de_AT] on a
		// device whose country is AT, the match is at 2.
		for (int position = 1; position < getCount(); position++) {
			if (deviceCountry.equals(getItem(position).getIsoCountry())) {
				return position;
			}
		}
		// No listed country matches the device, so the placeholder stays selected.
		return 0;
	}
}
