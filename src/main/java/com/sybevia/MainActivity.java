/*
 * Hosts the main screen as four swipeable pages (feed, a user page titled with the signed-in name,
 * notifications, and explore) in a ViewPager, each with an action bar tab that uses scaled bitmap
 * icons. onCreate builds the fragments, registers them with the pager adapter in order and adds
 * one tab per fragment. A page-change listener keeps the selected tab, its dark icon and the
 * custom title in step with the pager. The pager and adapter sit in static fields, so the static
 * loadFragments can replace the first page from any thread. onResume jumps to the notifications
 * page when a preference flag asks for it, options menus are delegated to the fragment on the
 * current page, and onStart and onStop mark the analytics session.
 */
package com.sybevia;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.Tracker;
import com.sybevia.fragments.FeedFragment;
import com.sybevia.fragments.NotificationFragment;
import com.sybevia.fragments.SnapFragment;
import com.sybevia.util.FragmentInfo;
import com.sybevia.util.MyTabListener;
import com.sybevia.util.ScreenSlidePagerAdapter;

import java.util.ArrayList;

/**
 * This is the main activity of the app where all the main screens/fragments are
 * loaded.
 */
public class MainActivity extends SherlockFragmentActivity {

	private String TAG = "mbp";
	FeedFragment feedFragment;
	SnapFragment snapFragment;
	NotificationFragment notifFragment;
	PopularFragment popularFragment;
	/**
	 * Static, so they are shared by every instance and replaced each time onCreate runs.
	 */
	public static ScreenSlidePagerAdapter mPagerAdapter;
	public static ViewPager mViewPager;
	Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// On API 10 and below, the dark action bar theme is set before super.onCreate so it
		// applies before any view is created.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			setTheme(R.style.Sherlock___Theme_DarkActionBar);

		super.onCreate(savedInstanceState);

		tracker = AppObject.getGaTracker();

		setContentView(R.layout.main);
		setTitle("");

		feedFragment = new FeedFragment();
		snapFragment = new SnapFragment();
		notifFragment = new NotificationFragment();
		popularFragment = new PopularFragment();

		// The order of the add calls fixes each page's index and each tab's index (0 to 3), and
		// the switch in onPageSelected and the jump to page 2 in onResume depend on it. All four
		// entries share one string id, and tabs are given empty text below, so only their icons
		// show.
		ArrayList<FragmentInfo> items = new ArrayList<FragmentInfo>() {
			{
				add(new FragmentInfo(feedFragment, "tab_feed",
						R.string.str_tab_feed, R.drawable.ic_home_white_48dp));
				add(new FragmentInfo(snapFragment, "tab_snap",
						R.string.str_tab_feed,
						R.drawable.ic_person_white_48dp));
				add(new FragmentInfo(notifFragment, "tab_notif",
						R.string.str_tab_feed,
						R.drawable.ic_notifications_white_48dp));

				add(new FragmentInfo(popularFragment, "tab_popular",
						R.string.str_tab_feed,
						R.drawable.ic_explore_white_48dp));
			}
		};
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);

		mViewPager.setAdapter(mPagerAdapter);

		// With four pages, a limit of 4 keeps every page alive while off screen, so switching
		// pages does not rebuild them.
		mViewPager.setOffscreenPageLimit(4);

		mViewPager.setOnTouchListener(null);

		final ActionBar ab = getSupportActionBar();

		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Only the custom view is shown, so the standard title and home icon are hidden.
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		ab.setHomeButtonEnabled(false);
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setIcon(null);

		// set the custom action bar view
		LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.actionbar_title, null);
		final TextView title_text_view = (TextView) view
				.findViewById(R.id.textView1);
		title_text_view.setText("SybeVia");
		ab.setCustomView(view);

		// get shared prefs
		SharedPreferences sharedPreferences = getSharedPreferences(
				"userdetails", Context.MODE_PRIVATE);

		// Falls back to "no user" when no login has been saved, which capitalize turns into "No
		// user".
		final String userName = sharedPreferences.getString("username", "no user");

		mViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrollStateChanged(int state) {
					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int position) {
						// Syncs the tab with the swiped page, resets all four icons to white, and
						// then gives only the selected tab its black icon.
						ab.setSelectedNavigationItem(position);

						ab.getTabAt(0).setIcon(
								imageToIcon(R.drawable.ic_home_white_48dp));
						ab.getTabAt(1).setIcon(
								imageToIcon(R.drawable.ic_person_white_48dp));
						ab.getTabAt(2)
								.setIcon(
										imageToIcon(R.drawable.ic_notifications_white_48dp));
						ab.getTabAt(3)
								.setIcon(
										imageToIcon(R.drawable.ic_explore_white_48dp));


						switch (position) {
						case 0:
							ab.getSelectedTab().setIcon(
									imageToIcon(R.drawable.ic_home_black_48dp));
							title_text_view.setText("SybeVia");							
							break;
						case 1:
							ab.getSelectedTab().setIcon(
									imageToIcon(R.drawable.ic_person_black_48dp));
							title_text_view.setText(capitalize(userName));
							break;
						case 2:
							ab.getSelectedTab()
									.setIcon(
											imageToIcon(R.drawable.ic_notifications_black_48dp));
							title_text_view.setText("Notifications");
							break;
						case 3:
							ab.getSelectedTab()
									.setIcon(
											imageToIcon(R.drawable.ic_explore_black_48dp));
							title_text_view.setText("Explore");
							break;
						}

						Log.v(TAG, "Posi " + position);

					}
				});

		// Each fragment gets its tag argument before it is attached and is added to the adapter
		// and as a tab in the same pass, so tab i always matches page i.
		for (FragmentInfo object : items) {
			Log.w(TAG, "adding tab: " + object.tag);

			Bundle b = new Bundle();
			b.putString("tag", object.tag);
			object.fragment.setArguments(b);

			object.fragment.setRetainInstance(true);
			mPagerAdapter.addFragment(object.fragment);

			ab.addTab(ab.newTab()
					.setText("")
					.setIcon(imageToIcon(object.draw_resource_id))
					.setTabListener(
							new MyTabListener<SherlockFragment>(this,
									object.tag, (Class) object.fragment.getClass(),
									mViewPager)));
		}

		Handler refresh = new Handler(Looper.getMainLooper());
		refresh.postDelayed(new Runnable() {
			public void run() {
			}
		}, 200);

		// The first tab is given its black icon here, because the page-change listener only runs
		// when the page changes.
		ab.getTabAt(0).setIcon(imageToIcon(R.drawable.ic_home_black_48dp));

		AppObject.setActivity(MainActivity.this);
		AppObject.setUpdatePhotoCache(false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences sharedPreferences;

		sharedPreferences = getSharedPreferences("app_config",
				Context.MODE_PRIVATE);

		// The flag lives in the "app_config" preferences; after a 500 ms delay the pager moves to
		// page 2 and clears the flag, so later resumes stay on the current page.
		boolean gotoNotif = sharedPreferences
				.getBoolean("go_to_notif", false);

		// switch to the notifications tab if requested
		if (gotoNotif) {

			mViewPager.postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.i("mbp", "go to notif");
					mViewPager.setCurrentItem(2);
					getSharedPreferences("app_config", Context.MODE_PRIVATE)
							.edit().putBoolean("go_to_notif", false).commit();

				}
			}, 500);

		} else {
			Log.i("mbp", "no go to notif");
		}
	}

	/**
	 * Requires at least one character, because charAt(0) throws on an empty string; for example
	 * "alice" becomes "Alice".
	 */
	public static String capitalize(String line) {
		return Character.toUpperCase(line.charAt(0)) + line.substring(1);
	}


	/**
	 * Posts to the main looper so it can be called from any thread. It creates a new instance of
	 * page 0's fragment class by name, gives it the tag "tab_feedfragment", and swaps it into the
	 * adapter at index 0.
	 */
	public static void loadFragments() {

		Handler refresh = new Handler(Looper.getMainLooper());
		refresh.post(new Runnable() {
			public void run() {
				SherlockFragment currentFragment = mPagerAdapter
						.getItem(0);

				Bundle b = new Bundle();
				b.putString("tag", "tab_feedfragment");
				currentFragment.setRetainInstance(true);

				SherlockFragment newFragment = (SherlockFragment) SherlockFragment
						.instantiate(currentFragment.getActivity(),
								currentFragment.getClass().getName());

				newFragment.setRetainInstance(true);
				newFragment.setArguments(b);

				mPagerAdapter.replaceFragment(0, newFragment);

			}
		});

	}

	// reloads the feed fragment within the container activity
	public void reloadFeedFragment() {
		if (feedFragment != null) {
			feedFragment.reloadFragment();
		}
	}
	
	// reloads the snap fragment within the container activity
		public void reloadSnapFragment() {
			if (snapFragment != null) {
				snapFragment.reloadFragment();
			}
		}
	
		// reloads the notification fragment within the container activity
		public void reloadNotifFragment() {
			if (notifFragment != null) {
				notifFragment.reloadFragment();
			}
		}
		
		// reloads the popular fragment within the container activity
		public void reloadPopularFragment() {
			if (popularFragment != null) {
				popularFragment.reloadFragment();
			}
		}

	/**
	 * Forwards the item to the fragment on the current page and always reports it as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SherlockFragment fragment = mPagerAdapter
				.getItem(mViewPager.getCurrentItem());
		fragment.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * The current page's fragment builds the menu; the settings and about items are then hidden if
	 * that fragment added them.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SherlockFragment fragment = mPagerAdapter
				.getItem(mViewPager.getCurrentItem());
		MenuInflater inflater = getSupportMenuInflater();
		fragment.onCreateOptionsMenu(menu, inflater);

		if (menu.findItem(R.id.action_settings) != null)
			menu.findItem(R.id.action_settings).setVisible(false);
		if (menu.findItem(R.id.action_aboutUs) != null)
			menu.findItem(R.id.action_aboutUs).setVisible(false);
		return true;
	}

	/**
	 * Converts the given drawable resource id to a drawable scaled to 26dp.
	 */
	public Drawable imageToIcon(int drawable_res) {

		// The icon's side is 26 dp converted to pixels; for example a density of 2.0 gives 52×52
		// pixels and 1.5 gives 39×39.
		float scale = getResources().getDisplayMetrics().density;

		Bitmap bm = BitmapFactory.decodeResource(getResources(),
				drawable_res, null);
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, (int) (26 * scale),
				(int) (26 * scale), true);

		Drawable drawable = new BitmapDrawable(getResources(), scaledBitmap);

		return drawable;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Sets the analytics session-control field to "end" here and to "start" in onStart, so the
		// tracker's next hit closes or opens a session.
		tracker.set("&sc", "end");
	}

	@Override
	protected void onStart() {
		super.onStart();
		tracker.set("&sc", "start");
	}

}
