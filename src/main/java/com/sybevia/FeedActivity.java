/*
 * Shows a paged feed of posts that it fetches from the server by form POST, parses from JSON into
 * string maps and hands to a list adapter. FetchImagesTask runs callFeedsApi and ParseFeeds off
 * the UI thread and builds up pages in feedsList. Pull-to-refresh restarts at page 1, and each
 * footer tap moves to the next page until totalPages is passed. When a fetch yields no posts,
 * showEmpty starts InvitesTask, which fills a layout with suggested users as toggle rows.
 * InviteFriends joins the selected names into followingNames, and FollowingTask sends one follow
 * request per name and then reloads the feed. The request fields, jsonArray and mDialog are shared
 * by all of these tasks.
 */
package com.sybevia;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.PullToRefreshListView;
import com.sybevia.push.notifications.AsyncPushRegister;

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

public class FeedActivity extends MainMenu {
		
	
	/**
	 * Pull-to-refresh list that shows feedsList through a LazyAdapter; footerView below it acts as
	 * the load-more control.
	 */
	private PullToRefreshListView list;
    private LazyAdapter adapter;
    /**
     * Inflated once in onCreate and removed from the list once currentPage passes totalPages.
     */
    View footerView;
	String location = "http://api.example/APIS/android/feed.php";

	/**
	 * Page number sent as "page", starting at 1; refresh sets it back to 1 and each footer tap
	 * adds one.
	 */
	int currentPage=1;

	/**
	 * Request objects shared by callFeedsApi, dofollow and InvitesTask; each caller assigns new
	 * ones before it uses them.
	 */
	private HttpClient httpClient;
	private HttpPost httpPost;
	private ArrayList<NameValuePair> nameValuePairs;
	private ProgressDialog mDialog;
	protected HttpResponse response;
	private HttpEntity httpEntity;
	
    /**
     * Rows from every page fetched so far. FetchImagesTask replaces this reference with a copy or
     * a fresh list before each fetch.
     */
    private ArrayList<HashMap<String, String>> feedsList = new ArrayList<HashMap<String, String>>();
    /**
     * Suggested users, each a map with username, userid and profile_image; cleared before each
     * reparse and after following.
     */
    private ArrayList<HashMap<String, String>> invitesList = new ArrayList<HashMap<String, String>>();

	/**
	 * Holds the last parsed "print" array and is overwritten by both ParseFeeds and InvitesTask.
	 */
	private JSONArray jsonArray = null;
	public SmallImageLoader imageLoader;

	/**
	 * Name of the SharedPreferences file that stores the logged-in "username".
	 */
	public static String filename = "userdetails";

	private SharedPreferences nameSharedPrefs;
	
	public static final String TAG_IMAGE_ID = "imageId";
	public static final String TAG_IMAGE_SAVED_LOCATION = "saved_location";
	public static final String TIME_UPLOADED = "time_uploaded";
	
	public static final String TAG_POST_DESCRIPTION = "description";
	public static final String TAG_POSTER_USERNAME = "poster_username";
	public static final String POSTER_PROFILE_IMG = "poster_profile_image";
	
	public static final String WHOLIKES = "wholikes";
	public static final String ISLIKED = "is_liked";
	public static final String WHOPROFILE_IMG = "whoprofileimg";
	
	
	
	// JSON Node names
	static final String TAG_ITEMS = "print";

	static final String TAGS = "tags";
	private String username = null;	
	/**
	 * Set from the last feed reply. It stays 0 if no reply ever parsed, so the first footer tap
	 * makes currentPage 2 > 0 and removes the footer.
	 */
	int totalPages;
	/**
	 * Comma-joined usernames built by InviteFriends and split again by FollowingTask.
	 */
	String followingNames = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));

        // Stays false until FetchImagesTask shows a non-empty feed.
        loaded = false;
        
        footerView = (LayoutInflater.from(this)).inflate(R.layout.feed_footer, null);
        
        list = (PullToRefreshListView) findViewById(R.id.list);
        // A refresh makes a new image loader and resets to page 1, so doInBackground starts from
        // an empty feedsList.
        list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                imageLoader=new SmallImageLoader(getApplicationContext());
                currentPage = 1;
                new FetchImagesTask().execute();
            }
        });
        // The footer is attached here, before FetchImagesTask sets any adapter on the list.
        addFooter();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSelectedNavigationItem(0);
        
        // First load of page 1 when the screen is created.
        imageLoader=new SmallImageLoader(getApplicationContext());
        new FetchImagesTask().execute();
    }
    
    @Override
    protected void onResume() {
       super.onResume();
    }    

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Shows the empty-feed layout, wires its button to InviteFriends and loads the suggested
     * users.
     */
    private void showEmpty() {
    	findViewById(R.id.emptyfeedlayout).setVisibility(View.VISIBLE);
         
         findViewById(R.id.btnDone2).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InviteFriends();				
			}
		});

         new InvitesTask().execute();    	
    }

	@Override
	protected void onStop() {
		super.onStop();	
        // Closes any progress dialog left open by InvitesTask or FollowingTask when the screen
        // stops.
        if (mDialog != null) {
        	mDialog.dismiss();
        }

	}
	@Override
    protected void onDestroy(){
		super.onDestroy();	
		if (mDialog != null) {
        	mDialog.dismiss();
        }

		feedsList.clear();

	}
    public void addFooter() {
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    			// Increments before checking. With totalPages 3, a tap on page 3 makes currentPage
    			// 4 > 3, so the footer is removed and nothing is fetched.
    			currentPage++;
    			if(currentPage > totalPages){
    		        list.removeFooterView(footerView);
    			}
    			else{
    				new FetchImagesTask().execute();
    			}

            }
        });
        list.addFooterView(footerView);
    }    
    
    /**
     * Skips any text before the first '{', so "notice{...}" becomes "{...}". With no brace the
     * whole string goes to JSONObject, and its JSONException reaches the caller.
     */
    public void ParseFeeds(String result) throws JSONException {
    		String jsonString;
    		if(!result.startsWith("{")){
        		int index = result.indexOf('{');
        		jsonString = index < 0 ? result : result.substring(index);
        	}
        	else{
        	    jsonString  = result;
        	}
            JSONObject jsonObj = new JSONObject(jsonString);
            // Throws JSONException if the reply has no "print" array, and no rows are added.
            jsonArray = jsonObj.getJSONArray(TAG_ITEMS);
            	        	
	    	try{
	    		// Expects "total_pages" as an array whose first element is a numeric string. Any
	    		// failure is logged and totalPages keeps its old value.
	    		totalPages = Integer.parseInt(jsonObj.getJSONArray("total_pages").getString(0));
	    	}
	    	catch(Exception e){
	    		e.printStackTrace();
	    	}
	    	
	    	
            // Each element needs every key read below; a missing key throws and ends the loop, but
            // rows added earlier stay in feedsList.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject listImages = jsonArray.getJSONObject(i);
                String posterUsername = listImages.getString(TAG_POSTER_USERNAME);
                String postDescription = listImages.getString(TAG_POST_DESCRIPTION);

                String imageId = listImages.getString(TAG_IMAGE_ID);
                String savedLocation = listImages
                    .getString(TAG_IMAGE_SAVED_LOCATION);
                String tags = listImages.getString(TAGS);

                String wholikes = listImages.getString(WHOLIKES);
                String whoprofile_img = listImages.getString(WHOPROFILE_IMG);
                String isLiked = listImages.getString(ISLIKED);
                String timeUploaded = listImages.getString(TIME_UPLOADED);

                // A JSON null read with getString comes back as the text "null", so any tags value
                // starting with "null" is turned into an empty string.
                if(tags != null && tags.startsWith("null")){
                	tags = "";
                }
                // tmp hashmap for single image
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("numoflikes", listImages.getString("likes"));
                map.put(POSTER_PROFILE_IMG, listImages.getString(POSTER_PROFILE_IMG).replaceAll("\\\\",""));            	
                map.put(TAG_POSTER_USERNAME, posterUsername);                
                map.put(ISLIKED, isLiked);
                map.put(TIME_UPLOADED, timeUploaded);
                map.put(TAG_POST_DESCRIPTION, postDescription);
                map.put(TAG_IMAGE_ID, imageId);
                map.put(TAGS, tags);
                map.put(WHOLIKES, wholikes);
                map.put(WHOPROFILE_IMG, whoprofile_img);
                map.put(TAG_IMAGE_SAVED_LOCATION, savedLocation);                
                // Appends rather than replaces, which is how pages build up in one list.
                feedsList.add(map);
        }    	
    }
    
    /**
     * Posts the stored username, device id, push registration id and page number. Returns the
     * reply body, null when the reply contains "empty", or "" if the request throws.
     */
    public String callFeedsApi(int currentPage){
	String result = "";
    httpClient = new DefaultHttpClient();
    httpPost = new HttpPost(location);
    
    nameSharedPrefs = getSharedPreferences(filename, 0);
    // Sends "no data loaded" as the username when none is stored.
    String username = nameSharedPrefs.getString("username", "no data loaded");
    this.username = username;

    try {

        nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("username", this.username));
        nameValuePairs.add(new BasicNameValuePair("device_id", SplashActivity.deviceId));
        nameValuePairs.add(new BasicNameValuePair("registration_id", AsyncPushRegister.regid));

        nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(currentPage)));

		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		response = httpClient.execute(httpPost);
        httpEntity = response.getEntity();
        result = Utils.convertStreamToString(httpEntity.getContent());
		
		// Any reply containing the substring "empty" anywhere is treated as having no records.
		if(result !=null && result.contains("empty")) result = null;// no record				
    } catch (Exception e) {
        e.printStackTrace();
    } finally {
        // The connection manager is shut down after every call, whatever the outcome, and errors
        // from the shutdown are ignored.
        try{httpClient.getConnectionManager().shutdown();}catch(Exception e){}
 
    }
    return result;    	
    }
  /**
   * Builds followingNames from the invite rows whose button tag is 1, for example "ann,bob,cy".
   * Fewer than three selected shows a toast; three or more starts FollowingTask.
   */
  private void InviteFriends() {
	  int count = 0;
	  
	  LinearLayout layoutData = (LinearLayout)findViewById(R.id.layoutData);
	  for(int i=0;i<layoutData.getChildCount();i++){
		  View view = layoutData.getChildAt(i);
		  // The tag is always an Integer: InvitesTask sets it to 0, and the click handler toggles
		  // it between 0 and 1.
		  int selected = (Integer)view.findViewById(R.id.btnCheck).getTag();		  
		  if(selected == 1){
			  if(count == 0)
				  followingNames = (String) view.getTag(R.string.key_param1);
			  else 
				  followingNames += "," + view.getTag(R.string.key_param1);
			  
			  count++;
		  }
	  }
		if(count < 3){
			Toast.makeText(FeedActivity.this, "Select over 3 friends", Toast.LENGTH_SHORT).show();
		} else {
			  new FollowingTask().execute();
			  
		}
	  
  }
  /**
   * Sends one follow request that pairs the stored user with the given username. It runs on
   * FollowingTask's background thread, and each failure is only logged.
   */
  public void dofollow(String username){

	    HttpClient httpclient;
	    HttpPost httppost;
	    HttpEntity httpentity;
	    InputStream is;
	    
	    String upLoadServerUri = "http://api.example/APIS/android/profilefollow.php";
		httpclient = new DefaultHttpClient();
		httppost = new HttpPost(upLoadServerUri);
		
	    String fusername = getSharedPreferences(filename, 0).getString("username", "no data loaded");

		
	    try{
	    	nameValuePairs = new ArrayList<NameValuePair>();

	    	nameValuePairs.add(new BasicNameValuePair("fusername", fusername));		
	    	nameValuePairs.add(new BasicNameValuePair("following", "notfollowing"));
	    	
	    	nameValuePairs.add(new BasicNameValuePair("username", username));
	    	nameValuePairs.add(new BasicNameValuePair("funame", username));
	    	
	    	// The reply is read and parsed but not otherwise used; a body without a "print" array
	    	// only logs a JSONException.
	    	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    	response = httpclient.execute(httppost);
	    	httpentity = response.getEntity();
	    	is = httpentity.getContent();

	    	// parse the reply only to surface malformed responses
	    	new JSONObject(convertStreamToString(is)).getJSONArray(TAG_ITEMS);
	    	
	    	
	    }catch(JSONException e){
	    	
	    	e.printStackTrace();

	    }catch(UnsupportedEncodingException e){
	    	e.printStackTrace();

	    }catch(ClientProtocolException e){
	    	e.printStackTrace();

	    }catch(IOException e){
	    	e.printStackTrace();

	    }
    
  }
  /**
   * Reads the stream line by line with the default charset and adds "\n" after each line, so
   * "a\nb" becomes "a\nb\n". The stream is closed in finally even after a read error.
   */
  private String convertStreamToString(InputStream is) {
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
   * Loads suggested users while the feed is empty and builds one toggle row per user in
   * layoutData.
   */
  private class InvitesTask extends AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {

    	@Override
    	protected void onPreExecute() {
            // The dialog is created before the request and closed in onPostExecute, or in
            // onStop/onDestroy.
            mDialog = new ProgressDialog(FeedActivity.this);
            mDialog.setMessage("Loading, Please Wait...");
            mDialog.show();

    	}

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(String... param) {

        	String result = "";
	        httpClient = new DefaultHttpClient();
	        httpPost = new HttpPost("http://api.example/APIS/android/invites.php");
	        	        

	        try {
	            nameValuePairs = new ArrayList<NameValuePair>();
				// Posts an empty form body; the request carries no user fields.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				response = httpClient.execute(httpPost);
	            httpEntity = response.getEntity();
	            result = Utils.convertStreamToString(httpEntity.getContent());
				
				if(result !=null && result.contains("empty")) result = null;// no record				
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            try{httpClient.getConnectionManager().shutdown();}catch(Exception e){}
	 
	        }
	        // A null or malformed result makes this block throw. The empty catch swallows it, and
	        // the task returns whatever invitesList held at that moment.
	        try {
	            JSONObject jsonObj = new JSONObject(result);
	            jsonArray = jsonObj.getJSONArray(TAG_ITEMS);
	            	        	
		    	try{
		    		int invitesPages = Integer.parseInt(jsonObj.getJSONArray("total_pages").getString(0));
		    	}
		    	catch(Exception e){
		    		e.printStackTrace();
		    	}
		    	
		    	
		    	// Cleared only after the reply parses, so an earlier list survives a reply without
		    	// "print".
		    	invitesList.clear();
	            for (int i = 0; i < jsonArray.length(); i++) {
	                
	                JSONObject listImages = jsonArray.getJSONObject(i);
	                String username = listImages.getString("username");
	                String userid = listImages.getString("userid");
	                String imageurl = listImages.getString("profile_image");

	                // tmp hashmap for single image
	                HashMap<String, String> map = new HashMap<String, String>();
	                map.put("username", username);                
	                map.put("userid", userid);
	                map.put("profile_image", imageurl);

	                invitesList.add(map);
	            }

	        } catch (Exception e) {

	        }

            return invitesList;		
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
        	// An empty result just closes the dialog and leaves layoutData unchanged.
        	if(result!=null && result.size()!=0){
        		mDialog.hide();
	            LinearLayout layoutData = (LinearLayout)findViewById(R.id.layoutData);
	            // Clears old rows so a rerun does not duplicate users.
	            layoutData.removeAllViews();
	   
	             LayoutInflater factory = LayoutInflater.from(FeedActivity.this);  

		    	 for(int i=0;i<invitesList.size();i++) {
		    		 HashMap<String, String> map = invitesList.get(i);
		    		 final View rowItem = factory.inflate(R.layout.invite_row, null);

		    		imageLoader.DisplayImage(map.get("profile_image"), (ImageView)rowItem.findViewById(R.id.imgIcon),80);
		    		
		    		String userid = map.get("userid");
		    		String username = map.get("username");
		    		((TextView)rowItem.findViewById(R.id.txtName)).setText("@" + username);
		    		
		    		// Tag 0 means not selected. Each click flips it between 0 and 1 and swaps the
		    		// button's background and text to match; InviteFriends reads this tag.
		    		rowItem.findViewById(R.id.btnCheck).setTag(0);
		    		rowItem.findViewById(R.id.btnCheck).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
				    		int selected = (Integer)v.getTag();
				    		if(selected == 0){
				    			v.setBackgroundResource(R.drawable.followers_following_btn);
				    			((Button)v).setText("Following");
				    			selected = 1;
				    		} else {
				    			v.setBackgroundResource(R.drawable.follower_follow_btn);
				    			((Button)v).setText("Follow");
				    			selected = 0;
				    		}
				    		v.setTag(selected);
						}
					});
		    		
		    		// The plain tag holds the userid, and the key_param1 tag holds the username
		    		// that InviteFriends collects.
		    		rowItem.setTag(userid);
		    		rowItem.setTag(R.string.key_param1, username);
		    		
		    		layoutData.addView(rowItem);
		    	 }
        	} else {
        		 if (mDialog != null) {
        		mDialog.dismiss();
        		 }        		
        	}
        }

    }

    /**
     * Fetches page currentPage, appends it to the feed and rebuilds the adapter, or falls back to
     * the empty view when nothing is there.
     */
    private class FetchImagesTask extends AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected void onPreExecute() {
			setIntermediateProgressBarCustom(true);
		   
		}

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(String... param) {

        	        	
	         try {
		    	 // For page 2 and above, a copy of the existing rows is made so the new page is
		    	 // added to it. Page 1 starts a fresh list, so a refresh drops old rows.
		    	 feedsList = currentPage > 1 ? new ArrayList<HashMap<String, String>>(feedsList) : new ArrayList<HashMap<String, String>>();
			     String result = callFeedsApi(currentPage);
				 // A null or empty result skips parsing, and the list comes back unchanged.
				 if(!Utils.isEmptyOrNull(result)){
				    ParseFeeds(result);
				 }
			} catch (JSONException e) {
				e.printStackTrace();
			} 
             // Returned even after a JSONException, so rows parsed before the error are still
             // shown.
             return feedsList;
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
        	if(result!=null && result.size()!=0){
	           	findViewById(R.id.emptyfeedlayout).setVisibility(View.GONE);

	        	// A new adapter over the whole list is built on every successful fetch.
	        	adapter =new LazyAdapter(FeedActivity.this, feedsList,
	                     R.layout.list_row, new String[] { TAG_IMAGE_ID,
	                             TAG_POSTER_USERNAME, TAG_IMAGE_SAVED_LOCATION,
	                             TAG_POST_DESCRIPTION }, new int[] {
	                             R.id.imageid, R.id.posterusername, R.id.list_image,
	                             R.id.postDescription }, list.getWidth());
	
	             list.setAdapter(adapter);
	             if(currentPage > 1){

		             // Jumps to the first row of the newest page on the basis of ten rows per
		             // page; page 3 selects position 20.
		             list.setSelection((currentPage-1)*10);
	             }
	             list.onRefreshComplete();
	             setIntermediateProgressBarCustom(false);
	             loaded = true;
        	} else {
       		 if (mDialog != null) {
        		mDialog.dismiss();
       		 }
	             // On empty results the refresh header and progress bar are still cleared before
	             // the invite suggestions are shown.
	             list.onRefreshComplete();
	             setIntermediateProgressBarCustom(false);
	           	showEmpty();
        	}
        }
    }
    

	/**
	 * Follows each selected user one after another, then clears the invite rows and reloads the
	 * feed.
	 */
	private class FollowingTask extends AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected void onPreExecute() {
            mDialog = new ProgressDialog(FeedActivity.this);
            mDialog.setMessage("Loading, Please Wait...");
            mDialog.show();
		}

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... params) {
	        
			// Started from InviteFriends, the string always holds at least three comma-separated
			// names.
			String[] followers = followingNames.split(",");
			for(int i=0;i<followers.length;i++){
				dofollow(followers[i]);
			}
	        
			return null;
		}	

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			// The dialog opened in onPreExecute is closed before the UI is reset.
			mDialog.cancel();							  
			  
			LinearLayout layoutData = (LinearLayout)findViewById(R.id.layoutData);
		    layoutData.removeAllViews();		    
		    invitesList.clear();
		    
		    // The reload uses the current value of currentPage, which is not reset here.
		    new FetchImagesTask().execute();
		}
		    	

    }
}
