/*
 * Shows a dialog listing who liked an image, built from two '#'-separated strings of usernames and
 * profile images passed in. The constructor sets up the window and starts getImages. Its
 * background step splits both strings in step into maps and sets the dialog title to the number of
 * likers. Its UI step binds the maps to the list. No network request is made despite the HTTP
 * fields.
 */
package com.sybevia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;

public class WhoLikeImage extends Dialog {

	HttpClient httpClient;

	HttpPost httpPost;
	ArrayList<NameValuePair> nameValuePairs;
	JSONArray jsonArray;
	HttpResponse response;
	HttpEntity httpEntity;
	SharedPreferences filenameSharedPreferences;
	public static String filename = "userdetails";
	LazyAdapter3 adapter;
	ListView list;

	static final String TAG_COMMENT = "comment";
	static final String TAG_ITEMS = "print";
	static final String TAG_PROFILE_IMAGE = "profile_image";
	static final String TAG_COMMENTER_USERNAME = "commenter_username";
	static final String TAG_IMAGE_SAVED_LOCATION = "saved_location";
	static final String TAG_IMAGE_ID = "image_id";
	static final String TAG_NOTIFICATION_TYPE = "notification_type";

	String location = "http://photo-feed.example/APIS/android/feed.php";
	String username = "sampleuser";
	/**
	 * Filled by doInBackground and handed to the adapter as its data.
	 */
	final ArrayList<HashMap<String, String>> newsList = new ArrayList<HashMap<String, String>>();

	Activity mActivity;
	Context mContext;
	String whousernames;
	String whoprofileimg;

	/**
	 * Dismissing here closes the dialog whenever it stops.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		dismiss();
	};

	public WhoLikeImage(Context context,Activity _activity, String whousernames, String whoprofileimg) {
		super(context);
		this.mActivity = _activity;
		this.mContext = context;
		setContentView(R.layout.wholikethis_mainlayout);
		// Fixed window size of 300 by 350 pixels.
		getWindow().setLayout(300, 350);
		setTitle("");
		getWindow().setBackgroundDrawableResource(R.drawable.dialog_roundcorner);

		
		this.whousernames = whousernames;
		this.whoprofileimg = whoprofileimg;
		Log.v("Wholike", "Click " + whousernames + " - " + whoprofileimg);
		getImages get = new getImages();
		get.execute(location);
	}

	class getImages extends AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {
		private Exception e = null;
		int likeCount = 0;
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... params) {
			
			// Turns doubled separators into single ones so they split into one entry.
			whousernames = whousernames.replace("##","#");
			whoprofileimg = whoprofileimg.replace("##","#");
			
			Log.v("WhoLikeImage", "No contains anything " + whousernames);
			try {
				// Example: "amy##bo#" becomes "amy#bo#", which splits to ["amy","bo"] because
				// split drops trailing empty strings. A leading '#' yields an empty first token,
				// and the isEmpty check skips it.
				String[] wholikestokens = whousernames.split("#");
				String[] wholikesimgtokens = whoprofileimg.split("#");
				Log.v("WhoLikeImage", "QtyLikes  " + wholikestokens.length);
				for (int iToken = 0; iToken < wholikestokens.length; iToken++) {
					String wholikes = wholikestokens[iToken];
					// Precondition: the image string must have at least as many tokens as the name
					// string, since both are indexed by the same position.
					String profileImg = wholikesimgtokens[iToken];
					if (!wholikes.isEmpty()) {
						Log.v("WhoLikeImage", "DATA:" + wholikes + ", " + profileImg);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("wholikes", wholikes);
						map.put("whoprofileimg", profileImg);
						newsList.add(map);

					}
				}
				// Only non-empty names are counted.
				likeCount = newsList.size();
			} catch (NullPointerException e) {
				// Reached when either input string is null; likeCount then stays 0 and the list is
				// empty.
				Log.v("Wholike", "Anyone like this image");
			}
			// The title change is posted to the UI thread because this method runs in the
			// background.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Show the like count in the dialog title
					getWindow().setTitle(likeCount+" people liked this");
				}
			});

			return newsList;

	
		}
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			// Swaps the empty-state view for the list.
			findViewById(R.id.emptynotifications).setVisibility(View.GONE);
			findViewById(R.id.notify).setVisibility(View.VISIBLE);
			Log.v("Wholike", "Resultado : " + result.toString());
			if (e == null) {
				list = (ListView) findViewById(R.id.notify);

				// Getting adapter by passing above ArrayList
				adapter = new LazyAdapter3(mActivity, result, R.layout.wholikethis_list, new String[] { "wholikes" }, new int[] { R.id.commenter_image });
				list.setAdapter(adapter);

				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					}
				});

			} else {
				e.printStackTrace();
			}

		}
	}

}
