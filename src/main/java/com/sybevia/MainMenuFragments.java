/*
 * Lets the user take or pick a photo, copies it into an album file, scales it to at most 960
 * pixels on its longer side, corrects its EXIF rotation, saves it as JPEG, stores that path in the
 * uploadImg preferences and opens ImageDetails. The upload menu item opens a chooser dialog. Its
 * camera or file intents return through onActivityResult, which routes every request code into
 * handlefeather. The static mCurrentPhotoPath carries the camera's target file from launch to
 * result. On creation the fragment also fetches a notification count in the background and stores
 * it in preferences.
 */
package com.sybevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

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

public class MainMenuFragments extends SherlockFragment{ 

	
	/** Sherlock menu. */
	public static Menu optionsMenu;
	/**
	 * Last item passed to onOptionsItemSelected, recorded before the switch runs.
	 */
	MenuItem selectedMenuItem;
	
	/**
	 * Preferences file holding the logged-in username; the logout action clears the same file by
	 * its literal name.
	 */
	public static String filename = "userdetails";
	
	/** HTTP Connection Variables */
	protected HttpClient httpClient;
	/**
	 * HTTP request state shared with FetchNotificationsNumberTask, which assigns these fields on
	 * its background thread.
	 */
	protected HttpPost httpPost;
	protected SharedPreferences sharedPrefs;	
	protected ArrayList<NameValuePair> nameValuePairs;
	protected HttpResponse response;
	protected HttpEntity httpEntity;
	protected JSONArray jsonArray;
	
	/** Camera Variables. **/
	 private static final int PICK_FROM_CAMERA = 1;
	 /**
	  * Request codes let onActivityResult tell apart the camera capture (1), the content chooser
	  * (2), ACTION_GET_CHOOSER (55) and ACTION_REQUEST_FEATHER (999).
	  */
	 private static final int PICK_FROM_FILE = 2;
	 /**
	  * Static, so every instance sees the flag set by setIntermediateProgressBarCustom.
	  */
	 public static boolean pgBar = false;
	 
	/**
	 * Content Uri of the last picked file, or the file Uri of the camera target.
	 */
	private Uri mImageCaptureUri;
	
	//Camera Capture
	private static final int ACTION_GET_CHOOSER = 55;
	private static final String JPEG_FILE_PREFIX = "IMG_";
	private static final String JPEG_FILE_SUFFIX = ".jpg";
	private static final int ACTION_REQUEST_FEATHER = 999;
	/**
	 * Chosen in onCreate by SDK level; getAlbumDir depends on it being set first.
	 */
	private AlbumStorageDirFactory mAlbumStorageDirFactory = null;
	/**
	 * Static path of the current work file; the camera branch sets it before launching capture and
	 * handleBigCameraPhoto reads and then clears it.
	 */
	private static String mCurrentPhotoPath;
	
	protected boolean loaded = false;
	protected boolean Reloaded = false;
	
	/** Class Constructor **/
	public MainMenuFragments() {
	
	}
	
	 /**
	  * Copies the bytes behind a content Uri into a local file so later steps can work on a real
	  * path; both streams are closed even when the copy throws.
	  */
	 void copyFileFromUri(Uri sourceUri, File destFilePath) throws IOException
	    {
	    	InputStream in = getActivity().getContentResolver().
	    			openInputStream(sourceUri);
	    	OutputStream out = new FileOutputStream(destFilePath);
	    	try {
	    		copyFile(in, out);
	    	} finally {
	    		out.close();
	    		in.close();
	    	}
	    }
	    
	    private void copyFile(InputStream in, OutputStream out) throws IOException
	    {
	        // The last read may fill only part of the buffer, so only read bytes are written; a
	        // 2500-byte stream is copied as 1024, 1024 and 452.
	        byte[] buffer = new byte[1024];
	        int read;
	        while((read = in.read(buffer)) != -1)
	        {
	            out.write(buffer, 0, read);
	        }
	    }
	 
	 
	 @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		  Uri mImageUri;
		  switch (requestCode) {
		  
			// A picked file is copied into a new album file first, because handlefeather and EXIF
			// reading need a file path rather than a content Uri.
			case PICK_FROM_FILE:
				if(resultCode==Activity.RESULT_OK)
				{
					mImageCaptureUri = data.getData();
					String filePath = Utils.getRealPathFromUri(this.getSherlockActivity(), mImageCaptureUri);
					// The resolved filePath is used only for the log line below; the copy reads
					// through the Uri itself.
					if(filePath == null) { filePath = mImageCaptureUri.getPath(); }
					File f;
					try {
						f = createImageFile();
						copyFileFromUri(mImageCaptureUri, f);
						mCurrentPhotoPath = f.getAbsolutePath();
						Log.i("su", "Selected file path: "+ filePath);
						handlefeather(f.getAbsolutePath());	
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				break;
				
			// The camera writes into the file set up in openImageIntent, so only the result code
			// is checked and the returned data is not read.
			case PICK_FROM_CAMERA:
				if(resultCode==Activity.RESULT_OK)
				{
					handleBigCameraPhoto();
				}
				
				break;
				
			//Cropping Return.
			case ACTION_REQUEST_FEATHER:
			
			// Returns instead of breaking, which skips nothing else since this is the last action
			// before the switch ends.
			if(resultCode != Activity.RESULT_OK) return;
	        if(data == null) return;
	        System.out.println("Inside action request feather");
	         mImageUri = data.getData();
	        
	        String featheruri = mImageUri.toString();
	        handlefeather(featheruri);
			    
			    break;
			    
			// Records the destination path before copying, because postChosenPhoto forwards
			// mCurrentPhotoPath rather than its argument.
			case ACTION_GET_CHOOSER:
				
				
				if(resultCode==Activity.RESULT_OK)
				{
					
					Toast.makeText(this.getSherlockActivity(), "DONE!", Toast.LENGTH_SHORT).show();
					Uri selectedImage = data.getData();
					File f;
					try {
						f = createImageFile();
						mCurrentPhotoPath=f.getAbsolutePath();
						Log.i("su", "Selected file path: "+ selectedImage.toString());
						copyFileFromUri(selectedImage, f);
						Uri uri=Uri.fromFile(f);
						postChosenPhoto(uri);
					} catch (IOException e) {
						e.printStackTrace();
					}
			      
				}
				
				break;
				
				}
		}
	    
	    /**
		 * Opens Alert Dialog to Select the Image
		 * @throws IOException 
		 */
		private void openImageIntent() throws IOException {
	 	
	
			// Item index 0 is the camera and any other index is file selection, matching the check
			// in onClick.
			final CharSequence[] items = { "From Camera", "From SD Card" };
	         
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
					this.getSherlockActivity(), android.R.layout.select_dialog_item,
					items);		
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this.getSherlockActivity());
		
			builder.setTitle("Select Image");	
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) { // pick from
																	// camera
					if (item == 0) {
						Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
						
						try {
							// The target file must exist before capture; on IOException
							// mCurrentPhotoPath is reset to null, so a later camera result is
							// ignored by handleBigCameraPhoto.
							File f = setUpPhotoFile();
							
							mCurrentPhotoPath = f.getAbsolutePath();
							
							mImageCaptureUri = Uri.fromFile(f);
							

							// EXTRA_OUTPUT makes the camera write the full-size photo into the
							// prepared file.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
							intent.putExtra("return-data", true);

							startActivityForResult(intent, PICK_FROM_CAMERA);
						} catch (IOException e) {
							e.printStackTrace();
							mCurrentPhotoPath = null;
						}
					
						dialog.cancel();
					} else { // pick from file

						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						// Wrapping the intent in a chooser lets the user pick which app supplies
						// the image.
						startActivityForResult(
								Intent.createChooser(intent, "Complete action using"),
								PICK_FROM_FILE);
					}
				}
			});
			final AlertDialog dialog = builder.create();
			dialog.show();
			
			
		}// end openImageIntent
	 	

		/* Photo album for this application */
		private String getAlbumName() {
			return "SybeVia";
		}

		/**
		 * Returns the album directory, or null when storage is not mounted or the directory cannot
		 * be created.
		 */
		private File getAlbumDir() {
			File storageDir = null;

			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

				storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getAlbumName());

				if (storageDir != null) {
					// mkdirs returns false when the directory already exists, so failure is judged
					// only by exists().
					if (! storageDir.mkdirs()) {
						if (! storageDir.exists()){
							Log.d("CameraSample", "failed to create directory");
							return null;
						}
					}
				}
				
			} else {
				Toast.makeText(this.getSherlockActivity(), "External storage is not mounted READ/WRITE", Toast.LENGTH_LONG).show();
				Log.v(getString(R.string.app_name), "External storage is not mounted READ/WRITE.");
			}
			
			return storageDir;
		}

		/**
		 * The name is IMG_, the timestamp, an underscore, a unique part that createTempFile adds,
		 * and .jpg, so calls within the same second never collide. A null album dir makes
		 * createTempFile fall back to the default temporary directory.
		 */
		private File createImageFile() throws IOException {
			// Create an image file name
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.UK).format(new Date());
			String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
			File albumF = getAlbumDir();
			File imageF = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumF);
			return imageF;
		}

		private File setUpPhotoFile() throws IOException {
			
			File f = createImageFile();
			mCurrentPhotoPath = f.getAbsolutePath();
			
			return f;
		}

		/**
		 * Broadcasts a media scan so the new photo shows up in the device gallery;
		 * mCurrentPhotoPath must be non-null here.
		 */
		private void galleryAddPic() {
		    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		    File f = new File(mCurrentPhotoPath);
		    Uri contentUri = Uri.fromFile(f);
		    mediaScanIntent.setData(contentUri);
		    this.getSherlockActivity().sendBroadcast(mediaScanIntent);
		}

		/**
		 * Clearing the path after posting keeps a repeated camera result from processing the same
		 * file twice.
		 */
		private void handleBigCameraPhoto() {
			if (mCurrentPhotoPath != null) {
				galleryAddPic();
				postCameraPhoto();
				mCurrentPhotoPath = null;
				
			}
			
		}
		
		private void postCameraPhoto()
		{
		File myFile = new File(mCurrentPhotoPath);
		String image_uri = myFile.getAbsolutePath();
		handlefeather(image_uri);
		}
		
		private void postChosenPhoto(Uri uri)
		{
		
		handlefeather(mCurrentPhotoPath);
		}
		
		
		 /**
		  * Rotates about the origin with filtering; for 90 or 270 degrees the width and height of
		  * the result are swapped.
		  */
		 public Bitmap RotateBitmap(Bitmap source, float angle)
		   {
		         Matrix matrix = new Matrix();
		         matrix.postRotate(angle);
		         return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
		                                    source.getHeight(), matrix, true);
		   }
		
		 /**
		  * Reads the orientation tag from the source file, not the scaled bitmap, and rotates to
		  * match. A 960x540 bitmap tagged ROTATE_90 comes back as 540x960. Any read failure
		  * returns the input unchanged.
		  */
		 private Bitmap correctBitmap(String filepath,Bitmap originalBitmap)
		  {
		    Bitmap correctedBitmap=originalBitmap;
		    try
		    {
		       ExifInterface exif = new ExifInterface(filepath);
		       int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		       switch(orientation)
		       {
		          case ExifInterface.ORIENTATION_NORMAL:
		            correctedBitmap=originalBitmap;
		            break;
		          case ExifInterface.ORIENTATION_ROTATE_180:
		            correctedBitmap=RotateBitmap(originalBitmap,180);
		            break;
		          case ExifInterface.ORIENTATION_ROTATE_90:
		            correctedBitmap=RotateBitmap(originalBitmap,90);
		            break;
		          case ExifInterface.ORIENTATION_ROTATE_270:
		            correctedBitmap=RotateBitmap(originalBitmap,270);
		            break;
		 
		          default:
		            correctedBitmap=originalBitmap;
		            break;
		        }
		    }
		    catch(Exception ex)
		        {
		            ex.printStackTrace();
		        }
		       return correctedBitmap;
		  }

		
/**
 * Common end of every pick path: writes a scaled copy into a fresh album file, then passes that
 * file's path to ImageDetails through the uploadImg preferences.
 */
protected void handlefeather(String mImageUri) {
			
			try{
			
			File feather = createImageFile();
			
			resize(mImageUri, feather);
			// resize swallows its own errors, so an empty output file is the only sign that
			// decoding or saving failed.
			if (feather.length() == 0) {
				Toast.makeText(this.getSherlockActivity(), "Unable to decode image file", Toast.LENGTH_LONG).show();
				return;
			}
			
			SharedPreferences imageSharedPreferences = this.getSherlockActivity().getSharedPreferences("uploadImg", 0);
			SharedPreferences.Editor detailsEdit = imageSharedPreferences.edit();
			Log.i("su", "Image URL: "+feather.getAbsolutePath());
			// commit writes synchronously, so the path is stored before ImageDetails starts and
			// reads it.
			detailsEdit.putString("imageUrl", feather.getAbsolutePath()+"");
			detailsEdit.commit();
			
			Intent preview = new Intent(AppObject.getActivity(), ImageDetails.class);
			startActivity(preview);
			
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
					
		}
		
		/**
		 * Fits the longer side to 960 with integer math. A 1920x1080 image gives 960x540,
		 * 1080x1920 gives 540x960, and a square falls into the else branch and becomes 960x960. A
		 * null or failed decode is caught, leaving the output file empty.
		 */
		private void resize(String path,File feather){
			
			try{	
				Bitmap resizedBitmap = null;
				int maxDimention = 960;
				
				// Decoding subsampled near the target size before exact scaling limits memory use
				// for large photos.
				Bitmap myBitmap = Utils.decodeSampled(path, maxDimention);
				
				resizedBitmap = myBitmap;
				int inWidth = resizedBitmap.getWidth();
				int inHeight = resizedBitmap.getHeight();
				int outWidth=0;
				int outHeight=0;
			    if (inWidth > inHeight) {
			        outWidth = maxDimention;
			        outHeight = (inHeight * maxDimention) / inWidth; 
			    } else {
			        outHeight = maxDimention;
			        outWidth = (inWidth * maxDimention) / inHeight; 
			    }

			    resizedBitmap = Bitmap.createScaledBitmap(myBitmap, outWidth, outHeight, false);
			    // Rotation is applied after scaling, so the orientation correction works on the
			    // smaller bitmap.
			    resizedBitmap=correctBitmap(path,resizedBitmap);
			    saveBitmap(feather, resizedBitmap);
			    
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		/**
		 * Writes the bitmap as JPEG at quality 100; errors are printed and the stream is still
		 * closed.
		 */
		private void saveBitmap(File f, Bitmap bmp)
		{
			FileOutputStream out = null;
			try {
			    out = new FileOutputStream(f);
			    bmp.compress(Bitmap.CompressFormat.JPEG, 100, out); // bmp is your Bitmap instance
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
			       try{
			           if (out != null) {
			               out.close();
			           }
			       } catch(IOException e) {
			    	   
			       e.printStackTrace();
			       }
			}
		}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Action bar styling assumes the fragment is already attached to a Sherlock activity.
		getSherlockActivity().getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
		getSherlockActivity().getSupportActionBar().setIcon(R.drawable.ic_launcher);
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		
		//Fetch notifications number
		FetchNotificationsNumberTask fetchNotificationsNumberTask = new FetchNotificationsNumberTask();
		// The count is fetched on every creation; the result arrives later in onPostExecute.
		fetchNotificationsNumberTask.execute();
		
		
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
			mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
		} else {
			mAlbumStorageDirFactory = new BaseAlbumDirFactory();
		}
		
		Log.v("MainMenu", "onCreateMainMenuFragments");
		
		
	}
	
public void showAlertDialog(Context context, String title, String message,
		    Boolean status) {
		   AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		   // Setting Dialog Title
		   alertDialog.setTitle(title);      
		   // Setting Dialog Message
		   alertDialog.setMessage(message);
		  
		   // Setting OK Button
		   alertDialog.setButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		         
		     }
		   });
		        
		// Showing Alert Message
		alertDialog.show();
	}


/**
 * Updates the static pgBar flag, then asks the activity to rebuild its options menu on the UI
 * thread, so this can be called from any thread.
 */
public void setIntermediateProgressBarCustom(boolean ok) {
	
	pgBar = ok;
	
	AppObject.getActivity().runOnUiThread(new Runnable() {
        public void run() {
        	AppObject.getActivity().supportInvalidateOptionsMenu();
        	
        }
    });
	
	
	
	}

/**
 * Posts the stored username and keeps the numb value of the last element in the not_num array,
 * defaulting to "0" when the array is empty. Any failure is kept in e so that onPostExecute, on
 * the UI thread, can report it.
 */
private class FetchNotificationsNumberTask extends AsyncTask<String, Void, String>{
    
    private Exception e = null;

		@Override
		protected String doInBackground(String... str) {         
		        try {        	
		
                   httpClient = new DefaultHttpClient();
                   
                   httpPost = new HttpPost("http://photoapp.example/APIS/android/notifications.php");
                   
                   sharedPrefs = AppObject.getActivity().getSharedPreferences(filename, 0);
                   // Without a stored username, the placeholder text is sent as the username.
                   String usernameStr = sharedPrefs.getString("username", "no data loaded");
                   String temp = "0";
                   
                   nameValuePairs = new ArrayList<NameValuePair>();
                   nameValuePairs.add(new BasicNameValuePair("username", usernameStr));          
                   httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                   
                   response = httpClient.execute(httpPost);  
                   httpEntity = response.getEntity();
                   
                   InputStream instream = httpEntity.getContent();
                   
                   // Generate the JSON object and array.
           		JSONObject json = new JSONObject(Utils.convertStreamToString(instream));						
           		jsonArray = json.getJSONArray("not_num");
           		
           		//Get the number of notifications sent by the server.
           		for(int i=0; i<jsonArray.length(); i++)
				{
           			JSONObject notification= jsonArray.getJSONObject(i);
           			temp=notification.getString("numb");
           			Log.d("NotNumb", "Value: "+temp);
				}
                   
				//Return the notifications number                                 
                return temp;
            } catch (Exception ex) {
                this.e = ex;
                return "0";
            }
        }
    
    @Override
    protected void onPostExecute(String temp) {
        // The count is saved only on success; on failure the exception goes to analytics and the
        // stored value is left unchanged.
        if(e == null){
        	
        	//Stores the notifications number.
    		SharedPreferences details = AppObject.getActivity().getApplicationContext().getSharedPreferences("notifications_number", 0);
    		SharedPreferences.Editor detailsEdit = details.edit();

    		
    		detailsEdit.putString("notifications", temp);		
    		
    		// Stores details.
    		detailsEdit.commit();
        	
        	
        }
        else{
            e.printStackTrace();
            standardException(e);
        }
    }
}

public void onNameClick(View view)
{
	System.out.println("onNameClick()");
}

public void onTextClick(View view)
{
	System.out.println("onTextClick()");
}

/**
 * Starts an activity by action string and ignores the request when no activity handles it.
 */
public void invokeActivity(String activityPackageName) {
	try {
		Intent activityIntent = new Intent(activityPackageName);
		startActivity(activityIntent);
	} catch (ActivityNotFoundException e) {
		// Discard
	}
}

/**
 * Converts the image resource with the given ID to an icon scaled to 26dp square.
 * Returns a scaled Bitmap drawable
 */
public Drawable imageToIcon(int imgid) {
	float dp = this.getResources().getDisplayMetrics().density;

	Bitmap bmpOrg = BitmapFactory.decodeResource(this.getResources(), imgid, null);

	// 26dp converted to pixels and truncated: a density of 1.5 gives 39 pixels and 2.0 gives 52.
	int newWidth = (int) (26 * dp);
	int newHeight = (int) (26 * dp);
	
	Bitmap resizedBitmap = Bitmap.createScaledBitmap(bmpOrg, newWidth, newHeight, true);
	Drawable d = new BitmapDrawable(this.getResources(), resizedBitmap);

	return d;

}

@Override 
public boolean onOptionsItemSelected(MenuItem item){
	
	selectedMenuItem = item;
	
	switch (item.getItemId())
	{
		case android.R.id.home:
			// Home is consumed here; every other case breaks and falls through to the superclass
			// call.
			return true;
		case R.id.action_upload:	
			try {
				openImageIntent();
			} catch (IOException e) {
				e.printStackTrace();
				standardException(e);
				
			}
		break;
		
		case R.id.menu_search:
			Intent search = new Intent("com.sybevia.SearchActivity");
			startActivity(search);  
	
		break;
		case R.id.action_settings:
			Intent settings = new Intent("com.sybevia.SettingsActivity");
			startActivity(settings);  
		break;
		case R.id.action_aboutUs:
			Intent aboutUs = new Intent("com.sybevia.AboutUs");
			startActivity(aboutUs);  
		break;
		case R.id.action_logout:

			// Logout clears the same preferences that hold the username used by the notifications
			// request, then reopens login over a cleared stack and finishes this activity.
			SharedPreferences shf = this.getSherlockActivity().getSharedPreferences("userdetails", 0);
			SharedPreferences.Editor editor = shf.edit();
			editor.clear();
			editor.commit();
			
			Intent loginActivity = new Intent("com.sybevia.LoginActivity");
			loginActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginActivity);  
			this.getSherlockActivity().finish();
		break;
		case R.id.action_exit:
			// Brings up the home screen without finishing this activity.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		break;
	}
	
	return super.onOptionsItemSelected(item);
}

public void standardException(Exception e)
{
	Tracker mGaTracker = AppObject.getGaTracker();
	// Reports a non-fatal exception whose description is built from the current thread name and
	// the exception.
	mGaTracker.send(MapBuilder.createException(
          new StandardExceptionParser(AppObject.getActivity(), null)
              .getDescription(Thread.currentThread().getName(),
                  e),  // The context (e.g. method name)
                              false)  //fatal error
                              .build());
}

public void standardGAEvent(String ui_action, String event_action, String event_label, long event_value)
{
	// Forwards category, action, label and value as one event hit.
	Tracker mGaTracker = AppObject.getGaTracker();

	//Capture views
	mGaTracker.send(MapBuilder
	    .createEvent(ui_action,     // Event category (required)
	                 event_action,  // Event action (required)
	                 event_label,   // Event label
	                 event_value)   // Event value
	    .build()
	);

}

}
