/*
 * Tests start a signed-in user, walk from Settings through PasswordActivity into the
 * list-navigation and tab screens, and create server state with post() and upload() as other
 * users' phones would. They then check what each screen shows, which toasts appear, what the
 * server now answers and which screens stand on the phone's stack, in order. Clicks only start
 * work, so helpers wait on conditions instead of sleeping. The spinner property is set before and
 * cleared after each test, so every list-navigation pick is reported once.
 */
package com.sybevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.sybevia.server.BackendServer;

/*
 * Settings, password and the screens built on MainMenu. A user reaches them from the profile tab's "Edit your
 * profile" (or the settings action): Settings, its "change password" button, then PasswordActivity's list
 * navigation, which opens the other MainMenu screens; those with tabs lead on to the tab screens.
 */
public class MainMenuTest extends AppTest {

	/* A spinner (the list navigation) reports a pick once, on layout, as on a phone; by default Robolectric reports it twice. */
	@Before
	public void realSpinner() {
		// Set before each test so that one setSelectedNavigationItem call opens a single screen;
		// the screens() assertions count each screen once.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void defaultSpinner() {
		// Cleared afterwards so other test classes get Robolectric's default.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	private SettingsActivity openSettings(String username) throws Exception {
		MainActivity main = startSignedIn(username);
		// Tab 1 holds the "Edit your profile" button; the email field fills only after Settings
		// has loaded the profile, so the helper waits for it.
		main.getSupportActionBar().getTabAt(1).select();
		main.findViewById(R.id.edit_your_profile).performClick();
		final SettingsActivity settings = waitForScreen(SettingsActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(settings, R.id.email).length() > 0;
			}
		});
		return settings;
	}

	private PasswordActivity openPassword(String username) throws Exception {
		openSettings(username).findViewById(R.id.changepassword).performClick();
		return waitForScreen(PasswordActivity.class);
	}

	/* Picks an entry of the screen's list navigation, or a tab, and waits for the screen it opens. */
	private <T extends Activity> T pick(MainMenu screen, int position, Class<T> opens) {
		// Positions as the tests use them: 0 feed, 1 notifications, 2 popular, 3 newest, 4
		// discussed, 5 favourites, 6 popular tags.
		screen.getSupportActionBar().setSelectedNavigationItem(position);
		return waitForScreen(opens);
	}

	private <T extends Activity> T tab(MainMenu screen, int position, Class<T> opens) {
		// Tab positions as the tests use them: 0 feed, 1 snaps, 2 notifications, 3 popular.
		screen.getSupportActionBar().getTabAt(position).select();
		return waitForScreen(opens);
	}

	private static String text(Activity screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static void update(PasswordActivity password, String old, String new1, String new2) {
		type(password, R.id.old, old);
		type(password, R.id.new1, new1);
		type(password, R.id.new2, new2);
		password.findViewById(R.id.update).performClick();
	}

	private static boolean signsIn(String username, String password) throws Exception {
		// True when login.php returns a non-empty user_id for the pair; used to tell which
		// password the server accepts now.
		return new JSONObject(post("login/login.php", "username", username, "password", password).trim()).getString("user_id").length() > 0;
	}

	/* Waits for the grid's photos, checks their number, taps the first and returns the id of the photo opened. */
	private String tapFirstPhoto(Activity screen, final int count) {
		// The wait needs the exact count, so a grid showing more photos also times out. The opened
		// photo's id is read from the "singlemenuitem" preferences, and back() returns to the grid
		// for the next tap.
		final ViewGroup grid = (ViewGroup) screen.findViewById(R.id.staggeredGridView1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getChildCount() == count;
			}
		});
		grid.getChildAt(0).performClick();
		waitForScreen(SingleMenuItemActivity.class);
		String id = screen.getSharedPreferences("singlemenuitem", Context.MODE_PRIVATE).getString("imageid", "");
		phone.back();
		return id;
	}

	/* Ticks every user suggested on an empty feed but alice herself, and confirms. */
	private static void followSuggested(FeedActivity feed) {
		ViewGroup suggestions = (ViewGroup) feed.findViewById(R.id.layoutData);
		// Rows are told apart by their text: the row containing "@alice" is skipped and every
		// other row's check button is clicked before Done.
		for (int i = 0; i < suggestions.getChildCount(); i++) {
			View row = suggestions.getChildAt(i);
			if (find(row, "@alice") == null) row.findViewById(R.id.btnCheck).performClick();
		}
		feed.findViewById(R.id.btnDone2).performClick();
	}

	private List<String> screens() {
		List<String> names = new ArrayList<String>();
		// Simple class names of the activities on the phone's stack, bottom first, as the
		// assertions compare them.
		for (ActivityController<? extends Activity> screen : phone.stack) names.add(screen.get().getClass().getSimpleName());
		return names;
	}

	@Test
	public void settingsSavesProfileAndChangesPicture() throws Exception {
		SettingsActivity settings = openSettings("alice");
		assertEquals("alice", text(settings, R.id.username));
		assertEquals("alice@mail.example", text(settings, R.id.email));
		type(settings, R.id.tagline, "Sunsets mostly");
		type(settings, R.id.location, "Lisbon");
		type(settings, R.id.website, "alice.example");
		settings.findViewById(R.id.save).performClick();
		waitForToast("Your Profile has been successfully updated.");
		// overTls lists the endpoints reached over TLS; both loading and saving the profile must
		// be among them.
		assertTrue(BackendServer.start().overTls.containsAll(Arrays.asList("settings.php", "updatesettings.php")));

		File picture = new File(settings.getCacheDir(), "me.jpg");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The picture button opens a dialog; item 1 starts an activity for a result, which is
		// answered with a file URI pointing at the JPEG written above.
		settings.findViewById(R.id.profileimageinfo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult gallery = shadowOf(settings).getNextStartedActivityForResult();
		shadowOf(settings).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		waitForToast("Profile image upload completed");
		// The server's settings reply now carries a profile image path under /user/alice_.
		assertTrue(post("settings.php", "username", "alice").contains("/user/alice_"));

		MainActivity main = (MainActivity) phone.back();
		// Back on the main screen, the profile tab must show the three saved texts.
		for (int i = 0; i < 2; i++) main.getSupportActionBar().getTabAt(1).select();
		waitForText("Sunsets mostly");
		waitForText("Lisbon");
		waitForText("alice.example");
	}

	@Test
	public void passwordChangeSignsInWithTheNewOne() throws Exception {
		PasswordActivity password = openPassword("alice");
		// Success shows a toast and returns to Settings; afterwards the server accepts only the
		// new password.
		update(password, "secret1", "better22", "better22");
		waitForToast("Your Password has been updated.");
		waitForScreen(SettingsActivity.class);
		assertTrue(signsIn("alice", "better22"));
		assertFalse(signsIn("alice", "secret1"));
		assertTrue(BackendServer.start().overTls.contains("changepassword.php"));
	}

	@Test
	public void passwordMessagesFromTheServer() throws Exception {
		MainActivity main = startSignedIn("alice");
		main.onOptionsItemSelected(MainMenuFragments.optionsMenu.findItem(R.id.action_settings));
		waitForScreen(SettingsActivity.class).findViewById(R.id.changepassword).performClick();
		PasswordActivity password = waitForScreen(PasswordActivity.class);
		// Each row holds the old password, the new one, the repeat and the expected toast; all
		// four are refused, so the same PasswordActivity stays in front and the old password still
		// works.
		String[][] cases = { { "wrong11", "better22", "better22", "Please retry your old password" },
				{ "secret1", "abc", "abc", "6 Characters or more please" },
				{ "secret1", "", "better22", "Fields Cannot Be Empty" },
				{ "secret1", "better22", "better33", "Your New Passwords Don't Match" } };
		for (String[] c : cases) {
			update(password, c[0], c[1], c[2]);
			waitForToast(c[3]);
		}
		assertTrue(phone.top() == password);
		assertTrue(signsIn("alice", "secret1"));
	}

	@Test
	public void feedScreenSuggestsLikesRefreshesAndPages() throws Exception {
		// Three other users make the empty feed suggest them, and eleven photos from bob make it
		// longer than its first page.
		for (String name : new String[] { "bob", "carol", "dave" }) register(name, "secret1");
		// The trailing period keeps find(), which matches by contains, from taking "photo 11." for
		// "photo 1.".
		for (int i = 1; i <= 11; i++) upload("bob", "photo " + i + ".", "");
		FeedActivity feed = pick(openPassword("alice"), 0, FeedActivity.class);
		waitForText("@dave");
		followSuggested(feed);
		waitForText("photo 11.");

		// Climbs from the matched TextView up to the list's direct child, the row that holds the
		// like button.
		View row = find(feed.findViewById(R.id.list), "photo 11.");
		while (row.getParent() != feed.findViewById(R.id.list)) row = (View) row.getParent();
		row.findViewById(R.id.likeimg).performClick();
		waitForToast("Liked");
		assertTrue(post("favourites.php", "username", "alice").contains("photo 11."));

		upload("bob", "photo 12.", "");
		ListView list = (ListView) feed.findViewById(R.id.list);
		// The list's first child is the pull-to-refresh header; clicking it reloads the feed,
		// which now starts with photo 12, and the footer then adds the next page down to photo 2.
		list.getChildAt(0).performClick();
		waitForText("photo 12.");
		feed.footerView.performClick();
		waitForText("photo 2.");
	}

	@Test
	public void feedScreenAddsPagesAndStopsRefreshingOnAnEmptyOrBrokenReply() throws Exception {
		register("bob", "secret1");
		for (int i = 1; i <= 11; i++) upload("bob", "photo " + i + ".", "");
		PasswordActivity password = openPassword("alice");
		follow("alice", "bob");
		final FeedActivity feed = pick(password, 0, FeedActivity.class);
		waitForText("photo 11.");
		feed.footerView.performClick();
		waitForText("photo 1.");
		final ListView list = (ListView) feed.findViewById(R.id.list);
		// Header and footer are subtracted: 11 rows means the second page added photo 1 to the
		// first page without repeating a photo.
		assertEquals(11, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

		// Posting "following" as the current state makes alice stop following bob, so the refresh
		// returns an empty feed: the empty layout shows, the header reads "Pull to refresh" again
		// and the static progress flag is false.
		post("profilefollow.php", "fusername", "alice", "following", "following", "username", "bob", "funame", "bob");
		list.setSelection(0);
		phone.follow();
		list.getChildAt(0).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return feed.findViewById(R.id.emptyfeedlayout).getVisibility() == View.VISIBLE;
			}
		});
		assertTrue(find(list, "Pull to refresh") != null && !SherlockActivityCustom.pgBar);
		// Pointing the feed at an endpoint the backend lacks: the refresh must still end with the
		// header back at "Pull to refresh".
		feed.location = "http://api.example/APIS/android/nosuch.php";
		list.getChildAt(0).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return find(list, "Pull to refresh") != null;
			}
		});
	}

	@Test
	public void gridScreensShowWhatTheServerComputes() throws Exception {
		PasswordActivity password = openPassword("alice");
		register("bob", "secret1");
		String p0 = upload("alice", "mine", "");
		String p1 = upload("bob", "one", "");
		String p2 = upload("bob", "two", "");
		// Bob's like on alice's p0 makes the notification checked below; alice's like on p1 and
		// bob's comment on p2 set up the grids the server ranks.
		post("likefav.php", "fusername", "bob", "image_id", p0, "like", "unlike");
		post("likefav.php", "fusername", "alice", "image_id", p1, "like", "unlike");
		post("postcomment.php", "username", "bob", "image_id", p2, "comment", "busy one");

		NotificationsActivity notifications = pick(password, 1, NotificationsActivity.class);
		waitForText("liked your photo.");
		notifications.findViewById(R.id.commented_image).performClick();
		waitForScreen(SingleMenuItemActivity.class);
		// The commented image in a notification opens the single-photo screen for alice's own
		// photo p0.
		assertEquals(p0, notifications.getSharedPreferences("singlemenuitem", 0).getString("imageid", ""));
		phone.back();
		phone.back();

		PopularActivity popular = pick(password, 2, PopularActivity.class);
		assertEquals(p1, tapFirstPhoto(popular, 3));
		String p3 = upload("bob", "three", "");
		post("likefav.php", "fusername", "alice", "image_id", p3, "like", "unlike");
		post("likefav.php", "fusername", "bob", "image_id", p3, "like", "unlike");
		// After the main looper runs on for 3 seconds the refresh button shows; clicking it must
		// put p3, now liked twice, first among four photos.
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, popular.findViewById(R.id.refresh_btn).getVisibility());
		popular.findViewById(R.id.refresh_btn).performClick();
		assertEquals(p3, tapFirstPhoto(popular, 4));
		phone.back();

		// Newest puts the latest p3 first, discussed puts p2, the only commented photo, first, and
		// favourites holds alice's two likes, p1 and p3, with p3 first.
		assertEquals(p3, tapFirstPhoto(pick(password, 3, NewestActivity.class), 4));
		phone.back();
		assertEquals(p2, tapFirstPhoto(pick(password, 4, DiscussedActivity.class), 4));
		phone.back();
		assertEquals(p3, tapFirstPhoto(pick(password, 5, FavouritesActivity.class), 2));
	}

	@Test
	public void trendingTagsOpenTheTagsPhotos() throws Exception {
		PasswordActivity password = openPassword("alice");
		register("bob", "secret1");
		upload("bob", "first", "sunset");
		String cityPhoto = upload("bob", "second", "sunset city");
		// Bob's photos carry sunset twice and city once; the list holds the bare tag strings,
		// sunset first, and shows them with a '#'.
		PopularTagsActivity tags = pick(password, 6, PopularTagsActivity.class);
		waitForText("#city");
		ListView list = (ListView) tags.findViewById(R.id.tags_listview);
		assertEquals(2, list.getCount());
		assertEquals("sunset", list.getItemAtPosition(0));
		View city = find(list, "#city");
		// Tapping the city row opens TrendingActivity for that tag, whose grid holds only the city
		// photo.
		list.performItemClick(city, list.getPositionForView(city), 1);
		assertEquals(cityPhoto, tapFirstPhoto(waitForScreen(TrendingActivity.class), 1));
	}

	@Test
	public void noTrendingTagsShowAnEmptyList() throws Exception {
		PopularTagsActivity tags = pick(openPassword("alice"), 6, PopularTagsActivity.class);
		final ListView list = (ListView) tags.findViewById(R.id.tags_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// An empty list shows no text to wait for, so the test waits for an adapter; a set
				// adapter with 0 items shows the empty reply was handled.
				return list.getAdapter() != null;
			}
		});
		assertEquals(0, list.getCount());
	}

	@Test
	public void gridScreensSayWhenTheServerFailsAndKeepWhatTheyShowed() throws Exception {
		String error = "An error has occurred while loading images";
		PasswordActivity password = openPassword("alice");
		String photo = upload("alice", "mine", "sunset");
		PopularActivity popular = pick(password, 2, PopularActivity.class);
		tapFirstPhoto(popular, 1);
		// With popular.php failing, the refresh shows the error toast; once the failure is
		// cleared, the grid must still hold its single photo.
		BackendServer.start().failing.add("popular.php");
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		popular.findViewById(R.id.refresh_btn).performClick();
		waitForToast(error);
		BackendServer.start().failing.clear();
		assertEquals(photo, tapFirstPhoto(popular, 1));
		phone.back();

		PopularTagsActivity tags = pick(password, 6, PopularTagsActivity.class);
		waitForText("#sunset");
		BackendServer.start().failing.addAll(Arrays.asList("trending_images.php", "newest.php", "discussed.php", "favourites.php"));
		// Each reset clears the last toast, so every waitForToast has to see the error shown anew.
		ShadowToast.reset();
		ListView list = (ListView) tags.findViewById(R.id.tags_listview);
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitForScreen(TrendingActivity.class);
		waitForToast(error);
		phone.back();
		phone.back();
		// Positions 3 to 5 are newest, discussed and favourites, each failing on its own endpoint.
		for (int i = 3; i <= 5; i++) {
			ShadowToast.reset();
			password.getSupportActionBar().setSelectedNavigationItem(i);
			waitForToast(error);
			phone.back();
		}
	}

	@Test
	public void tabsAndListNavigationMoveBetweenScreens() throws Exception {
		PasswordActivity password = openPassword("alice");
		upload("alice", "mine", "");
		DiscussedActivity discussed = pick(password, 4, DiscussedActivity.class);
		// The screen opened from the list marks its own entry as selected.
		assertEquals(4, discussed.getSupportActionBar().getSelectedNavigationIndex());
		FeedActivity feed = pick(pick(discussed, 5, FavouritesActivity.class), 0, FeedActivity.class);
		waitForText("mine");
		PopularActivity popular = tab(tab(feed, 2, NotificationsActivity.class), 3, PopularActivity.class);
		tab(popular, 1, SnapsActivity.class);
		phone.back();
		tab(popular, 0, FeedActivity.class);
		// Back from SnapsActivity removes it, and tab 0 from Popular pushes a second FeedActivity
		// instead of returning to the first.
		assertEquals(Arrays.asList("MainActivity", "SettingsActivity", "PasswordActivity", "DiscussedActivity", "FavouritesActivity",
				"FeedActivity", "NotificationsActivity", "PopularActivity", "FeedActivity"), screens());
	}

	@Test
	public void tabsOpenOnlyOnceTheScreenHasLoaded() throws Exception {
		for (String name : new String[] { "bob", "carol", "dave" }) register(name, "secret1");
		FeedActivity feed = pick(openPassword("alice"), 0, FeedActivity.class);
		waitForText("@dave");
		// While the feed still shows suggestions, the tab pick leaves the feed in front; only
		// after following, with alice's photo shown, does tab 3 open Popular, and no Notifications
		// screen appears on the stack.
		feed.getSupportActionBar().getTabAt(2).select();
		phone.settle(300);
		assertTrue(phone.top() == feed);
		upload("alice", "mine", "");
		followSuggested(feed);
		waitForText("mine");
		tab(feed, 3, PopularActivity.class);
		assertEquals(Arrays.asList("MainActivity", "SettingsActivity", "PasswordActivity", "FeedActivity", "PopularActivity"), screens());
	}
}
