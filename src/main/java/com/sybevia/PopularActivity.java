/*
 * Loads a grid of popular images for the stored user and opens a detail screen when an image is
 * tapped. onCreate and the refresh button start getImages, which posts the username and fills four
 * parallel arrays from the reply's "print" array: image URL, image id, description and poster
 * username. These are returned in an imageGrid. onPostExecute binds the URLs to a
 * StaggeredGridView through StaggeredAdapter. A tap writes the tapped position's values into the
 * "singlemenuitem" preferences before starting SingleMenuItemActivity. The loading flag blocks
 * refresh taps from the task's start until three seconds after it finishes.
 */
package com.sybevia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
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

public class PopularActivity extends MainMenu implements
		ActionBar.TabListener {

	String username;
    String password;
    /**
     * True while a load runs and for three seconds after it ends; the refresh button starts no
     * task while it is set.
     */
    boolean loading;
	public static String filename = "userdetails";
    String location = "http://photos.example/APIS/android/popular.php"; //URL to the Images
    /**
     * Index i of each of these four arrays comes from entry i of the reply, so one position refers
     * to one image across all of them.
     */
    private String[] urls;
	private String[] itemimageIds;
	private String[] itemdescription;
	private String[] usernames;
	ImageView RefreshBtn;
	ProgressDialog mDialog;
	SharedPreferences name;
	public static String itemposter_username;
	public static String itemimageId;
    final static String TAG_POST_DESCRIPTION = "description";
    final static String TAG_ITEMS = "print";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popular);
		loaded=false;
		RefreshBtn = (ImageView) findViewById(R.id.refresh_btn);
		RefreshBtn.setVisibility(View.VISIBLE);
		 // Created here so that DismissDialog and onStop have a dialog to dismiss.
		 mDialog = new ProgressDialog(PopularActivity.this);
    	 mDialog.setMessage("Loading...Please wait");
		 setIntermediateProgressBarCustom(true);	
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setSelectedNavigationItem(3);
		RefreshBtn.setOnClickListener
		(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The task is built on every tap but executed only when no load is under way; an
				// unused one is simply dropped.
				getImages get = new getImages();
				if (!loading){
				setIntermediateProgressBarCustom(true);
				get.execute(location);
				}
			}
		});
		getImages get = new getImages();
		get.execute(location);
		// execute returns at once, so this marks the load as started, not finished.
		loaded=true;

	
	}
	
	
	/* Image Grid Codes Begin Here*/
	
		class getImages extends AsyncTask<String, Void, imageGrid> {
		
		 
		/**
		 * Runs on the UI thread inside execute, so loading is already true before another refresh
		 * tap can be handled.
		 */
		protected void onPreExecute() {
			loading=true;
		}

		 @Override
		public imageGrid doInBackground(final String... params) {
			 httpClient = new DefaultHttpClient();
			 httpPost = new HttpPost(location);
			name = getSharedPreferences("userdetails", MODE_PRIVATE);
			String username  = name.getString("username", "no data loaded");
			// The fields of iG are assigned only after the whole loop succeeds, so on any caught
			// failure they stay null and onPostExecute treats a null urls as the error signal.
			final imageGrid iG = new imageGrid();
	 
		try{
			 nameValuePairs = new ArrayList<>();
			 nameValuePairs.add(new BasicNameValuePair("username",username)); 
			 httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs)); 
	    
			 response = httpClient.execute(httpPost);
			 httpEntity = response.getEntity();
			 InputStream instream = httpEntity.getContent();
			 JSONObject jsonObject = new JSONObject(convertStreamToString(instream));
			 JSONArray jsonArray = jsonObject.getJSONArray(TAG_ITEMS);
			 // Arrays are sized to the entry count; an empty "print" array gives zero-length,
			 // non-null arrays.
			 urls = new String[jsonArray.length()];
			 itemimageIds = new String[jsonArray.length()];
			 itemdescription = new String [jsonArray.length()];
			 usernames = new String [jsonArray.length()];
			 for (int i = 0; i < jsonArray.length(); i++){
				 JSONObject gridImages = jsonArray.getJSONObject(i);
				 urls[i] = gridImages.getString("saved_location");
				 itemimageIds[i] = gridImages.getString("imageId");
				 itemdescription[i] = gridImages.getString(TAG_POST_DESCRIPTION);
				 usernames[i] = gridImages.getString("poster_username");
				 
			}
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
		// Runs after the catches on every path, releasing the client's connections whether or not
		// the load failed.
		httpClient.getConnectionManager().shutdown();
		return iG;
		 }

		 public void onPostExecute(final imageGrid iG) {
			     // The Handler is created on the UI thread; loading is cleared 3000 ms later, so a
			     // refresh tap within three seconds of a finished load does nothing.
			     Handler h = new Handler();
				 h.postDelayed(new Runnable(){
					public void run(){
						
						loading=false;
						
								  	  }
								  }, 3000);
			 
			// Stops the indicator before the outcome check, so it ends on both success and error.
			DismissDialog();
			 // Example: five reply entries give five URLs and five grid cells; zero entries still
			 // pass this check and show an empty grid, not the toast.
			 if (iG.urls != null){
					
				StaggeredGridView gridView = (StaggeredGridView) findViewById(R.id.staggeredGridView1);
				StaggeredAdapter adapter = new StaggeredAdapter(PopularActivity.this,
				R.id.imageView1, iG.urls);
				gridView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// One dimension sets both the spacing between items and the padding on the left
				// and right sides.
				int margin = getResources().getDimensionPixelSize(R.dimen.margin);
				gridView.setItemMargin(margin); // set the GridView margin
				
				gridView.setPadding(margin, 0, margin, 0); // have the margin on the sides as well
				
				gridView.setOnItemClickListener(new StaggeredGridView.OnItemClickListener()
				{
					public void onItemClick(StaggeredGridView parent, View view, int position, long id)
					{
					// The username read here is used only for logging.
					name = getSharedPreferences(filename, MODE_PRIVATE);
					String username  = name.getString("username", "no data loaded");
					System.out.println("Image id: " + iG.imageId[position]);
					System.out.println("Image link: " + iG.urls[position]);
					System.out.println("Poster Username: " + username);
					// The tapped position's values are handed over through preferences; commit
					// writes them before startActivity, so the detail screen can read them.
					SharedPreferences details = getSharedPreferences("singlemenuitem", 0);
		    	    SharedPreferences.Editor detailsedit = details.edit();
		   	        detailsedit.putString("posterusername", iG.usernames[position]);
					detailsedit.putString("imageid", iG.imageId[position]);
					detailsedit.putString("images", iG.urls[position]);
					detailsedit.putString("postdescription", iG.description[position]);
					detailsedit.commit();
					Intent iin = new Intent(PopularActivity.this, SingleMenuItemActivity.class);
					startActivity(iin);
					}
				});
			} else {
				Toast.makeText(PopularActivity.this, "An error has occurred while loading images", Toast.LENGTH_SHORT).show();
			}
		 }
	 }
	@SuppressWarnings("deprecation")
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
	   * Plain holder returned by the task; all four fields are null when the load failed,
	   * otherwise parallel arrays of equal length.
	   */
	  public class imageGrid {
		  public String[] urls;
		  public String[] imageId;
		  public String[] description;
		  public String[] usernames;
		  
	  }


	  @Override
	  protected void onStop(){
		  super.onStop();
		  DismissDialog();
		}
	  
	  /**
	   * Shared by onPostExecute and onStop: turns the indicator off and dismisses the dialog when
	   * it exists.
	   */
	  private void DismissDialog(){
		  setIntermediateProgressBarCustom(false);	
	        if(mDialog != null)
	        {
	            mDialog.dismiss();
	        }
	  }
	
}
