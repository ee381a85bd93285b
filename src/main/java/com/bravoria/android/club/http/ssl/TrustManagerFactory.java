/*
 * Holds one process-wide KeyStore in a static field: loadKeyStore fills it from a stream, and
 * getKeyStore hands it to any caller.
 */
package com.bravoria.android.club.http.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Holds the keystore with the portal's trusted certificate (R.raw.club_rational_cert).
 */
public class TrustManagerFactory {

	private static KeyStore keyStore;

	/**
	 * The stream is closed in every case. The field is replaced only after load succeeds, so a
	 * failed load leaves the earlier store, or null, in place.
	 */
	public static void loadKeyStore(InputStream in) throws GeneralSecurityException, IOException {
		try {
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			store.load(in, null);
			keyStore = store;
		} finally {
			in.close();
		}
	}

	/**
	 * Null until loadKeyStore has completed once.
	 */
	public static KeyStore getKeyStore() {
		return keyStore;
	}
}
