/*
 * Loads the signed-in user's notifications from the server and shows them in a list, or an
 * empty-state view when there are none. onCreate starts the getImages background task. That task
 * reads the stored username from the "userdetails" preferences, posts it as a form field, parses
 * each entry of the reply's "print" array into a string map and appends it to newsList.
 * onPostExecute then shows the empty view, the list bound through LazyAdapter2, or an error toast,
 * depending on the stored exception and the entry count. onStop and onDestroy turn the progress
 * indicator off and dismiss the dialog when it exists.
 */
package com.sybevia;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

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

public class NotificationsActivity extends MainMenu{
	/**
	 * Created in onPreExecute, hidden after a successful load, and dismissed in onStop and
	 * onDestroy when set.
	 */
	private ProgressDialog mDialog;
	LazyAdapter2 adapter;
    HttpResponse response;
	HttpEntity httpEntity;
	HttpClient httpClient;
	HttpPost httpPost;
	/**
	 * Assigned from the reply in doInBackground and read in onPostExecute to choose between the
	 * empty view and the list; it keeps its previous value if the request or parse fails before
	 * the assignment.
	 */
	JSONArray jsonArray;
	ListView list;
	ArrayList<NameValuePair> nameValuePairs;
    SharedPreferences filenameSharedPreferences;
    /**
     * The task posts to this field directly, so the URL passed to execute has no effect on the
     * request.
     */
    String location = "http://photos.example/APIS/android/notifications.php"; //URL to the notifications
    String username;
    String password;    
    /**
     * Key of the array in the JSON reply that holds one object per notification.
     */
    final static String TAG_ITEMS = "print";
	/**
	 * These keys name fields of each reply entry and are reused as the keys of each row map, so
	 * the adapter's TAG_PROFILE_IMAGE lookup reads the same field the server sent.
	 */
	final static String TAG_IMAGE_ID = "image_id";
	final static String TAG_IMAGE_SAVED_LOCATION = "saved_location";
	final static String TAG_COMMENT = "comment";
	final static String TAG_COMMENTER_USERNAME = "commenter_username";
	final static String TAG_NOTIFICATION_TYPE = "notification_type";
	final static String TAG_PROFILE_IMAGE = "profile_image";
	/**
	 * Filled by doInBackground and handed to the adapter; it is never cleared here, so another run
	 * of the task would append to the same rows.
	 */
	final ArrayList<HashMap<String, String>> newsList = new ArrayList<HashMap<String, String>>();	
	public static String filename = "userdetails";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications);
		// execute returns at once, so loaded becoming true marks that the load was started, not
		// that it finished.
		loaded=false;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setSelectedNavigationItem(2);
		getImages get =  new getImages();
		get.execute(location);
		loaded=true;
	}
	
	/**
	 * Performs the notifications request off the UI thread and returns newsList itself, even when
	 * an exception was caught.
	 */
	class getImages extends
	AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {
	
		  /**
		   * Holds the exception caught in doInBackground, or null when request and parsing
		   * completed; onPostExecute checks it before touching the data.
		   */
		  private Exception e = null;

		 @Override
		 protected void onPreExecute() {
			 mDialog = new ProgressDialog(NotificationsActivity.this);
			 mDialog.setMessage("Loading...");
			 // Turns on MainMenu's progress indicator; each branch of onPostExecute turns it off
			 // again.
			 setIntermediateProgressBarCustom(true);	
		 }

		 @Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... params)
		 {
		  	  
			 httpClient = new DefaultHttpClient();
			 httpPost = new HttpPost(location);
			 filenameSharedPreferences = getSharedPreferences(filename, MODE_PRIVATE); 
				 // If the login never stored a username, the literal default "no data loaded" is
				 // sent as the username.
				 String username  = filenameSharedPreferences.getString("username", "no data loaded");
				 Log.v("Notif", "Notif Username " + username);
		try{
			 nameValuePairs = new ArrayList<NameValuePair>();
			 nameValuePairs.add(new BasicNameValuePair("username",username)); 
			 // Encodes the pair as an application/x-www-form-urlencoded body; an
			 // UnsupportedEncodingException is caught below.
			 httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs)); 
	    
			 response = httpClient.execute(httpPost);
			 httpEntity = response.getEntity();
			 InputStream instream = httpEntity.getContent();
			 // The whole body is read into a string first; a body that is not a JSON object, or
			 // has no "print" key, throws JSONException.
			 JSONObject jsonObject = new JSONObject(convertStreamToString(instream));
			 jsonArray = jsonObject.getJSONArray(TAG_ITEMS);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject listImages = jsonArray.getJSONObject(i);
					// getString throws JSONException when a field is missing, which ends the loop;
					// rows added before that point stay in newsList.
					String profile_image = listImages.getString(TAG_PROFILE_IMAGE);
					Log.v("Notif", "Imagen " + profile_image);
					String image_id = listImages.getString(TAG_IMAGE_ID);
					String saved_location = listImages.getString(TAG_IMAGE_SAVED_LOCATION);
					String comment = listImages.getString(TAG_COMMENT);
					String commenter_username = listImages.getString(TAG_COMMENTER_USERNAME);
					Log.v("Notif", "user " + commenter_username);
					String notification_type = listImages.getString(TAG_NOTIFICATION_TYPE);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(TAG_PROFILE_IMAGE, profile_image);
					map.put(TAG_IMAGE_ID, image_id);
					map.put(TAG_IMAGE_SAVED_LOCATION, saved_location);
					map.put(TAG_COMMENT, comment);
					map.put(TAG_COMMENTER_USERNAME, commenter_username);
					map.put(TAG_NOTIFICATION_TYPE, notification_type);
					newsList.add(map);
					Log.d("Poster Username", "Value: " + Float.toString(jsonArray.length()));
					System.out.println("DATA:" + profile_image + ", " + image_id + ", " + saved_location + ", " + comment + ", " + commenter_username + ", " + notification_type );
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
		
		// Success is told apart from failure by e, not by this list.
		return newsList;
		 }

		 @Override
		 protected void onPostExecute(ArrayList<HashMap<String, String>> result)
		 {
			 // Empty case: no error and zero entries; a reply of {"print":[]} shows the empty view
			 // and hides the list. When e is set, the && stops before jsonArray is read.
			 if (e == null && jsonArray.length() <= 0){
			 findViewById(R.id.emptynotifications).setVisibility(View.VISIBLE);
			 findViewById(R.id.notify).setVisibility(View.GONE);
			 setIntermediateProgressBarCustom(false);	
			 } else{
			  // Every non-empty outcome, error included, first shows the list container and hides
			  // the empty view.
			  findViewById(R.id.emptynotifications).setVisibility(View.GONE);
			  findViewById(R.id.notify).setVisibility(View.VISIBLE);
			 if (e == null) {
			 
			  list = (ListView) findViewById(R.id.notify);
			  if (jsonArray != null) {
					for (int i = 0; i < jsonArray.length(); i++) {
					// A new adapter over the full result list is built and set once per entry,
					// mapping each row's profile_image to the commenter_image view; with three
					// entries the third adapter, holding all three rows, is the one that remains.
					adapter = new LazyAdapter2(NotificationsActivity.this , result, R.layout.notification_list , new String[] {
						TAG_PROFILE_IMAGE }, new int[] { R.id.commenter_image});
					list.setAdapter(adapter);
					}
					}
		
					mDialog.hide();
					setIntermediateProgressBarCustom(false);
					
					
					// Set the listview item listener:
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					  @Override
					  public void onItemClick(AdapterView<?> parent, final View view, int position,
					      long id) {
				}
				});
			 } else {
			  // Error path: the trace is printed, the indicator stopped and a short toast shown.
			  e.printStackTrace();
			  setIntermediateProgressBarCustom(false);
			  Toast.makeText(NotificationsActivity.this, "An error has occurred while loading notifications", Toast.LENGTH_SHORT).show();
			 }
		 }
		 }
	}

		/**
		 * Reads the stream line by line with the platform default charset, appending "\n" after
		 * each line, so the text always ends with a newline; a read error keeps what was read so
		 * far, and the stream is closed in every case.
		 */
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
			   System.out.println("response of notification activity is " +  sb.toString());
			   return sb.toString();
		}
	@Override
	protected void onStop(){
		super.onStop();
		setIntermediateProgressBarCustom(false);	
        if(mDialog != null)
        {
            mDialog.dismiss();
        }
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		setIntermediateProgressBarCustom(false);	
        if(mDialog != null)
        {
            mDialog.dismiss();
        }
	}
	/**
	 * Overrides MainMenu's click handlers; here both only log.
	 */
	@Override
	public void onNameClick(View view)
	{
		System.out.println("onClick");
		
	}
	@Override
	public void onTextClick(View view)
	{
		System.out.println("onClick2");
		
	}

}
