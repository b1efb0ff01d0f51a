/*
 * Handles each GCM intent on the IntentService worker thread. For a non-empty payload of message
 * type, it sets go_to_notif in the app_config preferences, parses the extras into a PushMessage
 * and passes it to sendNotification with a PendingIntent that opens MainActivity. sendNotification
 * reloads the notifications page (pager index 2) for comment, follow, like and mention types, then
 * posts a status-bar notification. For refresh it reloads the feed page (index 0) and posts
 * nothing. The wake lock that GcmBroadcastReceiver took for the intent is released at the end of
 * onHandleIntent.
 */
package com.sybevia.push.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sybevia.AppObject;
import com.sybevia.MainActivity;
import com.sybevia.R;
import com.sybevia.fragments.FeedFragment;
import com.sybevia.fragments.NotificationFragment;

/**
 * This {@code IntentService} handles the incoming GCM push message.
 */
public class GcmIntentService extends IntentService {
	public static final String TAG = "GcmIntentService";
	
	
	private static final String TYPE_URL = "url";
	private static final String TYPE_MESSAGE = "message";
	private static final String TYPE_PRODUCT = "product";

	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		Log.d("GCM PUSH", "Receiving Extras " + extras);
		
		
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		
		if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            Log.i(TAG, "Receiving???");
			// Only MESSAGE_TYPE_MESSAGE shows anything; other GCM types, such as send errors or
			// deleted messages, just fall through to the wake-lock release.
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				
				Intent mainActivityIntent = new Intent(this, MainActivity.class);
				
		           
		           // Mode 0 is MODE_PRIVATE, and commit writes synchronously, so the flag is
		           // stored before the notification that opens MainActivity is posted.
		           getSharedPreferences("app_config", 0).edit().putBoolean("go_to_notif", true).commit();
																	
		           // Id 1 is passed for every message, so each new notification replaces the one
		           // still showing.
		           sendNotification(ParsePushMessage(intent.getExtras()), CreatePendingIntent(mainActivityIntent), 1);
				Log.i(TAG, "Received: " + extras.toString());
			}
		}
		
		// Release the wake lock provided by the broadcast.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	
	/** Reloads the affected fragment and shows a notification in the status bar */
	private void sendNotification(PushMessage notification, PendingIntent intent,
			int notificationCode) {
		mNotificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
				
		try{
			String notificationMessage = "";
			SherlockFragmentActivity myActivity = AppObject.getActivity();
			MainActivity mActivity = (MainActivity)myActivity; 
		    // Page 2 is the notifications tab; the comment, follow, like and mention branches cast it
		    // to NotificationFragment.
		    SherlockFragment fragment = MainActivity.mPagerAdapter.getItem(2);
			
			Log.v("GCM", "Mensaje llegada"+notification.getNotificationType());

			// Types are matched case-insensitively. Any other non-null type skips the reloads and
			// posts a notification with empty text, because notificationMessage stays "".
			if (notification.getNotificationType().equalsIgnoreCase("comment")){
				
				notificationMessage = notification.getCommentMsg(notification.getUsername());
				((NotificationFragment)fragment).reloadFragment();
				
			}else if (	notification.getNotificationType().equalsIgnoreCase("follow")){
				
				notificationMessage = notification.getFollowMsg(notification.getUsername());
				((NotificationFragment)fragment).reloadFragment();
				
			}else if (	notification.getNotificationType().equalsIgnoreCase("like")){
				
				notificationMessage = notification.getLikeMsg(notification.getUsername());
				((NotificationFragment)fragment).reloadFragment();
				
			}else if (	notification.getNotificationType().equalsIgnoreCase("mention")){
				
				notificationMessage = notification.getMentionMsg(notification.getUsername());
				((NotificationFragment)fragment).reloadFragment();
				
			}else if (	notification.getNotificationType().equalsIgnoreCase("refresh")){
				
			    // Returning here means a refresh push never reaches the builder, so no status-bar
			    // notification is posted for it.
			    FeedFragment fragmentFeed = (FeedFragment)MainActivity.mPagerAdapter.getItem(0);
			    fragmentFeed.reloadFragment();
			    return;
				
			}		
			
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_launcherbak)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(notificationMessage);
			
			// DEFAULT_ALL turns on the default sound, vibration and lights for this notification.
			mBuilder.setDefaults(Notification.DEFAULT_ALL);
	        // Sets the pending intent to be activated
	        mBuilder.setContentIntent(intent);
	        // The notification is dismissed when the user taps it.
	        mBuilder.setAutoCancel(true);	
			
			mNotificationManager.notify(notificationCode, mBuilder.getNotification());

            
		}catch(Exception ex){
			 // Any exception in this method, such as a failed page cast, lands here. The
			 // notification is then not posted, and onHandleIntent still goes on to release the
			 // wake lock.
			 Log.e("GCM", "GCM errorr");
			ex.printStackTrace();
		}

	}


	/**
	 * Request code 0 and no flags mean an equal MainActivity intent gets back the PendingIntent
	 * that already exists instead of a new one.
	 */
	private PendingIntent CreatePendingIntent(Intent intent)
	{
		return PendingIntent.getActivity(this, 0, intent,0);
	}

	/**
	 * Copies four string extras; Bundle.getString gives null for a missing key. If anything
	 * throws, the method returns null instead of a partial message.
	 */
	private PushMessage ParsePushMessage(Bundle extras)
    {
		Log.d("pushmessage ",""+extras);
		PushMessage pushMessage = null;
		try {
			
			pushMessage = new PushMessage();
			pushMessage.setUsername(extras.getString("username"));
			pushMessage.setNotificationType(extras.getString("notification_type"));
			pushMessage.setImage_id(extras.getString("image_id"));
			pushMessage.setFrom(extras.getString("from"));
			

		} catch (Exception e) {
			e.printStackTrace();
			pushMessage = null;
		}
		return pushMessage;

    }
	
	public static final int FLAG_CANCEL_CURRENT_NOTIFICATION = PendingIntent.FLAG_CANCEL_CURRENT;
	public static final int FLAG_UPDATE_NOTIFICATION = PendingIntent.FLAG_UPDATE_CURRENT;
	

}
