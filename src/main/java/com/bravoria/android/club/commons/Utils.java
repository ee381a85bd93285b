/*
 * Static helpers for validating form input and for pulling the file name out of a
 * Content-Disposition header.
 */
package com.bravoria.android.club.commons;

import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	/** The rule that R.string.errPW tells the user. */
	private static final int PASSWORD_MIN_LENGTH = 8;

	/**
	 * Captures everything after filename= up to a quote or semicolon. "filename=\"invoice 7.pdf\""
	 * keeps the inner space, and "filename=a.pdf; size=120" stops at the semicolon.
	 * CASE_INSENSITIVE also accepts FILENAME=.
	 */
	private static final Pattern DISPOSITION_FILENAME = Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

	public static boolean isEmailValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Checks only the length: "secret12" has 8 characters and passes, while a 7-character value
	 * fails, whatever the characters are.
	 */
	public static boolean isVaildPW(String pw) {
		return pw != null && pw.length() >= PASSWORD_MIN_LENGTH;
	}

	/**
	 * Whitespace-only input counts as empty, because it is trimmed before the length check.
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	/**
	 * Returns null when the header has no filename; a null header throws NullPointerException from
	 * Pattern.matcher.
	 */
	public static String parseDispositionFilename(String contentDisposition) {
		Matcher matcher = DISPOSITION_FILENAME.matcher(contentDisposition);
		return matcher.find() ? matcher.group(1).trim() : null;
	}
}
