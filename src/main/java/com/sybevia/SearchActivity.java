package com.sybevia;

import android.os.Bundle;

/**
 * Search for people (by name) and for tags, one tab each
 */
public class SearchActivity extends FragmentTabsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addTab("People", new NameSearchFragment());
		addTab("Tags", new TagSearchFragment());

		// a tag to search for opens the tags tab
		if (getIntent().hasExtra("keyword")) {
			getSupportActionBar().setSelectedNavigationItem(1);
		}
	}
}
