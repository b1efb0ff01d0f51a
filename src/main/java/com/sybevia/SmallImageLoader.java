package com.sybevia;

import android.content.Context;
import android.widget.ImageView;
import android.widget.ProgressBar;

/*
 * ImageLoader that decodes each image at the size the caller asks for, and can hide a
 * progress bar once the image is shown.
 */
public class SmallImageLoader extends ImageLoader {

	public SmallImageLoader(Context context) {
		super(context);
	}

	public void DisplayImage(String url, ImageView imageView, int requiredSize) {
		display(url, imageView, requiredSize, null);
	}

	public void DisplayImage(String url, ImageView imageView, int requiredSize, ProgressBar progressBar) {
		display(url, imageView, requiredSize, progressBar);
	}
}
