/*
 * Stand-in for Google Analytics v3's Tracker (com.google.analytics.tracking.android.Tracker).
 * No GA service is reachable here: send() merges the values given to set() into the hit,
 * keeps the hit in memory and logs it with android.util.Log.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private static final String TAG = "GAv3";
	private final Map<String, String> params = new HashMap<String, String>();
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	public Tracker(String trackingId) {
		params.put("&tid", trackingId);
	}

	public void set(String key, String value) {
		params.put(key, value);
	}

	public void send(Map<String, String> hit) {
		Map<String, String> merged = new HashMap<String, String>(params);
		merged.putAll(hit);
		synchronized (hits) {
			hits.add(merged);
		}
		Log.i(TAG, "hit " + merged);
	}
}

