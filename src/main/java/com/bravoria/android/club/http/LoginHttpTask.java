/*
 * Logs a user in off the main thread by POSTing the user name and password as a form with OkHttp,
 * then copies the cookies the server set into the WebView CookieManager so later WebView pages
 * share the new session. The dev or live login URL is chosen from
 * RationalActivity.isUseDevStystem() and the current locale, and on the dev system a 401 answer is
 * retried with basic credentials. onPreExecute shows a toast first, and the task's result is the
 * raw response body, or an empty string when any step throws.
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

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

/**
 * execute() must be given at least two strings, user name then password; fewer throws before the
 * try block, so that failure is not caught here.
 */
public class LoginHttpTask extends AsyncTask<String, Void, String> {

    private Context context;

    private OkHttpClient client;
    /**
     * Holds the last cookie copied to the WebView; it is overwritten on every loop pass and only
     * written in this class.
     */
    private Cookie sessionInfo;

    public LoginHttpTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        // Declared outside the try because the same URI is used after the call to look the cookies
        // up again.
        URI uri = null;

        // Remove all previous cookies.
        CookieManager.getInstance().removeAllCookie();
        CookieManager cookieManager = CookieManager.getInstance();
        // Accepting cookies must be on, or the setCookie calls below would have no effect on
        // WebView requests.
        cookieManager.setAcceptCookie(true);
        // Nothing appends to this buffer in this method, so the catch block returns an empty
        // string.
        StringBuffer response = new StringBuffer();

        // A null entry becomes an empty string so the form still carries both fields.
        String userName = params[0] != null ? params[0] : "";
        String password = params[1] != null ? params[1] : "";
        Log.d("LoginHttpTask", " username: " + userName);

        String resultString;
        try {
            String loginUrl;
            if (RationalActivity.isUseDevStystem()) {
                loginUrl = UrlPath.DEV_LOGIN_URL.buildUrl(context.getResources().getConfiguration().locale);
            } else {
                loginUrl = UrlPath.LIVE_LOGIN_URL.buildUrl(context.getResources().getConfiguration().locale);
            }

            // A malformed URL throws URISyntaxException here, which the generic catch turns into
            // the empty result.
            uri = new URI(loginUrl);
            Log.d("LoginHttpTask", " loginUrl: " + loginUrl);

            // Connect and write give up after 10 seconds, reading the response after 30.
            client = new OkHttpClient.Builder().
                    connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .authenticator(new Authenticator() {
                        @Override
                        public Request authenticate(Route route, Response response) throws IOException {
                            if (RationalActivity.isUseDevStystem()) {
                                Log.d("LoginHttpTask", "Authenticating for response: " + response);
                                Log.d("LoginHttpTask", "Challenges: " + response.challenges());
                                String credential = Credentials.basic(RationalActivity.getBasicAuthUser(), RationalActivity.getBasicAuthPW());
                                return response.request().newBuilder()
                                        .header("Authorization", credential)
                                        .build();
                            }
                            return null;
                        }
                    })
                    .cookieJar(new CookieJar() {
                        // Cookies are keyed by the exact HttpUrl, so a later response for the same
                        // URL replaces the whole list and a different URL finds nothing.
                        private final HashMap<HttpUrl, List<Cookie>> cookieStore = new HashMap<>();

                        @Override
                        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                            cookieStore.put(url, cookies);
                        }

                        @Override
                        public List<Cookie> loadForRequest(HttpUrl url) {
                            List<Cookie> cookies = cookieStore.get(url);
                            // An empty list instead of null, because OkHttp expects loadForRequest
                            // to return a list it can iterate.
                            return cookies != null ? cookies : new ArrayList<>();
                        }
                    })
                    .build();
            RequestBody formBody = new FormBody.Builder()
                    .add("username", userName)
                    .add("password", password)
                    .build();

            //Construct the request
            Request loginRequest = new Request.Builder()
                    .url(loginUrl)
                    .post(formBody)
                    .build();

            //Execute the request
            Response loginResponse = client.newCall(loginRequest).execute();

            // A failed status is only logged; the body is still read and returned, so the caller
            // receives the server's error page text.
            if (!loginResponse.isSuccessful()) {
                Log.d("LoginHttpTask", "isSuccessful  res: " + loginResponse);
            }

            // string() reads the whole body into memory and closes it.
            resultString = loginResponse.body().string();

            // This finds the login cookies only because the jar stored them under the same URL
            // that uri holds.
            List<Cookie> cookies = client.cookieJar().loadForRequest(HttpUrl.get(uri));
            Log.d("LoginHttpTask", " cookies: " + (cookies != null ? cookies.size() : 0));

            if (cookies != null && !cookies.isEmpty()) {
                // createInstance must run before CookieSyncManager.getInstance() below; each sync
                // pushes the cookies just set to the WebView's storage.
                CookieSyncManager.createInstance(context);
                cookieManager = CookieManager.getInstance();
                for (Cookie cookie : cookies) {
                    sessionInfo = cookie;
                    // Only name, value and domain are copied, so path, expiry and secure flag are
                    // not carried over and the WebView keeps each as a session cookie.
                    String cookieString = sessionInfo.name() + "=" + sessionInfo.value() + "; domain=" + sessionInfo.domain();
                    Log.d("LoginHttpTask", " cookie name: " + sessionInfo.name());
                    // The cookie is registered for RationalActivity.getDomain(), not for the login
                    // URL itself.
                    cookieManager.setCookie(RationalActivity.getDomain(), cookieString);
                    CookieSyncManager.getInstance().sync();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultString = response.toString();
        }

        return resultString;
    }

    @Override
    protected void onPreExecute() {
        Toast toast = Toast.makeText(context, context.getString(R.string.checkData),
                Toast.LENGTH_SHORT);
        toast.show();
    }

}
