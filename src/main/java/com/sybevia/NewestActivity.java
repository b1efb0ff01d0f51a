/*
 * Loads the newest posted images and shows them in a staggered grid. onCreate starts getImages,
 * whose background step posts the username from the "profiledata" preferences to the newest-images
 * endpoint. It then parses the "print" array into four parallel arrays packed into an imageGrid.
 * The UI step gives the URLs to a StaggeredAdapter. Tapping a cell stores that cell's poster,
 * image id, URL and description in the "singlemenuitem" preferences and opens
 * SingleMenuItemActivity.
 */
package com.sybevia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.origamilabs.library.views.StaggeredGridView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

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

public class NewestActivity extends MainMenu {

	HttpClient httpclient;
	HttpPost httppost;
	HttpEntity httpentity;
	HttpResponse response;
	static final String TAG_ITEMS = "print";
	static final String TAG_POST_DESCRIPTION = "description";
	ArrayList<NameValuePair> nameValuePairs;
	SharedPreferences name;
	public static String itemimageId;
	public static String filename = "userdetails";
	public static String itemposter_username;
	/**
	 * These four arrays are parallel: index i of each describes the same entry of the server
	 * reply.
	 */
	private String[] urls;
	private String[] itemimageIds;
	private String[] usernames;
	private String[] itemdescription;
	String location = "http://api.example/APIS/android/newest.php";

	/**
	 * Holds one load's parallel arrays; its fields stay null unless every entry parses.
	 */
	public class imageGrid {

		public String[] urls;
		public String[] imageId;
		public String[] usernames;
		public String[] description;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popular);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getImages get = new getImages();
		get.execute(location);
	}

	/**
	 * This method converts stream to String
	 */

	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		}

		catch (IOException e) {
			e.printStackTrace();
		}

		finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	class getImages extends AsyncTask<String, Void, imageGrid> {

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Runs off the UI thread and loads the newest images from the server
		 */
		public imageGrid doInBackground(String... address) {

			httpclient = new DefaultHttpClient();
			httppost = new HttpPost(location);
			// The request sends the username from "profiledata", while the click handler reads
			// "username" from the "userdetails" file instead.
			name = getSharedPreferences("profiledata", 0);
			String username = name.getString("username", "no data loaded");

			imageGrid iG = new imageGrid();
			try {
				nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs
						.add(new BasicNameValuePair("username", username));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				response = httpclient.execute(httppost);

				httpentity = response.getEntity();
				InputStream instream = httpentity.getContent();
				JSONObject jsonObject = null;

				// Getting String from InputStream

				String response_now = convertStreamToString(instream);
				jsonObject = new JSONObject(response_now);
				JSONArray jsonImagesArray = jsonObject.getJSONArray(TAG_ITEMS);
				// creating the string array with the length based on number of
				// objects
				urls = new String[jsonImagesArray.length()];
				itemimageIds = new String[jsonImagesArray.length()];
				itemdescription = new String[jsonImagesArray.length()];
				usernames = new String[jsonImagesArray.length()];

				for (int i = 0; i < jsonImagesArray.length(); i++) {

					JSONObject gridImages = jsonImagesArray.getJSONObject(i);
					// adding the links in to the string array
					urls[i] = gridImages.getString("saved_location");
					itemimageIds[i] = gridImages.getString("imageId");
					itemdescription[i] = gridImages
							.getString(TAG_POST_DESCRIPTION);
					usernames[i] = gridImages.getString("poster_username");

				}
				//assigning the list of images address to array in object iG
				iG.urls = urls;
				iG.imageId = itemimageIds;
				iG.usernames = usernames;
				iG.description = itemdescription;

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			} catch (ClientProtocolException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}

			// Always returns a holder, never null; a failed load shows up only as null fields.
			return iG;
		}

		@Override
		public void onPostExecute(final imageGrid iG) {
			if (iG.urls == null) {
				Toast.makeText(NewestActivity.this, "An error has occurred while loading images", Toast.LENGTH_SHORT).show();
				return;
			}

			// get staggered grid view
			StaggeredGridView gridView = (StaggeredGridView) findViewById(R.id.staggeredGridView1);
			// create the adapter
			StaggeredAdapter adapter = new StaggeredAdapter(
					NewestActivity.this, R.id.imageView1, iG.urls);

			gridView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			// One dimension value sets both the gap between grid items and the grid's left and
			// right padding.
			int margin = getResources()
					.getDimensionPixelSize(R.dimen.margin);

			gridView.setItemMargin(margin); // set the GridView margin

			gridView.setPadding(margin, 0, margin, 0); // have the margin on the
														// sides as well

			// allow for clickable
			gridView.setOnItemClickListener(new StaggeredGridView.OnItemClickListener() {

				@Override
				public void onItemClick(StaggeredGridView parent, View view,
						int position, long id) {

					// This username is only printed to the log, not stored.
					name = getSharedPreferences(filename, 0);
					String username = name.getString("username",
							"no data loaded");

					System.out.println("Image id: " + iG.imageId[position]);
					System.out.println("Image link: " + iG.urls[position]);
					System.out.println("Poster Username: " + username);
					// saving the imageId in a shared preference to be used to
					// decide which image to load in the SingleMenuItemActivity

					SharedPreferences details = getSharedPreferences(
							"singlemenuitem", 0);
					SharedPreferences.Editor detailsedit = details.edit();
					detailsedit.putString("posterusername", iG.usernames[position]);
					detailsedit.putString("imageid", iG.imageId[position]);
					detailsedit.putString("images", iG.urls[position]);
					detailsedit.putString("postdescription", iG.description[position]);
					detailsedit.commit();

					Intent iin = new Intent(NewestActivity.this,
							SingleMenuItemActivity.class);
					startActivity(iin);
				}

			});

		}
	}

}
