/*
 * Hosts a member portal in a WebView and decides on creation whether to log in through a
 * background HTTP task, load the requested page directly, or show a network error, choosing dev or
 * live URLs throughout via isUseDevStystem(). Cookies are wiped on start (except for registration)
 * and on destroy, and synced while pages load and when the activity pauses. The download listener
 * queues files with DownloadManager and polls their status on a worker thread, posting a
 * completion dialog back to the UI through mHandler. The inner WebViewClient supplies dev
 * basic-auth credentials, reports certificate and load errors, intercepts the logout URL and shows
 * a progress dialog for each page load.
 */
package com.bravoria.android.club;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.bravoria.android.club.commons.MyProgressDialog;
import com.bravoria.android.club.commons.RationalActivity;
import com.bravoria.android.club.commons.UrlPath;
import com.bravoria.android.club.commons.Utils;
import com.bravoria.android.club.http.LoginHttpTask;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class WebActivity extends RationalActivity {

	private static final String TAG = "Club-WebActivity";

	private WebSettings webSettings;
	private WebView webview;
	/**
	 * Placeholder only: onCreate always reassigns this before any page is loaded.
	 */
	private String url = "http://www.vendor.example";
	/**
	 * Set to the dev base URL in onCreate and replaced by the locale-specific home URL after a
	 * successful password login.
	 */
	private String loginUrl = "";
	/**
	 * Null until the first onPageStarted; every dismissal site checks for null and isShowing,
	 * because errors can arrive before or after a page starts.
	 */
	private MyProgressDialog progressBar;
	private UiLifecycleHelper uiHelper;
	/**
	 * Created with the activity on the main thread, so runnables posted from the download polling
	 * thread run on the UI thread.
	 */
	final Handler mHandler = new Handler();
	final CookieManager cm = CookieManager.getInstance();
	/**
	 * Both fields are set only when a download is enqueued and are read by every polling thread,
	 * so each thread queries the id enqueued most recently.
	 */
	private DownloadManager dm;
	private long enqueue;

	@SuppressLint({"NewApi",
		"SetJavaScriptEnabled"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		loginUrl = UrlPath.DEV_BASE_URL.buildUrl(getResources().getConfiguration().locale);

		// if network not available
		if (!isNetworkAvailable()) {
			// connect() runs only when offline; connectivity is tested again further down to
			// choose between loading and the error dialog.
			connect();
		}

		url = isUseDevStystem()
			? UrlPath.DEV_BASE_URL.buildUrl(getResources().getConfiguration().locale)
			: UrlPath.LIVE_BASE_URL.buildUrl(getResources().getConfiguration().locale);

		String requestedUrl = getIntent().getStringExtra("url");
		// Only http or https extras replace the base URL; for example a file: or javascript: URL
		// is ignored and the base URL stays.
		if (requestedUrl != null && isWebUrl(requestedUrl)) {
			url = requestedUrl;
		}

		String username = getIntent().getStringExtra("username");
		String password = getIntent().getStringExtra("password");
		boolean isRegistration = getIntent().getBooleanExtra("registration", false);

		// letzte Session beenden
		if (!isRegistration) {
			CookieManager.getInstance().removeAllCookie();
		}
		cm.setAcceptCookie(true);
		// The sync manager must exist before onPause, onResume, onDestroy and onPageFinished call
		// getInstance().
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();

		// Remote debugging of page contents is switched on only for debug builds on KitKat or
		// later, where the static setter exists.
		if (BuildConfig.DEBUG && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

			WebView.setWebContentsDebuggingEnabled(true);
		}

		webview = (WebView) findViewById(R.id.webview);
		webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setAllowFileAccess(false);

		webview.setWebViewClient(new RationalWebWievClient());
		webview.setWebChromeClient(new RationalWebChromeClient());
		webview.setDownloadListener(new DownloadListener() {

			// A request is built only when the server sent a mimetype; the WebView's cookie for
			// this URL is copied into a Cookie header so the system download runs with the
			// logged-in session.
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

				Uri uri = Uri.parse(url);
				if (mimetype != null) {

					String cookieRational = cm.getCookie(url);

					DownloadManager.Request request = new DownloadManager.Request(uri);

					String filename = getFileName(contentDisposition);

					request.setDescription("Download from Member Portal");
					request.setTitle(filename);
					request.setMimeType("application/pdf");
					request.allowScanningByMediaScanner();
					request.addRequestHeader("Cookie", cookieRational);
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

					// The file lands in the public Downloads folder under the name from
					// Content-Disposition, or a timestamped fallback.
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

					dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

					enqueue = dm.enqueue(request);

					Toast.makeText(getContext(), getContext().getString(R.string.txtStartDownload), Toast.LENGTH_SHORT).show();
				}

				// dm is also non-null when an earlier download set it, so a polling thread starts
				// even if this call enqueued nothing.
				if (dm != null) {
					// poll the download status until it has finished or failed
					Thread t = new Thread() {

						public void run() {
							boolean downloading = true;
							// Loops until the status is successful or failed; a cursor with no
							// rows counts as failed, and a null cursor just repeats the query.
							while (downloading) {

								DownloadManager.Query q = new DownloadManager.Query();
								q.setFilterById(enqueue);

								Cursor cursor = dm.query(q);
								if (cursor != null) {
									cursor.moveToFirst();
									int status = cursor.getCount() > 0 ? cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) : DownloadManager.STATUS_FAILED;
									Log.d(TAG, "status: " + status);
									switch (status) {
										case DownloadManager.STATUS_PAUSED:
										case DownloadManager.STATUS_PENDING:
										case DownloadManager.STATUS_RUNNING:
											break;
										case DownloadManager.STATUS_SUCCESSFUL:
											downloading = false;
											break;
										case DownloadManager.STATUS_FAILED:
											downloading = false;
											break;
									}
									// Only success reaches the UI; a failed download ends the loop
									// without any message.
									if (status == DownloadManager.STATUS_SUCCESSFUL) {
										mHandler.post(mUpdateResults);
									}
									cursor.close();
								} else {
									Log.d(TAG, "Cursor null");
								}
							}
						}
					};
					t.start();
				} else {

					Toast.makeText(getContext(), getContext().getString(R.string.txtCannotDownload), Toast.LENGTH_SHORT).show();
				}
			}

			final Runnable mUpdateResults = new Runnable() {

				public void run() {
					updateResultsInUi();
				}

			};

			// Runs on the main thread and offers either opening the system downloads list or
			// dismissing the dialog.
			private void updateResultsInUi() {
				if (progressBar != null && progressBar.isShowing()) {
					progressBar.dismiss();
				}
				AlertDialog userMessageDialog = new AlertDialog.Builder(getContext()).create();
				userMessageDialog.setCancelable(false);
				userMessageDialog.setTitle(getString(android.R.string.dialog_alert_title));
				userMessageDialog.setMessage(getString(R.string.txtFinishDownload));
				userMessageDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.txtShowDownloads), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent();
						i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
						startActivity(i);
					}
				});

				userMessageDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				userMessageDialog.show();
			}
		});

		if (isNetworkAvailable()) {
			String compareURl;
			if (isUseDevStystem()) {
				compareURl = UrlPath.DEV_LOGIN_URL.buildUrl(getResources().getConfiguration().locale);
			} else {
				compareURl = UrlPath.LIVE_LOGIN_URL.buildUrl(getResources().getConfiguration().locale);
			}

			// set username and password, if both are given
			if (!Utils.isEmpty(username) && !Utils.isEmpty(password)) {
				editSecurePreferences(username, password, null);
			}

			// wenn es keine Facebook ist
			if (getUsername() != null && getPassword() != null) {
				// The HTTP login runs only when the target is exactly the login URL; any other URL
				// is loaded directly below.
				if (url.equals(compareURl)) {

					String[] params = new String[] {
						getUsername(),
						getPassword()};

					LoginHttpTask task = new LoginHttpTask(this);
					task.execute(params);

					String result = null;
					try {
						// get() blocks until the login task finishes, so its result is available
						// before onCreate continues.
						result = task.get();
						Log.d(TAG, "onCreate result:  " + result);

						if (result != null && result.trim().length() > 0) {
							// A result such as "de_DE" splits into two parts and becomes the
							// locale of the home page; a single token such as "4" falls through to
							// the numeric error handling.
							String[] split = result.split("_");
							if (split.length == 2) {
								Locale locale = new Locale(split[0], split[1]);
								if (locale != null) {
									String cookieRational = cm.getCookie(getDomain());

									Log.d(TAG, " cookieRational set: " + (cookieRational != null));

									// The home page loads only if the login left a cookie for the
									// domain; without one nothing is loaded.
									if (cookieRational != null && url.equals(compareURl)) {
										loginUrl = isUseDevStystem()
											? UrlPath.DEV_HOME_URL.buildUrl(locale)
											: UrlPath.LIVE_HOME_URL.buildUrl(locale);
										webview.loadUrl(loginUrl);
									}
								}
							} else {
								String errorMessageForUser = null;
								try {
									// A non-numeric result throws here, leaves errorMessageForUser
									// null and leads to the generic alert, which keeps the stored
									// login.
									int resultId = Integer.parseInt(result.trim());
									Log.e(TAG, "Login resultId:" + resultId);
									// Codes 3 and 4 get their own messages; 5 and every other
									// number share the generic result_not_ok text.
									switch (resultId) {
										case 3:
											errorMessageForUser = getString(R.string.errorRegistrationPending);
											break;
										case 4:
											errorMessageForUser = getString(R.string.errorNotActive);
											break;
										case 5:
											errorMessageForUser = getString(R.string.result_not_ok);
											break;
										default:
											errorMessageForUser = getString(R.string.result_not_ok);
									}
								} catch (NumberFormatException nfe) {
									Log.e(TAG, "NFE by Login:", nfe);
								}

								if (!Utils.isEmpty(errorMessageForUser)) {
									// Stored credentials are cleared before the dialog, whose
									// button returns to LoginActivity and finishes this activity.
									clearPrefLogin();
									if (progressBar != null && progressBar.isShowing()) {
										progressBar.dismiss();
									}
									AlertDialog userMessageDialog = new AlertDialog.Builder(this).create();
									userMessageDialog.setCancelable(false);
									userMessageDialog.setTitle(getString(R.string.error_dialog_title));
									userMessageDialog.setMessage(errorMessageForUser);
									userMessageDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.ok), new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(getBaseContext(), LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(intent);
											finish();
										}
									});
									userMessageDialog.show();
								} else {
									if (progressBar != null && progressBar.isShowing()) {
										progressBar.dismiss();
									}
									showAlertBox(getString(R.string.error_dialog_title), getString(R.string.result_not_ok));
								}
							}
						}
					} catch (InterruptedException e) {
						Log.e(TAG, "Error to login process", e);
					} catch (ExecutionException e) {
						Log.e(TAG, "Error to login process", e);
					}
				} else {
					// go directly to other link
					if (isRegistration) {

						// A registration page opens only when its session cookie survived the
						// start-up cookie wipe.
						if (cm.getCookie(getDomain()) != null) {
							webview.loadUrl(url);
						}
					} else {
						webview.loadUrl(url);
					}
				}
			} else { // if Facebook Login is available
				String s = isUseDevStystem()
					? UrlPath.DEV_FACEBOOK_LOGIN_URL_OK.buildUrl(getResources().getConfiguration().locale)
					: UrlPath.LIVE_FACEBOOK_LOGIN_URL_OK.buildUrl(getResources().getConfiguration().locale);

				// Arriving at the Facebook success URL, or any URL under it, shows a short
				// check-your-data hint before loading.
				if (url.startsWith(s)) {
					Toast.makeText(this, getString(R.string.checkData), Toast.LENGTH_SHORT).show();
				}
				webview.loadUrl(url);
			}
		} else {
			// Offline path: the login is cleared and the dialog sends the user back to
			// MainActivity.
			clearPrefLogin();
			if (progressBar != null && progressBar.isShowing()) {
				progressBar.dismiss();
			}
			AlertDialog userMessageDialog = new AlertDialog.Builder(this).create();
			userMessageDialog.setCancelable(false);
			userMessageDialog.setTitle(getString(R.string.error_dialog_title));
			userMessageDialog.setMessage(getString(R.string.error_network_not_avaible));
			userMessageDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(getBaseContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
			userMessageDialog.show();
		}
	}

	private static boolean isWebUrl(String value) {
		String scheme = Uri.parse(value).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/**
	 * Falls back to "memberportal_" plus the current milliseconds and ".pdf", and asks Utils to
	 * parse the header only when it contains "filename".
	 */
	public String getFileName(String contentDisposition) {

		String filename = "memberportal_" + System.currentTimeMillis() + ".pdf";

		if (contentDisposition != null) {
			if (contentDisposition.contains("filename")) {
				filename = Utils.parseDispositionFilename(contentDisposition);
			}
		}
		return filename;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPause() {
		super.onPause();
		// Flushes cookies to storage before the activity may be killed.
		CookieSyncManager.getInstance().sync();
		if (progressBar != null && progressBar.isShowing()) {
			progressBar.dismiss();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		super.onDestroy();
		CookieSyncManager.getInstance().stopSync();
		// Removing all cookies here means a new instance starts without the previous session
		// unless a login restores one.
		CookieManager.getInstance().removeAllCookie();
		if (progressBar != null && progressBar.isShowing()) {
			progressBar.dismiss();
		}
	}

	/**
	 * Pairs with onRestoreInstanceState, which restores the WebView history saved here.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save the state of the WebView
		webview.saveState(outState);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
		webview.onResume();
	}

	/**
	 * Back first walks the WebView history; with no history, the activity closes only if it was
	 * opened on the forgot-password or terms URL, and otherwise the press is ignored.
	 */
	@Override
	public void onBackPressed() {

		String pwUrl = "";
		String agbUrl = "";
		if (isUseDevStystem()) {
			pwUrl = UrlPath.DEV_FORGOT_PASSWORD_URL.buildUrl(getResources().getConfiguration().locale);
		} else {
			pwUrl = UrlPath.LIVE_FORGOT_PASSWORD_URL.buildUrl(getResources().getConfiguration().locale);
		}

		if (isUseDevStystem()) {
			agbUrl = UrlPath.DEV_AGB_URL.buildUrl(getResources().getConfiguration().locale);
		} else {
			agbUrl = UrlPath.LIVE_AGB_URL.buildUrl(getResources().getConfiguration().locale);
		}

		if (webview.canGoBack()) {
			webview.goBack();
		} else if (url != null && (url.equals(pwUrl) || url.equals(agbUrl))) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// restore the state of the WebView
		webview.restoreState(savedInstanceState);
	}

	/**
	 * Routes every navigation, error and page event of the portal WebView and keeps the progress
	 * dialog in step with page loads.
	 */
	private class RationalWebWievClient extends WebViewClient {

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// if it is debug mode with user and password
			if (isUseDevStystem()) {
				handler.proceed(getBasicAuthUser(), getBasicAuthPW());
			}
		}

		/**
		 * Clears the stored login, maps the primary certificate error to a message, using the
		 * generic text for unlisted codes, and offers a dialog that returns to MainActivity.
		 */
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

			clearPrefLogin();

			String message = "Certificate error.";

			switch (error.getPrimaryError()) {
				case SslError.SSL_EXPIRED:
					message = "Certificate has expired.";
					break;
				case SslError.SSL_IDMISMATCH:
					message = "Hostname mismatched.";
					break;
				case SslError.SSL_NOTYETVALID:
					message = "Certificate is not yet valid.";
					break;
				case SslError.SSL_UNTRUSTED:
					message = "Certificate is untrusted.";
					break;
			}

			if (progressBar != null && progressBar.isShowing()) {
				progressBar.dismiss();
			}

			AlertDialog userMessageDialog = new AlertDialog.Builder(view.getContext()).create();
			userMessageDialog.setCancelable(false);
			userMessageDialog.setTitle("SSL Certificate Error");
			userMessageDialog.setMessage(message);
			userMessageDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(getBaseContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
			userMessageDialog.show();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean alwaysBackToLoginPage = false;
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Referer", view.getOriginalUrl());

			String lougoutUrl;
			if (isUseDevStystem()) {
				lougoutUrl = UrlPath.DEV_LOGOUT_URL.buildUrl(getResources().getConfiguration().locale);
			} else {
				lougoutUrl = UrlPath.LIVE_LOGOUT_URL.buildUrl(getResources().getConfiguration().locale);
			}

			if (url != null && lougoutUrl != null && url.equals(lougoutUrl)) {
				Intent intent = new Intent(view.getContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// Any active Facebook session is closed and its token cleared together with the
				// stored login, so the next start cannot log in silently.
				Session session = Session.getActiveSession();
				if (session != null) {
					session.close();
					session.closeAndClearTokenInformation();
				}

				clearPrefLogin();

				startActivity(intent);
				alwaysBackToLoginPage = true;
			} else {
				view.loadUrl(url, headers);
				return true;
			}
			return alwaysBackToLoginPage;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			clearPrefLogin();

			if (progressBar != null && progressBar.isShowing()) {
				progressBar.dismiss();
			}

			AlertDialog userMessageDialog = new AlertDialog.Builder(view.getContext()).create();
			userMessageDialog.setCancelable(false);
			userMessageDialog.setTitle(getString(R.string.error_dialog_title));
			userMessageDialog.setMessage(getString(R.string.error_network_not_avaible));
			userMessageDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(getBaseContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
			userMessageDialog.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Syncing after each page keeps cookies the page just set available to later cookie
			// lookups, such as the download Cookie header.
			CookieSyncManager.getInstance().sync();

			if (progressBar != null && progressBar.isShowing()) {
				progressBar.dismiss();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// dismiss the previous progress bar before showing a new one
			if (progressBar != null && progressBar.isShowing()) {
				progressBar.dismiss();
			}

			// Skipped while finishing, so no dialog is attached to an activity that is closing.
			if (!isFinishing()) {
				progressBar = MyProgressDialog.show(view.getContext(), null, null, true, true);
			}

		}
	}

	/**
	 * Adds no overrides, so it keeps WebChromeClient's default behaviour.
	 */
	private class RationalWebChromeClient extends WebChromeClient {
	}
}
