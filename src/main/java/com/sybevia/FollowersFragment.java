/*
 * Shows the signed-in user's followers as tappable rows, one server page at a time. onCreateView
 * inflates the layout and starts a searchdb task. The task's background step posts the stored
 * username and currentPage to the followers endpoint and keeps the parsed "print" array in the
 * shared jsonArray field. Its UI step then rebuilds the wrapper layout from that array, and
 * addFooter appends a load-more footer that advances currentPage and starts a new task, or drops
 * the footer once the server's page count is passed. Tapping a row saves that user's name in the
 * "profiledata" preferences and opens ProfileActivity.
 */
package com.sybevia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.custom.classes.RoundedImageView;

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

public class FollowersFragment extends Fragment {
	Activity activity;
	/**
	 * The response from this endpoint is parsed as a JSON object whose "print" array holds one
	 * object per listed user.
	 */
	String location = "http://photoshare.example/APIS/android/followers.php";
	/**
	 * Preferences file read in doInBackground for the "username" value sent with each request.
	 */
	public static String filename = "userdetails";
	SharedPreferences name;
	ListView list;
	LazyAdapter adapter;
	View rootView;
	HttpResponse response;
	HttpClient httpclient;
	HttpPost httppost;
	HttpEntity httpentity;
	String olike;
	String ofave;
	String username;
	String password;
	ArrayList<NameValuePair> nameValuePairs;
	/**
	 * Written by doInBackground and read by onPostExecute of the same task; it stays null after
	 * any failed request, which onPostExecute reports as an error.
	 */
	JSONArray jsonArray;
	String[] newsList;
	/**
	 * Looked up again in each onPostExecute, so addFooter and the footer's click handler can only
	 * run after a task has finished on an attached fragment.
	 */
	LinearLayout main;
	TextView txtNotFollowing;
	TextView txtNotFollower;
	View footerView;
	
	//pagination
	int currentPage=1;
	/**
	 * Taken from the first entry's "total_pages" and 0 until one is parsed; in that case the first
	 * footer click (page 2 > 0) only removes the footer, and onCreateView never resets
	 * currentPage.
	 */
	int totalPages;
	
	static final String TAG_POSTER_USERNAME = "username";
	static final String TAG_TAGLINE = "tagline";
	/**
	 * Key of the array that holds one JSON object per user in the response.
	 */
	static final String TAG_ITEMS = "print";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept so the task and click handlers, which run later, can build views, start activities
		// and read preferences through it.
		activity = getActivity();
		rootView = inflater.inflate(R.layout.follow_fragment, container, false);
		// Inflated once with no parent; addFooter re-adds this same view under the rows after each
		// page.
		footerView= LayoutInflater.from(getActivity()).inflate(R.layout.footer_loadmore, null);
		txtNotFollower= (TextView) rootView.findViewById(R.id.txtNotFollower);
		// Both empty-list messages start hidden, and only onPostExecute shows them, when the
		// server returns an empty array.
		txtNotFollower.setVisibility(View.GONE);
		txtNotFollowing= (TextView) rootView.findViewById(R.id.txtNotFollowing);
		txtNotFollowing.setVisibility(View.GONE);
		// The first page is requested as soon as the view exists, and its rows appear later in
		// onPostExecute.
		searchdb task = new searchdb();
		task.execute();
		return rootView;
	}

	/**
	 * An AsyncTask can run only once, so a new instance is made for every page request, here and
	 * in the footer's click handler.
	 */
	class searchdb extends AsyncTask<String, Void, String[]> {
		/**
		 * Built for each task from the application context and used for every avatar on that
		 * task's page.
		 */
		final SmallImageLoader imageLoader = new SmallImageLoader(activity
				.getApplicationContext());

		@Override
		protected String[] doInBackground(String... unused) {

			InputStream is = null;
			// Cleared first so that any exception below leaves null, which is the failure signal
			// onPostExecute checks.
			jsonArray = null;

			httpclient = new DefaultHttpClient();
			httppost = new HttpPost(location);
			name = activity.getSharedPreferences(filename, Context.MODE_PRIVATE);
			// When no username was stored, the literal "no data loaded" is posted as the username
			// instead.
			String username = name
					.getString("username", "no data loaded");

			try {
				nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("username", username));
				// The page is sent as decimal text; for example, page 2 posts page=2.
				nameValuePairs.add(new BasicNameValuePair("page", currentPage+""));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				response = httpclient.execute(httppost);
				httpentity = response.getEntity();
				is = httpentity.getContent();

				String jsonString = convertStreamToString(is);

				JSONObject jsonObj = new JSONObject(jsonString);
				// A reply that is not a JSON object, or that lacks a "print" array, throws
				// JSONException here and leaves jsonArray null.
				jsonArray = jsonObj.getJSONArray(TAG_ITEMS);

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return newsList;
		}

		@Override
		protected void onPostExecute(final String[] result) {
			// Runs on the UI thread after doInBackground and does nothing if the fragment is no
			// longer attached, so no views are touched after it leaves its activity.
			if(isAdded()){
				main = (LinearLayout) rootView.findViewById(R.id.wrapper);
				// Removes the previous page's rows and the footer, so each page replaces the last
				// one instead of being appended to it.
				main.removeAllViews();
				txtNotFollowing.setVisibility(View.GONE);
				txtNotFollower.setVisibility(View.GONE);
				
				// This check runs before the failure check below, so it needs its own null test to
				// avoid a NullPointerException.
				if (jsonArray != null && jsonArray.length() <= 0) {
					Log.v("Fo", "Follower qty "+jsonArray.length());
					txtNotFollowing.setVisibility(View.VISIBLE);
					txtNotFollower.setVisibility(View.VISIBLE);
					main.addView(txtNotFollowing);
				}
				
				// nothing but a message to show when the request failed
				if (jsonArray == null) {
					Utils.showErrorMessage(activity, "An error has occurred while loading followers");
					return;
				}
				
				//Pagination
				try {
					// The page count is read only from the first entry; for example, "3" sets
					// totalPages to 3, while an empty array makes getJSONObject(0) throw and
					// totalPages keeps its earlier value.
					if(jsonArray.getJSONObject(0).getString("total_pages").length() > 0){
						totalPages = Integer.parseInt(jsonArray.getJSONObject(0).getString("total_pages"));
					} 
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				// looping through all followers
				for (int i = 0; i < jsonArray.length(); i++) {
					System.out.println("got here safely");
					try {
						// A missing username or profile_image also throws here, so that entry gets
						// no row while the rest of the page still renders.
						JSONObject listComments = jsonArray.getJSONObject(i);

						final String posterusername = listComments.getString(TAG_POSTER_USERNAME);
						// entries without a tagline are skipped
						listComments.getString(TAG_TAGLINE);
						String commentUserImage = listComments.getString("profile_image");
						System.out.println(commentUserImage);

						// ll1 places the avatar beside ll2, which centres the username vertically,
						// and commentWrap wraps ll1 and receives the click.
						LinearLayout ll1 = new LinearLayout(activity.getApplicationContext());
						LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
						ll1.setLayoutParams(llp1);

						LinearLayout ll2 = new LinearLayout(activity.getApplicationContext());
						LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
						ll2.setOrientation(LinearLayout.VERTICAL);
						ll2.setLayoutParams(llp2);
						ll2.setGravity(Gravity.CENTER_VERTICAL);
						
						FrameLayout commentWrap = new FrameLayout(activity.getApplicationContext());
						FrameLayout.LayoutParams flp1 = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.WRAP_CONTENT);
						// This padding and the sizes below are raw pixels, the unit setPadding and
						// LayoutParams take.
						commentWrap.setPadding(16,16,16,16);
						commentWrap.setLayoutParams(flp1);
						// The id is the index within the page, so ids start again at 0 on every
						// page.
						commentWrap.setId(i);

						TextView rComment = new TextView(activity.getApplicationContext());
						TextView rUsername = new TextView(activity.getApplicationContext());
						RoundedImageView commentImage = new RoundedImageView(activity.getApplicationContext());
						commentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
						LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);

						commentImage.setLayoutParams(vp);
						// Overrides the wrap-content size from vp with a fixed 160 by 160 pixel
						// avatar.
						commentImage.getLayoutParams().height = 160;
						commentImage.getLayoutParams().width = 160;
						imageLoader.DisplayImage(commentUserImage, commentImage,80);
						// For example, the username abc is shown as @abc.
						rUsername.setText("@" + posterusername);
						rUsername.setPadding(24, 0, 0, 0);
						ll1.addView(commentImage);
						rUsername.setTextColor(Color.parseColor("#333333"));
						ll2.addView(rUsername);
						ll1.addView(ll2);
						commentWrap.addView(ll1);
						commentWrap.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent pro = new Intent(activity, ProfileActivity.class);
								// posterusername is final, so each listener keeps its own row's
								// name, and commit writes it synchronously so the value is stored
								// before ProfileActivity starts.
								SharedPreferences details = activity.getSharedPreferences("profiledata", Context.MODE_PRIVATE);
								SharedPreferences.Editor detailsedit = details.edit();
								detailsedit.putString("username", posterusername);
								detailsedit.commit();
								startActivity(pro);
							}
						});
						
						// adding the row to the wrapper
						main.addView(commentWrap);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The footer is added after the rows, even when the array was empty.
				addFooter();
				// From page 2 onward the scroll view jumps back to the top, so the replaced list
				// is seen from its first row.
				if(currentPage > 1){
					ScrollView scrollfollow = (ScrollView) rootView.findViewById(R.id.scrollFollow);
					scrollfollow.fullScroll(View.FOCUS_UP);
				}
			}
			
		}

	}

	/**
	 * Reads the body line by line and appends "\n" after each line, so the result ends with a
	 * newline, decoding with the platform default charset. On a read error it logs and returns
	 * what was read so far, and the finally block closes the stream in every case.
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
		return sb.toString();
	}
	
	/**
	 * Each call replaces the earlier click handler and re-adds the footer below the freshly built
	 * rows.
	 */
	public void addFooter(){
		footerView.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// With totalPages 3, clicks move currentPage to 2 and then 3 and fetch those
				// pages; the next click makes it 4, which only removes the footer.
				currentPage++;
				if(currentPage > totalPages){
					main.removeView(footerView);
				}else {
					searchdb task = new searchdb();
					task.execute();
				}
				
			}
		});
		main.addView(footerView);
	}
}
