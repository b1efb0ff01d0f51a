/*
 * Robolectric tests that drive the search, profile and follower screens against the in-process
 * backend. Each test first seeds users, tagline and photos with the shared backend helpers
 * (register, describe, upload, follow), then starts the app and acts through clicks and menu
 * handlers. Every check after an action is a wait on a polled condition rather than an immediate
 * assert, because replies come in asynchronously. The private helpers chain in a fixed order:
 * openSearch or openFollowers brings up a screen, showTab picks a tab, and search or tap acts on
 * whatever is on top. Tests that alter the backend, such as BackendServer's failing set, do so
 * part way through a run.
 */
package com.sybevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.origamilabs.library.views.StaggeredGridView;
import com.sybevia.server.BackendServer;

/* Search, another user's profile, followers and following. */
public class PeopleTest extends AppTest {

	/* Signs the user in and opens the search screen from the main menu. */
	private SearchActivity openSearch(String username) throws Exception {
		MainActivity main = startSignedIn(username);
		// The item is handed straight to onOptionsItemSelected instead of being tapped.
		// MainMenuFragments.optionsMenu is a static field, so it must already hold the menu built
		// by the main screen that was just started.
		main.onOptionsItemSelected(MainMenuFragments.optionsMenu.findItem(R.id.menu_search));
		// Here and in tap(), openFollowers and push steps, follow() comes after any action that
		// starts a screen and before waiting for that screen.
		phone.follow();
		return waitForScreen(SearchActivity.class);
	}

	/* Types the query into the shown search tab and taps its search button. */
	private void search(SearchActivity screen, String query) {
		((EditText) screen.findViewById(R.id.search)).setText(query);
		// setText alone starts nothing; the click sends the query. When the tag tab is shown,
		// R.id.search resolves to that tab's field, because only one tab fragment sits in the
		// content area.
		screen.findViewById(R.id.btnSearch).performClick();
	}

	/* Picks the tab of the screen in front and waits until its fragment shows the text. */
	private void showTab(int position, final String text) {
		final SherlockActivityCustom screen = (SherlockActivityCustom) phone.top();
		// The tag is read before the switch and compared by identity with the fragment in
		// android.R.id.content. The wait therefore cannot end on the fragment being left, even
		// when both tabs show the same text, as in nobodyShowsEmptyText.
		final Object fragment = screen.getSupportActionBar().getTabAt(position).getTag();
		screen.getSupportActionBar().setSelectedNavigationItem(position);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Fragment shown = screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
				// getView() is null until the fragment's view is made, so it is tested before
				// find() walks it.
				return shown == fragment && shown.getView() != null && find(shown.getView(), text) != null;
			}
		});
	}

	private void tap(String text) {
		// The wait comes first so that find() returns a view and not null.
		waitForText(text);
		View row = find(phone.top().getWindow().getDecorView(), text);
		while (!row.hasOnClickListeners()) row = (View) row.getParent();
		row.performClick();
		phone.follow();
	}

	private static void describe(String username, String tagline) throws Exception {
		// Signs in on the backend with the password every test registers with, because
		// updatesettings.php needs the user_id from that reply.
		String id = new JSONObject(post("login/login.php", "username", username, "password", "secret1").trim()).getString("user_id");
		post("updatesettings.php", "username", username, "surname", "", "firstname", "", "email", username + "@mail.example",
				"website", username + ".example", "location", "Lyon", "tagline", tagline, "userid", id);
	}

	/* Waits until the action bar offers the one item and not the other. */
	private void waitForMenu(final ProfileActivity profile, final int shown, final int hidden) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both items are read from the profile's optionsMenu field, so the menu must be
				// built before this is called.
				return profile.optionsMenu.findItem(shown).isVisible()
						&& !profile.optionsMenu.findItem(hidden).isVisible();
			}
		});
	}

	private void waitForFeed(final MainActivity main, final int emptyVisibility) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The empty-feed layout is VISIBLE while the signed-in user's feed holds no photo
				// and GONE once it holds one, as followThenUnfollow relies on.
				return main.findViewById(R.id.emptyfeedlayout).getVisibility() == emptyVisibility;
			}
		});
	}

	@Test
	public void searchFindsPeopleAndTags() throws Exception {
		register("bob", "secret1");
		describe("bob", "sunsets only");
		upload("bob", "evening", "#sunset");
		SearchActivity screen = openSearch("alice");
		// "bo" is only part of bob's name; the row found by its tagline shows that a partial match
		// returns him.
		search(screen, "bo");
		waitForText("sunsets only");
		tap("@bob");
		waitForScreen(ProfileActivity.class);
		waitForText("@bob");
		// Back returns to the same SearchActivity, so `screen` stays valid for the tag search
		// below.
		phone.back();
		showTab(1, "Search for tag");
		search(screen, "sun");
		tap("#sunset");
		waitForScreen(TagsActivity.class);
		// bob uploaded one photo tagged #sunset, so the tag page counts 1.
		waitForText("1 photos");
		// what is searched for goes over TLS
		assertTrue(BackendServer.start().overTls.contains("search.php"));
		assertTrue(BackendServer.start().overTls.contains("tagsearch.php"));
	}

	/* Waits until the app says that the search failed, and for the search's end. */
	private void waitForSearchError() {
		waitForToast("An error has occurred while searching");
		// The toast comes before the search has finished. settle lets the rest of its work run
		// before the screen is inspected.
		phone.settle(300);
	}

	/* A failed search shows neither the old results nor "No Results Found". */
	private static void assertShowsNothing(SearchActivity screen, String oldResult) {
		assertNull(find(screen.getWindow().getDecorView(), oldResult));
		assertNull(find(screen.getWindow().getDecorView(), "No Results Found"));
	}

	@Test
	public void failedSearchSaysSoAndSearchLeftBehindEndsQuietly() throws Exception {
		register("bob", "secret1");
		upload("bob", "evening", "#sunset");
		SearchActivity screen = openSearch("alice");
		search(screen, "bo");
		waitForText("@bob");
		// Endpoints added to failing stay failing for the rest of the test. The first search
		// succeeded and showed @bob, so this second one checks that a failure also clears earlier
		// results.
		BackendServer.start().failing.add("search.php");
		search(screen, "bo");
		waitForSearchError();
		assertShowsNothing(screen, "@bob");
		showTab(1, "Search for tag");
		search(screen, "sun");
		waitForText("#sunset");
		BackendServer.start().failing.add("tagsearch.php");
		// Clears the first error's toast so that waitForSearchError can only match a new one.
		ShadowToast.reset();
		search(screen, "sun");
		waitForSearchError();
		assertShowsNothing(screen, "#sunset");

		// the people tab is left while its search runs: the reply finds no view
		showTab(0, "Search for people");
		ShadowToast.reset();
		// search.php is still in the failing set from earlier, so this reply is an error as well.
		search(screen, "bo");
		screen.getSupportActionBar().setSelectedNavigationItem(1);
		// Runs the tab switch at once, so the people fragment's view is already gone when the
		// failed reply comes back. The test passes if the toast still appears.
		screen.getSupportFragmentManager().executePendingTransactions();
		waitForSearchError();
	}

	@Test
	public void searchWithoutResultSaysSo() throws Exception {
		SearchActivity screen = openSearch("alice");
		search(screen, "nobody");
		waitForText("No Results Found");
		showTab(1, "Search for tag");
		search(screen, "nothing");
		waitForText("No Results Found");
		// a keyword opens the tag search with it
		phone.start(new Intent("com.sybevia.SearchActivity").putExtra("keyword", "#nothing#else"));
		waitForText("No Results Found");
		assertEquals("nothing", ((EditText) phone.top().findViewById(R.id.search)).getText().toString());
	}

	@Test
	public void profileShowsUserAndOpensPhoto() throws Exception {
		register("bob", "secret1");
		describe("bob", "sunsets only");
		upload("bob", "evening", "#sunset");
		// alice is registered explicitly here because follow() below needs her to exist before the
		// app starts.
		register("alice", "secret1");
		follow("alice", "bob");
		final MainActivity main = startSignedIn("alice");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// posterusername only exists once a feed row has been bound, so the click below
				// waits on it.
				return main.findViewById(R.id.posterusername) != null;
			}
		});
		main.findViewById(R.id.posterusername).performClick();
		ProfileActivity profile = waitForScreen(ProfileActivity.class);
		waitForText("1 Posts");
		for (String text : new String[] { "@bob", "sunsets only", "Lyon", "bob.example", "1 Followers", "0 Following" })
			assertNotNull(text, find(profile.getWindow().getDecorView(), text));
		// The profile belongs to bob and not to the signed-in alice, so the edit control stays
		// hidden.
		assertEquals(View.GONE, profile.findViewById(R.id.edit_your_profile).getVisibility());
		// alice already follows bob, so unfollow is offered and follow is not.
		waitForMenu(profile, R.id.menu_unfollow_user, R.id.menu_follow_user);
		((StaggeredGridView) profile.findViewById(R.id.staggeredGridView1)).getChildAt(0).performClick();
		phone.follow();
		waitForScreen(SingleMenuItemActivity.class);
		waitForText("evening");
	}

	@Test
	public void followThenUnfollow() throws Exception {
		register("bob", "secret1");
		upload("bob", "evening", "#sunset");
		SearchActivity screen = openSearch("alice");
		// The main screen is still alive behind the search screen, and its feed is watched through
		// this reference for the rest of the test.
		MainActivity main = (MainActivity) AppObject.getActivity();
		// alice follows nobody yet, so her feed starts out empty.
		waitForFeed(main, View.VISIBLE);
		search(screen, "bob");
		tap("@bob");
		ProfileActivity profile = waitForScreen(ProfileActivity.class);
		waitForText("0 Followers");
		waitForMenu(profile, R.id.menu_follow_user, R.id.menu_unfollow_user);
		profile.onOptionsItemSelected(profile.optionsMenu.findItem(R.id.menu_follow_user));
		waitForText("1 Followers");
		waitForMenu(profile, R.id.menu_unfollow_user, R.id.menu_follow_user);
		// Following bob fills alice's feed with his photo; unfollowing empties it again further
		// down.
		waitForFeed(main, View.GONE); // bob's photo is in the feed now
		profile.onOptionsItemSelected(profile.optionsMenu.findItem(R.id.menu_unfollow_user));
		waitForText("0 Followers");
		waitForMenu(profile, R.id.menu_follow_user, R.id.menu_unfollow_user);
		waitForFeed(main, View.VISIBLE);
		// the item asked for is the one shown or hidden
		profile.setMenuItemVisible(R.id.menu_unfollow_user, true);
		assertTrue(profile.optionsMenu.findItem(R.id.menu_unfollow_user).isVisible());
		// Both items are visible at once, so the call changed only the item whose id it was given.
		assertTrue(profile.optionsMenu.findItem(R.id.menu_follow_user).isVisible());
	}

	/* Signs the user in and opens the followers screen from the profile tab's followers count. */
	private FollowersActivity openFollowers(String username) throws Exception {
		MainActivity main = startSignedIn(username);
		// Tab 1 of the main screen is the profile tab holding the followers count.
		main.getSupportActionBar().setSelectedNavigationItem(1);
		// find() matches text that contains the string, as the "@" check in nobodyShowsEmptyText
		// also relies on. The leading space therefore hits "0 Followers" or "12 Followers" alike.
		waitForText(" Followers");
		find(main.getWindow().getDecorView(), " Followers").performClick();
		phone.follow();
		return waitForScreen(FollowersActivity.class);
	}

	@Test
	public void followersAndFollowingOpenProfiles() throws Exception {
		register("alice", "secret1");
		register("bob", "secret1");
		register("carol", "secret1");
		// bob follows alice and alice follows carol: bob must be on the followers tab only, and
		// carol on the following tab only.
		follow("bob", "alice");
		follow("alice", "carol");
		openFollowers("alice");
		waitForText("@bob");
		assertNull(find(phone.top().getWindow().getDecorView(), "@carol"));
		showTab(1, "@carol");
		tap("@carol");
		waitForScreen(ProfileActivity.class);
		waitForText("@carol");
	}

	@Test
	public void nobodyShowsEmptyText() throws Exception {
		openFollowers("alice");
		waitForText("Nobody here yet.");
		showTab(1, "Nobody here yet.");
		// No row text holds an "@", so the tab lists no user at all.
		assertNull(find(phone.top().getWindow().getDecorView(), "@"));
	}

	@Test
	public void footerLoadsNextPage() throws Exception {
		register("alice", "secret1");
		// Twelve followers against a page of ten rows.
		for (int i = 1; i <= 12; i++) {
			register("fan" + i, "secret1");
			follow("fan" + i, "alice");
		}
		openFollowers("alice");
		waitForText("@fan12");
		final LinearLayout wrapper = (LinearLayout) phone.top().findViewById(R.id.wrapper);
		// The first page holds fan12 but not fan2, leaving fan2 and fan1 for the second page.
		assertEquals(11, wrapper.getChildCount()); // ten rows and the footer
		assertNull(find(wrapper, "@fan2"));
		tap("Load more");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Three children and fan12 gone show that the second page replaces the first
				// rather than adding to it. "@fan1" would also match fan10 to fan12, so it counts
				// only because those rows are gone.
				return wrapper.getChildCount() == 3 && find(wrapper, "@fan2") != null && find(wrapper, "@fan1") != null;
			}
		});
		assertNull(find(wrapper, "@fan12"));
	}
}
