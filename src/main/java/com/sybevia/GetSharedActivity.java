package com.sybevia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class GetSharedActivity extends MainMenu {
	/**
	 * The only request code onActivityResult handles; results for other codes are ignored.
	 */
	private static final int ACTION_REQUEST_FEATHER = 9999;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_details);
		
		// Get intent, action and MIME type
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		
		// Any other action, or a missing or non-image type, leaves the layout showing with nothing
		// forwarded.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
	        if (type.startsWith("image/")) {
	            Uri ppath = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
	            String imageUri = Utils.getRealPathFromUri(GetSharedActivity.this, ppath);
	            
	            System.out.println("the image uri is: " + imageUri);
	            postSharedImage(imageUri);
	        }
		}
	}
		
		private void postSharedImage(String imageUri) {
			
			File f = new File(imageUri);
			Uri contentUri = Uri.fromFile(f);
			
			handlefeather(contentUri.toString());
			
		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			switch (requestCode) {

			case ACTION_REQUEST_FEATHER:

					Uri mImageUri = data.getData();
				
					handlefeather(""+mImageUri);
			
			break;

			}

		}
		
		@Override
		protected void handlefeather(String mImageUri){
			
			System.out.println("Image Url sent intent is: "+mImageUri);
			
				SharedPreferences img = getSharedPreferences(
						"uploadImg",
						MODE_PRIVATE);
				SharedPreferences.Editor detailsedit = img.edit();
				detailsedit.putString("imageUrl", "" + mImageUri);
				// commit writes synchronously, so "imageUrl" is already stored when ImageDetails
				// starts.
				detailsedit.commit();
				Intent preview = new Intent(
						GetSharedActivity.this, ImageDetails.class);
				GetSharedActivity.this.startActivity(preview);
				return;
		
	}
}
