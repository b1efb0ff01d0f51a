/*
 * GetProfileTask loads another user's profile from the API and fills the header, counts, avatar
 * and a staggered photo grid. It then sets which of Follow or Unfollow the action bar shows.
 * username is the profile being viewed and fusername the signed-in viewer, and both go with every
 * request. Either menu item runs FollowTask, which sends the current follow state and then reloads
 * this profile and the main activity's feed.
 */
package com.sybevia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.origamilabs.library.views.StaggeredGridView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Another user's profile: header, counts and photo grid, with Follow / Unfollow in the action bar
 */
public class ProfileActivity extends SherlockActivityCustom {

	private static final String location = "http://photos.example/APIS/android/profile.php";
	private static final String followLocation = "http://photo-api.example/APIS/android/profilefollow.php";
	public static String filename = "userdetails";

	private String username;
	private String fusername;
	private String following;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_snaps);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// only the own profile can be edited
		findViewById(R.id.edit_your_profile).setVisibility(View.GONE);

		// The viewed user comes from the "commenter" extra, or else from the "profiledata"
		// preferences, with a fallback text if neither exists.
		username = getIntent().getStringExtra("commenter");
		if (username == null) {
			username = getSharedPreferences("profiledata", 0).getString("username", "no data loaded");
		}
		// The viewer's own name, taken from the same "userdetails" preferences the other screens
		// use.
		fusername = getSharedPreferences(filename, 0).getString("username", "no data loaded");

		new GetProfileTask().execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Follow and Unfollow share one task, and the server learns which one from the isfollowing
		// value last loaded.
		if (item.getItemId() == R.id.menu_follow_user || item.getItemId() == R.id.menu_unfollow_user) {
			new FollowTask().execute();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fetches the header (with whether the viewer follows this user) and the photos
	 */
	class GetProfileTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("username", username));
			nameValuePairs.add(new BasicNameValuePair("fusername", fusername));
			try {
				return new JSONObject(Http.CallAPI(nameValuePairs, location));
			} catch (Exception e) {
				e.printStackTrace();
				standardException(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			try {
				// When the fetch failed, json is null, so this line throws and the catch below
				// shows the error message instead of a partial profile.
				JSONObject profile = json.getJSONArray("profileprint").getJSONObject(0);
				((TextView) findViewById(R.id.textProfileUsername)).setText("@" + profile.getString("username"));
				((TextView) findViewById(R.id.profileTagline)).setText(profile.getString("tagline"));
				((TextView) findViewById(R.id.profileLocation)).setText(profile.getString("location"));
				((TextView) findViewById(R.id.profileWebsite)).setText(profile.getString("website"));
				((TextView) findViewById(R.id.textFollowers)).setText(profile.getString("followers") + " Followers");
				((TextView) findViewById(R.id.textFollowing)).setText(profile.getString("following") + " Following");
				((TextView) findViewById(R.id.textSnaps)).setText(profile.getString("snaps") + " Posts");
				new ImageLoader(ProfileActivity.this).DisplayImage(profile.getString("profile_image"),
						(ImageView) findViewById(R.id.profileImage));

				// Follow or Unfollow, none on the own profile
				following = profile.getString("isfollowing");
				// Case is ignored, so "ABC" viewing "abc" sees neither item. Otherwise "following"
				// shows Unfollow, "notfollowing" shows Follow, and any other value shows neither
				// before the menu is rebuilt.
				boolean other = !username.equalsIgnoreCase(fusername);
				followMenuVisible = other && following.equals("notfollowing");
				unFollowMenuVisible = other && following.equals("following");
				supportInvalidateOptionsMenu();

				// Kept final for the click listener. urls is built in the same order, so a grid
				// position indexes both.
				final JSONArray photos = json.getJSONArray("print");
				String[] urls = new String[photos.length()];
				for (int i = 0; i < photos.length(); i++) {
					urls[i] = photos.getJSONObject(i).getString("saved_location");
				}
				StaggeredGridView gridView = (StaggeredGridView) findViewById(R.id.staggeredGridView1);
				gridView.setAdapter(new StaggeredAdapter(ProfileActivity.this, R.id.imageView1, urls));
				// With no photos, the grid is hidden and the empty-posts text is shown instead.
				gridView.setVisibility(urls.length > 0 ? View.VISIBLE : View.GONE);
				findViewById(R.id.txtEmptySnap).setVisibility(urls.length > 0 ? View.GONE : View.VISIBLE);
				gridView.setOnItemClickListener(new StaggeredGridView.OnItemClickListener() {
					@Override
					public void onItemClick(StaggeredGridView parent, View view, int position, long id) {
						try {
							JSONObject photo = photos.getJSONObject(position);
							// The keys are committed before the detail screen starts, so it reads
							// this photo's id, image URL, description and poster.
							SharedPreferences.Editor detailsedit = getSharedPreferences("singlemenuitem", 0).edit();
							detailsedit.putString("posterusername", username);
							detailsedit.putString("imageid", photo.getString("imageId"));
							detailsedit.putString("images", photo.getString("saved_location"));
							detailsedit.putString("postdescription", photo.getString("description"));
							detailsedit.commit();
							startActivity(new Intent(ProfileActivity.this, SingleMenuItemActivity.class));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				Utils.showErrorMessage(ProfileActivity.this, "Unable to load user profile");
			}
		}
	}

	/**
	 * Follows or unfollows this user, then reloads the profile and the viewer's feed
	 */
	class FollowTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("fusername", fusername));
			nameValuePairs.add(new BasicNameValuePair("following", following));
			nameValuePairs.add(new BasicNameValuePair("username", username));
			nameValuePairs.add(new BasicNameValuePair("funame", username));
			// The reply is ignored, and the refresh in onPostExecute shows the outcome.
			Http.CallAPI(nameValuePairs, followLocation);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A fresh GetProfileTask brings back the new isfollowing value and counts. The feed
			// reload goes through the main activity kept in AppObject, cast to MainActivity.
			new GetProfileTask().execute();
			((MainActivity) AppObject.getActivity()).reloadFeedFragment();
		}
	}
}
