package com.sybevia.push.notifications;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/*
 * Receives the GCM push broadcast and hands it to GcmIntentService while holding a partial
 * wake lock, so the device stays awake until the service calls completeWakefulIntent().
 * (support-v4 r7 has no WakefulBroadcastReceiver.)
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	private static final String EXTRA_WAKE_LOCK_ID = "com.sybevia.push.notifications.wakelockid";
	/* A lock is dropped after this time even if the service never completes */
	private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;

	private static final SparseArray<PowerManager.WakeLock> activeWakeLocks = new SparseArray<PowerManager.WakeLock>();
	private static int nextId = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setComponent(new ComponentName(context.getPackageName(), GcmIntentService.class.getName()));

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sybevia:gcm");
		wakeLock.setReferenceCounted(false);
		synchronized (activeWakeLocks) {
			int id = nextId++;
			service.putExtra(EXTRA_WAKE_LOCK_ID, id);
			wakeLock.acquire(WAKE_LOCK_TIMEOUT);
			activeWakeLocks.put(id, wakeLock);
		}
		context.startService(service);
	}

	/* Releases the wake lock taken for this intent; false when there was none */
	public static boolean completeWakefulIntent(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		if (id == 0) {
			return false;
		}
		synchronized (activeWakeLocks) {
			PowerManager.WakeLock wakeLock = activeWakeLocks.get(id);
			if (wakeLock == null) {
				return false;
			}
			wakeLock.release();
			activeWakeLocks.remove(id);
			return true;
		}
	}
}
