/*
 * Runs NotifyServer on the AsyncTask background thread once the task is executed. The context,
 * notification id and token given to the constructor are kept in fields for that call.
 */
package com.sybevia.push.notifications;

import android.content.Context;
import android.os.AsyncTask;

public class AsyncNotifyServerAbtPushTap extends AsyncTask{

	Context context;
	String notificationId;
	String token;

	public AsyncNotifyServerAbtPushTap(Context context, String notificationId, String token) {
		this.context=context;
		this.notificationId = notificationId;
		this.token=token;
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		NotifyServer();
		return null;
	}

	private void NotifyServer() {
	}

}
