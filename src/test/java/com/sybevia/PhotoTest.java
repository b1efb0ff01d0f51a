/*
 * Robolectric tests for one photo and the screens it leads to: the detail screen, comments,
 * likers, the full-width image and a tag's photo grid. bobPosts seeds the usual cast, and
 * openFromExplore reaches a photo's detail through the explore tab's grid. Images are uploaded as
 * plain-colour bitmaps, so waitForColor can check that the right picture landed in a view by
 * sampling its centre pixel. Server-side effects are checked by posting to the backend's endpoints
 * and searching the JSON text they return. Screen state is otherwise read with the text, heart and
 * waitForRows helpers once a wait confirms the reply has arrived.
 */
package com.sybevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/* One photo: its detail, likes, comments, likers, the full image and a tag's photos. */
public class PhotoTest extends AppTest {

	/**
	 * The two colours are far apart in both red and blue. Their distance as waitForColor measures
	 * it is |210-30|+|30-220| = 370, well over that method's limit of 30.
	 */
	static final int RED = Color.rgb(210, 30, 30), BLUE = Color.rgb(30, 60, 220);

	@Test
	public void detailShowsPhotoPosterLikesAndComments() throws Exception {
		// carol is registered alongside, so she can comment on and like the photo before alice
		// looks at it.
		String id = bobPosts("Sunset at sea", "#sunset #beach", RED, "carol");
		avatar("bob", BLUE);
		post("postcomment.php", "username", "carol", "image_id", id, "comment", "Lovely colours");
		post("likefav.php", "fusername", "carol", "image_id", id, "like", "unlike");
		SingleMenuItemActivity detail = openFromExplore(startSignedIn("alice"));
		waitForText("Lovely colours");
		waitForText("1 likes");
		assertEquals("bob", text(detail, R.id.posterusername));
		assertEquals("Sunset at sea", text(detail, R.id.postDescription));
		// The tags were uploaded as "#sunset #beach" and are shown without the space.
		assertEquals("#sunset#beach", text(detail, R.id.tags));
		// Matches "1 second ago." or, for example, "12 seconds ago.", since the photo was uploaded
		// moments before.
		assertTrue(text(detail, R.id.timeuploaded).matches("\\d+ seconds? ago\\."));
		assertEquals("Comments (1)", text(detail, R.id.commentsNumber));
		assertNotNull(find(detail.findViewById(R.id.Linearcomments), "carol"));
		// Only carol liked the photo, so for alice the heart stays the outline icon.
		assertEquals(R.drawable.ic_favorite_border_black_24dp, heart(detail.findViewById(R.id.likebtn)));
		waitForColor(detail.findViewById(R.id.images_label), RED);
		waitForColor(detail.findViewById(R.id.small_profile_pic), BLUE);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.small_profile_pic).getVisibility());
		// alice does not own the photo, so the delete text is hidden; ownerDeletesPhotoFromDetail
		// shows the owner's case.
		assertEquals(View.GONE, detail.findViewById(R.id.txtDeleteThis).getVisibility());
	}

	@Test
	public void ownerDeletesPhotoFromDetail() throws Exception {
		String id = bobPosts("Harbour", "#sea", RED);
		SingleMenuItemActivity detail = openFromExplore(startSignedIn("bob"));
		waitForText("Harbour");
		View delete = detail.findViewById(R.id.txtDeleteThis);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Confirms the dialog that the delete text opens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForScreen(MainActivity.class);
		assertEquals("Image Deleted", lastToast());
		// The backend answers "{}" for an image id that no longer exists.
		assertEquals("{}", post("imagedetail.php", "imageid", id).trim());
	}

	@Test
	public void likeInDetailFollowsServerAndFeed() throws Exception {
		String id = bobPosts("Harbour", "#sea", RED);
		MainActivity main = startSignedIn("alice");
		// Waits until the feed has loaded its row before leaving for the explore tab. The refresh
		// later on then has to replace a row that showed 0 likes.
		feedRow();
		SingleMenuItemActivity detail = openFromExplore(main);
		waitForText("0 likes");
		detail.findViewById(R.id.likebtn).performClick();
		waitForText("1 likes");
		assertEquals(R.drawable.ic_favorite_black_24dp, heart(detail.findViewById(R.id.likebtn)));
		// The server now records alice's like of the photo.
		assertTrue(post("imagelikes.php", "image_id", id, "user", "alice").contains("\"like\":\"like\""));
		phone.back();
		MainActivity.mViewPager.setCurrentItem(0);
		feedList().getChildAt(0).performClick(); // the pull-to-refresh header
		waitForText("1 likes");
		assertEquals(R.drawable.ic_favorite_black_24dp, heart(feedRow().findViewById(R.id.likeimg)));
	}

	@Test
	public void commentInDetailAppearsCountsAndNotifiesOwner() throws Exception {
		String id = bobPosts("Harbour", "#sea", RED);
		SingleMenuItemActivity detail = openFromExplore(startSignedIn("alice"));
		waitForText("0 likes");
		TextView box = (TextView) detail.findViewById(R.id.mentioned_user);
		// The comment handler reads the focused view, so the box is made the focus before the
		// click.
		shadowOf(detail).setCurrentFocus(box); // Robolectric's getCurrentFocus() answers only this
		box.setText("Nice light");
		detail.findViewById(R.id.post_comment).performClick();
		waitForText("Comments (1)");
		assertNotNull(find(detail.findViewById(R.id.Linearcomments), "Nice light"));
		assertEquals("Your comment has been posted", lastToast());
		assertTrue(post("image.php", "image_id", id).contains("\"comment_username\":\"alice\""));
		String notes = post("notifications.php", "username", "bob");
		// bob, the owner, gets a comment notification that carries the text.
		assertTrue(notes, notes.contains("\"notification_type\":\"comment\"") && notes.contains("Nice light"));
	}

	@Test
	public void commentNotSavedIsNotShown() throws Exception {
		String id = bobPosts("Harbour", "#sea", RED);
		SingleMenuItemActivity detail = openFromExplore(startSignedIn("alice"));
		waitForText("0 likes");
		// Deleting the photo on the server makes the comment post fail while the screen still
		// shows the photo.
		post("deletethisimage.php", "image_id", id, "username", "bob");
		TextView box = (TextView) detail.findViewById(R.id.mentioned_user);
		shadowOf(detail).setCurrentFocus(box);
		box.setText("Nice light");
		detail.findViewById(R.id.post_comment).performClick();
		waitForToast("Sorry we could not post your comment at this time");
		assertEquals("Comments", text(detail, R.id.commentsNumber));
		assertEquals(0, ((ViewGroup) detail.findViewById(R.id.Linearcomments)).getChildCount());
		// The count keeps its bare "Comments" label, no row is added, and the typed text stays in
		// the box.
		assertEquals("Nice light", box.getText().toString());
	}

	/* The comments dialog, shown over the photo: a saved comment is added, one not saved is not. */
	@Test
	public void commentDialogAddsOnlySavedComments() throws Exception {
		String id = bobPosts("Harbour", "#sea", RED);
		SingleMenuItemActivity detail = openFromExplore(startSignedIn("alice"));
		// The dialog is built and shown directly over the detail screen instead of through a tap.
		CommentsImage dialog = new CommentsImage(detail, detail, id, "bob");
		dialog.show();
		ViewGroup comments = (ViewGroup) dialog.findViewById(R.id.Linearcomments);
		dialog.post_comment_text.setText("Nice light");
		dialog.findViewById(R.id.post_comment).performClick();
		waitForToast("Your comment has been posted");
		assertEquals(1, comments.getChildCount());
		// Deleting the photo makes the second post fail, so the row count and qtyComments both
		// stay at 1.
		post("deletethisimage.php", "image_id", id, "username", "bob");
		dialog.post_comment_text.setText("Second");
		dialog.findViewById(R.id.post_comment).performClick();
		waitForToast("Sorry we could not post your comment at this time");
		assertEquals(1, comments.getChildCount());
		assertEquals(1, dialog.qtyComments);
	}

	@Test
	public void commentScreenListsPostsAndOpensProfile() throws Exception {
		String id = bobPosts("Harbour", "#sea", RED, "carol");
		avatar("carol", BLUE);
		post("postcomment.php", "username", "carol", "image_id", id, "comment", "Lovely colours");
		startSignedIn("alice");
		feedRow().findViewById(R.id.comment_btn).performClick();
		CommentActivity screen = waitForScreen(CommentActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.listView1);
		// Only carol's comment exists yet; the avatar in its row must be her BLUE picture.
		waitForRows(list, 1);
		waitForColor(list.getChildAt(0).findViewById(R.id.profile_image_view), BLUE);
		((TextView) screen.findViewById(R.id.mentioned_user)).setText("Great shot");
		screen.findViewById(R.id.post_comment).performClick();
		waitForRows(list, 2);
		// The new comment is appended as the second row, after carol's.
		assertEquals("Great shot", ((TextView) list.getChildAt(1).findViewById(R.id.comment_text_view)).getText().toString());
		// The name in the first row belongs to carol.
		list.getChildAt(0).findViewById(R.id.user_name_text_view).performClick();
		assertOpensProfileOf("carol");
	}

	@Test
	public void likersFromFeedRowAndDetail() throws Exception {
		String id = bobPosts("Harbour", "#sea", RED, "carol", "dave");
		avatar("carol", BLUE);
		// carol likes the photo before dave, and the likers list keeps that order: carol in row 0,
		// dave in row 1.
		for (String name : new String[] { "carol", "dave" }) post("likefav.php", "fusername", name, "image_id", id, "like", "unlike");
		MainActivity main = startSignedIn("alice");
		// The like count on a feed row opens LikeActivity; the same is checked from the detail
		// screen below.
		feedRow().findViewById(R.id.likeCnt).performClick();
		ListView likers = (ListView) waitForScreen(LikeActivity.class).findViewById(R.id.like_list_view);
		waitForRows(likers, 2);
		assertEquals("carol", ((TextView) likers.getChildAt(0).findViewById(R.id.user_name_text_view)).getText().toString());
		waitForColor(likers.getChildAt(0).findViewById(R.id.profile_image_view), BLUE);
		phone.back();
		SingleMenuItemActivity detail = openFromExplore(main);
		waitForText("2 likes");
		detail.findViewById(R.id.likeCnt).performClick();
		likers = (ListView) waitForScreen(LikeActivity.class).findViewById(R.id.like_list_view);
		waitForRows(likers, 2);
		likers.getChildAt(1).findViewById(R.id.user_name_text_view).performClick();
		assertOpensProfileOf("dave");
	}

	@Test
	public void likerWithoutPictureLast() {
		// Names and pictures arrive as '#'-separated lists. The picture list ends in an empty
		// field for dave, and the test passes only if a liker with no picture still gets a row:
		// two names and one picture give two rows.
		phone.start(new Intent(RuntimeEnvironment.getApplication(), LikeActivity.class)
				.putExtra("who_likes", "carol#dave").putExtra("like_profile_img", "user/carol_1.jpg#"));
		waitForRows((ListView) waitForScreen(LikeActivity.class).findViewById(R.id.like_list_view), 2);
	}

	@Test
	public void tappingThePhotoShowsItFullWidthAndBackReturns() throws Exception {
		bobPosts("Harbour", "#sea", RED);
		SingleMenuItemActivity detail = openFromExplore(startSignedIn("alice"));
		detail.findViewById(R.id.images_label).performClick();
		ImageOnlyActivity full = waitForScreen(ImageOnlyActivity.class);
		waitForColor(full.findViewById(R.id.image), RED);
		// The image view spans the whole window width.
		assertEquals(full.getWindow().getDecorView().getWidth(), full.findViewById(R.id.image).getWidth());
		// back() returns the screen now on top, which must be the same detail instance.
		assertEquals(detail, phone.back());
	}

	@Test
	public void tagShowsItsPhotosFromFeedRowAndDetail() throws Exception {
		bobPosts("Dunes", "#desert", RED);
		// The second photo is BLUE and carries both tags, so #desert has 2 photos.
		upload("bob", "Harbour", "#desert #sea", BLUE);
		MainActivity main = startSignedIn("alice");
		feedRow().findViewById(R.id.tags).performClick();
		TagsActivity tags = waitForScreen(TagsActivity.class);
		waitForText("2 photos");
		assertEquals("#desert", text(tags, R.id.tag));
		phone.back();
		SingleMenuItemActivity detail = openFromExplore(main);
		// The explore grid's first item is the Harbour photo, the one with both tags.
		waitForText("#desert#sea");
		detail.findViewById(R.id.tags).performClick();
		tags = waitForScreen(TagsActivity.class);
		waitForText("2 photos");
		ViewGroup grid = (ViewGroup) tags.findViewById(R.id.staggeredGridView1);
		assertEquals(2, grid.getChildCount());
		// Child 1 opens "Dunes", the first upload, so the tag grid lists Harbour before it.
		grid.getChildAt(1).performClick();
		waitForScreen(SingleMenuItemActivity.class);
		waitForText("Dunes");
	}

	@Test
	public void followAndUnfollowTagFromItsPage() throws Exception {
		bobPosts("Dunes", "#desert #sea", RED);
		startSignedIn("alice");
		feedRow().findViewById(R.id.tags).performClick();
		TagsActivity tags = waitForScreen(TagsActivity.class);
		waitForText("1 photos");
		final Button follow = (Button) tags.findViewById(R.id.follow);
		assertEquals("Follow", follow.getText().toString());
		follow.performClick();
		waitForText("Following");
		assertTrue(post("tagslist.php", "username", "alice", "tag", "desert").contains("\"following\":\"following\""));
		follow.performClick();
		// The label is compared exactly, because a text search for "Follow" would also match
		// "Following".
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Follow".equals(follow.getText().toString());
			}
		});
		// The server records alice as no longer following the tag.
		assertTrue(post("tagslist.php", "username", "alice", "tag", "desert").contains("\"following\":\"notfollowing\""));
	}

	@Test
	public void photoWithoutCommentsOrLikesThenLikeUnlikeAndEmptyComments() throws Exception {
		String id = bobPosts("Harbour", "#sea", RED);
		SingleMenuItemActivity detail = openFromExplore(startSignedIn("alice"));
		waitForText("0 likes");
		assertEquals("Comments", text(detail, R.id.commentsNumber));
		assertEquals(0, ((ViewGroup) detail.findViewById(R.id.Linearcomments)).getChildCount());
		assertEquals(R.drawable.ic_favorite_border_black_24dp, heart(detail.findViewById(R.id.likebtn)));
		detail.findViewById(R.id.likebtn).performClick();
		waitForText("1 likes");
		detail.findViewById(R.id.likebtn).performClick();
		waitForText("0 likes");
		assertEquals(R.drawable.ic_favorite_border_black_24dp, heart(detail.findViewById(R.id.likebtn)));
		assertTrue(post("imagelikes.php", "image_id", id, "user", "alice").contains("\"likes\":\"0\""));
		((TextView) detail.findViewById(R.id.mentioned_user)).setText("   ");
		detail.findViewById(R.id.post_comment).performClick();
		detail.findViewById(R.id.comment_btn).performClick();
		CommentActivity screen = waitForScreen(CommentActivity.class);
		screen.findViewById(R.id.post_comment).performClick();
		((TextView) screen.findViewById(R.id.mentioned_user)).setText("First");
		screen.findViewById(R.id.post_comment).performClick();
		waitForRows((ListView) screen.findViewById(R.id.listView1), 1);
		// Splitting on the key gives one more piece than it has occurrences: exactly one saved
		// comment, "First", leaves 2 pieces.
		assertEquals(1, post("image.php", "image_id", id).split("comment_username").length - 1);
	}

	@Test
	public void tagWithoutPhotosSaysSo() throws Exception {
		String id = bobPosts("Dunes", "#desert", RED);
		startSignedIn("alice");
		// The row is taken while the photo still exists; the photo is then deleted, so the tag
		// page finds nothing.
		View row = feedRow();
		post("deletethisimage.php", "image_id", id, "username", "bob");
		row.findViewById(R.id.tags).performClick();
		TagsActivity tags = waitForScreen(TagsActivity.class);
		waitForToast("No images found related with this tag");
		// With no photos, the grid is hidden and only the toast speaks.
		assertEquals(View.GONE, tags.findViewById(R.id.staggeredGridView1).getVisibility());
	}

	// ---- helpers

	/* alice (and the others) sign up, alice follows bob, bob posts a photo; returns its id. */
	static String bobPosts(String description, String tags, int color, String... others) throws Exception {
		// The extra names register first; every caller then has alice following bob and exactly
		// one photo by bob.
		for (String name : others) register(name, "secret1");
		register("alice", "secret1");
		register("bob", "secret1");
		follow("alice", "bob");
		return upload("bob", description, tags, color);
	}

	SingleMenuItemActivity openFromExplore(MainActivity main) {
		// Page 3 of the main pager is the explore tab. The pager and its adapter are static fields
		// of MainActivity, so they belong to the main screen most recently created.
		MainActivity.mViewPager.setCurrentItem(3);
		// getView() must be non-null here, so the explore page's fragment must already have its
		// view.
		final ViewGroup grid = (ViewGroup) MainActivity.mPagerAdapter.getItem(3).getView().findViewById(R.id.staggeredGridView1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getChildCount() > 0;
			}
		});
		// Taps the grid's first photo, the newest one, as tagShowsItsPhotosFromFeedRowAndDetail
		// shows.
		grid.getChildAt(0).performClick();
		return waitForScreen(SingleMenuItemActivity.class);
	}

	ListView feedList() {
		// Page 0 is the feed, whose list holds the pull-to-refresh header as its first child.
		return (ListView) MainActivity.mPagerAdapter.getItem(0).getView().findViewById(R.id.list);
	}

	/* The first photo row of the feed, once shown. */
	View feedRow() {
		final ListView list = feedList();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Child 0 is the pull-to-refresh header, so the first photo row is child 1.
				// likeCnt being found shows the row is a bound photo row.
				return list.getChildCount() > 1 && list.getChildAt(1).findViewById(R.id.likeCnt) != null;
			}
		});
		return list.getChildAt(1);
	}

	void waitForRows(final ListView list, final int rows) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter count proves the data arrived, and the child count proves the rows
				// are laid out; getChildAt on them is only safe after both.
				return list.getAdapter() != null && list.getAdapter().getCount() == rows && list.getChildCount() == rows;
			}
		});
	}

	void assertOpensProfileOf(String username) {
		assertEquals(ProfileActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName());
		assertEquals(username, RuntimeEnvironment.getApplication().getSharedPreferences("profiledata", 0).getString("username", null));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int heart(View view) {
		// Returns the resource id the drawable was made from, compared against the two favourite
		// icons.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	/* Waits until the image view shows a bitmap of about that colour. */
	void waitForColor(final View view, final int color) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Object d = ((ImageView) view).getDrawable();
				Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
				// Samples the centre pixel. With no bitmap yet, the value is unused and the check
				// fails.
				int p = b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
				// Only the red and blue channels are compared, and their summed difference must
				// stay under 30. A RED photo's centre reads about 210 red and 30 blue, so it
				// passes for RED and is 370 off BLUE.
				return b != null && Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.blue(p) - Color.blue(color)) < 30;
			}
		});
	}

	/* Sets the user's profile picture to a plain colour, as upload_profile.php gets it from the app. */
	static void avatar(String username, int color) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://photoshare.example/APIS/android/upload_profile.php").openConnection();
		c.setDoOutput(true);
		// Builds the multipart body by hand with the boundary "xx", sending the two parts the
		// app's upload sends: username and uploaded_file.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
		OutputStream out = c.getOutputStream();
		out.write(("--xx\r\nContent-Disposition: form-data; name=\"username\"\r\n\r\n" + username + "\r\n--xx\r\n"
				+ "Content-Disposition: form-data; name=\"uploaded_file\"; filename=\"a.png\"\r\n\r\n").getBytes("UTF-8"));
		// A 20×20 bitmap filled with one colour makes every pixel, the centre included, that
		// colour for waitForColor.
		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.write("\r\n--xx--\r\n".getBytes("UTF-8"));
		out.close();
		// Reading the reply waits for the upload to finish before the test goes on.
		read(c.getInputStream());
	}
}
