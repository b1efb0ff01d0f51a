/*
 * Registration screen: it checks the form on the UI thread, then posts the account data in the
 * background and signs the user in locally on success. onClick checks a minimum age of 13, an
 * email that matches the platform pattern and a password of at least 6 characters before it starts
 * RegisterTask. The task copies the field values into activity fields, confirms the two passwords
 * match and sends a form-encoded POST. processRegisterResponse turns the JSON reply into either an
 * error string or saved preferences. A null result means success and opens MainActivity; any other
 * string is shown as a toast.
 */
package com.sybevia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.sybevia.push.notifications.AsyncPushRegister;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends SherlockActivity implements View.OnClickListener {

	private Button btnToLoginScreen;
	private EditText registerUsername;
	private EditText registerEmail;
	private EditText registerPassword;
	private EditText registerPasswordConfirm;
	private EditText age;
	/**
	 * Filled by RegisterTask before the request and compared in processRegisterResponse against
	 * the username the server returns.
	 */
	private String username;
	private String email;
	private String password;
	private View viewRegister;
	/**
	 * Request and response objects are kept as fields but are only created and used inside
	 * RegisterTask.doInBackground.
	 */
	private HttpClient httpClient;
	private HttpPost httpPost;
	private HttpResponse httpResponse;
	private HttpEntity httpEntity;
	private ArrayList<NameValuePair> nameValuePairs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initialise();
	}

	/**
	 * Binds the form views and wires the register and login-link views to this activity's onClick.
	 * The terms text and back button get their own listeners.
	 */
	private void initialise() {

		btnToLoginScreen = (Button) findViewById(R.id.btnLinkToLoginScreen);
		registerUsername = (EditText) findViewById(R.id.regUsername);
		registerEmail = (EditText) findViewById(R.id.regEmail);
		registerPassword = (EditText) findViewById(R.id.regPassword);
		registerPasswordConfirm = (EditText) findViewById(R.id.regPasswordConfirm);
		age = (EditText) findViewById(R.id.age);

		btnToLoginScreen.setOnClickListener(this);

		viewRegister = findViewById(R.id.viewRegister);
		viewRegister.setOnClickListener(this);

		final TextView txtTerms = (TextView) findViewById(R.id.textTerms);
		txtTerms.setText(Html.fromHtml("By continuing to use sybeVia you are agreeing to our <a href=\"http://www.site.example/terms\">Terms Of Service</a>"));
		// The whole text view acts as one tap target that opens the terms page in a browser.
		txtTerms.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/terms.php"));
				startActivity(intent);

			}
		});

		View backButton = findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The back button replaces this screen with the login screen instead of just
				// popping it.
				Intent i = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(i);

				finish();

			}
		
		});

	}

	/**
	 * Dispatches on the tapped view: the register view runs the checks in order, age first, then
	 * email, then password, and the login link switches screens. The keyboard is hidden first in
	 * every case.
	 */
	public void onClick(View v) {

		hideKeyboard();

		// An empty age field stays 0, so it fails the age check below.
		Integer ageValue = 0;
		switch (v.getId()) {
		case R.id.viewRegister:

			if (age.getText().toString().length() > 0) {
				ageValue = Integer.parseInt(age.getText().toString());
			}

			// For example, "13" passes and goes on to the email check, while "12" or an empty
			// field shows the minimum-age message.
			if (ageValue >= 13) {

				if (validEmail(registerEmail.getText().toString())) {
					// Only the length is checked here; the confirmation match is checked later in
					// doInBackground.
					if (registerPassword.getText().toString().length() >= 6) {
						new RegisterTask().execute();
					} else {
						Utils.vibrate(this, 400);
						Toast.makeText(this, "Password must be of minimum 6 characters long.", Toast.LENGTH_LONG).show();
					}
				} else {
					Utils.vibrate(this, 400);
					Toast.makeText(this, "Please enter a valid email address.", Toast.LENGTH_LONG).show();
				}

				} 
				else {
				Toast.makeText(RegisterActivity.this, R.string.ageminimum,
						Toast.LENGTH_LONG).show();
			
			}

			break;

		case R.id.btnLinkToLoginScreen:
			Intent i = new Intent(getApplicationContext(), LoginActivity.class);
			startActivity(i);

			// Close Registration View
			finish();
			break;

		default:
			break;
		}
	}

	private void hideKeyboard() {
		// Uses the username field's window token to hide the soft keyboard for this window.
		final IBinder token = this.registerUsername.getWindowToken();
		Utils.hideKeyboard(this, token);
	}

	@Override
	protected void onResume() {
		super.onResume();
		hideKeyboard();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.sign_in_up, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		hideKeyboard();

		switch (item.getItemId()) {
		case R.id.homeAsUp:
			finish();
			break;

		case R.id.action_aboutUs:
			Intent i = new Intent("com.sybevia.AboutUs");
			startActivity(i);
			break;

		case R.id.action_exit:
			finish();
			break;

		default:
			break;
		}

		// The item is also passed to the superclass after local handling, and its result is
		// returned.
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Uses the platform's built-in email pattern and requires the whole string to match.
	 */
	private boolean validEmail(String email) {

		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		return emailPattern.matcher(email).matches();
	}

	/**
	 * Shows a progress dialog, registers in the background and returns null on success or a
	 * user-facing error string.
	 */
	private class RegisterTask extends AsyncTask<Void, Void, String> {

		private ProgressDialog pd = null;

		protected void onPreExecute() {
			pd = ProgressDialog.show(RegisterActivity.this, "", "Registering, Please Wait...");
		}

		protected String doInBackground(Void... params) {
			String errorReturn = null;

			// Only the username is trimmed; email and password are sent exactly as typed.
			username = registerUsername.getText().toString().trim();
			email = registerEmail.getText().toString();
			password = registerPassword.getText().toString();

			// A confirmation mismatch skips the network call and returns an error at once.
			if (registerPasswordConfirm.getText().toString().equals(password)) {
				httpClient = new DefaultHttpClient();
				httpPost = new HttpPost("https://app.example/APIS/android/register/register.php");

				try {
					nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("username", username));
					nameValuePairs.add(new BasicNameValuePair("email", email));
					nameValuePairs.add(new BasicNameValuePair("password", password));
					// Sends the device id and push registration id held in static fields of other
					// classes along with the account data.
					nameValuePairs.add(new BasicNameValuePair("device_id", SplashActivity.deviceId));
					nameValuePairs.add(new BasicNameValuePair("registration_id", AsyncPushRegister.regid));

					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					httpResponse = httpClient.execute(httpPost);

					// A non-200 status gives the generic error without reading the body.
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

						httpEntity = httpResponse.getEntity();
						final String response = Utils.convertStreamToString(httpEntity.getContent());
						errorReturn = processRegisterResponse(response);
					} else {
						errorReturn = "There was an error creating your account. Please try again";
					}

				} catch (Exception e) {
					// Network failures and JSON parse failures from processRegisterResponse both
					// end here with the same generic message.
					errorReturn = "There was an error creating your account. Please try again";
				} finally {
					try {
						httpClient.getConnectionManager().shutdown();
					} catch (Exception e) {
					}
				}
			} else {
				errorReturn = "Sorry, passwords don't match";
			}

			return errorReturn;
		}

		protected void onPostExecute(String errorReturn) {

			Tracker easyTracker = AppObject.getGaTracker();
			// The analytics event is sent on every completion, whether or not registration
			// succeeded.
			easyTracker.send(MapBuilder.createEvent("ui_action", "button_press_Register", "register_task", null).build());

			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}

			// A null result means the server reported no error, so the user goes to the main
			// screen and this activity closes.
			if (errorReturn == null) {

				Intent mainIntent = new Intent(RegisterActivity.this, MainActivity.class);
				// Clear activities above MainActivity
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				RegisterActivity.this.startActivity(mainIntent);
				RegisterActivity.this.finish();
			} else {
				Utils.vibrate(RegisterActivity.this, 400);
				Toast.makeText(getBaseContext(), errorReturn, Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Returns the server's error text when the reply has a "key" field, otherwise null. When the
	 * returned username matches the one sent, ignoring case and outer spaces, it also stores the
	 * login details in the "userdetails" preferences. A mismatch stores nothing but still returns
	 * null.
	 */
	private String processRegisterResponse(String responseString) throws JSONException {

		JSONObject json = new JSONObject(responseString.trim());
		String errorReturn = null;
		String error = null;

		try {
			// getString throws when "key" is absent; that is swallowed, so error stays null and
			// the reply is treated as a success.
			error = json.getString("key");
		} catch (Exception e) {
		}

		if (error == null) {
			String resUname = json.getString("username");
			String userId = json.getString("user_id");
			// The server returns a relative image path, which is joined onto the fixed host to
			// give a full URL.
			String profileImage = "http://app.example/" + json.getString("profile_image");

			if (username.trim().equalsIgnoreCase(resUname.trim())) {
				SharedPreferences sybevia = this.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
				SharedPreferences.Editor sybeviaEdit = sybevia.edit();

				// The username is stored lowercased with the UK locale, so later reads see one
				// fixed casing.
				sybeviaEdit.putString("username", username.trim().toLowerCase(Locale.UK));
				sybeviaEdit.putString("userid", userId);
				sybeviaEdit.putString("profileimage", profileImage);

				// Stored as the string "true", not a boolean; readers elsewhere must compare it as
				// text.
				sybeviaEdit.putString("loggedin", "true");
				sybeviaEdit.commit();
			}
		} else {
			errorReturn = error;
		}

		return errorReturn;
	}

}
