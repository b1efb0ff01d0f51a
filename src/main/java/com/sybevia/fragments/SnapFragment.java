/*
 * Shows a user's profile screen with a header of profile details and a staggered grid of that
 * user's posts. On creation it reads the stored username from the "userdetails" preferences and
 * starts two background tasks, each posting that username to the same profile endpoint. One task
 * parses the "profileprint" array into a Pair of strings that fills the header text and its click
 * handlers. The other parses the "print" array into parallel url, id and description arrays that
 * feed the grid and the detail screen opened on tap. Both tasks share the httpClient, httpPost,
 * httpEntity, response and nameValuePairs fields, and each turns off the progress indicator when
 * it finishes.
 */
package com.sybevia.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.origamilabs.library.views.StaggeredGridView;
import com.sybevia.AppObject;
import com.sybevia.BaseAlbumDirFactory;
import com.sybevia.FroyoAlbumDirFactory;
import com.sybevia.ProfileUploadActivity;
import com.sybevia.R;
import com.sybevia.SettingsActivity;
import com.sybevia.SingleMenuItemActivity;
import com.sybevia.StaggeredAdapter;
import com.sybevia.Utils;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class SnapFragment extends ProfileUploadActivity {

	private static final String location = "http://photos.example/APIS/android/profile.php";
	/**
	 * Name of the private preferences file that holds the logged-in user's details, read here for
	 * the "username" key.
	 */
	public static String filename = "userdetails";
	private DefaultHttpClient httpClient;
	private HttpPost httpPost;
	private HttpEntity httpEntity;
	
	/**
	 * Request code passed with the settings screen launch so that its returned result can be told
	 * apart from other results.
	 */
	private final static int EDIT_YOUR_PROFILE_ACTIVITY_RESULT = 123;
	private ArrayList<NameValuePair> nameValuePairs;
	private SharedPreferences sharedPrefs;

	/**
	 * Parallel arrays filled by getImages, where index i of each comes from the same JSON object;
	 * urls is set to null on failure, and onPostExecute treats that as the error signal.
	 */
	private String[] urls;
	private String[] itemimageIds;
	private String[] itemdescription;
	private ProgressDialog mDialog = null;
	
	private static final String TAG_POST_DESCRIPTION = "description";
	
	protected HttpResponse response;
	
	LinearLayout scrollSnaps;
	ScrollView scrollSnapsParent;
	
	View mainView = null;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is not attached here (false) because the fragment returns it to its host, which
		// attaches it.
		mainView = inflater.inflate(R.layout.activity_snaps, container, false);
		
		// loaded stays false while the view and tasks are being set up and becomes true just
		// before the view is returned.
		loaded = false ;
		sharedPrefs = getActivity().getSharedPreferences(filename, Context.MODE_PRIVATE);
		
		  // Picks the album directory helper by platform level, using the Froyo variant on API 8
		  // and above.
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
		      mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
		    } else {
		      mAlbumStorageDirFactory = new BaseAlbumDirFactory();
		    }
		Button editYourProfile = (Button) mainView.findViewById(R.id.edit_your_profile);
		editYourProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent editYourProfileIntent = new Intent(getActivity(),
						SettingsActivity.class);
				
				startActivityForResult(editYourProfileIntent, EDIT_YOUR_PROFILE_ACTIVITY_RESULT);
			}
		});

		profileImageView = (ImageView) mainView.findViewById(R.id.profileImage);
				
		//...... Fetch Profile Info and Images
		
		username = sharedPrefs.getString("username", "no data loaded");
		reloadFragment();
		
		loaded = true ;
		return mainView;
	}
	

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu, menu);
        
		MenuItem pgItem = menu.findItem(R.id.pgbar);
		pgItem.setVisible(pgBar);
		
		MenuItem threeDots = menu.findItem(R.id.action_settings);
		threeDots.setVisible(!pgBar);
		threeDots = menu.findItem(R.id.action_aboutUs);
		threeDots.setVisible(!pgBar);
		threeDots = menu.findItem(R.id.action_logout);
		threeDots.setVisible(!pgBar);
		threeDots = menu.findItem(R.id.action_exit);
		threeDots.setVisible(!pgBar);
		
		MenuItem separater = menu.findItem(R.id.separater);
		separater.setVisible(false);
		
		optionsMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    /**
     * Starts the image and profile tasks independently. Their doInBackground methods use the
     * location field directly, so the argument given to execute has no effect.
     */
    public void reloadFragment(){

		getImages get = new getImages();
		get.execute(new String[] { location });

    	getProfileInformation getProfileInfo = new getProfileInformation();
    	getProfileInfo.execute();
    }


	/**
	 * Loads profile details in the background and then fills the header views; a Pair whose
	 * pusername is null marks failure.
	 */
	class getProfileInformation extends AsyncTask<String, Void, Pair> {
		
		
		public ProgressDialog pd = new ProgressDialog(AppObject.getActivity());
		
		/**
		 * Sets the dialog message and turns on the progress indicator through the hosting
		 * activity's UI thread before the request starts.
		 */
		protected void onPreExecute() {
			AppObject.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
		            pd.setMessage("Loading, Please Wait...");
		            setIntermediateProgressBarCustom(true);
				}

			});
		}
		
		
		
        @Override
        protected Pair doInBackground(String... params) {
	    	//... 1 initiate http post connection and write our content
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 3000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT) 
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 5000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

	    	httpPost = new HttpPost(location);
	        httpClient = new DefaultHttpClient(httpParameters);
	        final Pair p = new Pair();
	        try{
		        //... 2.2 set up our name value pairs
		
		        nameValuePairs = new ArrayList<NameValuePair>();
		        
		        //... 2.3 add our name value pair one by one
		
		        nameValuePairs.add(new BasicNameValuePair("username",username));
		
		        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            //3.0 calling our server to download the profile information
		        response = httpClient.execute(httpPost);
		        
		        httpEntity = response.getEntity();
		         
		        //4.1 Read the result from server
		         
	        	InputStream instream = httpEntity.getContent();
			    
		        //5.1 Read the response into a string
			    
			    String resultdata = Utils.convertStreamToString(instream);
			    
			    // Server's Json object initialization
			    
			    JSONObject jsonObj = new JSONObject(resultdata);
			    JSONArray jsonProfileArray = jsonObj.getJSONArray("profileprint");
			    
			    // Only the first profile object is read. An empty array throws here, and that is
			    // caught below, leaving the Pair empty.
			    JSONObject profiledata = jsonProfileArray.getJSONObject(0);
			    String pfollowers = profiledata.getString("followers");
			    String pfollowing = profiledata.getString("following");
			    String plocation = profiledata.getString("location");
			    final String pprofile_image = profiledata.getString("profile_image");
			    // The image is fetched on its own thread, so doInBackground does not wait for it;
			    // an empty or null image value skips the fetch.
			    if( Utils.isNotEmptyOrNull(pprofile_image) ){
			    	new Thread(new Runnable() {
		    	            public void run() {
		    	                try {
		    	                    loadProfileImage(AppObject.getActivity(), 
		    	                    		pprofile_image, 
		    	                    		profileImageView);
		    	                } catch (Exception e) {
		    		                Utils.showErrorMessage(
		    		                		getActivity(), 
		    		                		"Unable to reload user profile image");
		    	                }
		    	            }
		    		}).start();
			    }
			    String psnaps = profiledata.getString("snaps");
			    String ptagline = profiledata.getString("tagline");
			    String pusername = profiledata.getString("username");
			    String pwebsite = profiledata.getString("website");
			    
			    // The Pair fields are assigned only after every getString above has succeeded, so
			    // a missing key leaves all of them null rather than partly filled.
			    p.pfollowers = pfollowers;
			    p.pfollowing = pfollowing;
			    p.plocation = plocation;
			    p.pprofile_image = pprofile_image;
			    p.psnaps = psnaps;
			    p.ptagline = ptagline;
			    p.pusername = pusername;
			    p.pwebsite = pwebsite;

	        }catch(Exception e){e.printStackTrace();
	            standardException(e);
	    	}finally{
	    		  // The shutdown call releases the client's connections on both success and
	    		  // failure; its own try keeps a shutdown error from replacing the returned Pair.
	    		  try{httpClient.getConnectionManager().shutdown();}catch(Exception e){standardException(e);}
	    	}
			return p;
        
        
        
        }
        
        @Override
        protected void onPostExecute(final Pair p) {
        	// pusername is null exactly when parsing did not reach the assignments, so this single
        	// check covers network, JSON and missing-key failures.
        	if (p.pusername == null) {
        		setIntermediateProgressBarCustom(false);
        		Utils.showErrorMessage(AppObject.getActivity(), "Unable to load user profile");
        		return;
        	}
        	standardGAEvent("ui_action", "Get Profile Information Task", "result OK", 0);

        	TextView Username = (TextView) mainView
					.findViewById(R.id.textProfileUsername);
			TextView Tagline = (TextView) mainView
					.findViewById(R.id.profileTagline);
			TextView Location = (TextView) mainView
					.findViewById(R.id.profileLocation);
			TextView Website = (TextView) mainView
					.findViewById(R.id.profileWebsite);
			TextView Followers = (TextView) mainView
					.findViewById(R.id.textFollowers);
			TextView Following = (TextView) mainView
					.findViewById(R.id.textFollowing);
			TextView Snaps = (TextView) mainView
					.findViewById(R.id.textSnaps);
             
			// A username of "abc" is shown as "@abc".
			Username.setText("@" + p.pusername);
			Tagline.setText(p.ptagline);
			Location.setText(p.plocation);
			Website.setText(p.pwebsite);
			
			// A followers value of "12" is shown as "12 Followers"; the following and post counts
			// are formatted the same way.
			Followers.setText(p.pfollowers + " Followers");
			Following.setText(p.pfollowing + " Following");
			Following.setLinksClickable(true);
			
			// The followers and following counts both open the same activity, named by its class.
			Followers.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					invokeActivity("com.sybevia.FollowersActivity");
				}
			});
			
			Following.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					invokeActivity("com.sybevia.FollowersActivity");
				}
			});
			
			Snaps.setText(p.psnaps + " Posts");
			
			Website.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Uri uriUrl = Uri.parse("http://"+p.pwebsite);
					Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
					startActivity(launchBrowser);
				}
			});

			// Capture profileImageView click
			profileImageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try{
						// Any exception from starting the image picker and upload is shown to the
						// user as a short toast with its message.
						selectUploadImage();
					}catch(Exception e){
						Toast.makeText(AppObject.getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			
			setIntermediateProgressBarCustom(false);
        }
	}
    
	/**
	 * Loads the user's posts in the background and shows them in a staggered grid, or an
	 * empty-state text instead.
	 */
	class getImages extends AsyncTask<String, Void, imageGrid> {
		StaggeredGridView gridView;
		LinearLayout.LayoutParams params;


		LinearLayout profileHeader, gridHeader,layoutSnaps;
		public float beginDrag = 0;
		public float sizeMove = 0;
		public float headerHeight = 0;
		public float dirY = 0;
		public float calcDirY = 0;
		
		protected void onPreExecute() {
			// A new dialog is created with its message on each run and stored in the shared
			// mDialog field.
			mDialog = new ProgressDialog(AppObject.getActivity());
			mDialog.setMessage("Loading, Please Wait...");
		}

		@Override
		public imageGrid doInBackground(String... params) {
			imageGrid iG = new imageGrid();
			try{
				// This client uses default parameters, so it has none of the explicit timeouts
				// that the profile request sets.
				httpClient = new DefaultHttpClient();
				httpPost = new HttpPost(location);
				//... 2.1 read our username
			    String username = sharedPrefs.getString("username", "no data loaded");
				
				//... 2.2 set up our name value pairs
			    nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("username",username));
				
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            //3.0 calling our server to download the image list
				response = httpClient.execute(httpPost);
				
				httpEntity = response.getEntity();
				 
			    //4.1 Read the result from server
				 
	        	InputStream instream = httpEntity.getContent();
			    
			    //5.1 Read the response into a string
			    
			    String resultdata = Utils.convertStreamToString(instream);
			    
			    // Server's Json object initialization
			    JSONObject jsonObj = new JSONObject(resultdata);
			    
			    JSONArray jsonImagesArray = jsonObj.getJSONArray("print");
				// All three arrays are sized from the same JSON array length, so they stay
				// index-aligned. An empty array gives length-zero arrays, and urls stays non-null
				// in that case.
				urls = new String[jsonImagesArray.length()];
				itemimageIds = new String[jsonImagesArray.length()];
				itemdescription = new String[jsonImagesArray.length()];
                for(int i=0; i < jsonImagesArray.length(); i++){
                	
                	//... 5.3 Get one image object from the server's array
                	
                    JSONObject gridImages = jsonImagesArray.getJSONObject(i);
                    
                    //... 5.4 Get all field values of the image object
                            
                    urls[i] = gridImages.getString("saved_location");
                    itemimageIds[i] = gridImages.getString("imageId");
                    itemdescription[i] = gridImages.getString(TAG_POST_DESCRIPTION);
                    
                }
                
			    iG.urls = urls;
			    iG.imageId = itemimageIds;
			    iG.description = itemdescription;
				
			}catch(Exception e){
				e.printStackTrace();
				standardException(e);
				// A failure at any point, including partway through the loop, leaves urls null.
				// The returned imageGrid may then hold null fields.
				urls = null;
			}finally{
				  try{httpClient.getConnectionManager().shutdown();}
				  catch(Exception e){standardException(e);}
			}
			return iG;

		}

		@Override
		public void onPostExecute(final imageGrid iG) {
			TextView txtEmpty = (TextView) mainView
					.findViewById(R.id.txtEmptySnap);
			profileHeader = (LinearLayout) mainView
					.findViewById(R.id.profileHeader1);
			gridHeader = (LinearLayout) mainView
					.findViewById(R.id.gridHeader1);
			gridView = (StaggeredGridView) mainView
					.findViewById(R.id.staggeredGridView1);
			layoutSnaps = (LinearLayout) mainView
					.findViewById(R.id.layoutSnaps);
			
			// This checks the shared urls field rather than iG.urls. Both are set together on
			// success, so they agree.
			if (urls != null) {
				standardGAEvent("ui_action", "Get Snaps", "result OK", 0);
				StaggeredAdapter adapter = new StaggeredAdapter(
						AppObject.getActivity(), R.id.imageView1, urls);
				gridView.setVisibility(View.VISIBLE);
				txtEmpty.setVisibility(View.GONE);
				gridView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// The same margin dimension sets both the spacing between items and the grid's
				// left and right padding.
				int margin = AppObject.getActivity().getResources().getDimensionPixelSize(
						R.dimen.margin);
				gridView.setItemMargin(margin);
				gridView.setPadding(margin, 0, margin, 0);


				gridView.setOnItemClickListener(new StaggeredGridView.OnItemClickListener() {
					@Override
					public void onItemClick(StaggeredGridView parent,
							View view, int position, long id) {
						// The poster is the logged-in user read from preferences, since this grid
						// shows that user's own posts.
						String username = sharedPrefs.getString("username", "no data loaded");
						
						
						
	                	//Storing post information in the SharedPreferences
				    	SharedPreferences details = AppObject.getActivity().getSharedPreferences("singlemenuitem", Context.MODE_PRIVATE);
				    	
				    	// commit writes synchronously, so the values are stored before the detail
				    	// activity starts and reads them.
				    	SharedPreferences.Editor detailsedit = details.edit();
				    	detailsedit.putString("posterusername", username);
				    	// position indexes all three parallel arrays, which have the same length
				    	// from parsing.
				    	detailsedit.putString("imageid", iG.imageId[position]);
				    	detailsedit.putString("images", iG.urls[position]);
				    	detailsedit.putString("postdescription",iG.description[position]);
				    	detailsedit.commit();
				        // invoking the single product activity
				        
						Intent iin = new Intent(AppObject.getActivity(),
								SingleMenuItemActivity.class);
						
						startActivity(iin);
					}
				});
			}
			// With an empty list, both blocks run: the adapter is set first, and then the grid is
			// hidden and the empty text shown. A failed load with null urls only reaches this
			// block.
			if (urls == null || urls.length <= 0) {
				standardGAEvent("ui_action", "Get Snaps", "result Error", 0);

				txtEmpty.setVisibility(View.VISIBLE);
				gridView.setVisibility(View.GONE);

			}
			setIntermediateProgressBarCustom(false);
		}
	}

	/**
	 * Holds the eight profile strings parsed from the first "profileprint" object. All of them
	 * stay null unless parsing fully succeeds.
	 */
	public class Pair {
		public String pfollowers;
		public String pfollowing;
		public String plocation;
		public String pprofile_image;
		public String psnaps;
		public String ptagline;
		public String pusername;
		public String pwebsite;
	}

	/**
	 * Carries the parallel url, image id and description arrays from the background thread to
	 * onPostExecute.
	 */
	public class imageGrid {
		public String[] urls;
		public String[] imageId;
		public String[] description;
	}
}
