/*
 * Shows on its own the image whose URL is stored under "images" in the "singlemenuitem"
 * preferences, decoded at the loader's default size.
 */
package com.sybevia;

import android.os.Bundle;
import android.widget.ImageView;

public class ImageOnlyActivity extends SherlockActivityCustom {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_only);
		new ImageLoader(this).DisplayImage(getSharedPreferences("singlemenuitem", MODE_PRIVATE).getString("images", ""),
				(ImageView) findViewById(R.id.image));
	}
}
