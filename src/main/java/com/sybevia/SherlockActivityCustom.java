/*
 * Base activity that supplies the shared options menu, an action bar progress item, menu
 * navigation and Google Analytics helpers. Progress state lives in the static pgBar:
 * setIntermediateProgressBarCustom stores it and invalidates the menu, so onCreateOptionsMenu
 * rebuilds it, showing the progress item and hiding about and exit while busy. Follow and unfollow
 * visibility come from protected flags that subclasses set before the menu is rebuilt.
 */
package com.sybevia;

import android.content.Intent;
import android.content.SharedPreferences;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.StandardExceptionParser;
import com.google.analytics.tracking.android.Tracker;

public class SherlockActivityCustom extends SherlockFragmentActivity {
	/**
	 * Static, so a busy state set by one activity also shows in any other activity's menu when
	 * that menu is rebuilt.
	 */
	public static boolean pgBar = false;
	public Menu optionsMenu;
	private MenuItem followUser,selectedMenuItem;
	protected boolean unFollowMenuVisible;
	protected boolean followMenuVisible;

	/**
	 * If the menu hasn't been created yet or the id isn't in it, the exception is printed and the
	 * call does nothing.
	 */
	public void setMenuItemVisible(int menuItem, boolean visible)
	{
		try
		{
			this.optionsMenu.findItem(menuItem).setVisible(visible);
		}catch (Exception ex) { ex.printStackTrace();}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu, menu);
		MenuItem pgItem = menu.findItem(R.id.pgbar);
		pgItem.setVisible(pgBar);

		MenuItem threeDots = menu.findItem(R.id.action_settings);
		threeDots.setVisible(false);
		threeDots = menu.findItem(R.id.action_aboutUs);
		threeDots.setVisible(!pgBar);
		threeDots = menu.findItem(R.id.action_logout);
		threeDots.setVisible(false);
		threeDots = menu.findItem(R.id.action_exit);
		threeDots.setVisible(!pgBar);
		threeDots = menu.findItem(R.id.separater);
		threeDots.setVisible(false);
		threeDots = menu.findItem(R.id.action_upload);
		threeDots.setVisible(false);
		threeDots = menu.findItem(R.id.menu_search);
		threeDots.setVisible(false);
		followUser = menu.findItem(R.id.menu_follow_user);
		followUser.setVisible(this.followMenuVisible);
		followUser = menu.findItem(R.id.menu_unfollow_user);
		followUser.setVisible(this.unFollowMenuVisible);
		// Kept for setMenuItemVisible; stays null until the framework first builds the menu.
		this.optionsMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	public void setIntermediateProgressBarCustom(boolean pgBarEnabled) {
		pgBar = pgBarEnabled;
		// Invalidation makes the framework call onCreateOptionsMenu again, which applies the new
		// pgBar value.
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		selectedMenuItem = item;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_settings:
			// Settings and about screens are started by action name, not by class.
			Intent settings = new Intent("com.sybevia.SettingsActivity");
			startActivity(settings);
			break;
		case R.id.action_aboutUs:
			Intent aboutUs = new Intent("com.sybevia.AboutUs");
			startActivity(aboutUs);
			break;
		case R.id.action_logout:
			
			SharedPreferences shf = getSharedPreferences("userdetails", MODE_PRIVATE);
			SharedPreferences.Editor editor = shf.edit();
			// Removes every key in the file, including loggedin and userid; with loggedin gone,
			// SplashActivity routes to the login screen next time.
			editor.clear();
			editor.commit();

			Intent loginActivity = new Intent("com.sybevia.LoginActivity");
			// CLEAR_TOP removes activities above an existing login activity in the back stack.
			loginActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginActivity);
			this.finish();
			break;
		case R.id.action_exit:
			this.finish();
			break;
		}
		// The superclass handler runs after every case, including after finish.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends an exception to Google Analytics for logging.
	 * param e - the exception that has been thrown
	 */
	public void standardException(Exception e) {
		Tracker easyTracker = AppObject.getGaTracker();

		easyTracker.send(MapBuilder.createException(new StandardExceptionParser(AppObject.getActivity(), null)
				.getDescription(Thread.currentThread().getName(), e), false) // Exception
				// description.
				.build());
	}

	/**
	 * Standard Event for Google Analytics
	 */
	public void standardGAEvent(String ui_action, String event_action, String event_label, long event_value) {
		Tracker easyTracker = AppObject.getGaTracker();
		easyTracker.send(MapBuilder.createEvent(ui_action, // Event category (required)
				event_action, // Event action (required)
				event_label, // Event label
				event_value) // Event value
				.build());
	}

}
