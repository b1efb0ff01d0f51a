/*
 * Shows a sign-in screen that sends the entered username and password, along with a device id and
 * a push registration id, to a remote login endpoint on a background task. If the reply names the
 * same user, it saves the user's details in private preferences and opens the main screen. onClick
 * either starts LoginTask or switches to the registration screen. LoginTask shows a progress
 * dialog, makes the form-encoded POST in doInBackground, and reports the outcome with a toast in
 * onPostExecute. The trimmed credentials and the request objects live in activity fields that the
 * task overwrites on each attempt.
 */
package com.sybevia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.sybevia.push.notifications.AsyncPushRegister;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginActivity extends SherlockActivity implements View.OnClickListener {

	private Button btnLinkToRegisterScreen;
	private EditText loginPassword;
	private EditText loginUsername;
	private View viewLogin;
	/**
	 * Filled by LoginTask from the text fields on each attempt; the username is lowercased before
	 * it is sent and stored.
	 */
	private String password;
	private String username;

	/**
	 * HTTP objects are kept as fields and replaced on every login attempt; the client is shut down
	 * in the task's finally block.
	 */
	private HttpClient httpClient;
	private HttpPost httpPost;
	private HttpEntity httpEntity;
	private ArrayList<NameValuePair> nameValuePairs;
	private HttpResponse response;

	private TextView txtTerms;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		initialise();
	}

	/**
	 * Must run after setContentView, because every lookup here reads views from the activity_login
	 * layout.
	 */
	private void initialise() {

		viewLogin = findViewById(R.id.viewLogin);
		btnLinkToRegisterScreen = (Button) findViewById(R.id.btnLinkToRegisterScreen);
		txtTerms = (TextView) findViewById(R.id.textTerms);

		// The text is rendered from HTML so the link is styled, but the click is handled by the
		// listener below, which opens the terms page in a browser.
		txtTerms.setText(Html
				.fromHtml("By continuing to use sybeVia you are agreeing to our "
						+ "<a href=\"http://www.photoshare-terms.example/terms\">Terms Of Service</a>"));

		txtTerms.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://photoshare.example/terms.php")));
			}
		});

		loginPassword = (EditText) findViewById(R.id.loginPassword);
		loginUsername = (EditText) findViewById(R.id.loginUsername);

		// The login trigger is a plain View rather than a Button, and both it and the register
		// link are routed to this activity's onClick.
		viewLogin.setOnClickListener(this);
		btnLinkToRegisterScreen.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// The keyboard is hidden before either action, so it does not stay over the progress
		// dialog or the next screen.
		hideKeyboard();
		switch (view.getId()) {
		case R.id.viewLogin:
			new LoginTask().execute();
			break;
		case R.id.btnLinkToRegisterScreen:
			// Switching to Register screen
			Intent register = new Intent(getApplicationContext(),
					RegisterActivity.class);
			startActivity(register);
			// Finishing here takes the login screen off the back stack, so Back from registration
			// does not return to it.
			finish();
			break;
		}
	}

	private void hideKeyboard() {
		Utils.hideKeyboard(this, loginPassword.getWindowToken());
	}

	/**
	 * The String result is the message for the toast, and loginError decides whether onPostExecute
	 * shows an error or moves on to the main screen.
	 */
	private class LoginTask extends AsyncTask<Void, Void, String> {
		ProgressDialog pd = null;
		boolean loginError = false;

		protected void onPreExecute() {

			// The dialog is shown on the UI thread before the background work starts, and
			// onPostExecute dismisses it.
			pd = ProgressDialog.show(LoginActivity.this, "",
					"Authenticating, Please Wait...");
		}
		
		@Override
		protected String doInBackground(Void... params) {
			password = loginPassword.getText().toString().trim();
			username = loginUsername.getText().toString().trim();

			// This default message is kept when either field is empty after trimming; the else
			// branch at the end then marks the attempt as failed.
			String retString = "Invalid username or password";

			if (!Utils.isEmptyOrNull(username)
					&& !Utils.isEmptyOrNull(password)) {
				httpClient = new DefaultHttpClient();
				httpPost = new HttpPost(
						"https://photoshare.example/APIS/android/login/login.php");
				// The success message is set optimistically, and each failure branch below
				// overwrites it.
				retString = "Login was Successful";
				// Lowercased with a fixed locale so the result does not depend on the device's
				// default locale; for example "Alice" is sent, compared and stored as "alice".
				username = username.trim().toLowerCase(Locale.UK);
				try {
					nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("username",
							username));
					nameValuePairs.add(new BasicNameValuePair("password",
							password));
					// The device and push registration ids are read from static fields of
					// SplashActivity and AsyncPushRegister at the moment the request is built.
					nameValuePairs.add(new BasicNameValuePair("device_id",
							SplashActivity.deviceId));
					nameValuePairs.add(new BasicNameValuePair(
							"registration_id", AsyncPushRegister.regid));
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// Execute the HTTP POST request
					response = httpClient.execute(httpPost);
					int statusCode = response.getStatusLine().getStatusCode();
					// Only HTTP 200 is parsed. Any other status produces a message with the reason
					// phrase; for example a "404 Not Found" status line gives "Error connecting to
					// the Server (Not Found)".
					if (statusCode == HttpStatus.SC_OK) {

						httpEntity = response.getEntity();
						String result = Utils.convertStreamToString(httpEntity
								.getContent());
						// getString throws when a key is missing, so a reply without username,
						// user_id or profile_image ends in the catch block with the generic
						// message.
						JSONObject jsonObject = new JSONObject(result.trim());

						String apiResponseUsername = jsonObject
								.getString("username");
						String apiResponseUserId = jsonObject
								.getString("user_id");
						// The server returns a relative image path, which is prefixed with a fixed
						// base address to make a full URL.
						String apiResponseProfileImage = "http://photoshare.example/"
								+ jsonObject.getString("profile_image");

						// Succeeds only if the lowercased name that was entered matches the
						// server's trimmed username, ignoring case.
						if (username.equalsIgnoreCase(apiResponseUsername
								.trim())) {
							// Save the user details into the shared
							// preferences
							SharedPreferences userDetailsPrefs = getSharedPreferences(
									"userdetails", Context.MODE_PRIVATE);
							SharedPreferences.Editor userDetailsPrefsEdit = userDetailsPrefs
									.edit();
							userDetailsPrefsEdit.putString("username", username);
							userDetailsPrefsEdit.putString("userid",
									apiResponseUserId);
							userDetailsPrefsEdit.putString("profileimage",
									apiResponseProfileImage);
							userDetailsPrefsEdit.putString("loggedin", "true");
							// commit writes synchronously on this background thread, so the
							// details are saved before onPostExecute starts MainActivity, which
							// reads "username" from these same "userdetails" preferences.
							userDetailsPrefsEdit.commit();
							loginError = false;

						} else {

							loginError = true;
							retString = "Invalid credentials, Please try again";
						}
					} else {
						loginError = true;
						retString = "Error connecting to the Server ("
								+ response.getStatusLine().getReasonPhrase()
								+ ")";
					}
				} catch (Exception e) {
					e.printStackTrace();
					loginError = true;
					retString = "Sorry, but we could not sign you in, Please try again";
				} finally {
					try {
						httpClient.getConnectionManager().shutdown();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				loginError = true;
			}
			return retString;
		}

		protected void onPostExecute(String result) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			if (loginError == true) {
				// On failure the device vibrates (duration argument 400), and the message stays on
				// the login screen so the user can retry.
				Utils.vibrate(getBaseContext(), 400);
				Toast.makeText(getBaseContext(), result, Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(getBaseContext(), result, Toast.LENGTH_LONG)
				.show();
				Intent feed = new Intent(getApplicationContext(),
						MainActivity.class);
				// CLEAR_TOP together with finish() leaves the login screen out of the back stack
				// once the user is signed in.
				feed.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(feed);
				finish();
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.sign_in_up, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The keyboard is hidden first, and the super call still runs for every item, including ones
	 * not handled here.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		hideKeyboard();
		switch (item.getItemId()) {
		case R.id.action_exit:
			finish();
			break;
		case R.id.action_aboutUs:
			// An implicit intent by action string, so it resolves only if some activity declares
			// this action.
			Intent i = new Intent("com.sybevia.AboutUs");
			startActivity(i);
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

}
