/*
 * Hosts a SnapFragment as the screen's content, inheriting everything else from ProfileUpload.
 */
package com.sybevia;

import android.os.Bundle;

import com.sybevia.fragments.SnapFragment;

public class SnapsActivity extends ProfileUpload {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Adds the fragment only on first creation; after recreation the fragment manager restores
		// the existing one, so no duplicate is added.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SnapFragment()).commit();
	}
}
