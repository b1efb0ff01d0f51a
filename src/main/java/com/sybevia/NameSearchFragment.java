/*
 * Shows a people search screen and lists the matching users that a server returns. Pressing the
 * keyboard's search, done or enter key, or tapping the search image, stores the typed text and
 * starts a SearchQueryTask. The task's background step posts the stored username and userid plus
 * the query to the search endpoint and keeps the parsed "print" array in a field. The UI step then
 * rebuilds the results layout from that field. A progress dialog held in a static field is shown
 * when a search starts and dismissed when it ends or when the fragment is torn down; tapping a
 * result saves that user's name and opens ProfileActivity.
 */
package com.sybevia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NameSearchFragment extends Fragment {

	/**
	 * Name of the preferences file from which the background step reads the stored username and
	 * userid.
	 */
	private static String filename = "userdetails";
	/**
	 * Static, so a dialog shown by one search stays reachable from the lifecycle callbacks below
	 * until one of them dismisses it.
	 */
	private static ProgressDialog mDialog;
	/**
	 * Set on the UI thread just before each task starts and read later in doInBackground as the
	 * "query" form field.
	 */
	private String queryString;

	private ArrayList<NameValuePair> nameValuePairs;
	/**
	 * Written by doInBackground and read by onPostExecute: null means the request failed, while an
	 * empty array means the server found nothing.
	 */
	private JSONArray jsonArray;

	/**
	 * Key of the top-level array in the server's JSON reply; each element holds username, tagline
	 * and profile_image.
	 */
	private static final String TAG_ITEMS = "print";
	private static final String TAG_POSTER_USERNAME = "username";
	private static final String TAG_TAGLINE = "tagline";

	private HttpClient httpClient;
	private HttpPost httpPost;
	private HttpResponse response;
	private HttpEntity httpEntity;

	private Activity activity;
	private SharedPreferences fileNameSharedPreferences;

	final String location = "https://api.example/APIS/android/search.php";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		activity = getActivity();

		View rootView = inflater.inflate(R.layout.search_fragment, container,
				false);

		TextView searchHelpView = (TextView) rootView
				.findViewById(R.id.search_help);
		// The shared help string has a {@typeName} placeholder, which this screen fills with
		// "people".
		searchHelpView.setText(getString(R.string.search_help).replace(
				"{@typeName}", "people"));

		ImageView buttonSearch = (ImageView) rootView
				.findViewById(R.id.btnSearch);
		final EditText search = (EditText) rootView.findViewById(R.id.search);
		search.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				// IME_NULL is the action id reported when the Enter key is pressed, so a hardware
				// Enter also starts a search; returning true consumes the event.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_NULL) {
					Utils.hideKeyboard(activity, search.getWindowToken());
					queryString = search.getText().toString();
					// A new task is built for each search because an AsyncTask instance can be
					// executed only once.
					SearchQueryTask searchQueryTask = new SearchQueryTask();
					searchQueryTask.execute();
					return true;
				}
				return false;
			}
		});

		buttonSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				queryString = search.getText().toString();
				SearchQueryTask searchQueryTask = new SearchQueryTask();
				searchQueryTask.execute();
			}
		});

		return rootView;
	}

	class SearchQueryTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Created once per task and reused to load the profile image of every row that task
		 * builds.
		 */
		final ImageLoader imageLoader = new ImageLoader(activity
				.getApplicationContext());

		@Override
		protected void onPreExecute() {

			mDialog = new ProgressDialog(activity);
			mDialog.setMessage("Searching, Please Wait...");
			mDialog.show();

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			httpClient = new DefaultHttpClient();
			httpPost = new HttpPost(location);

			// Mode 0 is MODE_PRIVATE; if a key is missing, the literal "no data loaded" is posted
			// in its place.
			fileNameSharedPreferences = activity.getSharedPreferences(filename,
					0);
			String username = fileNameSharedPreferences.getString("username",
					"no data loaded");
			String userId = fileNameSharedPreferences.getString("userid",
					"no data loaded");

			try {
				nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("username", username));
				nameValuePairs.add(new BasicNameValuePair("userid", userId));
				nameValuePairs.add(new BasicNameValuePair("query", queryString));
				// Sends a form-encoded body with three fields, for example
				// username=ann&userid=7&query=bob.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				response = httpClient.execute(httpPost);

				httpEntity = response.getEntity();
				InputStream inputStream = httpEntity.getContent();

				// The whole body is read into a string before parsing; a reply that is not a JSON
				// object, or that has no "print" array, throws and is handled in the catch below.
				JSONObject jsonObject = new JSONObject(convertStreamToString(inputStream));

				// Getting Array of Items
				jsonArray = jsonObject.getJSONArray(TAG_ITEMS);

			} catch (Exception e) {
				e.printStackTrace();
				// Null tells onPostExecute to show neither result rows nor the "No Results Found"
				// message.
				jsonArray = null;
				Utils.showErrorMessage(activity, "An error has occurred while searching");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// the view is gone when the user left before the reply came; its dialog went with it
			if (getView() == null) {
				return;
			}
			LinearLayout resultsLayout = (LinearLayout) getView().findViewById(
					R.id.results);
			// Clears the rows of any previous search before adding the new ones.
			resultsLayout.removeAllViews();

			if (jsonArray != null && jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						// The try covers one entry at a time, so an entry missing any of the three
						// keys is skipped while the other entries still render.
						JSONObject jsonObject = jsonArray.getJSONObject(i);

						// username, tagline, profile_image
						final String posterUserName = jsonObject
								.getString(TAG_POSTER_USERNAME);
						final String tagLine = jsonObject.getString(TAG_TAGLINE);
						final String userImage = jsonObject
								.getString("profile_image");

						
						// Each row nests like this: a padded FrameLayout holds a horizontal
						// container, which holds the image and then a vertical layout with the
						// username above the tagline.
						LinearLayout userNameLayoutContainer = new LinearLayout(
								activity.getApplicationContext());

						LinearLayout.LayoutParams userNameLayoutContainerParams = new LinearLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.MATCH_PARENT);
						userNameLayoutContainer
								.setLayoutParams(userNameLayoutContainerParams);

						LinearLayout userNameLayout = new LinearLayout(
								activity.getApplicationContext());
						LinearLayout.LayoutParams userNameLayoutParam = new LinearLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.MATCH_PARENT);
						userNameLayout.setOrientation(LinearLayout.VERTICAL);
						userNameLayout.setLayoutParams(userNameLayoutParam);
						userNameLayout.setPadding(16, 0, 16, 0);

						FrameLayout userNameFrameLayout = new FrameLayout(
								activity.getApplicationContext());
						FrameLayout.LayoutParams userNameFrameLayoutParams = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.WRAP_CONTENT);

						userNameFrameLayout.setPadding(16, 16, 16, 16);

						userNameFrameLayout
								.setLayoutParams(userNameFrameLayoutParams);

						// The row's id is its index in the reply, so the third result gets id 2.
						userNameFrameLayout.setId(i);

						final TextView tagLineView = new TextView(
								activity.getApplicationContext());
						final TextView userNameView = new TextView(
								activity.getApplicationContext());
						userNameView.setTypeface(Typeface.create("roboto",
								Typeface.NORMAL));
						userNameView.setTypeface(Typeface.create("roboto",
								Typeface.NORMAL));
						
						ImageView userImageView = new ImageView(
								activity.getApplicationContext());
						LinearLayout.LayoutParams userImageLayoutParams = new LinearLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						userImageView.setLayoutParams(userImageLayoutParams);
						// Fixes the image at 120 by 120 raw pixels, not density-independent units.
						userImageView.getLayoutParams().height = 120;
						userImageView.getLayoutParams().width = 120;

						// setting the image using url
						imageLoader.DisplayImage(userImage, userImageView);
						// Shows the name with an "@" prefix, for example "@bob" for "bob".
						userNameView.setText("@" + posterUserName);
						userNameView.setPadding(8, 8, 8, 4);
						userNameView.setTextColor(0xff333333);
						tagLineView.setText(tagLine);
						tagLineView.setPadding(8, 0, 8, 0);

						userNameLayoutContainer.addView(userImageView);
						userNameLayout.addView(userNameView);
						userNameLayout.addView(tagLineView);
						userNameLayoutContainer.addView(userNameLayout);
						userNameFrameLayout.addView(userNameLayoutContainer);

						// Each row's listener captures that row's own final posterUserName.
						userNameFrameLayout
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View view) {

										SharedPreferences profileDataPref = activity
												.getSharedPreferences(
														"profiledata", 0);
										SharedPreferences.Editor detailsEdit = profileDataPref
												.edit();
										detailsEdit.putString("username",
												posterUserName);
										// commit writes synchronously, so the name is already
										// stored when the profile activity is launched.
										detailsEdit.commit();
										Intent profileIntent = new Intent(
												activity,
												ProfileActivity.class);
										startActivity(profileIntent);
									}
								});

						resultsLayout.addView(userNameFrameLayout);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else if (jsonArray != null) {
				TextView messageView = new TextView(
						activity.getApplicationContext());
				messageView.setText(Html.fromHtml("<br/><i>" + "No Results Found " + "</i>"));
				LinearLayout.LayoutParams messageLayoutParams = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				messageView.setLayoutParams(messageLayoutParams);
				resultsLayout.addView(messageView);
			}

			// Reached only while the view exists; when onPostExecute returns early, the dialog is
			// dismissed by the lifecycle callbacks instead.
			mDialog.dismiss();

			super.onPostExecute(result);
		}

	}

	/**
	 * Reads the stream line by line and ends each line with "\n", so "a\r\nb" becomes "a\nb\n". On
	 * an IOException it returns whatever was read so far, and the stream is closed in every case.
	 */
	private static String convertStreamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return sb.toString();
	}

	/**
	 * Each teardown callback dismisses the shared dialog when one exists, so it does not outlive
	 * the fragment's window.
	 */
	@Override
	public void onDetach() {
		super.onDetach();

		// dismiss the dialog if open
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

}
