/*
 * Lets the user pick a profile picture from the camera or from storage, uploads it with the
 * username as a multipart POST, and reloads the picture from the URL the server returns.
 * selectUploadImage starts the chooser, and onActivityResult takes the result and starts a
 * background thread that calls uploadProfileFile. On success, uploadProfileFile calls
 * loadProfileImage, which decodes the new image into the shared bitmap field and posts it to the
 * ImageView on the UI thread. mCurrentPhotoPath and mImageCaptureUri carry the chosen file from
 * the picker to the upload, and onDestroy recycles the last decoded bitmap.
 */
package com.sybevia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileUpload extends SherlockActivityCustom{
	/**
	 * Key of the JSON array in the upload response; only its first element is read.
	 */
	protected final String	TAG_ITEMS				= "print";
	private static final String JPEG_FILE_PREFIX = "IMG_";
	private static final String JPEG_FILE_SUFFIX = ".jpg";
	protected String mCurrentPhotoPath;
	/**
	 * Request codes that onActivityResult uses to tell a camera result from a file-picker result.
	 */
	private final static int PICK_FROM_CAMERA_P = 3;
	private final static int PICK_FROM_FILE_P = 4;
	protected static String username;
	/**
	 * Must be assigned before getAlbumDir runs on mounted storage, because it is dereferenced
	 * there without a null check.
	 */
	protected AlbumStorageDirFactory mAlbumStorageDirFactory = null;
	
	protected boolean pictureFromCamera;
	protected Uri mImageCaptureUri;
	protected ProgressDialog dialog = null;
	protected Bitmap bitmap;
	protected boolean isProfileImageChanged = false;
	protected ImageView profileImageView;
	//Select Profile Image
	protected File setUpPhotoFile() throws IOException {

		File f = createImageFile();
		mCurrentPhotoPath = f.getAbsolutePath();

		return f;
	}

	/**
	 * The name is "IMG_" plus a yyyyMMdd_HHmmss stamp plus "_". createTempFile then adds its own
	 * unique part and the ".jpg" suffix, so two captures in the same second do not collide.
	 */
	protected File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.UK)
				.format(new Date());
		String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
		File albumF = getAlbumDir();
		// If getAlbumDir returned null, createTempFile falls back to the system default temporary
		// directory.
		File imageF = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX,
				albumF);
		return imageF;
	}

	protected String getAlbumName() {
		return "SybeVia";
	}

	/**
	 * Returns null when the directory can't be created; returns null with only a log line when
	 * external storage is not mounted read/write.
	 */
	protected File getAlbumDir() {
		File storageDir = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			storageDir = mAlbumStorageDirFactory
					.getAlbumStorageDir(getAlbumName());
			if (storageDir != null) {
				// mkdirs also returns false when the directory already exists, so only a false
				// result with no directory present counts as failure.
				if (!storageDir.mkdirs()) {
					if (!storageDir.exists()) {
						Log.d("SybeVia", "failed to create directory");
						return null;
					}
				}
			}
		} else {
			Log.v(getString(R.string.app_name),
					"External storage is not mounted READ/WRITE.");
		}
		return storageDir;
	}
	
	/**
	 * Does nothing for a null URL. Any failure is logged, passed to standardException and rethrown
	 * to the caller.
	 */
	protected void loadProfileImage(final SherlockFragmentActivity activity, String userProfileImageUrl, final ImageView profileImageView)throws Exception{
		if(userProfileImageUrl != null){
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			InputStream in = null;
			 try  {
				  // First pass: with inJustDecodeBounds set, decodeStream only fills the image
				  // size into bmOptions and returns no pixels.
				  bmOptions.inJustDecodeBounds = true;
				  
				  in = new URL(userProfileImageUrl).openConnection().getInputStream();
                  bitmap = BitmapFactory.decodeStream(in, null, bmOptions);
                  in.close();
				  
				  bmOptions.inJustDecodeBounds = false;
				  // The sample size is derived from the bounds read above and a 360x360 target, so
				  // a large server image is decoded at reduced size.
				  bmOptions.inSampleSize = Utils.calculateInSampleSize(bmOptions, 360, 360);
				  
                  in = new URL(userProfileImageUrl).openConnection().getInputStream();
                  bitmap = BitmapFactory.decodeStream(in, null, bmOptions);
                  in.close();
                  
                  // The view may only be touched on the UI thread, and this method runs on a
                  // worker thread.
                  activity.runOnUiThread(new Runnable() {
                      public void run() {
                    	  profileImageView.setImageBitmap(bitmap);
                      }
                   });
			    
			} catch (Exception e) {
			    e.printStackTrace();
			    standardException(e);
			    throw e;
			} finally{
				try{
                 in.close();
				}
				 catch(Exception e){}
            }
		}
	}

	/**
	 * Returns the HTTP status code. It is 0 when the file could not be decoded or no response
	 * arrived. Camera shots are first rotated by their orientation before the decoded file is
	 * sent.
	 */
	protected int uploadProfileFile(final SherlockFragmentActivity activity, final String userName, final String sourceFileUri,final boolean pictureFromCamera, final ImageView profileImageView) {
		String uploadServerUri = "http://photoshare.example/APIS/android/upload_profile.php";
		int serverResponseCode = 0;
		int degree = 0;
		if(pictureFromCamera)
			degree = Utils.getImageOrientationDegrees(sourceFileUri);
		final File sourcefile = Utils.decodeImageFile(activity, sourceFileUri, degree);
		if (sourcefile == null) {
			Utils.showErrorMessage(activity,"Unable to decode Profile file");
		}
		else {
			HttpClient httpClient = null;
			try{
			    httpClient = new DefaultHttpClient();
			    HttpPost httpPost = new HttpPost(uploadServerUri);
			    httpPost.setHeader("User-Agent", "Sybevia/1.0");
				
				MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				
				multipartEntity.addPart("uploaded_file", new FileBody(sourcefile));
				multipartEntity.addPart("username", new StringBody(userName));
			 	httpPost.setEntity(multipartEntity);
				

				HttpResponse response = httpClient.execute(httpPost); 
				serverResponseCode = response.getStatusLine().getStatusCode();
				// A 200 reply is expected to hold {"print":[{"status":...,"profile_image":...}]}.
				// Any status other than "updated" is shown to the user as the error text.
				if(serverResponseCode == HttpStatus.SC_OK){
					String jsonString = Utils.convertStreamToString(response
							.getEntity().getContent());
					
					JSONObject json = new JSONObject(jsonString);
					JSONArray jsonItems = json.getJSONArray(TAG_ITEMS);
					final JSONObject jsonResponse = jsonItems.getJSONObject(0);
					final String status = jsonResponse.getString("status");
					if(("updated").equals(status)){
						isProfileImageChanged = true;
						Utils.showMessage(activity, "Profile image upload completed");
						Thread t = new Thread(new Runnable() {
						    public void run() {
						         try
						         {
						        	 loadProfileImage(activity, jsonResponse.getString("profile_image"), profileImageView);
						         }
						         catch (Exception e)
						         {
						        	 Utils.showErrorMessage(activity, "Unable to reload user profile image");
						         }
						    }
						});
						// run() executes the reload on the current upload thread, so the new image
						// is loaded before this method returns its code.
						t.run();
					}else{
						Utils.showErrorMessage(activity,status);
					}
				}else{
					Utils.showErrorMessage(activity,"An error found while uploading profile image ("+response.getStatusLine().toString()+")");
				}
			}catch(Exception e){
				 e.printStackTrace();
				 standardException(e);
				 Utils.showErrorMessage(activity, "An error found while uploading profile file.");
			}finally{
				if(httpClient != null){
					try{
						// Shutting down the connection manager releases the client's connections
						// after both success and failure.
						httpClient.getConnectionManager().shutdown();
					}catch(Exception e){}
				}
			}
		}
		return serverResponseCode;
	}
	
	protected void selectUploadImage() throws IOException {

		final String[] items = { "From Camera", "From SD Card" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				AppObject.getActivity(), android.R.layout.select_dialog_item, items);
		AlertDialog.Builder builder = new AlertDialog.Builder(AppObject.getActivity());
		builder.setTitle("Select Image");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			// Item 0 is the camera and any other index is the file picker, matching the order of
			// items.
			public void onClick(DialogInterface dialog, int item) { // pick from camera
				if (item == 0) {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					
					try {

						File f = setUpPhotoFile();
						mCurrentPhotoPath = f.getAbsolutePath();
						// The camera app writes the full-size photo to this file URI, which is why
						// the path is set before the capture starts.
						mImageCaptureUri = Uri.fromFile(f);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
						intent.putExtra("return-data", true);
						startActivityForResult(intent, PICK_FROM_CAMERA_P);
						
					} catch (IOException e) {
						e.printStackTrace();
						standardException(e);
						// A null path makes handleBigCameraPhotos skip the upload when the camera
						// returns.
						mCurrentPhotoPath = null;
					}
					
					// This is the listener's dialog parameter, not the progress-dialog field.
					dialog.cancel();
				} else { // pick from file

					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);

					startActivityForResult(Intent.createChooser(intent,
							"Complete action using"), PICK_FROM_FILE_P);
				}
			}
		});

		final AlertDialog dialog = builder.create();

		dialog.show();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or failed pickers are ignored, so the path and flags keep their earlier
		// values.
		if (resultCode != RESULT_OK)
			return;
		
		
		switch (requestCode) {

		//Camera activity result	
		case PICK_FROM_CAMERA_P:
			pictureFromCamera = true;
			handleBigCameraPhotos();
			break;
		//File manager result
		case PICK_FROM_FILE_P:
			mImageCaptureUri = data.getData();
			// Resolves a content URI to a file path where possible, otherwise falls back to the
			// URI's own path.
			mCurrentPhotoPath = Utils.getRealPathFromUri(AppObject.getActivity(), mImageCaptureUri);
			if(Utils.isEmptyOrNull(mCurrentPhotoPath))
				mCurrentPhotoPath = mImageCaptureUri.getPath();
			// The network upload runs off the UI thread, and dismissDialog is called once it
			// finishes.
			Thread t = new Thread(new Runnable(){
				public void run(){
					uploadProfileFile(AppObject.getActivity(), username, mCurrentPhotoPath, pictureFromCamera, profileImageView);
					dismissDialog();
				}
			});
			t.start();				
			break;
		}

	}
	
	/**
	 * Also registers the photo with the media scanner before uploading. The path is then cleared
	 * so a later capture starts fresh.
	 */
	protected void handleBigCameraPhotos() {
		if (mCurrentPhotoPath != null) {
			this.galleryAddPicture();
			uploadCameraPhoto();
			mCurrentPhotoPath = null;
		}
	}
	
	private void uploadCameraPhoto(){
		// The File is built before the thread starts because handleBigCameraPhotos clears
		// mCurrentPhotoPath right after this call returns.
		final File photoFile = new File(mCurrentPhotoPath);
		// The indeterminate progress dialog stays up until the worker thread calls dismissDialog.
		dialog = ProgressDialog.show(AppObject.getActivity(), "", "Uploading File, Please Wait...", true);
		
		Thread t = new Thread(new Runnable(){
			public void run(){
		        String fileName = photoFile.getAbsolutePath();
				uploadProfileFile(AppObject.getActivity(), username, fileName, pictureFromCamera,profileImageView);
				dismissDialog();
			}
		});
		
		t.start();
	}

	protected void galleryAddPicture() {
		File f = new File(mCurrentPhotoPath);
		// Broadcasting the file URI asks the media scanner to index the new photo so it shows up
		// in gallery apps.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    Uri contentUri = Uri.fromFile(f);
	    mediaScanIntent.setData(contentUri);
	    AppObject.getActivity().sendBroadcast(mediaScanIntent);
	}
	
	protected void dismissDialog(){
		// Checks for null and for isShowing, so it can be called after the upload even when no
		// dialog was opened or it is already gone.
		if(dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
	
	public void onDestroy(){
		super.onDestroy();
		// Recycling frees the pixel memory of the last decoded profile image, and the field is
		// then nulled so it is not reused.
		if(bitmap != null && !bitmap.isRecycled()){
			bitmap.recycle();
			bitmap = null;
		}
	}

}
