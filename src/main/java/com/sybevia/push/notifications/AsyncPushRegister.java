package com.sybevia.push.notifications;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/*
 * Registers the device with Google Cloud Messaging off the UI thread and stores the
 * registration id in the "app_config" preferences (key "registration_id"), where
 * Utils.getRegistrationId() finds it on the next launch. The listener is always called,
 * with null when the registration failed.
 */
public class AsyncPushRegister extends AsyncTask<Void, Void, String> {

	/* GCM project number (sender id) of the app */
	private static final String SENDER_ID = "735170917521";
	private static final String TAG = "AsyncPushRegister";

	/* Registration id of this device, sent to the server at login and in the feed */
	public static String regid;

	private Context context;
	private GoogleCloudMessaging gcm;
	private String deviceId;
	private RegisterListener listener;

	public interface RegisterListener {
		void onRegistrationComplete(String regId);
	}

	public AsyncPushRegister(Context context, GoogleCloudMessaging gcm, String deviceId) {
		this.context = context.getApplicationContext();
		this.gcm = gcm;
		this.deviceId = deviceId;
	}

	public void setListener(RegisterListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			String id = gcm.register(SENDER_ID);
			context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
					.putString("registration_id", id).commit();
			regid = id;
			Log.v(TAG, "Device " + deviceId + " registered, id " + id);
			return id;
		} catch (IOException e) {
			Log.e(TAG, "GCM registration failed: " + e.getMessage());
			return null;
		}
	}

	@Override
	protected void onPostExecute(String regId) {
		listener.onRegistrationComplete(regId);
	}
}
