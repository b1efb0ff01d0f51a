package com.sybevia.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.sybevia.MainActivity;

@SuppressLint("NewApi")
public class MyTabListener<T extends SherlockFragment> implements ActionBar.TabListener{
	private Activity mActivity;
    private final String mTag;
    private final Class<T> mClass;
    
    /**
     * Counts reselections since the tab was last unselected. For example: select, reselect (count
     * 0, no reload), reselect (count 1, reload).
     */
    protected int reselectedCount = 0;
    
    private final ViewPager mViewPager;
    
    private static final String TAG = "TabListener";
    
    boolean LOGGER = false;

    /** Constructor used each time a new tab is created.
      * @param activity  The host Activity, used to reload its fragments
      * @param tag  The identifier tag of the tab
      * @param clz  The fragment's Class
      * @param pager The viewpager.
      */
    public MyTabListener(Activity activity, String tag, Class<T> clz
    		, ViewPager pager) {
        mViewPager = pager;
    	mTag = tag;
        mClass = clz;
        mActivity = activity;
    }

    public MyTabListener(Activity activity, String tag, Class<T> clz) {
        this(activity, tag, clz, null);
    }

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (LOGGER) Log.d(TAG, "onTabSelected(" + tab.getPosition() + ")");
		// Jumps without animation to the pager page with the tab's index, so tab order and pager
		// order must match. A listener built without a pager has no page to turn.
		if (mViewPager != null) {
			mViewPager.setCurrentItem(tab.getPosition(), false);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (LOGGER) Log.d(TAG, "onTabUnselected(" + tab.getPosition() + ")");
		
		reselectedCount = 0;
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (LOGGER) Log.d(TAG, "onTabReselected(" + tab.getPosition() + ")");
		
		if (reselectedCount > 0) {
			if (LOGGER) Log.d(
					TAG, 
					"Reloading tab, " +
							tab.getText() + ", " +
							"class: " + mClass.getSimpleName() + ", " +
							"tag: " + mTag);
			
			// Reloads happen only for these four tags, and mActivity must be a MainActivity. Any
			// other tag only increments the counter.
			if (mTag.equals("tab_feed")){
				((MainActivity)mActivity).reloadFeedFragment();
			}
			if (mTag.equals("tab_snap")){
				((MainActivity)mActivity).reloadSnapFragment();
			}
			if (mTag.equals("tab_notif")){
				((MainActivity)mActivity).reloadNotifFragment();
			}
			if (mTag.equals("tab_popular")){
				((MainActivity)mActivity).reloadPopularFragment();
			}
		}
		
		if (LOGGER) Log.v(TAG, "REsleccionando "+reselectedCount);
		reselectedCount++;
	}

}
