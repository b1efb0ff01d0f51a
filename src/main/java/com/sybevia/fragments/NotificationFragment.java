/*
 * Loads the user's notifications from a server and shows them in a pull-to-refresh list.
 * onCreateView inflates the layout, ties the pull gesture to reloadFragment and calls it once, and
 * each reload starts a new getImages task. In the background the task reads the stored username,
 * posts it as a form field, and turns the "print" array of the JSON reply into one map per
 * notification, keeping any exception in its field e. On the UI thread onPostExecute then shows
 * the empty view, the filled list or an error toast, and stops both the refresh and progress
 * indicators. The task shares the fragment fields jsonArray, newsList and list with the UI code
 * that reads them afterwards.
 */
package com.sybevia.fragments;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.markupartist.android.widget.PullToRefreshListView;
import com.sybevia.AppObject;
import com.sybevia.LazyAdapter2;
import com.sybevia.MainMenuFragments;
import com.sybevia.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment extends MainMenuFragments {

	/**
	 * Name of the SharedPreferences file from which doInBackground reads the "username" key.
	 */
	public static String filename = "userdetails";
	SharedPreferences filenameSharedPreferences;
	String username, password;
	PullToRefreshListView list;
	ArrayList<NameValuePair> nameValuePairs;
	HttpClient httpClient;
	HttpPost httpPost;
	LazyAdapter2 adapter;
	HttpResponse response;
	HttpEntity httpEntity;
	JSONArray jsonArray;

	/**
	 * Kept from onCreateView so that onPostExecute can switch between the empty view and the list.
	 */
	View mainView = null;

	String location = "http://photoapp.example/APIS/android/notifications.php";

	/**
	 * Key of the array in the JSON reply; every element must carry all six keys below, because
	 * getString throws JSONException on a missing key and that stops the parse.
	 */
	static final String TAG_ITEMS = "print";

	static final String TAG_IMAGE_ID = "image_id";
	static final String TAG_PROFILE_IMAGE = "profile_image";
	static final String TAG_COMMENT = "comment";
	static final String TAG_COMMENTER_USERNAME = "commenter_username";
	static final String TAG_NOTIFICATION_TYPE = "notification_type";

	static final String TAG_IMAGE_SAVED_LOCATION = "saved_location";

	ArrayList<HashMap<String, String>> newsList = new ArrayList<HashMap<String, String>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.activity_notifications, container,
				false);

		list = (PullToRefreshListView) mainView.findViewById(R.id.notify);
		// A pull starts a fresh load; the spinner stops only when onPostExecute calls
		// onRefreshComplete.
		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				reloadFragment();
			}
		});

		// execute returns at once, so loaded is true again before the first load has finished.
		loaded = false;
		reloadFragment();
		loaded = true;
		return mainView;
	}

	public void reloadFragment() {
		// An AsyncTask runs only once, so each reload needs a new instance; the passed URL is
		// ignored because doInBackground posts to the field location.
		new getImages().execute(location);
	}

	/**
	 * Appends "\n" after every line, so a reply "a\r\nb" becomes "a\nb\n"; on IOException it
	 * returns what was read so far, and the stream is closed in either case.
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
				e.printStackTrace();
			}
		}
		System.out.println("response of notification activity is "
				+ sb.toString());
		return sb.toString();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu, menu);
		MenuItem pgItem;
		MenuItem threeDots;
		pgItem = menu.findItem(R.id.pgbar);
		// pgBar comes from the base class: when it is true only the progress item shows, otherwise
		// the four menu entries show; the separator is always hidden.
		pgItem.setVisible(pgBar);
		threeDots = menu.findItem(R.id.action_settings);
		threeDots.setVisible(!pgBar);
		threeDots = menu.findItem(R.id.action_aboutUs);
		threeDots.setVisible(!pgBar);
		threeDots = menu.findItem(R.id.action_logout);
		threeDots.setVisible(!pgBar);
		threeDots = menu.findItem(R.id.action_exit);
		threeDots.setVisible(!pgBar);
		menu.findItem(R.id.separater).setVisible(false);
		// The menu is stored so the base class can change these items later.
		optionsMenu = menu;
		super.onCreateOptionsMenu(menu, inflater);
	}

	class getImages extends
			AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {
		/**
		 * Written on the worker thread and read on the UI thread in onPostExecute after
		 * doInBackground returns.
		 */
		private Exception e = null;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground starts.
			setIntermediateProgressBarCustom(true);
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				String... params) {
			httpClient = new DefaultHttpClient();
			httpPost = new HttpPost(location);

			filenameSharedPreferences = AppObject.getActivity()
					.getSharedPreferences(filename, 0);
			// With no stored username, the default text itself is posted as the username.
			String username = filenameSharedPreferences.getString("username",
					"no data loaded");
			Log.v("Notif", "Notif Username " + username);
			try {
				nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("username", username));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				response = httpClient.execute(httpPost);
				httpEntity = response.getEntity();

				InputStream instream = httpEntity.getContent();
				JSONObject jsonObject = new JSONObject(
						convertStreamToString(instream));
				jsonArray = jsonObject.getJSONArray(TAG_ITEMS);

				// A new list each run: the shown adapter keeps the one it was given.
				newsList = new ArrayList<HashMap<String, String>>();

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject listImages = jsonArray.getJSONObject(i);
					String profile_image = listImages
							.getString(TAG_PROFILE_IMAGE);
					Log.v("Notif", "Imagen " + profile_image);
					String imageId = listImages.getString(TAG_IMAGE_ID);
					String savedLocation = listImages
							.getString(TAG_IMAGE_SAVED_LOCATION);
					String comment = listImages.getString(TAG_COMMENT);
					String commenter_username = listImages
							.getString(TAG_COMMENTER_USERNAME);
					Log.v("Notif", "user " + commenter_username);
					String notification_type = listImages
							.getString(TAG_NOTIFICATION_TYPE);

					HashMap<String, String> map = new HashMap<String, String>();

					map.put(TAG_PROFILE_IMAGE, profile_image);
					map.put(TAG_IMAGE_ID, imageId);
					map.put(TAG_IMAGE_SAVED_LOCATION, savedLocation);
					map.put(TAG_COMMENT, comment);
					map.put(TAG_COMMENTER_USERNAME, commenter_username);
					map.put(TAG_NOTIFICATION_TYPE, notification_type);
					newsList.add(map);
					// Logs the array length as a float, so 3 elements print as "3.0".
					Log.d("Poster Username",
							"Value: "
									+ Float.toString(jsonArray.length()));
					System.out.println("DATA:" + profile_image + ", " + imageId
							+ ", " + savedLocation + ", " + comment + ", "
							+ commenter_username + ", " + notification_type);
				}
			} catch (JSONException e) {
				this.e = e;
			} catch (UnsupportedEncodingException e) {
				this.e = e;
			} catch (ClientProtocolException e) {
				this.e = e;
			} catch (IOException e) {
				this.e = e;
			}

			return newsList;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			// A failed request is reported through e below
			if (e == null && jsonArray.length() <= 0) {
				mainView.findViewById(R.id.emptynotifications).setVisibility(
						View.VISIBLE);
				mainView.findViewById(R.id.notify).setVisibility(View.GONE);

				list.onRefreshComplete();
				setIntermediateProgressBarCustom(false);
				// The empty case is reported with the label "result ERROR".
				standardGAEvent("ui_action", "Get Notifications", "result ERROR", 0L);
			} else {
				mainView.findViewById(R.id.emptynotifications).setVisibility(
						View.GONE);
				mainView.findViewById(R.id.notify).setVisibility(View.VISIBLE);

				if (e == null) {
					if (jsonArray != null) {
						// One adapter is built per element and each replaces the last, so with 3
						// elements the third stays; all bind the same result list, putting
						// profile_image into commenter_image.
						for (int i = 0; i < jsonArray.length(); i++) {
							adapter = new LazyAdapter2(
									AppObject.getActivity(),
									result,
									R.layout.notification_list,
									new String[] { TAG_PROFILE_IMAGE },
									new int[] { R.id.commenter_image });

							list.setAdapter(adapter);
						}
					}
					list.onRefreshComplete();
					setIntermediateProgressBarCustom(false);
					standardGAEvent("ui_action", "Get Notifications", "result OK", 0L);

					// Item clicks are caught but do nothing.
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {

						}
					});
				} else {
					// Reached for any stored exception; the list view stays visible while the
					// toast reports the failure.
					e.printStackTrace();
					standardException(e);
					list.onRefreshComplete();
					setIntermediateProgressBarCustom(false);
					Toast.makeText(AppObject.getActivity(),
							"An error has occurred while loading notifications",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
