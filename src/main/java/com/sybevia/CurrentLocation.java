/*
 * Obtains one device location and hands it to a LocationResult callback. getLocation registers a
 * single listener with the GPS and network providers and arms a timer. Whichever comes first
 * delivers the result: a live update in the listener, or the timer task reading the last known
 * fixes. The TimerTask's cancel() result decides between the two. The manager, listener, timer,
 * task and provider flags are shared fields, so a new getLocation call tears down the previous
 * request before reusing them.
 */
package com.sybevia;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class CurrentLocation {

	private LocationManager locationManager;
	private LocationResult locationResult;
	private boolean gps_enabled = false;
	private boolean network_enabled = false;
	private Timer last_known_location_timer;
	private TimerTask last_known_location_task;
    private LocationListener locationListener = null;

	/**
	 * Returns false when neither provider could be registered; then no timer runs and the callback
	 * is never called. Otherwise the listener or the fallback task calls it.
	 */
	public boolean getLocation(Context context, LocationResult result) {

		// A call before this one leaves no timer running and no listener registered
		if (this.last_known_location_timer != null) {
			this.last_known_location_timer.cancel();
			this.locationManager.removeUpdates(this.locationListener);
		}

		this.locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		this.locationResult = result;

        // The listener must exist before it is registered with the providers
        this.locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                // cancel() is true only while the task is still pending, so only one of the two
                // paths delivers. A second update that arrives before removeUpdates takes effect
                // finds the task already cancelled and stops here.
                if (!CurrentLocation.this.last_known_location_task.cancel()) {
                    return; // the fallback task has run or is running, and gives the result
                }
                if (CurrentLocation.this.last_known_location_timer != null) {
                	CurrentLocation.this.last_known_location_timer.cancel();
                }
                CurrentLocation.this.locationManager.removeUpdates(this);
                CurrentLocation.this.locationResult.gotLocation(location);
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status,
                    Bundle extras) {
            }
        };

		try {
			// The assignment inside the condition records whether the provider is enabled, and 0
			// ms with 0 m asks for every update. An exception, such as a missing permission, marks
			// the provider unusable, so the fallback task skips it.
			if (this.gps_enabled = this.locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				this.locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 0, 0,
						this.locationListener);
			}
		} catch (Exception ex) {
			this.gps_enabled = false;
		}
		try {
			if (this.network_enabled = this.locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				this.locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 0, 0,
						this.locationListener);
			}
		} catch (Exception ex) {
			this.network_enabled = false;
		}
		if (!this.gps_enabled && !this.network_enabled) {
			return false;
		}

		// Fall back to the last known location if no update arrives in time
		this.last_known_location_timer = new Timer();
		this.last_known_location_task = new LastKnownLocationTask();
		// 30000 ms gives live updates 30 seconds before the fallback runs, on the Timer's own
		// background thread rather than the requesting thread.
		this.last_known_location_timer.schedule(this.last_known_location_task,
				30000);

		return true;
	}

	private class LastKnownLocationTask extends TimerTask {

		@Override
		public void run() {
			CurrentLocation.this.last_known_location_timer.cancel();
			CurrentLocation.this.locationManager.removeUpdates(locationListener);

			Location gp_location = null;
			Location nw_location = null;
			if (CurrentLocation.this.gps_enabled) {
				gp_location = CurrentLocation.this.locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (CurrentLocation.this.network_enabled) {
				nw_location = CurrentLocation.this.locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			// With two fixes the later timestamp wins. Equal times go to the network fix because
			// the test is strict: for example, both at 5000 ms returns the network one.
			if (gp_location != null && nw_location != null) {
				if (gp_location.getTime() > nw_location.getTime()) {
					CurrentLocation.this.locationResult.gotLocation(gp_location);
				} else {
					CurrentLocation.this.locationResult.gotLocation(nw_location);
				}
			} else if (gp_location != null) {
				CurrentLocation.this.locationResult.gotLocation(gp_location);
			} else if (nw_location != null) {
				CurrentLocation.this.locationResult.gotLocation(nw_location);
			} else {
				CurrentLocation.this.locationResult.gotLocation(null);
			}
		}
	}

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}
}
