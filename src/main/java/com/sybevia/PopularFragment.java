/*
 * Posts the username stored in the "userdetails" preferences to a popular-images endpoint and
 * shows the returned images in a staggered grid. The getImages task parses the JSON array "print"
 * into four parallel arrays and wraps them in an imageGrid. On the UI thread it then binds the
 * image locations to the grid. Tapping an image saves that row's fields to the "singlemenuitem"
 * preferences and opens SingleMenuItemActivity. The loading flag keeps the refresh button from
 * starting a second request while one is running.
 */
package com.sybevia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.faizmalkani.floatingactionbutton.FloatingActionButton;
import com.origamilabs.library.views.StaggeredGridView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopularFragment extends MainMenuFragments {
	/**
	 * Every request goes to this URL; doInBackground ignores the argument passed to execute and
	 * reads this field instead.
	 */
	String location = "http://photoshare.example/APIS/android/popular.php";

	ProgressDialog mDialog;

	SharedPreferences name;

	public static String filename = "userdetails";

	String username, password;

	/**
	 * Only the refresh button checks this flag; reloadFragment starts a task without looking at
	 * it.
	 */
	boolean loading;

	ImageView RefreshBtn;

	View mainView;

	/**
	 * These arrays are parallel: index i of each one describes the same image. Each task that
	 * reaches the parse step replaces them.
	 */
	private String[] urls;
	private String[] itemimageIds;
	private String[] itemdescription;
	
	private String[] usernames;
	
	public static String itemimageId;
	public static String itemposter_username;

	static final String TAG_ITEMS = "print";
	static final String TAG_POST_DESCRIPTION = "description";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.activity_popular, container, false);

		mDialog = new ProgressDialog(AppObject.getActivity());
		mDialog.setMessage("Loading...Please wait");

		setIntermediateProgressBarCustom(true);
		try {
			FloatingActionButton mFab = (FloatingActionButton) mainView.findViewById(R.id.fabbutton);
			mFab.setDrawable(getResources().getDrawable(R.drawable.ic_refresh_white_24dp));

			mFab.setColor(getResources().getColor(R.color.mainblue));

			// set the click able property of FloatingActionButton
			mFab.setClickable(true);
			// An AsyncTask instance can run only once, so each click builds a fresh task even when
			// loading makes the click do nothing.
			mFab.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getImages get = new getImages();
					if (loading == false) {
						setIntermediateProgressBarCustom(true);
						get.execute(location);
					}

				}

			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The first load runs on every view creation, including when the fragment's view is
		// rebuilt.
		reloadFragment();
		
		
		return mainView;
	}

	public void reloadFragment() {
		getImages get = new getImages();
		get.execute(location);
	}

	// Reads the whole stream line by line and closes it afterwards
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			// Each line gets "\n" appended, the last one included; an IOException partway through
			// returns whatever text was read so far.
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
	 * The background step does the network call and the JSON parsing; onPostExecute does all the
	 * view work on the UI thread.
	 */
	class getImages extends AsyncTask<String, Void, imageGrid> {

		@Override
		protected void onPreExecute() {
			// This flag is set here, on the UI thread as the task starts, and cleared only 500 ms
			// after onPostExecute, so it spans the whole request.
			loading = true;
			setIntermediateProgressBarCustom(true);
		}

		@Override
		public imageGrid doInBackground(String... params) {
			httpClient = new DefaultHttpClient();
			httpPost = new HttpPost(location);
			name = AppObject.getActivity().getSharedPreferences("userdetails", 0);
			// If no username is stored, the literal default "no data loaded" is still sent as the
			// username field.
			String username = name.getString("username", "no data loaded");
			imageGrid iG = new imageGrid();

			try {
				nameValuePairs = new ArrayList<>();
				// The POST body is form-encoded and holds only the username.
				nameValuePairs.add(new BasicNameValuePair("username", username));

				httpPost.setEntity(new UrlEncodedFormEntity(
						nameValuePairs));
				response = httpClient.execute(httpPost);
				httpEntity = response.getEntity();
				InputStream instream = httpEntity.getContent();
				String result = convertStreamToString(instream);

				// creating new JSON Object
				JSONObject json = new JSONObject(result);
				// getting JSON Array
				JSONArray jsonImagesArray = json.getJSONArray(TAG_ITEMS);

				// looping through All Images
				urls = new String[jsonImagesArray.length()];
				// The arrays take the JSON array's length, so an empty "print" array gives
				// zero-length but non-null arrays, and an empty grid is reported as "result OK".
				itemimageIds = new String[jsonImagesArray.length()];
				itemdescription = new String[jsonImagesArray.length()];
				
				usernames = new String[jsonImagesArray.length()];

				// Every element must have saved_location, imageId, description and
				// poster_username; if any key is missing, getString throws JSONException and iG's
				// fields stay null.
				for (int i = 0; i < jsonImagesArray.length(); i++) {
					JSONObject gridImages = jsonImagesArray.getJSONObject(i);

					// storing items in variable
					urls[i] = gridImages.getString("saved_location");
					itemimageIds[i] = gridImages.getString("imageId");
					itemdescription[i] = gridImages.getString(TAG_POST_DESCRIPTION);

					usernames[i] = gridImages.getString("poster_username");
				}

				// iG is filled only after the whole loop succeeds, so a partial parse never
				// reaches onPostExecute.
				iG.urls = urls;
				iG.imageId = itemimageIds;

				iG.usernames = usernames;

				iG.description = itemdescription;

				return iG;
			} catch (JSONException e) {
				e.printStackTrace();
				standardException(e);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				standardException(e);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				standardException(e);
			} catch (IOException e) {
				e.printStackTrace();
				standardException(e);
			}
			return iG;
		}

		@Override
		public void onPostExecute(final imageGrid iG) {

			setIntermediateProgressBarCustom(true);

			// The Handler is created in onPostExecute, which runs on the UI thread, so the delayed
			// reset of loading also runs on the main thread.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					loading = false;
				}
			}, 500);
			// This switches the progress indicator off, right after the call above switched it on,
			// so after this method it ends off.
			DismissDialog();

			// iG.urls is null when this request failed; the grid then keeps what it showed.
			if (iG.urls != null) {
				standardGAEvent("ui_action", "Get Popular Images",
						"result OK", 0l);
				// pass array into staggered grid view
				StaggeredGridView gridView = (StaggeredGridView) mainView
						.findViewById(R.id.staggeredGridView1);

				// The adapter shows iG.urls and clicks read iG by the same position, so both come
				// from the same response.
				StaggeredAdapter adapter = new StaggeredAdapter(AppObject.getActivity(),
						R.id.imageView1, iG.urls);
				gridView.setAdapter(adapter);
				adapter.notifyDataSetChanged();

				// getResources needs the fragment to be attached to an activity; the adapter was
				// already set above even if it is detached.
				if (isAdded()) {
					int margin = getResources().getDimensionPixelSize(
							R.dimen.margin);

					gridView.setItemMargin(margin);
					// add margin to the left and right sides
					gridView.setPadding(margin, 0, margin, 0);

					// Each successful load replaces the listener, so clicks always use the arrays
					// of the latest response.
					gridView.setOnItemClickListener(new StaggeredGridView.OnItemClickListener() {
						@Override
						public void onItemClick(StaggeredGridView parent,
								View view, final int position, long id) {
							
							// open a new activity or change the content of the activity.
							name = AppObject
									.getActivity()
									.getSharedPreferences(
											filename,
											0);
							// This username is only printed; the poster name saved below comes
							// from the response row.
							String username = name.getString("username",
									"no data loaded");

							System.out
									.println("Image id: " + iG.imageId[position]);
							System.out
									.println("Image link: " + iG.urls[position]);
							System.out
									.println("Poster Username: " + username);

							// Save Data for Single View Menu Item Images
							SharedPreferences details = AppObject
									.getActivity()
									.getSharedPreferences("singlemenuitem", 0);
							// The four values are saved under "singlemenuitem" before the activity
							// starts; commit writes synchronously, so they are stored before
							// startActivity runs.
							SharedPreferences.Editor detailsedit = details
									.edit();

							detailsedit.putString("posterusername",
									iG.usernames[position]);
							detailsedit
									.putString("imageid", iG.imageId[position]);

							detailsedit.putString("images", iG.urls[position]);

							detailsedit.putString("postdescription",
									iG.description[position]);

							detailsedit.commit();

							Intent iin = new Intent(AppObject.getActivity(), SingleMenuItemActivity.class);

							startActivity(iin);
						}
					});
				}
			} else {

				// This is the branch for a failed request: the grid keeps its old adapter and the
				// user sees only the toast.
				standardGAEvent("ui_action", "Get Popular Images",
						"result ERROR", 0l);
				Toast.makeText(AppObject.getActivity(), "An error has occurred while loading images", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Holds the four parallel arrays from one response; null fields mean the request or parse
	 * failed.
	 */
	public class imageGrid {
		public String[] urls;
		public String[] imageId;
		
		public String[] usernames;
		public String[] description;
	}

	/**
	 * Only the action-bar progress indicator is switched off; mDialog is never shown or dismissed
	 * here.
	 */
	private void DismissDialog() {
		setIntermediateProgressBarCustom(false);
	}
	
	/**
	 * While pgBar is true the menu shows only the progress item and hides settings, about, logout
	 * and exit; the separator is always hidden. The menu is kept in optionsMenu.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.menu, menu);
	    MenuItem pgItem=menu.findItem(R.id.pgbar);
        pgItem.setVisible(pgBar);
        MenuItem threeDots = menu.findItem(R.id.action_settings);
        threeDots.setVisible(!pgBar);
        threeDots = menu.findItem(R.id.action_aboutUs);
        threeDots.setVisible(!pgBar);
        threeDots = menu.findItem(R.id.action_logout);
        threeDots.setVisible(!pgBar);
        threeDots = menu.findItem(R.id.action_exit);
        threeDots.setVisible(!pgBar);
        MenuItem sep = menu.findItem(R.id.separater);
        sep.setVisible(false);
        optionsMenu = menu;
	    super.onCreateOptionsMenu(menu,inflater);
	}
}
