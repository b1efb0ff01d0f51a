/*
 * Stand-in for Google Play services' GooglePlayServicesUtil
 * (com.google.android.gms.common.GooglePlayServicesUtil). The stand-in GoogleCloudMessaging
 * beside it needs no Play services app, so it is always available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** True for the codes a user can fix by installing, updating or enabling Play services. */
	public static boolean isUserRecoverableError(int errorCode) {
		switch (errorCode) {
		case ConnectionResult.SERVICE_MISSING:
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
		case ConnectionResult.SERVICE_DISABLED:
		case ConnectionResult.SERVICE_INVALID:
			return true;
		default:
			return false;
		}
	}
}
