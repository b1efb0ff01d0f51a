package com.sybevia;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

/*
 * About screen, opened by the action "com.sybevia.AboutUs".
 */
public class AboutUs extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
	}
}
