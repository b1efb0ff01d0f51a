package com.sybevia;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;

/**
 * Search for people (by name) and for tags, one tab each
 */
public class SearchActivity extends SherlockActivityCustom {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// each tab holds its fragment as tag and shows it in the content area
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				ft.replace(android.R.id.content, (Fragment) tab.getTag());
			}

			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};
		ab.addTab(ab.newTab().setText("People").setTag(new NameSearchFragment()).setTabListener(tabListener));
		ab.addTab(ab.newTab().setText("Tags").setTag(new TagSearchFragment()).setTabListener(tabListener));

		// a tag to search for opens the tags tab
		if (getIntent().hasExtra("keyword")) {
			ab.setSelectedNavigationItem(1);
		}
	}
}
