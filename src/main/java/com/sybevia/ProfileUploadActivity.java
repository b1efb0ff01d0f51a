/*
 * Lets the user pick a new profile picture from the camera or from stored images, uploads it to
 * the server as a multipart POST, and then shows the re-downloaded, downscaled copy.
 * selectUploadImage launches the camera or a chooser, and onActivityResult receives the result
 * under one of two request codes. A camera shot goes through handleBigCameraPhotos and
 * uploadCameraPhoto; a picked file is resolved to a path and uploaded directly. Both run
 * uploadProfileFile on a worker thread, and on an "updated" reply it reloads the image through
 * loadProfileImage. Shared fields such as mCurrentPhotoPath, mImageCaptureUri and
 * pictureFromCamera carry state between the dialog, the result callback and the upload thread.
 */
package com.sybevia;

import android.app.Activity;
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

public class ProfileUploadActivity extends MainMenuFragments {

	protected String username;
	protected ImageView profileImageView;
	protected Bitmap bitmap;
	/**
	 * Key of the JSON array in the upload reply; the first element of that array holds the status
	 * and profile image fields.
	 */
	protected final String TAG_ITEMS = "print";
	/**
	 * Must be assigned before getAlbumDir runs with external storage mounted, because that method
	 * dereferences it without a null check.
	 */
	protected AlbumStorageDirFactory mAlbumStorageDirFactory = null;
	private static final String JPEG_FILE_PREFIX = "IMG_";
	private static final String JPEG_FILE_SUFFIX = ".jpg";
	protected String mCurrentPhotoPath;
	/**
	 * Request codes that onActivityResult switches on to tell a camera capture from a picked file.
	 */
	private static final int PICK_FROM_CAMERA_P = 3;
	private static final int PICK_FROM_FILE_P = 4;
	/**
	 * Set only in the camera branch of onActivityResult; uploadProfileFile reads it to decide
	 * whether to correct the rotation.
	 */
	protected boolean pictureFromCamera;
	protected Uri mImageCaptureUri;
	protected ProgressDialog dialog = null;
	/**
	 * Becomes true only after the server answers with status "updated".
	 */
	protected boolean isProfileImageChanged = false;

	/**
	 * Creates the empty target file for a camera shot and remembers its absolute path for the
	 * later upload.
	 */
	protected File setUpPhotoFile() throws IOException {

		File f = createImageFile();
		mCurrentPhotoPath = f.getAbsolutePath();

		return f;
	}

	protected File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.UK).format(new Date());
		// The stamp is 15 characters in the fixed UK format, so the prefix reads IMG_, the stamp,
		// then an underscore; createTempFile adds a unique number and the .jpg suffix.
		String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
		// When getAlbumDir returns null, createTempFile falls back to the system temporary
		// directory.
		File image = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, getAlbumDir());
		return image;
	}

	protected String getAlbumName() {
		return "SybeVia";
	}

	/**
	 * Returns null when storage is not mounted or the directory cannot be created, and the caller
	 * then uses the default temp location.
	 */
	protected File getAlbumDir() {
		File storageDir = null;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getAlbumName());

			if (storageDir != null) {
				// mkdirs returns false when the directory already exists, so the exists check
				// separates that case from a real failure.
				if (!storageDir.mkdirs()) {
					if (!storageDir.exists()) {
						Log.d("SybeVia", "failed to create directory");
						return null;
					}
				}
			}

		} else {
			Log.v(getString(R.string.app_name), "External storage is not mounted READ/WRITE.");
		}

		return storageDir;
	}

	/**
	 * Two-pass decode: the first pass reads only the image size, and the second decodes a
	 * subsampled bitmap sized for a 120 by 120 target. The result is stored in the shared bitmap
	 * field and posted to the view on the UI thread.
	 */
	protected void loadProfileImage(final SherlockFragmentActivity activity, String imgUrl, final ImageView profileImageView) throws Exception {

		InputStream is = null;

		if (imgUrl != null) {

			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			try {
				// First pass only reads the image bounds
				bmOptions.inJustDecodeBounds = true;
				is = new java.net.URL(imgUrl).openConnection().getInputStream();

				// With inJustDecodeBounds set this returns null, so bitmap is briefly null; only
				// the option's outWidth and outHeight are filled.
				bitmap = BitmapFactory.decodeStream(is, null, bmOptions);
				is.close();

				final int photoW = 120;
				final int photoH = 120;

				// Set bitmap options to scale the image decode target
				bmOptions.inJustDecodeBounds = false;
				// The bounds read in the first pass let the helper pick a sample size so the
				// full-size image is never held in memory.
				bmOptions.inSampleSize = Utils.calculateInSampleSize(bmOptions, photoW, photoH);

				is = new java.net.URL(imgUrl).openConnection().getInputStream();
				// A fresh connection is needed because the first stream was consumed by the bounds
				// pass and closed.
				bitmap = BitmapFactory.decodeStream(is, null, bmOptions);
				is.close();
				
				// Callers run this off the UI thread, and view updates must be posted to the UI
				// thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						profileImageView.setImageBitmap(bitmap);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				standardException(e);
				// Rethrown so that the caller in uploadProfileFile shows its own reload error
				// message.
				throw e;
			} finally {
				try {
					// is is still null if opening the URL failed, and any error from this close is
					// swallowed.
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns the HTTP status code, or 0 when the image could not be decoded or no response
	 * arrived. Camera photos are rotated according to their orientation before the upload.
	 */
	protected int uploadProfileFile(final SherlockFragmentActivity activity, String username, String sourceFileUri, boolean pictureFromCamera, final ImageView profileImageView) {

		String upLoadServerUri = "http://app.example/APIS/android/upload_profile.php";

		int rotationDegrees = 0;
		if (pictureFromCamera) {
			// Only camera files are checked for orientation; picked files keep a rotation of 0.
			rotationDegrees = Utils.getImageOrientationDegrees(sourceFileUri);
		}

		// The upload sends this decoded copy, not the original file at sourceFileUri.
		File sourceFile = Utils.decodeImageFile(activity, sourceFileUri, rotationDegrees);

		if (sourceFile == null) {
			Utils.showErrorMessage(activity, "Unable to decode Profile file");
			return 0;
		}

		int serverResponseCode = 0;

		HttpClient httpClient = null;
		try {
			httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(upLoadServerUri);
			httppost.setHeader("User-Agent", "Sybevia/1.0");

			// The server expects the image under the part name "uploaded_file" and the account
			// under "username".
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

			final FileBody uploadFilePart = new FileBody(sourceFile);
			reqEntity.addPart("uploaded_file", uploadFilePart);

			StringBody usernameBody = new StringBody(username);
			reqEntity.addPart("username",usernameBody);
			httppost.setEntity(reqEntity);
			HttpResponse response = httpClient.execute(httppost);

			serverResponseCode = response.getStatusLine().getStatusCode();
			if (serverResponseCode != HttpStatus.SC_OK) {
				Utils.showErrorMessage(activity, "An error found while uploading profile image (" + response.getStatusLine().toString() + ")");
			} else {
				String jsonString = Utils.convertStreamToString(response.getEntity().getContent());
				JSONObject json = new JSONObject(jsonString);
				// Expected reply shape: an object whose "print" array has a first element with
				// "status" and, on success, "profile_image".
				JSONArray Items = json.getJSONArray(TAG_ITEMS);
				final JSONObject jsonResponse = Items.getJSONObject(0);
				String status = jsonResponse.getString("status");
				// Any other status string is shown to the user verbatim as the error text.
				if ("updated".equals(status)) {
					isProfileImageChanged = true;
					Utils.showMessage(activity, "Profile image upload completed!!!");
					// refresh feed if user change their profile picture.
					AppObject.setUpdatePhotoCache(false);
					((MainActivity) AppObject.getActivity()).reloadFeedFragment();
                    ((MainActivity) AppObject.getActivity()).reloadNotifFragment();

					// runs in the current thread
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {

								// The cached copy for this URL is cleared first so the reload
								// fetches the new picture instead of the stale one.
								FileCache.clear(jsonResponse.getString("profile_image"));

								loadProfileImage(activity, jsonResponse.getString("profile_image"), profileImageView);

							} catch (Exception e) {
								Utils.showErrorMessage(activity, "Unable to reload user profile image");
								standardException(e);
							}
						}
					}).run();

				} else {
					Utils.showErrorMessage(activity, status);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			standardException(e);
			Utils.showErrorMessage(activity, "An error found while uploading profile file.");
		} finally {
			try {
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
			}
		}

		// An exception thrown after the response arrived still leaves its status code here, so a
		// 200 does not by itself mean the profile was updated.
		return serverResponseCode;
	}

	/**
	 * Item 0 starts the camera writing into a newly created file; any other item opens a chooser
	 * for images.
	 */
	protected void selectUploadImage() throws IOException {
		String[] items = new String[] { "From Camera", "From SD Card" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(AppObject.getActivity(), android.R.layout.select_dialog_item, items);
		AlertDialog.Builder builder = new AlertDialog.Builder(AppObject.getActivity());

		builder.setTitle("Select Image");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					try {
						File f = setUpPhotoFile();
						mCurrentPhotoPath = f.getAbsolutePath();
						mImageCaptureUri = Uri.fromFile(f);
						// EXTRA_OUTPUT makes the camera write the full-size photo to this file,
						// which handleBigCameraPhotos later reads by path.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
						intent.putExtra("return-data", true);
						startActivityForResult(intent, PICK_FROM_CAMERA_P);
					} catch (IOException e) {
						e.printStackTrace();
						standardException(e);
						// Clearing the path makes handleBigCameraPhotos skip the upload if the
						// camera returns anyway.
						mCurrentPhotoPath = null;
					}
					dialog.cancel();
				} else {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE_P);
				}
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed picks are ignored, and the stored path is left as it was.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case PICK_FROM_CAMERA_P:
				pictureFromCamera = true;
				handleBigCameraPhotos();
				break;
			case PICK_FROM_FILE_P:
				mImageCaptureUri = data.getData();
				// The content URI is mapped to a file path; when that gives nothing, the raw URI
				// path is used instead.
				mCurrentPhotoPath = Utils.getRealPathFromUri(AppObject.getActivity(), mImageCaptureUri);
				if (Utils.isEmptyOrNull(mCurrentPhotoPath)) {
					mCurrentPhotoPath = mImageCaptureUri.getPath();
				}

				// The progress indicator is switched on here and turned off by dismissDialog when
				// the upload thread ends.
				setIntermediateProgressBarCustom(true);
				new Thread(new Runnable() {
					@Override
					public void run() {
						uploadProfileFile(AppObject.getActivity(), username, mCurrentPhotoPath, pictureFromCamera, profileImageView);
						dismissDialog();
					}
				}).start();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Does nothing when no camera path is pending. Otherwise it registers the photo with the media
	 * scanner, starts the upload and clears the path.
	 */
	protected void handleBigCameraPhotos() {

		if (mCurrentPhotoPath != null) {
			galleryAddPicture();
			uploadCameraPhoto();

			// Safe to clear at once, because uploadCameraPhoto already captured the path in a File
			// before starting its thread.
			mCurrentPhotoPath = null;
		}

	}

	private void uploadCameraPhoto() {

		// Capturing the path now keeps the worker independent of later changes to
		// mCurrentPhotoPath.
		final File photoFile = new File(mCurrentPhotoPath);

		// Indeterminate progress dialog shown on the calling thread; the worker thread closes it
		// through dismissDialog.
		dialog = ProgressDialog.show(AppObject.getActivity(), "", "Uploading File, Please Wait...", true);

		new Thread(new Runnable() {
			public void run() {

				String photoPath = photoFile.getAbsolutePath();

				uploadProfileFile(AppObject.getActivity(), username, photoPath, pictureFromCamera, profileImageView);

				dismissDialog();

			}
		}).start();

	}

	/**
	 * Broadcasts a media scan request so the new photo appears in the device gallery.
	 */
	protected void galleryAddPicture() {
		File f = new File(mCurrentPhotoPath);
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		AppObject.getActivity().sendBroadcast(mediaScanIntent);
	}

	/**
	 * Turns off both kinds of progress indicator, because the file-pick path uses the custom
	 * progress bar and the camera path uses the ProgressDialog.
	 */
	protected void dismissDialog() {
		setIntermediateProgressBarCustom(false);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the native pixel memory of the last decoded profile image.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
	}

}
