/*
 * Shows each tag of the array as one simple list row with a leading "#".
 */
package com.sybevia;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/*
 * List of trending tags, shown as "#tag", in the order given.
 */
public class PopularTagsAdapter extends ArrayAdapter<String> {

	public PopularTagsAdapter(Context context, String[] tags) {
		super(context, android.R.layout.simple_list_item_1, tags);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The stock row is a TextView already holding the tag, and its text is replaced: "sunset"
		// becomes "#sunset".
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setText("#" + getItem(position));
		return view;
	}
}
