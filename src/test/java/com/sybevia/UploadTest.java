/*
 * Drives the app's image upload end to end on the Robolectric phone. Each test signs a user in and
 * gets a JPEG to the ImageDetails screen by the camera, the gallery or a share from another app.
 * describeAndPost then fills in the description and tags and presses post, and the test checks the
 * toast, the feed and what newest.php returns. The camera and gallery apps never run: photo()
 * writes the picture and the test hands back their result itself.
 */
package com.sybevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sybevia.server.BackendServer;

public class UploadTest extends AppTest {

	@Test
	public void photoFromCameraOrSdCardIsPostedFromMainMenu() throws Exception {
		MainActivity main = startSignedIn("alice");
		// Must be registered before the camera item is picked, so that the media provider queried
		// for the camera's output file exists.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		IntentForResult camera = pick(main, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera app is not run, so the test writes a 400 x 200 JPEG at the path the app named
		// in EXTRA_OUTPUT.
		File shot = photo(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 400, 200);
		ExifInterface exif = new ExifInterface(shot.getPath());
		// A 90 degree orientation tag means the upload has to turn the picture, which the size
		// check below proves.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		// The data is null, as from a camera given EXTRA_OUTPUT, so the app has to read back the
		// file it named itself.
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		describeAndPost("Morning run with @bob", "run park");
		// main is taken again from the screen now in front, so the gallery pick below goes to the
		// activity that is showing.
		main = waitForScreen(MainActivity.class);
		assertEquals("Image upload completed", lastToast());
		waitForText("Morning run with @bob");
		waitForText("1 Posts");
		// scaled to 960 px and turned upright
		Bitmap posted = BitmapFactory.decodeStream(new URL(new JSONObject(post("newest.php")).getJSONArray("print")
				.getJSONObject(0).getString("saved_location")).openStream());
		// Traced: 400 x 200 turned a quarter is 200 x 400, and scaling the long side to 960 gives
		// 480 x 960.
		assertEquals(480, posted.getWidth());
		assertEquals(960, posted.getHeight());

		IntentForResult gallery = pick(main, 1);
		File picked = photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg"), 300, 200);
		// Unlike the camera result, the gallery result carries the picked file as the intent's
		// data Uri.
		shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		describeAndPost("Lunch", "food");
		waitForScreen(MainActivity.class);
		waitForText("Lunch");
		// The count going from 1 to 2 shows that the second upload added a post and did not
		// replace the first.
		waitForText("2 Posts");
	}

	@Test
	public void imageSharedByAnotherAppIsPosted() throws Exception {
		startSignedIn("bob");
		// phone.start resolves the ACTION_SEND intent through the manifest, so the app's own share
		// handler opens as it would for another app.
		phone.start(share(photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.jpg"), 320, 240)));
		describeAndPost("Shared sunset", "sunset beach");
		waitForScreen(MainActivity.class);
		assertEquals("Image upload completed", lastToast());
		waitForText("Shared sunset");
		// Tags typed with spaces, "sunset beach", are expected to show as "#sunset#beach".
		waitForText("#sunset#beach");
		waitForText("1 Posts");
	}

	@Test
	public void missingFileOrRefusingServerShowsFailureAndPostsNothing() throws Exception {
		startSignedIn("carol");
		File gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg");
		// The file is never written, so decoding fails before anything is sent.
		phone.start(share(gone));
		describeAndPost("Lost", "");
		waitForToast("Unable to decode image file");
		assertTrue(phone.top() instanceof ImageDetails);
		assertFalse(post("newest.php").contains("imageId"));

		// The file is written only now, so the second press gets past decoding and reaches the
		// server.
		photo(gone, 100, 100);
		// After this reset the server answers "Unknown user" for the signed-in user, as the test
		// expects below.
		BackendServer.start().reset();
		// Pressing post again on the same ImageDetails screen checks that a failed upload leaves
		// the screen usable for a retry.
		phone.top().findViewById(R.id.post).performClick();
		waitForToast("Unknown user");
		assertTrue(phone.top() instanceof ImageDetails);
		assertFalse(post("newest.php").contains("imageId"));
	}

	/* The main menu's upload item, then "From Camera" (0) or "From SD Card" (1); returns the request to the camera or gallery app. */
	private IntentForResult pick(MainActivity main, int item) {
		// This relies on MainMenuFragments.optionsMenu already holding the menu built for the main
		// screen.
		main.onOptionsItemSelected(MainMenuFragments.optionsMenu.findItem(R.id.action_upload));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// The request code travels with this IntentForResult, and receiveResult uses it to route
		// the answer back to the activity that asked.
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/**
	 * Each argument is typed into its field as given, and an empty tags string leaves that field
	 * empty.
	 */
	private void describeAndPost(String description, String tags) {
		ImageDetails details = waitForScreen(ImageDetails.class);
		((EditText) details.findViewById(R.id.description)).setText(description);
		((EditText) details.findViewById(R.id.tags)).setText(tags);
		details.findViewById(R.id.post).performClick();
	}

	private static Intent share(File image) {
		return new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
	}

	/* The phone's media scanner, which Android asks to scan a camera's file:// EXTRA_OUTPUT: it answers with the file's Uri. */
	public static class MediaScanner extends ContentProvider {
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Writes a solid blue JPEG of the given size at quality 90, replacing any file already at that
	 * path. It returns the same File so that calls can be nested.
	 */
	private static File photo(File file, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}
}
