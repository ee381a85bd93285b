/*
 * Apache DefaultHttpClient subclass whose plain HTTP goes through the default socket factory and
 * whose HTTPS connections are checked against a keystore read from the raw resource
 * club_rational_cert. The base class asks for the connection manager when it first needs one,
 * after the constructor has stored the context that the resource is read through.
 */
package com.bravoria.android.club.http;

import android.content.Context;

import com.bravoria.android.club.R;
import com.bravoria.android.club.http.ssl.TrustManagerFactory;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

public class RationalHttpClient extends DefaultHttpClient {

    final Context context;

    public RationalHttpClient(Context context) {
        this.context = context;
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        // Maps the scheme names to sockets: http uses plain sockets on port 80, https uses the
        // keystore-backed factory on port 443.
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(
                new Scheme("https", getSSLFactoryFromOwnCertificate(), 443));

        // SingleClientConnManager keeps one connection at a time, so one client instance must not
        // run requests from several threads at once.
        return new SingleClientConnManager(getParams(), registry);
    }

    /**
     * The code relies on loadKeyStore being called before getKeyStore on TrustManagerFactory,
     * whose keystore is shared static state.
     */
    private SSLSocketFactory getSSLFactoryFromOwnCertificate() {
        try {
            // Get the raw resource, which contains the keystore with
            // the trusted certificates
            InputStream in = context.getResources().openRawResource(R.raw.club_rational_cert);
            TrustManagerFactory.loadKeyStore(in);
            KeyStore keyStore = TrustManagerFactory.getKeyStore();
            // Pass the keystore to the SSLSocketFactory. The factory is responsible
            // for the verification of the server certificate.
            SSLSocketFactory sf = new SSLSocketFactory(keyStore);

            sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            return sf;
        } catch (Exception e) {
            // AssertionError is an Error, so a missing resource or bad keystore escapes callers'
            // catch (Exception) blocks.
            throw new AssertionError(e);
        }
    }

}
