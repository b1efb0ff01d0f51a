package com.sybevia;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/*
 * Application object: holds the state shared by every screen (the running main activity,
 * the Google Analytics tracker, the user details editor) and sets up Universal Image Loader,
 * used by LikeActivity and CommentActivity.
 */
public class AppObject extends Application {

	private static final String GA_TRACKING_ID = "UA-SYBEVIA";

	private static SherlockFragmentActivity activity;
	private static boolean updatePhotoCache;
	private static Tracker gaTracker;

	/* Application context, read by Utils.getRegistrationId() */
	static Context appContext;

	/* Editor of the "userdetails" preferences */
	public static SharedPreferences.Editor edit;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		edit = getSharedPreferences("userdetails", MODE_PRIVATE).edit();
		gaTracker = new Tracker(GA_TRACKING_ID);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static SherlockFragmentActivity getActivity() {
		return activity;
	}

	public static void setActivity(SherlockFragmentActivity mainActivity) {
		activity = mainActivity;
	}

	public static void setUpdatePhotoCache(boolean update) {
		updatePhotoCache = update;
	}

	public static Tracker getGaTracker() {
		return gaTracker;
	}
}
