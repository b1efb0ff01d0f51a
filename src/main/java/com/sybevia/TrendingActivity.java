/*
 * Loads the trending image feed and shows it in a staggered grid, opening a detail screen when an
 * image is tapped. onCreate reads an optional "tag" extra and starts the getImages task. The task
 * posts the stored username and the tag as form fields, parses the JSON reply into parallel arrays
 * and returns them in an imageGrid. onPostExecute builds the grid from those arrays. A tap writes
 * the chosen item to the "singlemenuitem" preferences and then starts SingleMenuItemActivity.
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

public class TrendingActivity extends SherlockActivityCustom {

	HttpClient httpclient;
	HttpPost httppost;
	ArrayList<NameValuePair> nameValuePairs;
	HttpResponse response;
	HttpEntity httpentity;
	SharedPreferences name;
	String username, password;
	static final String TAG_ITEMS = "print";
	public static String filename = "userdetails";
	public static String itemimageId, itemposter_username;
	private String[] urls, itemimageIds, itemdescription, posterUserName;
	static final String TAG_POST_DESCRIPTION = "description";
	/**
	 * Endpoint that getImages posts to; doInBackground reads this field and ignores the argument
	 * passed to execute.
	 */
	String location = "http://www.photo-feed.example/APIS/android/trending_images.php";
	/**
	 * Stays empty unless the launching intent carries extras, and is always sent as the "tag" form
	 * field.
	 */
	String tag = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.WATheme);
		setContentView(R.layout.activity_popular);
		getSupportActionBar().setIcon(R.drawable.ic_launcher_back);
		getSupportActionBar().setBackgroundDrawable(
				this.getResources().getDrawable(R.drawable.action_bar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Bundle tagsbundle = getIntent().getExtras();
		if (tagsbundle != null) {

			tag = getIntent().getExtras().getString("tag");

		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The request runs off the UI thread; the grid is only filled once onPostExecute receives
		// the result.
		getImages get = new getImages();
		get.execute(location);

	}

	/**
	 * Joins the body line by line and adds a newline after each line, so "a\nb" comes back as
	 * "a\nb\n". On an IOException it returns whatever was read so far. The stream is closed in
	 * finally either way.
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
		System.out.println("response of trending activity " + sb.toString());
		return sb.toString();
	}

	class getImages extends AsyncTask<String, Void, imageGrid> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		public imageGrid doInBackground(String... params) {

			httpclient = new DefaultHttpClient();
			httppost = new HttpPost(location);
			name = getSharedPreferences("profiledata", 0);
			// Username comes from the "profiledata" preferences, and the placeholder text is
			// posted when none is stored.
			String username = name.getString("username", "no data loaded");

			imageGrid iG = new imageGrid();
			try {
				nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("username", username));
				nameValuePairs.add(new BasicNameValuePair("tag", tag));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				response = httpclient.execute(httppost);
				httpentity = response.getEntity();
				InputStream instream = httpentity.getContent();
				String result = convertStreamToString(instream);
				// The reply must be an object holding a "print" array. Every element needs all
				// four keys read below, or a JSONException ends the parse.
				JSONObject jsonobject = new JSONObject(result);
				JSONArray jsonImagesArray = jsonobject.getJSONArray(TAG_ITEMS);
				// The four arrays share one index per image, so position i in the grid maps to
				// entry i in each of them.
				urls = new String[jsonImagesArray.length()];
				itemimageIds = new String[jsonImagesArray.length()];
				itemdescription = new String[jsonImagesArray.length()];
				posterUserName = new String[jsonImagesArray.length()];
				for (int i = 0; i < jsonImagesArray.length(); ++i) {
					JSONObject gridImages = jsonImagesArray.getJSONObject(i);
					urls[i] = gridImages.getString("saved_location");
					itemimageIds[i] = gridImages.getString("imageId");
					itemdescription[i] = gridImages
							.getString(TAG_POST_DESCRIPTION);
					posterUserName[i] = gridImages
							.getString("poster_username");
				}

				// iG is only filled after the whole loop succeeds. Any caught exception leaves
				// iG.urls null, and onPostExecute treats that as failure.
				iG.urls = urls;
				iG.imageId = itemimageIds;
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

			return iG;
		}

		public void onPostExecute(final imageGrid iG) {
			// A null urls array means the request or the parse failed, so the grid is left
			// untouched.
			if (iG.urls == null) {
				Toast.makeText(TrendingActivity.this, "An error has occurred while loading images", Toast.LENGTH_SHORT).show();
				return;
			}
			StaggeredGridView gridView = (StaggeredGridView) findViewById(R.id.staggeredGridView1);

			// The adapter gets only the URLs. The click handler resolves ids, descriptions and
			// posters by the same position.
			StaggeredAdapter adapter = new StaggeredAdapter(
					TrendingActivity.this, R.id.imageView1, iG.urls);
			gridView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			final int margin = getResources().getDimensionPixelSize(
					R.dimen.margin);
			gridView.setItemMargin(margin); // set the GridView margin
			gridView.setPadding(margin, 0, margin, 0); // have the margin on the
														// sides as well
			gridView.setOnItemClickListener(new StaggeredGridView.OnItemClickListener() {

				@Override
				public void onItemClick(StaggeredGridView parent, View view,
						int position, long id) {
					// This username is read from "userdetails" and is only logged, not stored.
					name = getSharedPreferences(filename, 0);
					String username = name.getString("username", "no data loaded");
					System.out.println("Image id: " + iG.imageId[position]);
					System.out.println("Image link: " + iG.urls[position]);
					System.out.println("Poster Username: " + username);

					SharedPreferences details = getSharedPreferences(
							"singlemenuitem", 0);
					SharedPreferences.Editor detailsedit = details.edit();
					// The poster name comes from the activity's array, not from iG, so it depends
					// on the last completed load.
					detailsedit.putString("posterusername", posterUserName[position]);
					detailsedit.putString("imageid", iG.imageId[position]);
					detailsedit.putString("images", iG.urls[position]);
					detailsedit.putString("postdescription", iG.description[position]);
					// commit writes synchronously, so the values are saved before the detail
					// activity starts and reads them.
					detailsedit.commit();
					Intent iin = new Intent(
							TrendingActivity.this,
							SingleMenuItemActivity.class);
					startActivity(iin);
				}
			});
		}
	}

	/**
	 * Holds the parsed arrays; a null urls array marks a failed load.
	 */
	public class imageGrid {
		public String[] urls, imageId, description;
	}
}
