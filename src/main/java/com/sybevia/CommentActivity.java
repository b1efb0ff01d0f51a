/*
 * Shows the comments for one image in a list and lets the user add one. onCreate reads the user
 * and image ids from the launching intent, wires the post button and calls loadComments, which
 * POSTs both ids and binds the parsed "print" array to a new CommentAdapter. Posting sends the
 * saved username, the image id and the text; on success it clears the input and reloads the whole
 * list. Tapping a commenter's name or picture stores that name in the "profiledata" preferences
 * before opening ProfileActivity.
 */
package com.sybevia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dranofen.util.LogZ;

import java.util.ArrayList;

public class CommentActivity extends SherlockActivityCustom {
	private ListView comment_list_view;
	private CommentAdapter adapter;
	private EditText comment_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		ActionBar ab = getSupportActionBar();
		// Only the custom view is shown, so the inflated actionbar_title layout supplies the
		// "Comments" title instead of the activity label.
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setHomeButtonEnabled(false);
		ab.setIcon(null);
		ab.setDisplayHomeAsUpEnabled(true);
		LayoutInflater inflator = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.actionbar_title, null);
		((TextView) v.findViewById(R.id.textView1)).setText("Comments");
		ab.setCustomView(v);
		// The launching intent must carry extras holding "user_id" and "image_id"; getExtras
		// returns null when there are none, and a missing "image_id" reads as 0.
		Bundle extra = getIntent().getExtras();
		final String user_id = extra.getString("user_id");
		final int image_id = extra.getInt("image_id");
		LogZ.i("user_id %s, iamge_id %d", user_id, image_id);
		comment_list_view = (ListView) findViewById(R.id.listView1);
		View post_comment = findViewById(R.id.post_comment);
		comment_text = (EditText) findViewById(R.id.mentioned_user);

		post_comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String user_name = getUserName();
				String comment = comment_text.getText().toString();
				// Whitespace-only input is ignored, but the untrimmed text is what gets sent.
				if (comment.trim().length() > 0) {
					postComment(user_name, image_id, comment, user_id);
				}
			}
		});
		loadComments(user_id, image_id);
	}

	/**
	 * Falls back to "no data" when no username has been saved in the "userdetails" preferences.
	 */
	private String getUserName() {
		return getSharedPreferences("userdetails", 0).getString("username",
				"no data");
	}

	private void postComment(String user_name, int image_id, String comment,
			final String user_id) {
		// Copied into a final local so the anonymous callback below can capture it.
		final int myImage_id = image_id;
		// user_id is not sent with the post; it is only carried through to the reload after
		// success.
		Ion.with(this)
				.load("http://photoapp.example/APIS/android/postcomment.php")
				.setBodyParameter("username", user_name)
				.setBodyParameter("image_id", "" + image_id)
				.setBodyParameter("comment", comment).asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception err, String result) {
						if (err == null) {
							comment_text.setText("");
							// A successful post reloads the full list rather than appending, so
							// the new comment appears in the order the server returns.
							loadComments(user_id, myImage_id);
						} else {
							err.printStackTrace();
							LogZ.i("Cannot post comment");
						}
					}

				});
	}

	private void loadComments(String user_id, int image_id) {
		Ion.with(this).load("http://photoapp.example/APIS/android/image.php")
		 .setBodyParameter("user_id", user_id)
		 .setBodyParameter("image_id", ""+image_id)
				.as(CommentJsonResponse.class)
				.setCallback(new FutureCallback<CommentJsonResponse>() {
					@Override
					public void onCompleted(Exception err, CommentJsonResponse result) {
						if (err != null) {
							LogZ.e("Error when load comments", err);
							return;
						}
						// A null or empty "print" array leaves any list already shown in place
						// instead of clearing it.
						if (result.print != null && result.print.size() > 0) {
							// A new adapter is built on every successful load rather than updating
							// the old adapter's list.
							adapter = new CommentAdapter(CommentActivity.this, result.print);
							comment_list_view.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}

					}
				});
	}

	/**
	 * Gson target for the response body; "print" is the JSON array of comments.
	 */
	public static class CommentJsonResponse {
		ArrayList<CommentItem> print;
	}

	public static class CommentItem {
		// posted_on, comment_username, comment_profile_image
		String posted_on;
		String comment_username;
		String comment_profile_image;
		String comment;
	}

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		ImageView profile_image_view;
		TextView user_name_text_view;
		TextView comment_text_view;

	}

	public static class CommentAdapter extends BaseAdapter {
		private ArrayList<CommentItem> commentItems;
		Context mContext;
		private LayoutInflater layoutInflater;
		private ImageLoader loader = ImageLoader.getInstance();


		public CommentAdapter(Context context, ArrayList<CommentItem> item) {
			super();
			mContext = context;
			commentItems = item;
			layoutInflater = LayoutInflater.from(mContext);
		}

		public int getCount() {
			return commentItems.size();
		}

		public CommentItem getItem(int position) {
			return commentItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates and tags a row only when no recycled view is passed in; otherwise the
		 * ViewHolder is taken back from the tag.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.comment_item,
						null, false);
				holder = new ViewHolder();
				holder.profile_image_view = (ImageView) convertView
						.findViewById(R.id.profile_image_view);
				holder.user_name_text_view = (TextView) convertView
						.findViewById(R.id.user_name_text_view);
				holder.comment_text_view = (TextView) convertView.findViewById(R.id.comment_text_view);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CommentItem item = getItem(position);
			holder.user_name_text_view.setText(item.comment_username);
			holder.comment_text_view.setText(item.comment);
			loader.displayImage(item.comment_profile_image, holder.profile_image_view);
			// The username goes into both views' tags so the single listener below can read it
			// from whichever view was tapped.
			holder.user_name_text_view.setTag(item.comment_username);
			holder.profile_image_view.setTag(item.comment_username);
			View.OnClickListener onclick =  new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String user_name = (String)v.getTag();
					SharedPreferences details = mContext.getSharedPreferences("profiledata",MODE_PRIVATE);
					SharedPreferences.Editor detailsedit = details.edit();
					detailsedit.putString("username", user_name);
					// commit writes synchronously, so the name is stored before ProfileActivity is
					// started.
					detailsedit.commit();
					Intent profile = new Intent(mContext,ProfileActivity.class);
					mContext.startActivity(profile);					
				}
			};
			holder.user_name_text_view.setOnClickListener(onclick);
			holder.profile_image_view.setOnClickListener(onclick);
			return convertView;
		}

	}

}
