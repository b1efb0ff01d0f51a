/*
 * Wraps android.util.Log, formatting each message with String.format and writing it under the
 * fixed tag "su" at info, error or debug level, with every call gated by SHOW_LOG.
 */
package com.dranofen.util;

import android.util.Log;

public class LogZ {
	private static final String TAG = "su";
	/**
	 * Compile-time switch; setting it false turns all three methods into no-ops.
	 */
	private static final boolean SHOW_LOG  = true;
	
	public static void i(String msg, Object... objs) {
		if (SHOW_LOG) {
			// msg is a format string, so a literal % without matching arguments throws instead of
			// logging.
			msg = String.format(msg, objs);
			Log.i(TAG, msg);
		}
	}
	
	public static void e(String msg, Exception ex, Object... objs) {
		if (SHOW_LOG) {
			msg = String.format(msg, objs);
			android.util.Log.e(TAG,msg);
			if (ex != null) {
				// printStackTrace writes to standard error, not under TAG; the separator then
				// marks the trace's end in the log.
				ex.printStackTrace();
				android.util.Log.i(TAG, "======================== END OF STACK TRACE =============================\n\n\n");
			}
		}
	}
	
	public static void d(String msg, Object... objs) {
		if (SHOW_LOG) {
			msg = String.format(msg, objs);
			android.util.Log.d(TAG,msg);
		}
	}
}
