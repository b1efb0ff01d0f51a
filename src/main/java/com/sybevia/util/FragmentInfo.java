/*
 * Groups a pager fragment with its tag and its label and drawable resource ids in public fields.
 * The shorter constructors leave the fields they omit at their defaults: tag is null and
 * draw_resource_id is 0.
 */
package com.sybevia.util;

import com.actionbarsherlock.app.SherlockFragment;

public class FragmentInfo<T extends SherlockFragment> {
	public SherlockFragment fragment;
	public String tag;
	public int label_resource_id;
	public int draw_resource_id;
	
	public FragmentInfo(SherlockFragment fragment, String tag, int label_resource_id, int draw_resource_id) {
		this.fragment = fragment;
		this.tag = tag;
		this.label_resource_id = label_resource_id;
		this.draw_resource_id = draw_resource_id;
	}

	public FragmentInfo(SherlockFragment fragment, String tag, int label_resource_id) {
		this.fragment = fragment;
		this.tag = tag;
		this.label_resource_id = label_resource_id;
	}

	public FragmentInfo(SherlockFragment fragment, int label_resource_id) {
		this.fragment = fragment;
		this.label_resource_id = label_resource_id;
	}
	
}
