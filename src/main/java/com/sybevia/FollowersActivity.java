package com.sybevia;

import android.os.Bundle;

/**
 * The signed-in user's followers and the users they follow, one tab each
 */
public class FollowersActivity extends FragmentTabsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addTab("Followers", new FollowersFragment());
		addTab("Following", new FollowingFragment());
	}
}
