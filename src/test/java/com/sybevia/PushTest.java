/*
 * Robolectric tests for push messages and push registration. push() broadcasts an intent shaped
 * like a received GCM message, and the app's own manifest routes it to its receiver. Each message
 * is then checked on three sides: the status bar notification, which is always posted under id 1
 * and so replaces the last one; the app_config flag go_to_notif; and the reloaded notifications
 * tab. A "refresh" message instead reloads the feed and posts nothing. The registration test
 * follows the id from launch into preferences and then onto the backend, read by reflection from
 * BackendServer's private user list, at sign-in, at the feed and at sign-up.
 */
package com.sybevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import com.sybevia.push.notifications.AsyncPushRegister;
import com.sybevia.server.BackendServer;

/**
 * Messages are sent from bob, so each check reads what alice sees about bob.
 */
public class PushTest extends AppTest {

	/* A GCM message as the phone receives it; the host sends it, the manifest hands it to GcmBroadcastReceiver. */
	private void push(String type, String imageId) {
		// The extras carry the sender's username, the message type and the photo id (empty for
		// follow and refresh), as the app reads them.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.sybevia")
				.putExtra("username", "bob").putExtra("notification_type", type)
				.putExtra("image_id", imageId).putExtra("from", "735170917521");
		RuntimeEnvironment.getApplication().sendBroadcast(push);
		phone.follow();
	}

	private static ShadowNotificationManager statusBar() {
		// Robolectric's shadow of the notification manager lists the notifications the app posted.
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static boolean goToNotif() {
		// The app sets this flag when a message arrives and clears it once the main screen has
		// turned to the notifications tab.
		return RuntimeEnvironment.getApplication().getSharedPreferences("app_config", 0).getBoolean("go_to_notif", false);
	}

	/* Pushes a message of the type and checks the notification shown and the notifications tab reloaded. */
	private void expect(String type, String imageId, String message, String row) {
		push(type, imageId);
		// Every type is posted under id 1, so the four messages in the first test leave a single
		// notification.
		Notification n = statusBar().getNotification(1);
		assertEquals("SybeVia", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(message, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(goToNotif());
		// The row text shows that the notifications tab reloaded with the new entry.
		waitForText(row);
	}

	@Test
	public void messagePostsNotificationReloadsTabAndOpensIt() throws Exception {
		register("bob", "secret1");
		startSignedIn("alice");
		// The tab starts empty, so each row found below comes from that step's action.
		waitForText("No notifications yet");
		String photo = upload("alice", "sunset", "");

		// The like is stored first, so the tab's reload after the push has a row to show.
		post("likefav.php", "fusername", "bob", "image_id", photo, "like", "");
		expect("like", photo, "bob liked your photo.", " liked your photo.");
		post("postcomment.php", "username", "bob", "image_id", photo, "comment", "warm light");
		expect("comment", photo, "bob commented on your photo.", "said \"warm light\"");
		follow("bob", "alice");
		expect("follow", "", "bob started following you.", " started following you.");
		// The mention needs a photo by bob naming @alice, so its id comes from that upload.
		expect("mention", upload("bob", "with @alice", ""), "bob just mentioned you in a snap!", " mentioned you in a photo.");
		assertEquals(1, statusBar().size());

		statusBar().getNotification(1).contentIntent.send();
		phone.follow();
		// MainActivity turns to the tab half a second after it shows (Robolectric's clock moves only when told)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Page 2 is the notifications tab. The flag must be cleared once the tab has been
				// shown.
				return phone.top() instanceof MainActivity && MainActivity.mViewPager.getCurrentItem() == 2 && !goToNotif();
			}
		});
	}

	@Test
	public void refreshReloadsFeedWithoutNotification() throws Exception {
		register("bob", "secret1");
		final MainActivity main = startSignedIn("alice");
		// alice follows bob only after the app is up, and bob has no photo yet, so the feed first
		// shows its empty layout.
		follow("alice", "bob");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(R.id.emptyfeedlayout).isShown();
			}
		});
		// The photo is on the server before the push, so only the reload the push triggers can
		// make it appear.
		upload("bob", "harbour at dusk", "");
		push("refresh", "");
		waitForText("harbour at dusk");
		assertEquals(0, statusBar().size());
	}

	@Test
	public void launchRegistrationIdGoesWithSignInRegisterAndFeed() throws Exception {
		register("bob", "secret1");
		AsyncPushRegister.regid = null; // statics outlive a test: the id must be this launch's
		phone.launch();
		LoginActivity login = waitForScreen(LoginActivity.class);
		String regid = AsyncPushRegister.regid;
		assertNotNull(regid);
		// The id got at launch is also saved in preferences.
		assertEquals(regid, login.getSharedPreferences("app_config", 0).getString("registration_id", null));

		((EditText) login.findViewById(R.id.loginUsername)).setText("bob");
		((EditText) login.findViewById(R.id.loginPassword)).setText("secret1");
		login.findViewById(R.id.viewLogin).performClick();
		// Signing in sends the launch's id to the server with bob's login.
		assertEquals(regid, awaitRegidOnServer("bob"));
		// bob signs in on another phone, without push: the server keeps no id, until this phone's feed sends it
		post("login/login.php", "username", "bob", "password", "secret1");
		MainActivity main = waitForScreen(MainActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The server gives "" for a user without an id, so this waits for the feed to send
				// one.
				return regidOnServer("bob").length() > 0;
			}
		});
		assertEquals(regid, regidOnServer("bob"));

		main.onOptionsItemSelected(MainMenuFragments.optionsMenu.findItem(R.id.action_logout));
		login = waitForScreen(LoginActivity.class);
		// After logout, carol signs up from the login screen; her new account must get the same
		// id.
		login.findViewById(R.id.btnLinkToRegisterScreen).performClick();
		RegisterActivity reg = waitForScreen(RegisterActivity.class);
		((EditText) reg.findViewById(R.id.regUsername)).setText("carol");
		((EditText) reg.findViewById(R.id.regEmail)).setText("carol@mail.example");
		((EditText) reg.findViewById(R.id.regPassword)).setText("secret1");
		((EditText) reg.findViewById(R.id.regPasswordConfirm)).setText("secret1");
		((EditText) reg.findViewById(R.id.age)).setText("20");
		reg.findViewById(R.id.viewRegister).performClick();
		assertEquals(regid, awaitRegidOnServer("carol"));
		waitForScreen(MainActivity.class);
	}

	/* The registration id the backend replacement keeps for the user, read from its state ("" for none). */
	private static String regidOnServer(String name) throws Exception {
		BackendServer server = BackendServer.start();
		// users, name and regid are private to BackendServer and its user type, so they are opened
		// by reflection.
		Field users = BackendServer.class.getDeclaredField("users");
		users.setAccessible(true);
		// Holds the server object's lock while walking its user list.
		synchronized (server) {
			for (Object user : (List<?>) users.get(server)) {
				Field userName = user.getClass().getDeclaredField("name"), regid = user.getClass().getDeclaredField("regid");
				userName.setAccessible(true);
				regid.setAccessible(true);
				if (name.equals(userName.get(user))) return (String) regid.get(user);
			}
		}
		// A missing user reads as "", the same as a user without an id.
		return "";
	}

	/* Waits, without letting the phone go on (the main screen and its feed open only then), for the user's id on the server. */
	private static String awaitRegidOnServer(String name) throws Exception {
		// Polls the real clock every 20 ms for up to ten seconds. On timeout it returns "", which
		// the caller's assertEquals then reports.
		for (long end = System.currentTimeMillis() + 10000; regidOnServer(name).isEmpty() && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		return regidOnServer(name);
	}
}
