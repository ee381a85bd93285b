/*
 * Immutable value holding a country's shown name and the ISO language and country codes that go
 * with it; toString returns the shown name, so adapters display it directly.
 */
package com.bravoria.android.club.commons;

import java.util.Locale;

/**
 * A country with the language the member uses there; the spinner shows its display name.
 */
public class Country {

	private final String displayCountryName;
	private final String isoLanguage;
	private final String isoCountry;

	public Country(String displayCountryName, String isoLanguage, String isoCountry) {
		this.displayCountryName = displayCountryName;
		this.isoLanguage = isoLanguage;
		this.isoCountry = isoCountry;
	}

	/**
	 * getDisplayCountry names the country in the device's default language, so for de_DE a German
	 * device shows a German name and an English device shows an English one.
	 */
	public Country(Locale locale) {
		this(locale.getDisplayCountry(), locale.getLanguage(), locale.getCountry());
	}

	public String getDisplayCountryName() {
		return displayCountryName;
	}

	public String getIsoLanguage() {
		return isoLanguage;
	}

	public String getIsoCountry() {
		return isoCountry;
	}

	/**
	 * ArrayAdapter labels each spinner row with toString, so changing this changes what the user
	 * sees.
	 */
	@Override
	public String toString() {
		return displayCountryName;
	}
}
