/*
 * Robolectric tests for MainActivity's four tabs, run against a BackendServer. Each test first
 * sets up server state through helpers that post to its PHP endpoints (users, follow, like,
 * upload). It then signs a user in with start, which stores the activity in main, and drives the
 * screens with tab selections, taps and synthetic drags. Tab views are reached by index through
 * MainActivity's static pager adapter, and waitIn, waitGrid and waitLoaded poll with waitFor until
 * background loads show their results. Endpoint failures are simulated by adding an endpoint name
 * to BackendServer's failing collection.
 */
package com.sybevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.sybevia.fragments.FeedFragment;
import com.sybevia.server.BackendServer;
import com.sybevia.util.MyTabListener;
import com.sybevia.util.ScreenSlidePagerAdapter;

/* The four tabs of MainActivity: feed, own profile, notifications, explore. */
public class MainTabsTest extends AppTest {

	/**
	 * The signed-in activity, set by start; prefs, icon and the tests read it, so start must run
	 * first.
	 */
	MainActivity main;

	@Test
	public void tabsShowTitlesBlackIconsFollowSwipesAndReloadOnSecondReselect() throws Exception {
		start("alice");
		ActionBar bar = main.getSupportActionBar();
		// The title is a text view inside the action bar's custom view, not the bar's own title.
		TextView title = (TextView) bar.getCustomView().findViewById(R.id.textView1);
		assertEquals("SybeVia", title.getText().toString());
		// The selected tab shows a black icon and the others white ones, as the checks after the
		// swipe show.
		assertTrue(icon(0, R.drawable.ic_home_black_48dp));
		// A leftward swipe of 240 px across the pager moves to the next page, so tab 1 becomes
		// selected and the title changes to the user's name.
		drag(main.findViewById(R.id.pager), 300, 300, 60, 300);
		assertEquals(1, bar.getSelectedNavigationIndex());
		assertEquals("Alice", title.getText().toString());
		assertTrue(icon(1, R.drawable.ic_person_black_48dp) && icon(0, R.drawable.ic_home_white_48dp));
		waitIn(page(1), "0 Posts");
		// The upload happens after tab 1 has loaded, so its count can only change through a
		// reload.
		upload("alice", "mine", "");
		// Tab 1 is already selected from the swipe, so this is a reselect; after settling 1500 ms
		// the new post count still is not shown.
		bar.getTabAt(1).select();
		phone.settle(1500);
		assertNull(find(page(1), "1 Posts"));
		// A second reselect does reload, and the count rises to 1.
		bar.getTabAt(1).select();
		waitIn(page(1), "1 Posts");
		String[] titles = { "Notifications", "Explore", "SybeVia" };
		for (int i = 0; i < 3; i++) {
			// (i + 2) % 4 visits tabs 2, 3 and 0 in turn, and each time the pager page must match
			// the tab and the title must match titles[i].
			bar.getTabAt((i + 2) % 4).select();
			assertEquals((i + 2) % 4, MainActivity.mViewPager.getCurrentItem());
			assertEquals(titles[i], title.getText().toString());
		}
		assertTrue(icon(0, R.drawable.ic_home_black_48dp) && icon(3, R.drawable.ic_explore_white_48dp));
	}

	@Test
	public void pagerKeepsDisabledPagesHiddenAcrossInsertAndRemove() throws Exception {
		start("alice");
		// A separate adapter holds the same four fragments, so hiding pages here does not touch
		// the activity's pager.
		ScreenSlidePagerAdapter pages = new ScreenSlidePagerAdapter(main.getSupportFragmentManager());
		SherlockFragment[] tabs = new SherlockFragment[4];
		for (int i = 0; i < 4; i++)
			pages.addFragment(tabs[i] = MainActivity.mPagerAdapter.getItem(i));
		// Disabling page 1 takes it out of the count and shifts the later pages down: position 1
		// now returns tabs[2] and position 2 returns tabs[3].
		pages.disableFragment(1);
		assertEquals(3, pages.getCount());
		assertSame(tabs[2], pages.getItem(1));
		assertSame(tabs[3], pages.getItem(2));
		assertEquals(2, pages.getItemPosition(tabs[3]));
		// Inserting at 0 moves tabs[0] to position 1, while the disabled tabs[1] stays hidden, so
		// position 2 is still tabs[2].
		pages.addFragment(0, new PopularFragment());
		assertSame(tabs[0], pages.getItem(1));
		assertSame(tabs[2], pages.getItem(2));
		// Removing the inserted page restores the earlier visible order.
		pages.removeFragment(0);
		assertSame(tabs[0], pages.getItem(0));
		assertSame(tabs[2], pages.getItem(1));
	}

	@Test
	public void menuGoesToTheShownTabFeedReloadsOnAnyTabAndATabWithoutPagerSelects() throws Exception {
		start("alice");
		ActionBar bar = main.getSupportActionBar();
		bar.getTabAt(2).select();
		// The menu is read from MainMenuFragments' static optionsMenu after tab 2 (notifications)
		// has been selected.
		MenuItem item = MainMenuFragments.optionsMenu.findItem(R.id.pgbar);
		main.onOptionsItemSelected(item);
		// The activity passes the item to the fragment of the shown tab, which records it in
		// selectedMenuItem.
		assertSame(item, ((MainMenuFragments) MainActivity.mPagerAdapter.getItem(2)).selectedMenuItem);
		SherlockFragment feed = MainActivity.mPagerAdapter.getItem(0);
		// Rebuilding the fragments while tab 2 is shown still replaces page 0 with a new
		// FeedFragment instance.
		MainActivity.loadFragments();
		phone.follow();
		assertTrue(MainActivity.mPagerAdapter.getItem(0) instanceof FeedFragment);
		assertNotSame(feed, MainActivity.mPagerAdapter.getItem(0));
		// This tab's listener names a plain SherlockFragment that has no pager page; selecting it
		// must still move the selection to index 4.
		bar.addTab(bar.newTab().setText("").setTabListener(new MyTabListener<SherlockFragment>(main, "tab_more", SherlockFragment.class)));
		bar.getTabAt(4).select();
		assertEquals(4, bar.getSelectedNavigationIndex());
	}

	@Test
	public void feedShowsFollowedPhotosNewestFirstTenAPageUntilTheLastAndPullDownReloads() throws Exception {
		users("bob", "carol", "alice");
		follow("alice", "bob");
		follow("alice", "carol");
		// Bob's post mentions carol and carries the tag sun; carol's like gives it one like.
		like("carol", upload("bob", "hello @carol", "sun"));
		// Ten newer posts from carol fill the first feed page, since the feed is newest first, and
		// push bob's post onto the second page.
		for (int i = 0; i < 10; i++)
			upload("carol", "c" + i, "");
		start("alice");
		waitIn(page(0), "c9");
		assertEquals(10, rows());
		assertEquals("carol", text(row(0), R.id.posterusername));
		// The second page adds only bob's older post, bringing the total to 11 rows.
		loadMore();
		waitIn(page(0), "hello @carol");
		assertEquals(11, rows());
		View row = row(10);
		assertEquals("bob", text(row, R.id.posterusername));
		assertEquals("#sun", text(row, R.id.tags));
		assertEquals("1 likes", text(row, R.id.likeCnt));
		// The age is relative text such as "12 seconds ago." or "1 minute ago.".
		assertTrue(text(row, R.id.timeuploaded).matches("\\d+ (second|minute)s? ago\\."));
		waitLoaded((ImageView) row.findViewById(R.id.small_profile_pic));
		waitLoaded((ImageView) row.findViewById(R.id.list_image));
		// Tapping the mention inside the description opens carol's profile, with her name stored
		// in the profiledata preferences.
		tapWord((TextView) row.findViewById(R.id.postDescription), "@carol");
		waitForScreen(ProfileActivity.class);
		assertEquals("carol", prefs("profiledata", "username"));
		back();
		// A further load finds nothing more, and the Load more footer is removed.
		loadMore();
		assertEquals(0, list().getFooterViewsCount());
		upload("bob", "third", "");
		// The list is scrolled back to the top so the downward drag from y 30 to y 400 acts as a
		// pull to refresh.
		list().setSelection(0);
		phone.follow();
		drag(list(), 100, 30, 100, 400);
		waitIn(page(0), "third");
		assertEquals("third", text(row(0), R.id.postDescription));
	}

	@Test
	public void feedPullStopsSpinningWhenTheFeedComesBackEmptyOrAsAnErrorPage() throws Exception {
		users("bob", "alice");
		follow("alice", "bob");
		upload("bob", "one", "");
		start("alice");
		waitIn(page(0), "one");
		// After this follow request the server returns an empty feed for alice, which the wait
		// below checks through the empty-feed layout.
		post("profilefollow.php", "fusername", "alice", "following", "following", "username", "bob", "funame", "bob");
		drag(list(), 100, 30, 100, 400);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return page(0).findViewById(R.id.emptyfeedlayout).getVisibility() == View.VISIBLE;
			}
		});
		// The header's "Pull to refresh" text shows that the refresh has finished and is no longer
		// spinning.
		assertNotNull(find(list(), "Pull to refresh"));
		BackendServer.start().failing.add("feed.php"); // an error page, no JSON
		drag(list(), 100, 30, 100, 400);
		// With feed.php failing, the pull must still end back at the idle header text.
		waitIn(list(), "Pull to refresh");
	}

	@Test
	public void ownPhotosInTheFeedShowTheirAgeInAnyTimeZoneAndCanBeDeleted() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Running under a zone far from UTC checks that upload ages still read as seconds or
		// minutes, not hours off.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			users("bob", "alice");
			upload("bob", "theirs", "");
			upload("alice", "older", "");
			upload("alice", "mine", "");
			start("alice");
			waitIn(page(0), "older");
			// Alice follows nobody yet, so only her own two posts show, and row 0 is her newest,
			// "mine".
			assertTrue(text(row(0), R.id.timeuploaded).matches("\\d+ (second|minute)s? ago\\."));
			// Her own posts show the Delete action.
			assertEquals(View.VISIBLE, row(0).findViewById(R.id.txtDeleteThis).getVisibility());
			// Liking row 1 first checks that the like count updates before that row is deleted.
			row(1).findViewById(R.id.likeimg).performClick();
			waitIn(page(0), "1 likes");
			// Deleting "older" at row 1 leaves one row, then the toast confirms it.
			deleteRow(1, 1);
			assertEquals("Image Deleted", lastToast());
			assertEquals("mine", text(row(0), R.id.postDescription));
			deleteRow(0, 0);
			// Once both are deleted, the server feed for alice answers with the plain text
			// "empty".
			assertEquals("empty", post("feed.php", "username", "alice"));
			follow("alice", "bob");
			drag(list(), 100, 30, 100, 400);
			waitIn(page(0), "theirs");
			// Bob's photo, shown after following him, hides the Delete action.
			assertEquals(View.GONE, row(0).findViewById(R.id.txtDeleteThis).getVisibility());
		} finally {
			// Restoring the default zone keeps the change from leaking into later tests.
			TimeZone.setDefault(zone);
		}
	}

	/* Taps the row's "Delete", confirms, and waits until the feed holds the given number of rows. */
	void deleteRow(int row, final int left) {
		// Presses the Delete action on that row; the app asks for confirmation in an alert dialog.
		row(row).findViewById(R.id.txtDeleteThis).performClick();
		// Pressing the dialog's positive button confirms the deletion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deletion finishes in the background, so this polls the row count until it equals left.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows() == left;
			}
		});
	}

	@Test
	public void emptyFeedSuggestsUsersAndThreeFollowsFillItForGood() throws Exception {
		users("bob", "carol", "dave");
		start("alice");
		View feed = page(0);
		// Alice follows nobody, so the feed shows user suggestions such as @bob and keeps the
		// empty-feed layout visible.
		waitIn(feed, "@bob");
		assertEquals(View.VISIBLE, feed.findViewById(R.id.emptyfeedlayout).getVisibility());
		waitIn(page(2), "No notifications yet");
		// Only two of the suggested users are ticked, and Done refuses them with a toast.
		tick("@bob");
		tick("@carol");
		feed.findViewById(R.id.btnDone2).performClick();
		assertEquals("Select over 3 friends", lastToast());
		// Photos are uploaded before the third tick, so the follows that Done sends fill the feed
		// with three posts.
		for (String name : new String[] { "bob", "carol", "dave" })
			upload(name, name + "'s photo", "");
		tick("@dave");
		feed.findViewById(R.id.btnDone2).performClick();
		waitIn(page(0), "dave's photo");
		assertEquals(3, rows());
		assertEquals(View.GONE, feed.findViewById(R.id.emptyfeedlayout).getVisibility());
		// At this point the explore grid on tab 3 has no children.
		assertEquals(0, grid(3).getChildCount());
		// Closing and restarting the activity checks that the feed stays filled: the suggestions
		// container is left empty and the explore grid now holds the three photos.
		main.finish();
		phone.follow();
		start("alice");
		waitIn(page(0), "dave's photo");
		waitGrid(3, 3);
		assertEquals(0, ((ViewGroup) page(0).findViewById(R.id.layoutData)).getChildCount());
	}

	@Test
	public void likeFromFeedTogglesBothWaysAsTheServerAnswers() throws Exception {
		users("bob", "carol", "alice");
		follow("alice", "bob");
		String id = upload("bob", "one", "");
		like("carol", id);
		start("alice");
		waitIn(page(0), "1 likes");
		// The border heart means alice has not liked the photo.
		assertEquals(R.drawable.ic_favorite_border_black_24dp, heart());
		// Each click toggles the like; the count, the heart and the server's answer from liked
		// must all agree.
		row(0).findViewById(R.id.likeimg).performClick();
		waitIn(page(0), "2 likes");
		assertEquals(R.drawable.ic_favorite_black_24dp, heart());
		assertEquals("like", liked("alice", id));
		row(0).findViewById(R.id.likeimg).performClick();
		waitIn(page(0), "1 likes");
		assertEquals(R.drawable.ic_favorite_border_black_24dp, heart());
		assertEquals("unlike", liked("alice", id));
		View photo = row(0).findViewById(R.id.list_image);
		// Two touch-downs in quick succession on the photo count as a double tap and like the
		// photo again.
		touch(photo, MotionEvent.ACTION_DOWN, 10, 10);
		touch(photo, MotionEvent.ACTION_DOWN, 10, 10);
		waitIn(page(0), "2 likes");
		assertEquals("like", liked("alice", id));
	}

	@Test
	public void feedRowTapsOpenCommentsTagLikersAndPoster() throws Exception {
		users("bob", "carol", "alice");
		follow("alice", "bob");
		String id = upload("bob", "one", "sun");
		like("carol", id);
		start("alice");
		waitIn(page(0), "1 likes");
		row(0).findViewById(R.id.comment_btn).performClick();
		// The comment button opens CommentActivity with the poster's name and the numeric image
		// id, and also stores the id in the singlemenuitem preferences.
		Intent comments = waitForScreen(CommentActivity.class).getIntent();
		assertEquals("bob", comments.getStringExtra("user_id"));
		assertEquals(Integer.parseInt(id), comments.getIntExtra("image_id", 0));
		assertEquals(id, prefs("singlemenuitem", "imageid"));
		back();
		row(0).findViewById(R.id.tags).performClick();
		// The tag opens TagsActivity with the tag text, including its #, both in the intent and in
		// the tagdata preferences.
		assertEquals("#sun", waitForScreen(TagsActivity.class).getIntent().getStringExtra("tag"));
		assertEquals("#sun", prefs("tagdata", "tag"));
		back();
		row(0).findViewById(R.id.likeCnt).performClick();
		// The like count opens LikeActivity for the users who liked the photo, here only carol.
		assertEquals("carol", waitForScreen(LikeActivity.class).getIntent().getStringExtra("who_likes"));
		back();
		row(0).findViewById(R.id.posterusername).performClick();
		waitForScreen(ProfileActivity.class);
		assertEquals("bob", prefs("profiledata", "username"));
	}

	@Test
	public void ownProfileTabShowsProfileAndPhotosAndOpensScreens() throws Exception {
		users("alice", "bob", "carol");
		// Logging in returns the user id that updatesettings.php requires.
		String userid = new JSONObject(post("login/login.php", "username", "alice", "password", "secret1")).getString("user_id");
		post("updatesettings.php", "userid", userid, "username", "alice", "tagline", "Hi there", "location", "Oslo", "website", "a.example");
		upload("alice", "a1", "");
		String newest = upload("alice", "a2", "");
		// Bob following alice and alice following carol give one follower and one following.
		follow("bob", "alice");
		follow("alice", "carol");
		start("alice");
		main.getSupportActionBar().getTabAt(1).select();
		View profile = page(1);
		waitIn(profile, "@alice");
		for (String shown : new String[] { "Hi there", "Oslo", "a.example", "2 Posts", "1 Followers", "1 Following" })
			assertEquals(shown, find(profile, shown).getText().toString());
		// The grid holds both posts; its first child is the newest, a2, and opens
		// SingleMenuItemActivity for that image.
		waitGrid(1, 2).getChildAt(0).performClick();
		waitForScreen(SingleMenuItemActivity.class);
		assertEquals(newest, prefs("singlemenuitem", "imageid"));
		back();
		profile.findViewById(R.id.edit_your_profile).performClick();
		waitForScreen(SettingsActivity.class);
		back();
		// Both the follower and the following counts open FollowersActivity with the same intent
		// action.
		for (int id : new int[] { R.id.textFollowers, R.id.textFollowing }) {
			profile.findViewById(id).performClick();
			assertEquals("com.sybevia.FollowersActivity", waitForScreen(FollowersActivity.class).getIntent().getAction());
			back();
		}
	}

	@Test
	public void ownProfileTabLoadedAfterTheScreenClosedDoesNotCrash() throws Exception {
		users("alice");
		upload("alice", "mine", "");
		start("alice");
		ActionBar bar = main.getSupportActionBar();
		bar.getTabAt(1).select();
		// The first visit loads the grid; the reselect just after it does not reload.
		waitGrid(1, 1);
		bar.getTabAt(1).select();
		// a slow network: the tab's reload waits behind this task until the screen has closed
		final CountDownLatch slow = new CountDownLatch(1);
		// An AsyncTask started with execute runs on the serial executor, so tasks queued later
		// cannot run before this one returns.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) {
				try {
					slow.await();
				} catch (InterruptedException e) {
				}
				return null;
			}
		}.execute();
		// This reselect starts the reload, which cannot run while the latch is closed.
		bar.getTabAt(1).select();
		main.finish();
		phone.follow();
		// Releasing the latch lets the queued reload finish after the activity has closed; the
		// test passes if nothing throws while settling.
		slow.countDown();
		phone.settle(1500);
	}

	@Test
	public void pickedProfilePictureIsScaledUploadedAndShownAndFeedAndNotificationsReload() throws Exception {
		users("alice", "carol");
		upload("alice", "mine", "");
		start("alice");
		main.getSupportActionBar().getTabAt(1).select();
		final ImageView picture = (ImageView) page(1).findViewById(R.id.profileImage);
		waitIn(page(1), "@alice");
		// The feed avatar is loaded before the change, so the later red check shows a reload
		// rather than a first load.
		waitLoaded((ImageView) row(0).findViewById(R.id.small_profile_pic));
		// Carol's follow gives notifications something new to show after the reload.
		follow("carol", "alice");
		picture.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("From Camera", dialog.getListView().getAdapter().getItem(0));
		assertEquals("From SD Card", dialog.getListView().getAdapter().getItem(1));
		// Item 1, "From SD Card", starts an activity for a result, which is answered below.
		shadowOf(dialog).clickOnItem(1);
		File file = new File(main.getCacheDir(), "picked.jpg");
		// A 1200 x 900 solid red JPEG stands as the picked picture, so any scaled copy stays red
		// in its middle.
		Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Answers the pending pick request with RESULT_OK and the file's URI as the data.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(file)));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both the profile picture and the feed avatar must turn red, that is, show the
				// new image.
				return red(picture) && red((ImageView) row(0).findViewById(R.id.small_profile_pic));
			}
		});
		assertEquals("Profile image upload completed!!!", lastToast());
		waitIn(page(2), "carol");
		String image = new JSONObject(post("profile.php", "username", "alice")).getJSONArray("profileprint").getJSONObject(0)
				.getString("profile_image");
		// The stored image is 960 px wide, so the picked 1200 px width was scaled down to 0.8 of
		// its size before upload.
		assertEquals(960, BitmapFactory.decodeStream(new URL(image).openStream()).getWidth());
	}

	@Test
	public void notificationsListNewestFirstOpenProfilesPhotosOwnProfileAndCountNew() throws Exception {
		String id = followedAndLiked();
		post("postcomment.php", "username", "dave", "image_id", id, "comment", "nice");
		ListView list = notifications();
		// Child 0 of the list is not a notification row, so row i is at child i + 1; the order is
		// newest first, with dave's comment, carol's like and then bob's follow.
		String[] names = { "dave", "carol", "bob" }, texts = { " said \"nice\".", " liked your photo.", " started following you." };
		for (int i = 0; i < 3; i++) {
			assertEquals(names[i], text(list.getChildAt(i + 1), R.id.name));
			assertEquals(texts[i], text(list.getChildAt(i + 1), R.id.notification));
		}
		waitLoaded((ImageView) list.getChildAt(2).findViewById(R.id.commented_image));
		list.getChildAt(2).findViewById(R.id.name).performClick();
		waitForScreen(ProfileActivity.class);
		assertEquals("carol", prefs("profiledata", "username"));
		back();
		// The photo on carol's like row opens the liked image in SingleMenuItemActivity.
		list.getChildAt(2).findViewById(R.id.commented_image).performClick();
		waitForScreen(SingleMenuItemActivity.class);
		assertEquals(id, prefs("singlemenuitem", "imageid"));
		back();
		// Erin's like arrives after the list has loaded, so it counts as new but is not yet shown.
		like("erin", id);
		// The image on bob's follow row opens SnapsActivity with alice's own profile, and at that
		// point the notifications_number preference holds 1.
		list.getChildAt(3).findViewById(R.id.commented_image).performClick();
		waitIn(waitForScreen(SnapsActivity.class).getWindow().getDecorView(), "1 Posts");
		assertEquals("1", main.getSharedPreferences("notifications_number", 0).getString("notifications", null));
		back();
		// Pulling refreshes the list, and erin's like becomes the newest row.
		drag(list, 100, 30, 100, 400);
		waitIn(list, "erin");
		assertEquals("erin", text(list.getChildAt(1), R.id.name));
	}

	@Test
	public void notificationRowsRecycledAndRefreshesKeepTheirOwnStateAndAFailureIsSaid() throws Exception {
		String id = followedAndLiked();
		upload("dave", "hi @alice", "");
		ListView list = notifications();
		// The list adapter wraps the real adapter for its header; the test calls getView on that
		// inner adapter directly.
		BaseAdapter shown = (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		View row = list.getChildAt(2);
		ImageView picture = (ImageView) row.findViewById(R.id.commenter_image);
		// Giving the recycled row a stray bitmap checks that rebinding clears it.
		picture.setImageBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		// Binding position 2 into this row reuses the same view, shows bob, and leaves the picture
		// empty until loaded.
		assertSame(row, shown.getView(2, row, list));
		assertEquals("bob", text(row, R.id.name));
		assertNull(picture.getDrawable());
		// Rebinding the same view at position 0 must leave its commented image without a click
		// listener from an earlier binding.
		shown.getView(0, row, list);
		assertFalse(row.findViewById(R.id.commented_image).hasOnClickListeners());
		like("erin", id);
		drag(list, 100, 30, 100, 400);
		waitIn(list, "erin");
		assertEquals(3, shown.getCount());
		// Making notifications.php fail turns the next pull into an error: a toast appears, the
		// header returns to idle, the pgBar flag is off, and the rows shown before stay in place.
		BackendServer.start().failing.add("notifications.php");
		drag(list, 100, 30, 100, 400);
		waitForToast("An error has occurred while loading notifications");
		assertNotNull(find(list, "Pull to refresh"));
		assertFalse(MainMenuFragments.pgBar);
		assertNotNull(find(list, "erin"));
	}

	@Test
	public void exploreShowsMostLikedFirstRefreshesAndOpensThePhoto() throws Exception {
		users("alice", "bob", "carol");
		String top = upload("bob", "b", "");
		upload("carol", "c", "");
		// Bob's photo has one like and carol's none, so bob's is first in the most-liked grid.
		like("carol", top);
		start("alice");
		main.getSupportActionBar().getTabAt(3).select();
		waitGrid(3, 2).getChildAt(0).performClick();
		waitForScreen(SingleMenuItemActivity.class);
		assertEquals(top, prefs("singlemenuitem", "imageid"));
		assertEquals("bob", prefs("singlemenuitem", "posterusername"));
		back();
		upload("carol", "new", "");
		// The main looper clock is advanced by 600 ms before each tap on the refresh button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		page(3).findViewById(R.id.fabbutton).performClick();
		waitGrid(3, 3);
		// While popular.php fails, the refresh shows a toast, and the grid keeps its three photos
		// in the same order.
		BackendServer.start().failing.add("popular.php");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		page(3).findViewById(R.id.fabbutton).performClick();
		waitForToast("An error has occurred while loading images");
		BackendServer.start().failing.clear();
		waitGrid(3, 3).getChildAt(0).performClick();
		waitForScreen(SingleMenuItemActivity.class);
		assertEquals(top, prefs("singlemenuitem", "imageid"));
	}

	// ---- helpers: state on the server, the screens, taps and drags

	static void users(String... names) throws Exception {
		// Each user gets the password secret1, which the login in the profile test relies on.
		for (String name : names)
			register(name, "secret1");
	}

	static void like(String user, String id) throws Exception {
		// Posts a like by user on photo id; afterwards the tests see the photo's count rise by
		// one.
		post("likefav.php", "fusername", user, "image_id", id, "like", "unlike");
	}

	static String liked(String user, String id) throws Exception {
		// Reads the first entry's like field, which is "like" or "unlike" in the assertions.
		return new JSONObject(post("imagelikes.php", "image_id", id, "user", user)).getJSONArray("print").getJSONObject(0)
				.getString("like");
	}

	void start(String user) throws Exception {
		main = startSignedIn(user);
	}

	void back() {
		// Goes back and waits until MainActivity is in front again.
		phone.back();
		waitForScreen(MainActivity.class);
	}

	/* Registers alice, bob, carol, dave and erin; bob follows alice and carol likes her photo, whose id it returns. */
	static String followedAndLiked() throws Exception {
		// Every name used in the notification tests is registered up front, so later comments,
		// uploads and likes by dave and erin succeed.
		users("alice", "bob", "carol", "dave", "erin");
		String id = upload("alice", "mine", "");
		follow("bob", "alice");
		like("carol", id);
		return id;
	}

	/* Alice's notifications tab, once its list shows bob. */
	ListView notifications() throws Exception {
		start("alice");
		main.getSupportActionBar().getTabAt(2).select();
		// The list is returned only after bob's follow is shown, so the rows below it are loaded
		// as well.
		ListView list = (ListView) page(2).findViewById(R.id.notify);
		waitIn(list, "bob");
		return list;
	}

	String prefs(String name, String key) {
		// Returns null when the key is absent.
		return main.getSharedPreferences(name, 0).getString(key, null);
	}

	static View page(int i) {
		// Returns null while the fragment at that page has no view yet.
		return MainActivity.mPagerAdapter.getItem(i).getView();
	}

	static ListView list() {
		return (ListView) page(0).findViewById(R.id.list);
	}

	static View row(int i) {
		// Only visible rows are children, so the data index is shifted by the header count and the
		// first visible position; with one header and position 5 first visible, row 10 is child 6.
		return list().getChildAt(list().getHeaderViewsCount() + i - list().getFirstVisiblePosition());
	}

	static int rows() {
		// The adapter count includes headers and footers; for example, one header plus ten posts
		// plus the Load more footer gives 12, and subtracting both leaves 10.
		return list().getCount() - list().getHeaderViewsCount() - list().getFooterViewsCount();
	}

	static ViewGroup grid(int page) {
		return (ViewGroup) page(page).findViewById(R.id.staggeredGridView1);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	int heart() {
		// The resource id the like icon's drawable was created from, which tells the filled heart
		// from the border one.
		return shadowOf(((ImageView) row(0).findViewById(R.id.likeimg)).getDrawable()).getCreatedFromResId();
	}

	boolean icon(int tab, int drawable) {
		// sameAs compares the pixels of the tab's icon bitmap with the bitmap imageToIcon makes
		// from the given drawable.
		return ((BitmapDrawable) main.getSupportActionBar().getTabAt(tab).getIcon()).getBitmap()
				.sameAs(((BitmapDrawable) main.imageToIcon(drawable)).getBitmap());
	}

	static boolean red(ImageView view) {
		// A view with no image yet is not red, so polling before the load simply returns false.
		if (view.getDrawable() == null) return false;
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Only the centre pixel is checked: strong red with little blue.
		int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
	}

	TextView waitIn(final View root, final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return find(root, text) != null;
			}
		});
		// The view is looked up again after the wait and returned to the caller.
		return find(root, text);
	}

	ViewGroup waitGrid(final int page, final int children) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for an exact child count, not a minimum.
				return grid(page).getChildCount() == children;
			}
		});
		return grid(page);
	}

	void waitLoaded(final ImageView view) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view.getDrawable() != null;
			}
		});
	}

	/**
	 * The check box is found through the name's parent, within the same suggestion row.
	 */
	void tick(String name) {
		((View) waitIn(page(0), name).getParent()).findViewById(R.id.btnCheck).performClick();
	}

	/* Scrolls the feed down to its "Load more" footer and taps it. */
	void loadMore() {
		// Each poll scrolls another 300 px, until the footer has scrolled into view and become a
		// child.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				list().scrollListBy(300);
				return find(list(), "Load more") != null;
			}
		});
		((View) find(list(), "Load more").getParent()).performClick();
		phone.follow();
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A single event whose down time and event time are both now, with no matching up.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/* A finger put down at (x0, y0), moved to (x1, y1) and lifted. */
	void drag(View view, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Ten moves, 20 ms apart, take equal steps toward the end point, and the lift comes at 220
		// ms; for example, from x 300 to x 60 the first move is at x 276.
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y1, 0));
		phone.follow();
	}

	/* Touches the word where the text view draws it. */
	void tapWord(TextView view, String word) {
		Layout layout = view.getLayout();
		// Takes the x of the word's second character, so the touch lands inside the word rather
		// than on its edge.
		float x = view.getTotalPaddingLeft() + layout.getPrimaryHorizontal(view.getText().toString().indexOf(word) + 1);
		float y = view.getTotalPaddingTop() + (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f;
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}
}
