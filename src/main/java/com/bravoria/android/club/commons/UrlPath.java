/*
 * Lists each portal page once per system, as a dev flag and a path. buildUrl puts the base URL of
 * that system, read from the system properties when it is called, in front of the path, with the
 * locale put in for %s.
 */
package com.bravoria.android.club.commons;

import java.util.Locale;

/**
 * The portal's pages on the dev and the live system. A path with %s takes the locale, such as de_DE.
 */
public enum UrlPath {
	DEV_BASE_URL(true, "/%s/"),
	DEV_LOGIN_URL(true, "/app/login"),
	DEV_REGISTRATION_URL(true, "/app/registration"),
	DEV_HOME_URL(true, "/%s/home"),
	DEV_HOME_URL_WITHOUT_LOCAL(true, "/home"),
	DEV_FACEBOOK_LOGIN_URL_OK(true, "/%s/facebook/login-ok"),
	DEV_FORGOT_PASSWORD_URL(true, "/%s/forgot-password"),
	DEV_AGB_URL(true, "/%s/terms"),
	DEV_LOGOUT_URL(true, "/%s/logout"),
	LIVE_BASE_URL(false, "/%s/"),
	LIVE_LOGIN_URL(false, "/app/login"),
	LIVE_REGISTRATION_URL(false, "/app/registration"),
	LIVE_HOME_URL(false, "/%s/home"),
	LIVE_HOME_URL_WITHOUT_LOCAL(false, "/home"),
	LIVE_FACEBOOK_LOGIN_URL_OK(false, "/%s/facebook/login-ok"),
	LIVE_FORGOT_PASSWORD_URL(false, "/%s/forgot-password"),
	LIVE_AGB_URL(false, "/%s/terms"),
	LIVE_LOGOUT_URL(false, "/%s/logout");

	private final boolean dev;
	private final String path;

	/**
	 * The flag fixes the system for good; the base URL itself stays configurable through
	 * club.dev.url and club.live.url.
	 */
	UrlPath(boolean dev, String path) {
		this.dev = dev;
		this.path = path;
	}

	/**
	 * String.format passes the Locale to %s through its toString, so Locale.GERMANY gives
	 * "/de_DE/home" for LIVE_HOME_URL, and a locale without a country gives just the language,
	 * such as "de". Paths without %s ignore the extra argument.
	 */
	public String buildUrl(Locale locale) {
		return RationalActivity.getBaseUrl(dev) + String.format(path, locale);
	}
}
