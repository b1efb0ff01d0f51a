/*
 * Subclasses call addTab after super.onCreate, since tab navigation mode is set there. Each tab
 * carries its fragment as its tag, and selecting a tab swaps that fragment into the activity's
 * content view.
 */
package com.sybevia;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;

/**
 * A screen of fragments, one action-bar tab each, the selected one shown in the content area
 */
public class FragmentTabsActivity extends SherlockActivityCustom implements ActionBar.TabListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}

	protected void addTab(String title, Fragment fragment) {
		ActionBar ab = getSupportActionBar();
		ab.addTab(ab.newTab().setText(title).setTag(fragment).setTabListener(this));
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The same fragment instance comes back each time its tab is selected again after another
		// one.
		ft.replace(android.R.id.content, (Fragment) tab.getTag());
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
