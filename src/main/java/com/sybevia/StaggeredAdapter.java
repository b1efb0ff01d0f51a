/*
 * Binds an array of image URLs to grid cells: each cell is inflated from staggered_item only when
 * no recycled view is passed in, and its ImageView is filled by this adapter's own ImageLoader.
 */
package com.sybevia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

/*
 * Adapter of the photo grids: one image per url.
 */
public class StaggeredAdapter extends ArrayAdapter<String> {

	private ImageLoader imageLoader;

	public StaggeredAdapter(Context context, int textViewResourceId, String[] urls) {
		super(context, textViewResourceId, urls);
		imageLoader = new ImageLoader(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell keeps its layout; only the image view is pointed at the new position's
		// URL.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.staggered_item, parent, false);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
		imageLoader.DisplayImage(getItem(position), imageView);
		return convertView;
	}
}
