/*
 * Stand-in for Google Cloud Messaging's client (com.google.android.gms.gcm.GoogleCloudMessaging).
 * GCM is shut down: register() makes a registration id on the spot, and a push message arrives as
 * the broadcast com.google.android.c2dm.intent.RECEIVE, sent by whoever drives the app.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static GoogleCloudMessaging instance;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		return "APA91" + UUID.randomUUID().toString().replace("-", "");
	}

	/** MESSAGE_TYPE_MESSAGE for a RECEIVE broadcast without a message_type extra, null for other intents. */
	public String getMessageType(Intent intent) {
		if (!ACTION_RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
