/*
 * Fetches an image list for the stored user from a remote endpoint and shows it as a staggered
 * grid, then opens a detail screen for a tapped item. onCreate starts the getImages AsyncTask. It
 * posts the username from the "userdetails" preferences, reads the reply's "print" array into the
 * four parallel arrays of an imageGrid, and hands that to onPostExecute. There the URLs feed the
 * grid adapter, and a tap stores that item's values in the "singlemenuitem" preferences before
 * SingleMenuItemActivity starts.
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

public class FavouritesActivity extends MainMenu {
	ArrayList<NameValuePair> nameValuePairs;
	HttpClient httpclient;
	HttpPost httppost;
	HttpResponse response;
	HttpEntity httpentity;
	SharedPreferences name;
	/**
	 * Name of the preferences file from which the username sent to the server is read.
	 */
	public static String filename = "userdetails";
	String username;
	String password;
	
	String location = "http://gallery.example/APIS/android/favourites.php";

	private String[] urls; 
	private String[] imageIds;
	private String[] usernames;
	private String[] description;
	
	static final String TAG_ITEMS ="print";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);				
		setContentView(R.layout.activity_popular);
		navList();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		getImages get = new getImages();		
		get.execute(location);
	}
	
	 /**
	  * Concatenates every line with a trailing "\n", so the text ends in a newline unless the body
	  * is empty. The full body is also printed to standard output. On a read error the partial
	  * text is returned, and the stream is closed either way.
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
		    System.out.println("currrent response " + sb.toString());
		    return sb.toString();
		}
	
	 @Override
	 protected void onDestroy() {
		 super.onDestroy();
		 // Only a request; the VM may run a collection or ignore it.
		 System.gc();
	 }

	class getImages extends AsyncTask<String,Void,imageGrid> {
		
		@Override
		protected void onPreExecute() {
			}

		@Override
		protected imageGrid doInBackground (String...location) {
			
			httpclient = new DefaultHttpClient();
			httppost = new HttpPost(FavouritesActivity.this.location);				
			// When no username is stored, the literal "no data loaded" is posted instead of
			// failing.
			name = getSharedPreferences(filename, MODE_PRIVATE);
			String username=name.getString("username", "no data loaded");
			imageGrid iG = new imageGrid();
					

			try {
				nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("username", username));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				response = httpclient.execute(httppost);
				
				httpentity = response.getEntity();
				InputStream is = httpentity.getContent();
				String currentResponse = convertStreamToString(is);
				JSONObject jsonObject = new JSONObject(currentResponse);
				JSONArray jsonArray = jsonObject.getJSONArray(TAG_ITEMS);
				
				// Each array matches the JSON array's length, so one grid position indexes all
				// four. An empty "print" array builds an empty grid.
				urls = new String[jsonArray.length()];
				imageIds = new String[jsonArray.length()];
				description= new String[jsonArray.length()];
				usernames= new String[jsonArray.length()];
				
				
				for (int i = 0; i < jsonArray.length(); i++){
			         JSONObject gridImages = jsonArray.getJSONObject(i);
			    
			         urls[i]= gridImages.getString("saved_location");
			         imageIds[i]= gridImages.getString("imageId");
			         description[i]= gridImages.getString("description");
			         usernames[i]= gridImages.getString("poster_username");
				}
				// Assigned only after every element parsed. A missing key in any element throws
				// JSONException before this point, leaving the fields null for the toast in
				// onPostExecute.
				iG.urls = urls;
				iG.imageId = imageIds;
				iG.usernames = usernames;
				iG.description = description;
								
			} catch (JSONException e1) {
				e1.printStackTrace();
			}  catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Failures are only logged here; the caller detects them by the null fields, not by an
			// exception.
			return iG;
		}
		
		
		
		@Override
		protected void onPostExecute(final imageGrid iG) 
		 {
			 // null urls means the request or the parsing failed.
			 if (iG.urls == null) {
				 Toast.makeText(FavouritesActivity.this, "An error has occurred while loading images", Toast.LENGTH_SHORT).show();
				 return;
			 }
			 StaggeredGridView gridView= (StaggeredGridView) findViewById(R.id.staggeredGridView1);
			 StaggeredAdapter adapter = new StaggeredAdapter(FavouritesActivity.this, R.id.imageView1, iG.urls);
	          gridView.setAdapter(adapter);
	          adapter.notifyDataSetChanged();
	          int margin = getResources().getDimensionPixelSize(R.dimen.margin);
	          gridView.setItemMargin(margin); // set the GridView margin
	          gridView.setPadding(margin, 0, margin, 0); // have the margin on the sides as well 
	          gridView.setOnItemClickListener(new StaggeredGridView.OnItemClickListener() {
	        	  

					@Override
					public void onItemClick(StaggeredGridView parent,
							View view, int position, long id) {			
										
						name = getSharedPreferences(filename, MODE_PRIVATE);					
						System.out.println("Image id: "+iG.imageId[position]);
						System.out.println("Image link: "+iG.urls[position]);
						System.out.println("Poster Username: "+iG.usernames[position]);
						
						SharedPreferences details;
						SharedPreferences.Editor detailsedit;
						
						details = getSharedPreferences("singlemenuitem", MODE_PRIVATE); 
						detailsedit = details.edit();
					
						// The Intent below carries no extras, so these four keys, which overwrite
						// the previous selection, are all that reaches the next screen. commit()
						// stores them synchronously before the activity starts.
						detailsedit.putString("posterusername", iG.usernames[position]);
						detailsedit.putString("imageid",iG.imageId[position]);
						detailsedit.putString("images", iG.urls[position]);
						detailsedit.putString("postdescription",iG.description[position]);
						detailsedit.commit();
						
						Intent iin= new Intent(getApplicationContext(), SingleMenuItemActivity.class);
		            	startActivity(iin);
						
						
					}
	            });
		 }
	}
	
	/**
	 * Holds one load's result as parallel arrays, where index i of each array describes the same
	 * item. All four stay null when loading failed.
	 */
	public class imageGrid {
		 
		public String[] urls;
		public String[] imageId;
		public String[] description;
		public String[] usernames;
	}	


}
