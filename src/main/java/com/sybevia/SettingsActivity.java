/*
 * Shows and edits the signed-in user's profile. On creation it posts the stored username to the
 * settings endpoint and fills the edit fields from the JSON reply. The save button posts the
 * edited fields plus the stored user id to the update endpoint, and a successful save starts a
 * fresh fetch. Both network calls run in AsyncTasks that switch the inherited action bar progress
 * item on in onPreExecute and off in onPostExecute. The tasks share the activity's httpClient,
 * httpPost, nameValuePairs, httpEntity and response fields, and each call replaces them before
 * use.
 */
package com.sybevia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsActivity extends ProfileUpload {
	/**
	 * Endpoint for reading the profile only; saving posts to a different URL built inside
	 * SaveDataTask.
	 */
	private final String settingsUrl = "https://photoapp.example/APIS/android/settings.php";
	private EditText usernameEdit;
	private EditText surnameEdit;
	private EditText firstnameEdit;
	private EditText emailEdit;
	private EditText websiteEdit;
	private EditText locationsEdit;
	private EditText tagLineEdit;
	private HttpClient httpClient;
	private HttpPost httpPost;
	private ArrayList<NameValuePair> nameValuePairs;
	private HttpEntity httpEntity;
	protected HttpResponse response;
	/**
	 * Preference file holding username and userid; SherlockActivityCustom's logout clears a file
	 * of the same literal name.
	 */
	public static String filename = "userdetails";
	private SharedPreferences sharedPrefs;
	/**
	 * Written only by SaveDataTask; FetchSettingsTask declares a local of the same name instead.
	 */
	protected JSONArray jsonArray;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item closes this screen, and the superclass switch still runs afterward for
		// the same item.
		finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTheme(R.style.WATheme);
		setContentView(R.layout.activity_settings);
		getSupportActionBar().setIcon(R.drawable.ic_launcher_back);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Mode 0 is private mode; the preferences are read through AppObject's activity rather
		// than this one.
		sharedPrefs = AppObject.getActivity().getSharedPreferences(filename, 0);
		// If no username is stored, this default string is what the fetch sends as the username.
		username = sharedPrefs.getString("username", "no data loaded");
		// The album directory factory is chosen by API level, with FROYO and later getting the
		// Froyo variant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
		} else {
			mAlbumStorageDirFactory = new BaseAlbumDirFactory();
		}
		AppObject.getActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Button saveButton = (Button) findViewById(R.id.save);
		Button changePasswordButton = (Button) findViewById(R.id.changepassword);

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// usernameEdit is assigned further down in onCreate, but clicks only arrive after
				// onCreate returns, so the field is set by then.
				Utils.hideKeyboard(AppObject.getActivity(), usernameEdit.getWindowToken());
				// A new task per click, because an AsyncTask instance can execute only once.
				new SaveDataTask().execute();
			}
		});
		changePasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pass = new Intent(AppObject.getActivity(), PasswordActivity.class);
				startActivity(pass);
			}
		});

		LinearLayout profileImageInfo = (LinearLayout) findViewById(R.id.profileimageinfo);
		profileImageInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the keyboard before the image picker flow starts; an IOException from
				// selectUploadImage is shown as a short toast.
				Utils.hideKeyboard(AppObject.getActivity(), usernameEdit.getWindowToken());
				try {
					selectUploadImage();
				} catch (IOException e) {
					Toast.makeText(AppObject.getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});

		usernameEdit = (EditText) findViewById(R.id.username);
		surnameEdit = (EditText) findViewById(R.id.surname);
		firstnameEdit = (EditText) findViewById(R.id.firstname);
		emailEdit = (EditText) findViewById(R.id.email);
		websiteEdit = (EditText) findViewById(R.id.website);
		locationsEdit = (EditText) findViewById(R.id.location);
		tagLineEdit = (EditText) findViewById(R.id.tagline);
		profileImageView = (ImageView) findViewById(R.id.editprofileimage);
		// Starts with no image change recorded for this screen.
		isProfileImageChanged = false;
		// Runs after all edit fields are found, because onPostExecute writes into them.
		loadSettings();
		// Hides the soft keyboard once, 1500 ms after creation, from the Timer's own thread.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				Utils.hideKeyboard(AppObject.getActivity(), usernameEdit.getWindowToken());
			}
		}, 1500);
	}

	private void loadSettings() {
		// Each load builds a new task, so it can be called again after a save.
		FetchSettingsTask fetchSettingsTask = new FetchSettingsTask();
		fetchSettingsTask.execute();
	}

	/**
	 * Plain holder for one parsed profile; fields stay null for keys that were never reached when
	 * parsing stops partway.
	 */
	public static class Profile {
		public String profileUsername;
		public String profileSurname;
		public String profileFirstname;
		public String profileEmail;
		public String profileWebsite;
		public String profileLocation;
		public String profilePrivate;
		public String profileImage;
		public String profileTagLine;
	}

	private class FetchSettingsTask extends AsyncTask<String, Void, Profile> {
		private ProgressDialog pd = null;
		/**
		 * Holds any failure from doInBackground so onPostExecute, on the UI thread, can choose
		 * between filling fields and showing an error.
		 */
		private Exception e = null;

		@Override
		protected void onPreExecute() {
			setIntermediateProgressBarCustom(true);
		};

		/**
		 * Sends the username as a form field and expects {"print":[{...}]}, reading only element
		 * 0. A missing key, an empty array or a non-JSON body throws, sets e, and returns the
		 * partly filled profile.
		 */
		protected Profile doInBackground(String... params) {
			httpClient = new DefaultHttpClient();
			httpPost = new HttpPost(settingsUrl);
			Profile profile = new Profile();
			try {
				nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("username", username));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// The body is parsed whatever the status code; a reply that isn't JSON fails in
				// the JSONObject constructor.
				response = httpClient.execute(httpPost);
				httpEntity = response.getEntity();
				String httpResponse = Utils.convertStreamToString(httpEntity.getContent());
				JSONObject jsonObject = new JSONObject(httpResponse);

				JSONArray jsonArray = jsonObject.getJSONArray("print");
				JSONObject profiledata = jsonArray.getJSONObject(0);
				profile.profileUsername = profiledata.getString("username");
				profile.profileSurname = profiledata.getString("surname");
				profile.profileFirstname = profiledata.getString("firstname");
				profile.profileEmail = profiledata.getString("email");
				profile.profileWebsite = profiledata.getString("website");
				profile.profileLocation = profiledata.getString("location");
				profile.profilePrivate = profiledata.getString("private");
				profile.profileImage = profiledata.getString("profile_image");
				profile.profileTagLine = profiledata.getString("tagline");

				// The image loads on its own thread, so the task returns without waiting for the
				// download; an image failure only shows a message and leaves e unset.
				if (Utils.isNotEmptyOrNull(profile.profileImage)) {
					new Thread(new Runnable() {
						public void run() {
							try {
								loadProfileImage(AppObject.getActivity(), profile.profileImage, profileImageView);
							} catch (Exception e) {
								Utils.showErrorMessage(AppObject.getActivity(), "Unable to reload user profile image");
							}
						}
					}).start();

				}
			} catch (Exception e) {
				e.printStackTrace();
				this.e = e;
			} finally {
				try {
					// Releases the client's connections on success and failure alike; errors from
					// shutdown are ignored so they cannot replace the result.
					httpClient.getConnectionManager().shutdown();
				} catch (Exception ignore) {
				}
			}
			return profile;
		}

		@Override
		protected void onPostExecute(Profile profile) {
			// The progress item is cleared on both outcomes, before the fields or the error are
			// handled.
			setIntermediateProgressBarCustom(false);
			if (this.pd != null) {
				if (this.pd.isShowing()) {
					this.pd.dismiss();
				}
			}
			if (this.e == null) {
				// On success the tagline and text fields are refreshed; profilePrivate and
				// profileImage are not written to any view here.
				standardGAEvent("ui_action", "Upload Profile Settings SettingActivity.class", "Profile OK", 0);
				
				usernameEdit.setText(profile.profileUsername);
				surnameEdit.setText(profile.profileSurname);
				firstnameEdit.setText(profile.profileFirstname);
				emailEdit.setText(profile.profileEmail);
				websiteEdit.setText(profile.profileWebsite);
				locationsEdit.setText(profile.profileLocation);
				tagLineEdit.setText(profile.profileTagLine);
			} else {
				standardGAEvent("ui_action", "Upload Profile Settings SettingActivity.class", "Profile load Error", 0);
				// On failure the fields keep whatever they held before.
				Utils.showErrorMessage(AppObject.getActivity(), "Unable to load user profile");
			}
		}
	}

	/**
	 * Returns the text for the toast; a non-null e marks the save as failed.
	 */
	private class SaveDataTask extends AsyncTask<String, Void, String> {
		private ProgressDialog pd = null;
		private Exception e = null;
		private final String ERROR_MESSAGE = "Sorry, but we could not update your Profile at this time.";

		@Override
		protected void onPreExecute() {
			setIntermediateProgressBarCustom(true);
		};

		protected String doInBackground(String... params) {
			// The user id is read again at save time rather than cached from onCreate.
			sharedPrefs = AppObject.getActivity().getSharedPreferences(filename, 0);
			String userId = sharedPrefs.getString("userid", "no data loaded");
			// The field values are read on the background thread, at the moment the task runs.
			String profileUsername = usernameEdit.getText().toString();
			String profileSurname = surnameEdit.getText().toString();
			String profileFirstname = firstnameEdit.getText().toString();
			String profileEmail = emailEdit.getText().toString();
			String profileWebsite = websiteEdit.getText().toString();
			String profileLocations = locationsEdit.getText().toString();
			String profileTagLine = tagLineEdit.getText().toString();
			String message = "";
			try {
				httpClient = new DefaultHttpClient();
				httpPost = new HttpPost("https://photoapp.example/APIS/android/updatesettings.php");

				nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("username", profileUsername));
				nameValuePairs.add(new BasicNameValuePair("surname", profileSurname));
				nameValuePairs.add(new BasicNameValuePair("firstname", profileFirstname));
				nameValuePairs.add(new BasicNameValuePair("email", profileEmail));
				nameValuePairs.add(new BasicNameValuePair("website", profileWebsite));
				nameValuePairs.add(new BasicNameValuePair("location", profileLocations));
				nameValuePairs.add(new BasicNameValuePair("tagline", profileTagLine));
				// The username comes from the edit field while the user id comes from preferences,
				// so an edited username is posted alongside the stored id.
				nameValuePairs.add(new BasicNameValuePair("userid", userId));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				response = httpClient.execute(httpPost);

				// Only a 200 reply is parsed; any other status yields ERROR_MESSAGE and a
				// synthetic exception.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					httpEntity = response.getEntity();
					String httpResponse = Utils.convertStreamToString(httpEntity.getContent());
					JSONObject jsonObject = new JSONObject(httpResponse);

					jsonArray = jsonObject.getJSONArray("print");
					// Each element sets message in turn, so the text comes from the last element;
					// any element other than "saved" also sets e.
					for (int i = 0; i < jsonArray.length(); i++) {

						JSONObject saveResponse = jsonArray.getJSONObject(i);
						String saved = saveResponse.getString("comment_saved");
						if ("saved".equals(saved)) {
							message = "Your Profile has been successfully updated.";
						} else {
							message = ERROR_MESSAGE;
							this.e = new Exception(message);
						}
					}
				} else {
					message = ERROR_MESSAGE;
					this.e = new Exception(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.e = e;
				// Network or JSON failures map to the same fixed error text that the user sees.
				message = ERROR_MESSAGE;
			} finally {
				try {
					httpClient.getConnectionManager().shutdown();
				} catch (Exception ignore) {
				}
			}
			return message;
		}

		@Override
		protected void onPostExecute(String message) {
			setIntermediateProgressBarCustom(false);
			// The analytics label is the user-facing message, so success and failure appear as
			// separate labels.
			standardGAEvent("ui_action", "Upload Profile Settings SettingActivity.class", message, 0);
			if (this.pd != null) {
				if (this.pd.isShowing()) {
					this.pd.dismiss();
				}
			}
			Toast.makeText(AppObject.getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			// A successful save reloads the profile from the server; a failed one vibrates for 400
			// ms instead.
			if (this.e == null) {
				loadSettings();
			} else {
				Utils.vibrate(AppObject.getActivity().getApplicationContext(), 400);
			}
		}
	}

}
