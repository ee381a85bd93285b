/*
 * Collects sign-up data in a fragment's form, checks it field by field in the activity, and passes
 * it to RegistrationHttpTask, waiting for the numeric reply before acting on it. The activity
 * keeps a reference to its PlaceholderFragment, which is created on first start and looked up in
 * the container after recreation, and it reads the form only through that fragment's getters. A
 * reply of 1 stores the email and password in the secure preferences and opens WebActivity, while
 * other codes show error dialogs. The fragment also drives a Facebook SDK session through a
 * UiLifecycleHelper. An open session leads to a me-request that stores the access token and opens
 * WebActivity with it.
 */
package com.bravoria.android.club;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.bravoria.android.club.commons.Country;
import com.bravoria.android.club.commons.CountrySpinnerAdapter;
import com.bravoria.android.club.commons.RationalActivity;
import com.bravoria.android.club.commons.SalutationSpinnerAdapter;
import com.bravoria.android.club.commons.UrlPath;
import com.bravoria.android.club.commons.Utils;
import com.bravoria.android.club.http.RegistrationHttpTask;

import java.util.concurrent.ExecutionException;

public class RegistrationActivity extends RationalActivity {
	/**
	 * Source of every input read by onClickRegistration; if it is null, every validation block is
	 * skipped and the check-inputs alert is shown.
	 */
	private PlaceholderFragment placeholderFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);
		// A null bundle means a first start, so the fragment is added here; after recreation the
		// framework restores the fragment itself, and adding a second one would put two forms in
		// the container.
		if (savedInstanceState == null) {
			placeholderFragment = new PlaceholderFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.container, placeholderFragment).commit();

		} else {
			// The cast relies on the container holding a PlaceholderFragment, which is the only
			// fragment this class adds there.
			placeholderFragment = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);

		}
	}

	/**
	 * CLEAR_TOP brings an existing ConditionActivity in the task to the front and finishes the
	 * activities above it, instead of stacking a new copy.
	 */
	public void onClickAGB(View view) {
		Intent intent = new Intent(view.getContext(), ConditionActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}

	/**
	 * Each field is marked with setError when it fails and cleared when it passes, and the request
	 * is sent only if all six flags are true. Because every flag starts false, a null fragment or
	 * a missing view counts as a failure.
	 */
	public void onClickRegistration(View view) {
		boolean firstnameOK = false;
		boolean lastnameOK = false;
		boolean emailOK = false;
		boolean pwOK = false;
		boolean isCheckedAGB = false;
		boolean countryOk = false;
		String firstname = "";
		String lastname = "";
		String email = "";
		String pw = "";
		String isoLanguage = "";
		String isoCountry = "";
		String salutationId = "";

		if (placeholderFragment != null) {

			// FIRSTNAME
			if (placeholderFragment.getFirstName() != null) {
				// The value is trimmed, so input made only of spaces counts as empty and is
				// flagged.
				firstname = placeholderFragment.getFirstName().getText().toString().trim();
				if (TextUtils.isEmpty(firstname)) {
					placeholderFragment.getFirstName().setError(getString(R.string.errText));
				} else {
					placeholderFragment.getFirstName().setError(null);
					firstnameOK = true;
				}
			}

			// LASTNAME
			if (placeholderFragment.getLastName() != null) {
				lastname = placeholderFragment.getLastName().getText().toString().trim();
				if (TextUtils.isEmpty(lastname)) {
					placeholderFragment.getLastName().setError(getString(R.string.errText));
				} else {
					placeholderFragment.getLastName().setError(null);
					lastnameOK = true;
				}

			}

			// EMAIL
			if (placeholderFragment.getEmail() != null) {
				email = placeholderFragment.getEmail().getText().toString().trim();

				if (!Utils.isEmailValid(email)) {
					placeholderFragment.getEmail().setError(getString(R.string.errText));
				} else {
					placeholderFragment.getEmail().setError(null);
					emailOK = true;
				}
			}

			// PASSWORD
			if (placeholderFragment.getPassword() != null) {

				pw = placeholderFragment.getPassword().getText().toString().trim();
				// The password gets its own message, errPW, instead of errText; the trimmed value
				// is what gets validated, sent and later stored.
				if (!Utils.isVaildPW(pw)) {
					placeholderFragment.getPassword().setError(getString(R.string.errPW));
				} else {
					placeholderFragment.getPassword().setError(null);
					pwOK = true;
				}

			}

			// LANGUAGE / COUNTRY
			if (placeholderFragment.getCountries() != null) {

				// If the selected Country's display name equals the txtPleaseSelect text, it
				// counts as no choice and countryOk stays false. No setError is shown for the
				// country in that case, only the general alert.
				Country myCountry = (Country) placeholderFragment.getCountries().getSelectedItem();

				String countryName = myCountry.getDisplayCountryName();
				if (countryName != null && !countryName.trim().equals(this.getString(R.string.txtPleaseSelect))) {
					isoLanguage = myCountry.getIsoLanguage();
					isoCountry = myCountry.getIsoCountry();
					countryOk = true;
				}

			}

			// SALUTATIONS
			if (placeholderFragment.getSalutions() != null) {
				// Salutation has no flag; whatever item is selected supplies the id that is sent.
				SalutationSpinnerAdapter.Salutation mySalutation = (SalutationSpinnerAdapter.Salutation) placeholderFragment
						.getSalutions().getSelectedItem();
				salutationId = mySalutation.getId();
			}

			// AGB
			if (placeholderFragment.getCheckBoxAGB() != null) {
				// An unchecked box puts its error mark on textViewAgb, not on the checkbox.
				isCheckedAGB = placeholderFragment.getCheckBoxAGB().isChecked();
				if (!isCheckedAGB) {
					placeholderFragment.getTextViewAgb().setError(getString(R.string.txtPleaseSelect));
				} else {
					placeholderFragment.getTextViewAgb().setError(null);
				}
			}
		}

		Log.d("ClubRATIONAL", "isoLanguage: " + isoLanguage + " / isoCountry: " + isoCountry);
		Log.d("ClubRATIONAL", "bool: firstnameOK "+ firstnameOK +"/lastnameOK " +  lastnameOK + "/emailOK "+   emailOK +"/ pwOK "+  pwOK  +"/isCheckedAGB"+  isCheckedAGB+ "/countryOk "+ countryOk );

		if (firstnameOK && lastnameOK && emailOK && pwOK && isCheckedAGB  && countryOk ) {

			// Order expected by RegistrationHttpTask
			String[] param = new String[] {  isoLanguage, isoCountry,salutationId, firstname, lastname, email, pw };

			// isNetworkAvailable is not declared here; when it returns false, nothing is sent and
			// the user is pointed to MainActivity.
			if (isNetworkAvailable()) {

				RegistrationHttpTask task = new RegistrationHttpTask(this);
				task.execute(param);

				try {
					// get() makes this handler wait until the task has finished and returns its
					// result string, so the reply is handled within the same click.
					String result = task.get();

					// A null reply, or one that Utils.isEmpty rejects, skips parsing and shows
					// errorRegistration under the internet-permission title.
					if (result != null && !Utils.isEmpty(result)) {

						int responseCode = 0;
						String errorMessageForUser = null;
						try {
							// The reply is read as a bare integer after trimming, so "1\n" becomes
							// 1. Text that is not a number goes to the NumberFormatException
							// branch, which shows errorRegistration.
							responseCode = Integer.parseInt(result.trim());

							// Code 1 stores the login and opens WebActivity, and 2 offers a move
							// to LoginActivity. Code 3 shows errorRegistrationPending and 4 shows
							// errorNotActive. Code 5 and every other number show result_not_ok.
							switch (responseCode) {
							case 1:
								// isUseDevStystem picks either the dev or the live home address,
								// built for the device's current locale.
								String urlWebLogin = isUseDevStystem() ? UrlPath.DEV_HOME_URL_WITHOUT_LOCAL
										.buildUrl(getResources().getConfiguration().locale)
										: UrlPath.LIVE_HOME_URL_WITHOUT_LOCAL.buildUrl(getResources().getConfiguration().locale);
								// The email and the trimmed password are saved under username and
								// password. commit writes them synchronously, before WebActivity
								// is started.
								SharedPreferences.Editor editor = getSecurePreferences().edit();
								editor.putString("username", email);
								editor.putString("password", pw);

								editor.commit();

								Intent intent = new Intent(view.getContext(), WebActivity.class)
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("url", urlWebLogin);
								// The boolean extra registration marks this WebActivity launch as
								// coming from sign-up rather than from another screen.
								intent.putExtra("registration", true);
								startActivity(intent);
								break;
							case 2:
								errorMessageForUser = getString(R.string.errorEmailAccount);
								// Because it is not cancelable, the dialog closes only through its
								// two buttons: Login opens LoginActivity, and Cancel leaves the
								// form as it was filled in.
								AlertDialog userMessageDialog = new AlertDialog.Builder(this).create();
								userMessageDialog.setCancelable(false);
								userMessageDialog.setTitle(getString(R.string.error_dialog_title));
								userMessageDialog.setMessage(errorMessageForUser);

								userMessageDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.txtLogin),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												Intent intent = new Intent(getBaseContext(), LoginActivity.class)
														.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(intent);

											}
										});
								userMessageDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Nothing to do
											}
										});

								userMessageDialog.show();

								break;
							case 3:
								errorMessageForUser = getString(R.string.errorRegistrationPending);
								showAlertBox(getString(R.string.error_dialog_title), errorMessageForUser);
								break;
							case 4:
								errorMessageForUser = getString(R.string.errorNotActive);
								showAlertBox(getString(R.string.error_dialog_title), errorMessageForUser);

								break;
							// Code 5 shows the same message as the default branch.
							case 5:
								errorMessageForUser = getString(R.string.result_not_ok);
								showAlertBox(getString(R.string.error_dialog_title), errorMessageForUser);

								break;

							default:
								errorMessageForUser = getString(R.string.result_not_ok);
								showAlertBox(getString(R.string.error_dialog_title), errorMessageForUser);
								break;
							}

						} catch (NumberFormatException nfe) {
							Log.e("ClubRATIONAL", "NFE by Login:", nfe);
							errorMessageForUser = getString(R.string.errorRegistration);
							showAlertBox(getString(R.string.error_dialog_title), errorMessageForUser);
						}

					}



					else {

						Log.d("ClubRATIONAL", "reg - result: " + result);
						showAlertBox(getString(R.string.com_facebook_internet_permission_error_title),
								getString(R.string.errorRegistration));
					}
				} catch (InterruptedException e) {
					// An interruption or a failure inside the task is only logged; no dialog
					// appears and the form keeps its input.
					Log.e("ClubRATIONAL", "Error to registration process", e);
				} catch (ExecutionException e) {
					Log.e("ClubRATIONAL", "Error to registration process", e);
				}

			}
			else{
				// clearPrefLogin runs before the dialog is shown, so it takes effect even if OK is
				// never pressed.
				clearPrefLogin();
				// The dialog is not cancelable, so its only way out is the OK button, which opens
				// MainActivity with CLEAR_TOP.
				AlertDialog userMessageDialog = new AlertDialog.Builder(this).create();
				userMessageDialog.setCancelable(false);
				userMessageDialog.setTitle(getString(R.string.error_dialog_title));
				userMessageDialog.setMessage(getString(R.string.error_network_not_avaible));
				userMessageDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
						getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(getBaseContext(), MainActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								
							}
						});
				userMessageDialog.show();
				
			}


		}
		else{
			// Reached when any of the six flags is false, including the case where the fragment is
			// null.
			showAlertBox(getString(R.string.error_dialog_title), getString(R.string.checkInputs));
		}

	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * The view fields stay null until onCreateView has run; the activity's null checks rely on
		 * this before it reads any of them.
		 */
		private Spinner  countries;
		private Spinner salutions;
		private EditText firstName;
		private EditText lastName;
		private EditText email;
		private EditText password;
		private CheckBox checkBoxAGB;
		private TextView textViewAgb;

		/**
		 * A public no-argument constructor lets the framework recreate the fragment when the
		 * activity is restored.
		 */
		public PlaceholderFragment() {
		}

		/**
		 * Forwards the fragment's lifecycle to the Facebook SDK. It is created in onCreate, so
		 * each forwarding method below assumes onCreate has already run.
		 */
		private UiLifecycleHelper uiHelper;
		/**
		 * Every session change the SDK reports is routed to onSessionStateChange.
		 */
		private Session.StatusCallback callback = new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				onSessionStateChange(session, state, exception);
			}
		};

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// attachToRoot is false because the fragment manager attaches the returned view to the
			// container itself.
			View rootView = inflater.inflate(R.layout.fragment_registration, container, false);

			// Set Spinner salutation items
			salutions = (Spinner) rootView.findViewById(R.id.spinnerSalutation);
			SalutationSpinnerAdapter adapter = new SalutationSpinnerAdapter(getActivity());
			salutions.setAdapter(adapter);

			// Set Spinner country items
			countries = (Spinner) rootView.findViewById(R.id.spinnerCountry);
			// The adapter chooses defaultPosition; that selection is what the country check reads
			// if the user never changes it.
			CountrySpinnerAdapter adapterCountry = new CountrySpinnerAdapter(getActivity());
			countries.setAdapter(adapterCountry);
			// Set default position in combo box
			countries.setSelection(adapterCountry.defaultPosition());

			firstName = (EditText) rootView.findViewById(R.id.editTextFirstname);
			lastName = (EditText) rootView.findViewById(R.id.editTextLastName);
			email = (EditText) rootView.findViewById(R.id.editTextEmail);
			password = (EditText) rootView.findViewById(R.id.editTextPassword);
			checkBoxAGB = (CheckBox) rootView.findViewById(R.id.checkBoxAGB);
			textViewAgb = (TextView) rootView.findViewById(R.id.textViewAgb);
			// The button requests the permissions from facebookPermissons, and setFragment sends
			// its login result to this fragment's onActivityResult.
			LoginButton authButton = (LoginButton) rootView.findViewById(R.id.auth_facebook_button);
			authButton.setReadPermissions(facebookPermissons());
			authButton.setFragment(this);
			// A session that is already open starts the me-request at once, without the button
			// being pressed.
			Session session = Session.getActiveSession();
			if (session != null && (session.isOpened())) {
				makeMeRequest(session);
			}

			return rootView;
		}

		public EditText getFirstName() {
			return firstName;
		}

		/**
		 * The setters only swap the stored reference; the view shown on screen stays the same.
		 */
		public void setFirstName(EditText firstName) {
			this.firstName = firstName;
		}

		public EditText getLastName() {
			return lastName;
		}

		public void setLastName(EditText lastName) {
			this.lastName = lastName;
		}

		public EditText getEmail() {
			return email;
		}

		public void setEmail(EditText email) {
			this.email = email;
		}

		public EditText getPassword() {
			return password;
		}

		public void setPassword(EditText password) {
			this.password = password;
		}

		public Spinner getSalutions() {
			return salutions;
		}

		public void setSalutions(Spinner salutions) {
			this.salutions = salutions;
		}

		public Spinner getCountries() {
			return countries;
		}

		public void setCountries(Spinner countries) {
			this.countries = countries;
		}

		public CheckBox getCheckBoxAGB() {
			return checkBoxAGB;
		}

		public void setCheckBoxAGB(CheckBox checkBoxAGB) {
			this.checkBoxAGB = checkBoxAGB;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Log.d("ClubRATIONAL", "onCreate ... ");
			// uiHelper must exist here, before onResume and the other lifecycle methods forward to
			// it.
			uiHelper = new UiLifecycleHelper(getActivity(), callback);
			uiHelper.onCreate(savedInstanceState);
		}

		@Override
		public void onResume() {
			super.onResume();
			Log.d("ClubRATIONAL", "onResume ... ");
			// For scenarios where the main activity is launched and user
			// session is not null, the session state change notification
			// may not be triggered. Trigger it if it's open/closed.
			Session session = Session.getActiveSession();
			if (session != null && (session.isOpened() || session.isClosed())) {
				onSessionStateChange(session, session.getState(), null);
			}
			uiHelper.onResume();
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Passing the result on lets the helper complete a login that the button started.
			uiHelper.onActivityResult(requestCode, resultCode, data);
		}

		@Override
		public void onPause() {
			super.onPause();
			uiHelper.onPause();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			uiHelper.onDestroy();
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			uiHelper.onSaveInstanceState(outState);
		}

		/**
		 * A closed state clears the stored login through the activity, and an open session starts
		 * a me-request. Since onCreateView, onResume and the SDK callback can all reach this
		 * point, one session may get more than one request.
		 */
		private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
			if (state.isOpened()) {
				Log.d("ClubRATIONAL", "Logged in ....");

			} else if (state.isClosed()) {
				Log.d("ClubRATIONAL", "Logged out ....");

				// getActivity returns null once the fragment is detached, hence the check before
				// the cast.
				RegistrationActivity ra = (RegistrationActivity) getActivity();
				if (ra != null) {
					ra.clearPrefLogin();
				}
			}
			if (session != null && (session.isOpened())) {
				makeMeRequest(session);
			}
		}

		/**
		 * Fetches the current user asynchronously through the Graph API; the callback runs later,
		 * possibly after the fragment has left its activity.
		 */
		private void makeMeRequest(final Session session) {
			// Make an API call to get user data and define a
			// new callback to handle the response.
			Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					Log.d("ClubRATIONAL", "makeMeRequest ....");
					// A response that arrives after the fragment has left its activity has no
					// screen to show its result on.
					if (getActivity() == null) {
						return;
					}
					// A reply for a session that is no longer the active one is ignored, so an
					// outdated request cannot open WebActivity.
					if (session.equals(Session.getActiveSession())) {
						if (user != null) {
							RegistrationActivity ra = (RegistrationActivity) getActivity();
							if (ra != null) {
								// Only the access token is passed as a value; username and
								// password go to editSecurePreferences as null.
								ra.editSecurePreferences(null, null, session.getAccessToken());
							}

							String urlFB = isUseDevStystem() ? UrlPath.DEV_FACEBOOK_LOGIN_URL_OK.buildUrl(getResources()
									.getConfiguration().locale) : UrlPath.LIVE_FACEBOOK_LOGIN_URL_OK
									.buildUrl(getResources().getConfiguration().locale);

							Intent intent = new Intent(getActivity(), WebActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// The token is appended as an access_token query parameter, so a built
							// address U becomes U?access_token= followed by the token.
							intent.putExtra("url", urlFB + "?access_token=" + session.getAccessToken());

							startActivity(intent);

						}
					}
					// Errors are checked whether or not the session matched, and the SDK's own
					// message is shown in a short toast.
					if (response.getError() != null) {
						Log.i("ClubRATIONAL", "FB - ERROR: " + response.getError().getErrorMessage());
						// handle error
						Toast.makeText(getActivity(), response.getError().getErrorMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			});
			request.executeAsync();
		}

		public TextView getTextViewAgb() {
			return textViewAgb;
		}

		public void setTextViewAgb(TextView textViewAgb) {
			this.textViewAgb = textViewAgb;
		}
	}

}
