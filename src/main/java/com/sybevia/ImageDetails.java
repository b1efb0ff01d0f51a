/*
 * Reads the stored image location and previews it. On Post, a background task uploads a prepared
 * copy of the image with the typed description and tags as a multipart form. The task returns
 * either the server's status or an error text. Only the status "uploaded" counts as success, which
 * returns to MainActivity and closes this screen; any other text is shown in a toast.
 */
package com.sybevia;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/*
 * Posts a new photo: the image picked in MainMenuFragments or shared into GetSharedActivity (prefs "uploadImg",
 * key "imageUrl", a plain path or a file:// URI) with a description and tags.
 */
public class ImageDetails extends SherlockActivityCustom {

	private String imagePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_details);
		imagePath = Uri.parse(getSharedPreferences("uploadImg", MODE_PRIVATE).getString("imageUrl", "")).getPath();
		((ImageView) findViewById(R.id.image)).setImageBitmap(BitmapFactory.decodeFile(imagePath));
		findViewById(R.id.post).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Description goes first and tags second, matching params[0] and params[1] in
				// doInBackground.
				new UploadTask().execute(((EditText) findViewById(R.id.description)).getText().toString(),
						((EditText) findViewById(R.id.tags)).getText().toString());
			}
		});
	}

	private class UploadTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Utils.decodeImageFile prepares the file that is sent, and a null result ends the
			// upload before any connection is opened.
			File file = Utils.decodeImageFile(ImageDetails.this, imagePath, 0);
			if (file == null) {
				return "Unable to decode image file";
			}
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpPost httpPost = new HttpPost("http://photoshare.example/APIS/android/upload.php");
				httpPost.setHeader("User-Agent", "Sybevia/1.0");
				Charset utf8 = Charset.forName("UTF-8");
				MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				multipartEntity.addPart("uploaded_file", new FileBody(file));
				// Text parts are encoded as UTF-8, and the username comes from the "userdetails"
				// preferences, empty if none is stored.
				multipartEntity.addPart("username", new StringBody(getSharedPreferences("userdetails", MODE_PRIVATE).getString("username", ""), utf8));
				multipartEntity.addPart("description", new StringBody(params[0], utf8));
				multipartEntity.addPart("tags", new StringBody(params[1], utf8));
				httpPost.setEntity(multipartEntity);
				HttpResponse response = httpClient.execute(httpPost);
				JSONObject json = new JSONObject(Utils.convertStreamToString(response.getEntity().getContent()));
				// The reply must hold a "print" array whose first object has a "status". A missing
				// key throws and lands in the catch below.
				return json.getJSONArray("print").getJSONObject(0).getString("status");
			} catch (Exception e) {
				e.printStackTrace();
				standardException(e);
				return "An error found while uploading the image.";
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onPostExecute(String status) {
			if (!"uploaded".equals(status)) {
				Toast.makeText(ImageDetails.this, status, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(ImageDetails.this, "Image upload completed", Toast.LENGTH_SHORT).show();
			// a new MainActivity loads the feed and the profile again, as after a login
			Intent main = new Intent(ImageDetails.this, MainActivity.class);
			main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(main);
			finish();
		}
	}
}
