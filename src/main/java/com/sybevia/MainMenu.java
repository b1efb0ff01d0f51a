/*
 * Gives subclasses two ways to move between screens. onCreate adds four action-bar tabs that each
 * start an activity, and navList switches the bar to a drop-down list of eight screens. Each tab
 * and list position maps to a class by index in TAB_SCREENS and NAVI_SCREENS, so those arrays must
 * stay in the same order as the tab titles and the Navi rows. handlefeather hands a picked image
 * to ImageDetails through preferences.
 */
package com.sybevia;

import Weather.Navi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

/*
 * Base of the screens that stand beside the main tabs: the same four action-bar tabs as MainActivity
 * (feed, profile, notifications, explore), each opening its screen once loaded, or a list navigation
 * of these screens (navList).
 */
public class MainMenu extends SherlockActivityCustom implements ActionBar.TabListener {

	/** HTTP Connection Variables */
	protected HttpClient httpClient;
	protected HttpPost httpPost;
	protected ArrayList<NameValuePair> nameValuePairs;
	protected HttpResponse response;
	protected HttpEntity httpEntity;

	/**
	 * Stays false until all four tabs are added, so selections reported while onCreate builds the
	 * tabs start no screen.
	 */
	protected boolean loaded = false;

	private static final Class<?>[] TAB_SCREENS = { FeedActivity.class, SnapsActivity.class,
			NotificationsActivity.class, PopularActivity.class };
	private static final Class<?>[] NAVI_SCREENS = { FeedActivity.class, NotificationsActivity.class,
			PopularActivity.class, NewestActivity.class, DiscussedActivity.class, FavouritesActivity.class,
			PopularTagsActivity.class, PasswordActivity.class };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getSupportActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		String[] titles = { "Feed", "Profile", "Notifications", "Explore" };
		for (String title : titles) {
			ab.addTab(ab.newTab().setText(title).setTabListener(this));
		}
		loaded = true;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (loaded) {
			// The position indexes TAB_SCREENS: the "Profile" tab at 1 opens SnapsActivity, and
			// "Explore" at 3 opens PopularActivity.
			startActivity(new Intent(this, TAB_SCREENS[tab.getPosition()]));
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/*
	 * Replaces the tabs with a list of the MainMenu screens; picking another one opens it.
	 */
	protected void navList() {
		// Rows must stay in NAVI_SCREENS order, and both hold eight entries, so "Trending tags" at
		// 6 opens PopularTagsActivity.
		ArrayList<Navi> navis = new ArrayList<Navi>();
		navis.add(new Navi(R.drawable.ic_home_black_48dp, "Feed"));
		navis.add(new Navi(R.drawable.ic_notifications_black_48dp, "Notifications"));
		navis.add(new Navi(R.drawable.ic_explore_black_48dp, "Popular"));
		navis.add(new Navi(R.drawable.ic_explore_black_48dp, "Newest"));
		navis.add(new Navi(R.drawable.ic_action_ic_comment_black_48dp, "Discussed"));
		navis.add(new Navi(R.drawable.ic_favorite_black_24dp, "Favourites"));
		navis.add(new Navi(R.drawable.ic_explore_black_48dp, "Trending tags"));
		navis.add(new Navi(R.drawable.ic_person_black_48dp, "Password"));
		ActionBar ab = getSupportActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		ab.setListNavigationCallbacks(new NaviAdapter(navis, this), new ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				// Picking the entry for the screen already shown starts nothing.
				if (NAVI_SCREENS[itemPosition] != MainMenu.this.getClass()) {
					startActivity(new Intent(MainMenu.this, NAVI_SCREENS[itemPosition]));
				}
				return true;
			}
		});
		// Marks the current screen in the list by its class; for example, NewestActivity gets
		// index 3.
		ab.setSelectedNavigationItem(Arrays.asList(NAVI_SCREENS).indexOf(getClass()));
	}

	protected void handlefeather(String imageUri) {
		SharedPreferences.Editor detailsEdit = getSharedPreferences("uploadImg", MODE_PRIVATE).edit();
		detailsEdit.putString("imageUrl", imageUri);
		// commit writes synchronously, so ImageDetails reads the new "imageUrl" when it starts.
		detailsEdit.commit();
		startActivity(new Intent(this, ImageDetails.class));
	}

	/**
	 * Both click handlers only print to standard output.
	 */
	public void onNameClick(View view) {
		System.out.println("onNameClick()");
	}

	public void onTextClick(View view) {
		System.out.println("onTextClick()");
	}
}
