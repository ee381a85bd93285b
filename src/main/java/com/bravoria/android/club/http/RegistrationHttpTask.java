/*
 * Registers a new account off the main thread by POSTing a seven-field form with Apache
 * DefaultHttpClient, reading the response body line by line and returning it as the task's result.
 * Like the login task, it clears WebView cookies first and then copies every cookie from the
 * client's cookie store into the WebView CookieManager under RationalActivity.getDomain(). The dev
 * or live URL follows RationalActivity.isUseDevStystem(), and only the dev system gets basic
 * credentials.
 */
package com.bravoria.android.club.http;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.bravoria.android.club.R;
import com.bravoria.android.club.commons.RationalActivity;
import com.bravoria.android.club.commons.UrlPath;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;

/**
 * Expects seven strings in this order: language, country, salutation, first name, last name,
 * email, password; fewer throws before the try block.
 */
public class RegistrationHttpTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "Reg.Http.Task";
    private Context context;
    /**
     * Holds the last cookie copied to the WebView, overwritten on each loop pass.
     */
    private Cookie sessionInfo;

    public RegistrationHttpTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        URI uri = null;
        HttpURLConnection conn = null;
        boolean useUrlConnection = false;

        // Remove all previous cookies.
        CookieManager.getInstance().removeAllCookie();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        StringBuffer response = new StringBuffer();

        // Null entries become empty strings, so every form field is always sent, possibly blank.
        String language = params[0] != null ? params[0] : "";
        String country = params[1] != null ? params[1] : "";
        String salutation = params[2] != null ? params[2] : "";
        String firstname = params[3] != null ? params[3] : "";
        String lastname = params[4] != null ? params[4] : "";
        String email = params[5] != null ? params[5] : "";
        String pw = params[6] != null ? params[6] : "";

        Log.d(TAG, "params: " + language + " / " + country + "/" + salutation + " / " + firstname + " / " + lastname + " / " + email);

        try {
            String regUrl;
            if (RationalActivity.isUseDevStystem()) {
                regUrl = UrlPath.DEV_REGISTRATION_URL.buildUrl(context.getResources().getConfiguration().locale);
            } else {
                regUrl = UrlPath.LIVE_REGISTRATION_URL.buildUrl(context.getResources().getConfiguration().locale);
            }

            Log.d(TAG, "regUrl: " + regUrl);

            uri = new URI(regUrl);

            // using Apache http client
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // uri.getPort() gives -1 for a URL without an explicit port, and AuthScope treats -1
            // as any port, so the credentials then match every port on that host.
            if (RationalActivity.isUseDevStystem()) {
                httpClient.getCredentialsProvider().setCredentials(
                        new AuthScope(uri.getHost(), uri.getPort(),
                                AuthScope.ANY_SCHEME),
                        new UsernamePasswordCredentials(RationalActivity.getBasicAuthUser(), RationalActivity.getBasicAuthPW()));
            }
            // A 5000 ms socket read timeout; no connect timeout is set, so the client's default
            // applies.
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.SO_TIMEOUT, 5000);

            HttpPost httpPost = new HttpPost(uri);
            // Capacity seven matches the seven fields added below.
            List<NameValuePair> nameValuePairs = new ArrayList<>(7);
            // Add name data to request
            nameValuePairs.add(new BasicNameValuePair("countryIso2", country));
            nameValuePairs.add(new BasicNameValuePair("languageIso2",
                    language));
            nameValuePairs.add(new BasicNameValuePair("salutation",
                    salutation));
            nameValuePairs.add(new BasicNameValuePair("firstname", firstname));
            nameValuePairs.add(new BasicNameValuePair("lastname", lastname));
            // Customer email
            nameValuePairs.add(new BasicNameValuePair("email", email));
            nameValuePairs.add(new BasicNameValuePair("password", pw));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request
            HttpResponse responseApache = httpClient.execute(httpPost);
            // readLine drops line breaks, so a body of "a\nb" is returned as "ab".
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseApache.getEntity().getContent()));

            String line = "";
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();

            Log.d(TAG, " response.toString(): " + response.toString());
            // The cookie store holds every cookie set during the exchange, including any from an
            // authentication retry, without filtering by URL.
            List<Cookie> cookies = httpClient.getCookieStore().getCookies();
            if (!cookies.isEmpty()) {
                // createInstance must precede CookieSyncManager.getInstance(); each sync pushes
                // the cookie just set to WebView storage.
                CookieSyncManager.createInstance(context);
                cookieManager = CookieManager.getInstance();
                for (Cookie cookie : cookies) {
                    sessionInfo = cookie;
                    // Only name, value and domain are copied, so expiry and path are lost and the
                    // WebView treats each as a session cookie.
                    String cookieString = sessionInfo.getName() + "="
                            + sessionInfo.getValue() + "; domain="
                            + sessionInfo.getDomain();
                    Log.d(TAG, " cookie name: "
                            + sessionInfo.getName());
                    cookieManager.setCookie(
                            RationalActivity.getDomain(), cookieString);
                    CookieSyncManager.getInstance().sync();
                }
            }

        } catch (Exception e) {
            // After a failure the result is whatever was appended so far, so it can be a partial
            // body or empty.
            e.printStackTrace();
        } finally {
            if (useUrlConnection)
                conn.disconnect();
        }

        return response.toString();
    }

    @Override
    protected void onPreExecute() {
        Toast toast = Toast.makeText(context,
                context.getString(R.string.checkData),
                Toast.LENGTH_SHORT);
        toast.show();
    }

}
