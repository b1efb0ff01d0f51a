package com.sybevia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sybevia.push.notifications.AsyncPushRegister;

/*
 * First screen shown when the application is launched.
 * Without an internet connection the user is sent to the NoInternetActivity screen.
 * Otherwise, after a short delay (2 seconds, or almost none when the user has logged in
 * previously), the application proceeds to either the login or the home screen,
 * depending on whether the user has logged in previously.
 */

public class SplashActivity extends Activity {
	/*
	 * Static Global Variables Google Play Services Error Dialog Activity
	 */

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static Dialog errorDialog;
	public static Activity mActivity;
	public static Boolean isGooglePlayServicesAvailable = null;
	public static String deviceId = "";
	ConnectionDetector connectionDetector;

	/*
	 * General class variables
	 */
	public int resultCode;
	int timeSplash;
	
	/*
	 * Internet access check
	 */
	private Boolean isInternetPresent = false;
	
	/*
	 * Class name identifier
	 */
	private String TAG="SplashActivity";

	/*
	 * Class objects
	 */
	 private GoogleCloudMessaging gcm;
	 private Thread loginThread;
	/*
	 * Splash activity called when the application is launched Ensures all
	 * services are available and user is logged in
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		
		//Used for uniquely identifying a users phone anonymously. Needed for GCM Registration
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.v(TAG,"device ID "+deviceId);
		// Layout XML
		setContentView(R.layout.activity_splash);

		// Time in which to show activity for.
		timeSplash = 2000;
		
		//Connection detector class is used to see if an internet connection if avaialble. If not the user is redirect to the NoInternetActivity Screen.
		connectionDetector = new ConnectionDetector(getApplicationContext());
		isInternetPresent = connectionDetector.isConnectingToInternet();
		
		
		// If user is already logged in, set shorter Timer.
		String userLoggedIn = getSharedPreferences("userdetails", MODE_PRIVATE).getString("loggedin", null);
		if (!Utils.isEmptyOrNull(userLoggedIn)) {
			timeSplash = 1;
			Log.v("Splash","Faster faster");
		}
		

		loginThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(timeSplash);
				} catch (InterruptedException ignore) {
				}
				login();
			}
		});
		checkInternet();
	}



	/*
	 * Redirects the user to the appropiate screen Login or Home depending on if
	 * the user was previously logged in.
	 */
	private void login() {
		String userLoggedIn = getSharedPreferences("userdetails", MODE_PRIVATE).getString("loggedin", null);
		// No previous login exists.
		if (Utils.isEmptyOrNull(userLoggedIn)) {
			Intent openLoginActivity = new Intent(getApplicationContext(), LoginActivity.class);
			startActivity(openLoginActivity);
		}
		// Previous login exists.
		else {
			Tracker easyTracker = AppObject.getGaTracker();
			easyTracker.send(MapBuilder.createEvent("ui_action", // Event category (required)
					"autoLogin", // Event action (required)
					"login_task_SplashActivity.class", // Event label
					null) // Event value
					.build());
			Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
			mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainActivity);
		}
		finish();
	}

	// Checks if Internet is available, if not user is redirected.
	
	public void checkInternet()
	{

		if (!isInternetPresent) {
			Intent openNoInternet = new Intent(getApplicationContext(), NoInternetActivity.class);
			startActivity(openNoInternet);
			finish();
		}

	}

	/*
	 * Google Cloud Messaging requires that the Google Play Services are
	 * available.
	 */
	private boolean checkGooglePlayServices() {

		resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode == ConnectionResult.SUCCESS) {
			isGooglePlayServicesAvailable = true;
		}
		else {
			isGooglePlayServicesAvailable = false;
			Tracker easyTracker = AppObject.getGaTracker();
			easyTracker.send(MapBuilder.createEvent("ui_action", // Event category (required)
					"loading SplashActivity.class", // Event action (required)
					"No Google Services Avaible", // Event label
					null) // Event value
					.build());
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Utils.showErrorMessage(mActivity, "Google Services Not Avaible on your Device.!!");
				
			} else {
				Log.i(TAG, "This device is not supported.");

			}
			
		}
		
		return true;
	}
		private void pushRegister()
		{
		 	AsyncPushRegister pushRegister = new AsyncPushRegister(SplashActivity.this,gcm,deviceId);
		 	pushRegister.setListener(new AsyncPushRegister.RegisterListener()
		 	{

				@Override
				public void onRegistrationComplete(
						String regId) {
					loginThread.start();
					
				}
		 		
		 	});
		 	pushRegister.execute();
		}
		
	

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Used for check to ensure Google Play Services are still active.
		isGooglePlayServicesAvailable = null;

	}

	@Override
	protected void onResume() {
		super.onResume();

		// isGooglePlayServicesAvailable is changed to null only onDestroy() of
		// the app.
		if (isGooglePlayServicesAvailable == null)
			try {
				if(!checkGooglePlayServices())
				{
					finish();
					Log.i(TAG, "No valid Google Play Services APK found.");
				}
				else
				{
					gcm = GoogleCloudMessaging.getInstance(mActivity);
					Log.v("Splash","GCM Registering");
					String regId = Utils.getRegistrationId();
					//If there is no RegId and there is Internet, try registering
					if(isInternetPresent && Utils.isEmptyOrNull(regId))
					{
						Log.v("Splans","RegID "+regId);
						pushRegister();
					}
					else
					{
					//Else, just go to the next thread
						AsyncPushRegister.regid = regId;
						Log.v("Splans","RegID "+regId);
					loginThread.start();
					}
				}
			} catch (Exception e) {
				isGooglePlayServicesAvailable = false;

			}

	}

 

}
