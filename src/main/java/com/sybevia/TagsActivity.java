/*
 * Shows the photos posted under one hashtag in a staggered grid and lets the user follow or
 * unfollow that tag. onCreate reads the username from the "userdetails" preferences and the raw
 * tag from "tagdata", picks the first non-empty '#'-separated segment and starts FetchImagesTask.
 * That task posts username and tag, fills four parallel arrays from the "print" array and keeps
 * the "fff" array. Its result step stores the follow state in the "tagfollow" preferences, sets up
 * the button and grid, and wires item clicks to SingleMenuItemActivity. A button click runs
 * FollowTagTask, which sends the stored state and writes back the new one; both tasks share the
 * HTTP fields and jsonArray.
 */
package com.sybevia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.origamilabs.library.views.StaggeredGridView;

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
import org.json.JSONObject;

public class TagsActivity extends SherlockActivityCustom {
	
	/**
	 * Endpoint for the tag's photo list; FollowTagTask posts to a separate endpoint held in a
	 * local string.
	 */
	private String location = "http://photos.example/APIS/android/tagslist.php";

    /* URL to photos */
    private String[] urls;
    
    /* Posters usernames */
    private String[] usernames;
    
    /* Photos imageIds */
    private String[] itemimageIds;
    
    /* Photos descriptions */
    private String[] itemdescription;
    
    /**
     * Request objects shared by both tasks; each task creates a fresh client and request in
     * doInBackground before using them.
     */
    HttpClient httpClient;
    HttpPost httpPost;
    HttpResponse response;
    HttpEntity httpEntity;
    ArrayList<NameValuePair> nameValuePairs;

    private SharedPreferences sharedPrefs;
    
    private Button followButton = null;
    
    private StaggeredGridView gridView = null;
    private StaggeredAdapter adapter = null;
    /**
     * Name of the preferences file holding the logged-in username; it is read once in onCreate.
     */
    public static String filename = "userdetails";
    
    private TextView txtQtyResults;
    private TextView txtEmptyTags;
    private String username;
    
	private String tag;
	
	/*Tags for image display*/
    static final String TAG_ITEMS = "print";
    /**
     * TAG_ITEMS names the response array in both endpoints' replies, and this key is read for each
     * photo entry.
     */
    static final String TAG_POST_DESCRIPTION = "description";
    
    /**
     * Holds the "print" array from whichever task last parsed a reply; FollowTagTask overwrites
     * the photo list with its follow results.
     */
    protected JSONArray jsonArray;

    /**
     * Follow-state entries from the "fff" key, set in FetchImagesTask.doInBackground and read only
     * in its onPostExecute.
     */
    private JSONArray jsonFollowArray;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags);

		
		//Actionbar main setup
		ActionBar ab = getSupportActionBar();  
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setHomeButtonEnabled(false);
        ab.setIcon(null);
        ab.setDisplayHomeAsUpEnabled(true);
        setTitle("");
        
        followButton = (Button)findViewById(R.id.follow); 
    	
    	sharedPrefs = getSharedPreferences(filename, 0);
    	username = sharedPrefs.getString("username", "no data loaded");
    	
    	txtQtyResults = (TextView)findViewById(R.id.textSnaps);
    	txtEmptyTags = (TextView)findViewById(R.id.txtEmptyTags);
    	
		// The sharedPrefs field is reused for a different file here; the username is already
		// copied out of "userdetails" by this point.
		sharedPrefs = getSharedPreferences("tagdata", 0);
    	tag = sharedPrefs.getString("tag", "no data loaded");
    	
    	
    	// A leading doubled marker loses one character, so "##cats" becomes "#cats" before
    	// splitting.
    	if(tag.contains("##")){
    		tag = tag.substring(1, tag.length());
    	}
    	

    	// Splitting "#cats#dogs" gives ["", "cats", "dogs"]. A tag made only of '#' characters
    	// gives an empty array, so nothing is fetched. A missing preference gives the default
    	// string as a single segment, and that string is then fetched as the tag.
    	final String[] tags = tag.split("#");
    	TextView tagName = (TextView)findViewById(R.id.tag);
    	if(tags.length > 0){
	    	for (int i = 0; i < tags.length; i++) {
	            /*Use the first non-empty tag*/
	            tagName.setText("#" + tags[i]);
	            tag = tags[i];
				 if (tag.length() > 0) {
					 FetchImagesTask fetchImagesTask = new FetchImagesTask();
					 fetchImagesTask.execute();
					 break;
					 
				 }//End if
	          }// End for
        }
    	
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {       
      getSupportMenuInflater().inflate(R.menu.tag_menu, menu);
      // Shows the segment chosen in onCreate, not the raw stored value.
      menu.findItem(R.id.tagTextMenu).setTitle("#"+tag);

      return true;
    }
    
    /**
	 * Shows an error messages in a toast notification and vibrates the device.
	 */
	private void showErrorMessage(String errorMessage, int duration) {
		// The duration only affects the vibration; the toast is always short.
		Utils.vibrate(TagsActivity.this, duration);
		Toast.makeText(TagsActivity.this, errorMessage,
				Toast.LENGTH_SHORT).show();
	}
    
    /**
     * Fetch and Stagger grid images
     */
    private class FetchImagesTask extends AsyncTask<Void, Void, ImageGrid> {

        private ProgressDialog pd = null;
        private Exception e = null;

        @Override
        protected void onPreExecute() {
            // Clearing these lets the final check in onPostExecute tell whether this run built a
            // new adapter.
            gridView = null;
            adapter = null;
            setIntermediateProgressBarCustom(true);
        }

        @Override
        protected ImageGrid doInBackground(Void... arg0) {
        	httpClient = new DefaultHttpClient();
    		httpPost = new HttpPost(location);
    		
    		ImageGrid imageGrid = new ImageGrid();
        	// On any failure the ImageGrid is still returned, with null arrays, and the recorded
        	// exception routes onPostExecute to the error branch.
        	try {
        		nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("username", username));
	   	    	nameValuePairs.add(new BasicNameValuePair("tag", tag));

	   	   		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	   	   		response = httpClient.execute(httpPost);
	   	   		httpEntity = response.getEntity();
	   	   		
	   	   		String httpResult = Utils.convertStreamToString(httpEntity.getContent());

			JSONObject jsonObject = new JSONObject(httpResult);

				// Getting Grid Images
				jsonArray = jsonObject.getJSONArray(TAG_ITEMS);
				// The four arrays share one index per photo, so position i in the grid maps to the
				// same entry in each. A missing key makes getString throw and aborts the whole
				// parse.
				urls = new String[jsonArray.length()];
				itemimageIds = new String[jsonArray.length()];
				itemdescription = new String[jsonArray.length()];
				usernames = new String[jsonArray.length()];
				// looping through all images
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject c = jsonArray.getJSONObject(i);

					// Storing each json item values in variable
					urls[i] = c.getString("saved_location");
					itemimageIds[i] = c.getString("imageId");
					itemdescription[i] = c.getString(TAG_POST_DESCRIPTION);
					usernames[i] = c.getString("poster_username");
				} 
				
				//Getting Follow tags
				jsonFollowArray = jsonObject.getJSONArray("fff");
				
				//Storing inside to struct var
				imageGrid.urls = urls;
		        imageGrid.imageId = itemimageIds;
		        imageGrid.usernames = usernames;
		        imageGrid.description = itemdescription;
		        
	        } catch (Exception e) {
	            this.e = e;
	            e.printStackTrace();
	        } finally {
	        	try {
					// Runs on success and failure alike; any error while shutting down is ignored
					// so it cannot replace the real result.
					httpClient.getConnectionManager().shutdown();
				} catch (Exception e) { }
	        }
	        
	        return imageGrid;
        }

        @Override
        protected void onPostExecute(ImageGrid imageGrid) {
        	if (this.e == null) {
        		try
                {        

                	// Each entry overwrites the same "tagfollow" keys and replaces the click
                	// listener, so the last entry decides the final state. An empty "fff" leaves
                	// the button untouched and without a listener.
                	for(int i=0;i<jsonFollowArray.length();i++){
	
       		    		JSONObject c = jsonFollowArray.getJSONObject(i);

       		    		String following = c.getString("following");
             	 
             	 		// A missing or empty value is treated as not following, so the button
             	 		// still shows "Follow".
             	 		if(Utils.isEmptyOrNull(following)){
             	 			following = "notfollowing";
             	 		}
             	 		
             	 		
             	 		SharedPreferences tagFollowPrefs = getSharedPreferences("tagfollow", 0);
	         	 	    SharedPreferences.Editor sharedPrefsEdit = tagFollowPrefs.edit();
	         	 	    sharedPrefsEdit.putString("tag", tag);
	         	 	    sharedPrefsEdit.putString("following", following);
	         	 	    sharedPrefsEdit.commit();
	         	 	    
	         	 	    // Any value other than "following" or "notfollowing" hides the button.
	         	 	    if(following.equals("following")){
	         	 	    	followButton.setText("Following");
	         	 	    	followButton.setBackgroundResource(R.drawable.buttonbgf);
	         	 	    	followButton.setVisibility(View.VISIBLE);
		             	}
		             	else if(following.equals("notfollowing")){
		             		followButton.setText("Follow");
		             		followButton.setBackgroundResource(R.drawable.buttonbg);
		             		followButton.setVisibility(View.VISIBLE);
		             	}
		             	else{
		             		followButton.setVisibility(View.INVISIBLE);
		             	}
  	             	   	followButton.setOnClickListener(new View.OnClickListener() { 
	       	 	    		public void onClick(View v) 
		       	 	    	{ 
	       	 	    			sharedPrefs = getSharedPreferences("tagfollow", 0);
            	 	    	    String followedTag = sharedPrefs.getString("tag", "no data loaded");
            	 	    	    
            	 	    	    // The click acts only when the stored follow state belongs to the
            	 	    	    // tag on screen, because FollowTagTask sends that stored state to
            	 	    	    // the server.
            	 	    	    if( followedTag.equals(tag) ){
	            	 	    	    FollowTagTask task = new FollowTagTask();
	   		    					task.execute();
            	 	    	    }
            	 	    	       
		       	 	    	} 
            	 	    });
               	    }
                	
                	String photoCount = String.valueOf(jsonArray.length());
        	    	// The count replaces the "{@typeQty}" placeholder, so 12 photos insert "12"
        	    	// into the search_qty string.
        	    	txtQtyResults.setText( getString(R.string.search_qty).replace("{@typeQty}", photoCount) );
                	
                	gridView = (StaggeredGridView) findViewById(R.id.staggeredGridView1);
	                // The adapter gets the same urls array that ImageGrid holds, so grid positions
	                // line up with the arrays read on click.
	                adapter = new StaggeredAdapter(TagsActivity.this, R.id.imageView1, urls);
	                
	                gridView.setAdapter(adapter);
	                adapter.notifyDataSetChanged();

                	//Checking if it has results to show
             	    if(jsonArray.length()>0){
             	    	txtEmptyTags.setVisibility(View.GONE);
             	    	gridView.setVisibility(View.VISIBLE);
             	    	txtQtyResults.setVisibility(View.VISIBLE);
         	    	}
         	    	else{
         	    		txtEmptyTags.setVisibility(View.VISIBLE);
         	    		txtQtyResults.setVisibility(View.GONE);
         	    		gridView.setVisibility(View.GONE);
         	    	}
	           		
               	    final int margin = getResources().getDimensionPixelSize(R.dimen.margin);
	                gridView.setItemMargin(margin); // set the GridView margin
	
	                gridView.setPadding(margin, 0, margin, 0); // have the margin on the sides as well
	
	    			gridView.setOnItemClickListener(new StaggeredGridView.OnItemClickListener() {
				        @Override
				        public void onItemClick(StaggeredGridView parent, View view, int position, long id) {
				           
				        	// All four values for the tapped photo are committed before the
				        	// activity starts, so the next screen can read them from
				        	// "singlemenuitem".
				        	SharedPreferences sharedPrefs = getSharedPreferences("singlemenuitem", 0);
		             	    SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit();
		             	    sharedPrefsEdit.putString("posterusername", imageGrid.usernames[position] );
		             	    sharedPrefsEdit.putString("imageid", imageGrid.imageId[position] );
		             	    sharedPrefsEdit.putString("images", imageGrid.urls[position] );
		             	    sharedPrefsEdit.putString("postdescription", imageGrid.description[position] );
		             	    sharedPrefsEdit.commit();

		             	    Intent singleMenuItem = new Intent(TagsActivity.this, SingleMenuItemActivity.class);
		             	    startActivity(singleMenuItem);
				        }
				    });
    			}// End try
    			catch (Exception e) {
    				e.printStackTrace();
    				showErrorMessage("An error has occurred while loading tags", 400);
    			}
	    	}
	    	else{
	    		showErrorMessage("An error has occurred while loading tags", 400);
	    	}
          
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            
            setIntermediateProgressBarCustom(false);
            
            //Check for adapter and json to avoid exceptions
            if(adapter == null || (jsonArray == null) || (jsonArray.length() == 0) ){
            	
            	showErrorMessage("No images found related with this tag", 50);
            	
        	}//End check
        }
    }
    
    /**
     * Follows or unfollows the current tag
     */
    private class FollowTagTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pd = null;
        private Exception e = null;

        @Override
        protected void onPreExecute() {
        	// Shows a blocking dialog until onPostExecute dismisses it, which keeps a second click
        	// from starting another request.
        	pd = ProgressDialog.show(TagsActivity.this, "", "Updating, Please Wait...");
        }

        @Override
        protected Void doInBackground(Void... arg0) {
        	
    		String tagFollowUri = "http://photos.example/APIS/android/tagfollow.php";
        	httpClient = new DefaultHttpClient();
    		httpPost = new HttpPost(tagFollowUri);
    		
        	sharedPrefs = getSharedPreferences("tagfollow", 0);
    	    // Sends the state last stored by either task ("following" or "notfollowing") together
    	    // with the tag it was stored for (ftag) and the tag on screen.
    	    String following = sharedPrefs.getString("following", "no data loaded");
    	    String ftag = sharedPrefs.getString("tag", "no data loaded");
		    
        	try{
        		nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("username", username));
				nameValuePairs.add(new BasicNameValuePair("following", following));
	   	 		nameValuePairs.add(new BasicNameValuePair("tag", tag));
	   	 		nameValuePairs.add(new BasicNameValuePair("ftag", ftag));
	   	 		
	   	 		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	   	 		response = httpClient.execute(httpPost);
         		

         		httpEntity = response.getEntity();
         		String httpResult = Utils.convertStreamToString(httpEntity.getContent());

			 	JSONObject jsonObject = new JSONObject(httpResult);
				
				// Getting follow results
				jsonArray = jsonObject.getJSONArray(TAG_ITEMS);
	        } 
        	catch (Exception e) {
	            this.e = e;
	            e.printStackTrace();
	        } 
        	finally {
	        	try {
					httpClient.getConnectionManager().shutdown();
				} catch (Exception e) { }
	        }
	        
	        return null;
        }

        @Override
        protected void onPostExecute(Void response){
        	
        	if (this.e == null) {
        		try
                {

                	// Each result updates the button and overwrites the same "tagfollow" keys, so
                	// the last entry wins.
                	for(int i=0;i<jsonArray.length();i++){

       		    		JSONObject c = jsonArray.getJSONObject(i);

       		    		String followResult = c.getString("result");
       		    		// A result other than "donefollow" or "doneunfollow" leaves the button as
       		    		// it is but stores an empty string as the follow state, which the next
       		    		// click then sends.
       		    		String following = "";
       		    		
             	 		if(followResult.equals("donefollow")){
             	 			Toast.makeText(getApplicationContext(), "You now follow \""+tag+"\"", Toast.LENGTH_SHORT).show();
             	 			following = "following";
             	 			followButton.setText("Following");
             	 			followButton.setBackgroundResource(R.drawable.buttonbgf);
             	 			
             	 		}
             	 		else if(followResult.equals("doneunfollow")){
             	 			Toast.makeText(getApplicationContext(), "You have stopped following \""+tag+"\"", Toast.LENGTH_SHORT).show();
             	 			following = "notfollowing";
             	 			followButton.setText("Follow");
             	 			followButton.setBackgroundResource(R.drawable.buttonbg);
             	 		}
             	 	   
             	 		SharedPreferences tagFollowPrefs = getSharedPreferences("tagfollow", 0);
	         	 	    SharedPreferences.Editor sharedPrefsEdit = tagFollowPrefs.edit();
	         	 	    sharedPrefsEdit.putString("tag", tag);
	         	 	    sharedPrefsEdit.putString("following", following);
	         	 	    sharedPrefsEdit.commit();

           			}
        		}// End try
        		catch (Exception e) {
        			e.printStackTrace();
        			showErrorMessage("An error has occurred while updating tag", 400);
        		}
        	}
        	else {
        		showErrorMessage("An error has occurred while updating tag", 400);
            }
            
            // Also run here although this task never turns the bar on, so the indicator ends
            // cleared either way.
            setIntermediateProgressBarCustom(false);
            
            if (pd != null && pd.isShowing()) {
            	pd.dismiss();
        	}
        	
        }
    }   
    
    /**
     * Inner class to hold the image grid.
     */
    public class ImageGrid {
        /**
         * These four arrays run in parallel with equal length and order, one index per photo. They
         * stay null when the fetch failed.
         */
        public String[] urls;
        
        public String[] usernames;
        
        public String[] imageId;
        
        public String[] description;
    }
    
}
