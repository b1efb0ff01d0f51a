/*
 * Binds each row of a list of image posts, each given as a map of strings, to a recycled row
 * layout, and wires every tap in the row. The handlers open comment, profile, tag and liker
 * screens, mostly handing data over through shared preferences. Like taps (the heart button or a
 * double tap on the image) and delete taps each record the row in mSelPos (likes also record its
 * heart view in mSelHeartView) and then start an AsyncTask. That task posts a form to the server,
 * edits the row map or removes the row, and calls notifyDataSetChanged so getView rebinds. The
 * upload time string is turned into a relative label such as "2 hours ago.".
 */
package com.sybevia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dranofen.util.LogZ;

import java.io.InputStream;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Rows come from dataList, whose maps are keyed by server field names such as is_liked, numoflikes
 * and time_uploaded; the tasks edit these maps and the list in place rather than reloading.
 */
public class LazyAdapter extends BaseAdapter {

    private static final String TAG_IMAGE_ID = "imageId";
    private static final String TAG_POST_DESCRIPTION = "description";
    private static final String TAG_IMAGE_SAVED_LOCATION = "saved_location";
    private static final String TAG_POSTER_USERNAME = "poster_username";
    /**
     * Prepended to the poster_profile_image value before loading the avatar; saved_location is
     * passed to the loader without a prefix.
     */
    private static final String URL_PREFIX = "http://photoshare.example/";
    /**
     * These HTTP fields are shared by both tasks; each doInBackground assigns them afresh before
     * use, so they only hold the objects of the most recent request.
     */
    private HttpClient httpClient;
    /**
     * Reassigned in getView and in both tasks to different preference files, so its value depends
     * on whichever ran last; each user reads it right after assigning it.
     */
    SharedPreferences name;
    private HttpPost httpPost;
    private ArrayList<NameValuePair> nameValuePairs;
    private HttpResponse response;
    private HttpEntity httpEntity;
    private SherlockFragmentActivity activity;
    /**
     * The same list object the caller passed in, so a deleted row also disappears from the
     * caller's list.
     */
    private ArrayList<HashMap<String, String>> dataList;
    private static LayoutInflater inflater = null;
    public ImageLoader imageLoader;
    public SmallImageLoader smallImageLoader;
    /**
     * Passed to the image loader for both the post image and the avatar.
     */
    int SCREEN_WIDTH = 0;

    /**
     * Loaders are created once per adapter; the inflater is static, so building another adapter
     * replaces the one earlier instances use.
     */
    public LazyAdapter(SherlockFragmentActivity a, ArrayList<HashMap<String, String>> d, int resource, String[] from, int[] to, int wid) {
        activity = a;
        dataList = d;
        SCREEN_WIDTH = wid;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(activity.getApplicationContext());
        smallImageLoader = new SmallImageLoader(AppObject.getActivity().getApplicationContext());
    }

    /**
     * Follows dataList, so removing a row and calling notifyDataSetChanged shrinks the list.
     */
    public int getCount() {
        return dataList.size();
    }

    /**
     * Returns the boxed position, not the row map; code that needs row data must index dataList
     * itself.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the row's view lookups; it is stored as the row view's tag so that recycled rows skip
     * findViewById.
     */
    private class DataHolder {

        private ImageView commentView = null;
        private ImageView likeImg = null;
        private ImageView imgView = null;
        private TextView tagsText = null;
        private TextView numOfLikes = null;
        private TextView posterUsername = null;
        private TextView imageId = null;
        private TextView postDescription = null;
        private ImageView thumbImage = null;
        private TextView txtLikeCnt = null;
        private ImageView imageHeart = null;
        private TextView txtTimeUploaded = null;
        private TextView txtDeleteThis = null;
        private ProgressBar pgLoadingPhoto = null;
        private ProgressBar pgLoadingIcon = null;

        public DataHolder(View convertView) {
            commentView = (ImageView) convertView.findViewById(R.id.comment_btn);
            likeImg = (ImageView) convertView.findViewById(R.id.likeimg);
            imgView = (ImageView) convertView.findViewById(R.id.small_profile_pic);
            tagsText = (TextView) convertView.findViewById(R.id.tags);
            numOfLikes = (TextView) convertView.findViewById(R.id.numoflikes);
            posterUsername = (TextView) convertView.findViewById(R.id.posterusername);
            imageId = (TextView) convertView.findViewById(R.id.imageid);
            postDescription = (TextView) convertView.findViewById(R.id.postDescription);
            thumbImage = (ImageView) convertView.findViewById(R.id.list_image);
            txtLikeCnt = (TextView) convertView.findViewById(R.id.likeCnt);
            txtTimeUploaded = (TextView) convertView.findViewById(R.id.timeuploaded);
            imageHeart = (ImageView) convertView.findViewById(R.id.imgNotiLike);
            txtDeleteThis = (TextView) convertView.findViewById(R.id.txtDeleteThis);
            pgLoadingPhoto = (ProgressBar) convertView.findViewById(R.id.pgLoadingPhoto);
            pgLoadingIcon = (ProgressBar) convertView.findViewById(R.id.pgLoadingIcon);
        }
    }

    public static Integer[] getIndices(String s, char c) {
        int pos = s.indexOf(c, 0);
        List<Integer> indices = new ArrayList<Integer>();
        while (pos != -1) {
            indices.add(pos);
            pos = s.indexOf(c, pos + 1);
        }
        return indices.toArray(new Integer[0]);
    }

    /**
     * One timestamp for the whole adapter, not per row, so a tap on one image followed within the
     * window by a tap on another counts as a double tap on the second.
     */
    private long lastTap = 0;
    /**
     * Window in milliseconds between two ACTION_DOWN events that counts as a double tap.
     */
    private static final long DOUBLE_TAP_TIME = 300;

    /**
     * Every bind resets all listeners and position tags, because a recycled view still carries the
     * previous row's position and handlers.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        DataHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row, null);
            holder = new DataHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (DataHolder) convertView.getTag();
        }

        final HashMap<String, String> data = dataList.get(position);

        // The position is stored under the default tag and the heart view under a resource-id key,
        // so the shared listener can recover both from v alone.
        holder.likeImg.setTag(position);

        holder.likeImg.setTag(R.string.feather_stickers, holder.imageHeart);

        holder.likeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both shared fields must be set before execute: execute runs onPreExecute
                // synchronously on this thread, and that reads them to pick the row.
                mSelPos = (Integer) v.getTag();
                mSelHeartView = (View) v.getTag(R.string.feather_stickers);

                new LikeTask().execute();
            }
        });

        holder.thumbImage.setTag(position);

        holder.thumbImage.setTag(R.string.feather_stickers, holder.imageHeart);

        Log.i("su", "THUMB IMAGE");

        holder.thumbImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("su", "ON TOUCH");
                // Only ACTION_DOWN is examined; returning true consumes every touch, so the
                // thumbnail gets no other click handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (System.currentTimeMillis() - lastTap < DOUBLE_TAP_TIME) {
                        Log.i("su", "double tap");
                        mSelPos = (Integer) v.getTag();
                        mSelHeartView = (View) v.getTag(R.string.feather_stickers);
                        new LikeTask().execute();
                    } else {
                        lastTap = System.currentTimeMillis();
                    }
                }
                return true;
            }
        });

        // is_liked must be present; "like" in any case shows the filled heart, and any other value
        // shows the outline.
        if (data.get("is_liked").equalsIgnoreCase("like")) {
            holder.likeImg.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_favorite_black_24dp));
        } else {
            holder.likeImg.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_favorite_border_black_24dp));
        }

        holder.commentView.setTag(position);
        holder.imgView.setTag(position);
        holder.txtDeleteThis.setTag(position);

        holder.commentView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Integer rowPosition = (Integer) v.getTag();
                HashMap<String, String> data = dataList.get(rowPosition);

                Intent singleMenuItem = new Intent(activity, SingleMenuItemActivity.class);
                singleMenuItem.putExtra("tags", data.get("tags"));
                singleMenuItem.putExtra("is_liked", data.get("is_liked"));
                singleMenuItem.putExtra("img_url", data.get("poster_profile_image"));

                // Post details go to the singlemenuitem preferences before the comment screen
                // starts; image_id is parsed as an integer, so a non-numeric id throws inside this
                // click.
                SharedPreferences details = activity.getSharedPreferences("singlemenuitem", 0);
                SharedPreferences.Editor detailsedit = details.edit();
                detailsedit.putString("posterusername", data.get(TAG_POSTER_USERNAME));
                detailsedit.putString("postdescription", data.get(TAG_POST_DESCRIPTION));
                detailsedit.putString("imageid", data.get(TAG_IMAGE_ID));
                detailsedit.putString("images", data.get(TAG_IMAGE_SAVED_LOCATION));
                detailsedit.commit();

                Intent comments = new Intent(activity, CommentActivity.class);
                comments.putExtra("user_id", data.get(TAG_POSTER_USERNAME));
                comments.putExtra("image_id", Integer.valueOf(data.get(TAG_IMAGE_ID)));
                activity.startActivity(comments);
            }
        });

        holder.tagsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the normalized tag string that binding stored as this view's tag, and
                // passes it both as an extra and through the tagdata preferences.
                String tags = (String) view.getTag();
                Intent search = new Intent(activity, TagsActivity.class);
                search.putExtra("tag", tags);

                SharedPreferences details = activity.getSharedPreferences("tagdata", 0);
                SharedPreferences.Editor detailsedit = details.edit();
                detailsedit.putString("tag", tags);
                detailsedit.commit();
                activity.startActivity(search);
            }
        });

        holder.posterUsername.setTag(position);

        holder.posterUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username reaches the profile screen only through the profiledata
                // preferences; the intent carries no extras.
                Integer rowPosition = (Integer) v.getTag();
                SharedPreferences details = activity.getSharedPreferences("profiledata", 0);
                SharedPreferences.Editor detailsedit = details.edit();
                detailsedit.putString("username", dataList.get(rowPosition).get(TAG_POSTER_USERNAME));
                detailsedit.commit();
                Intent profile = new Intent(activity, ProfileActivity.class);
                activity.startActivity(profile);
            }
        });

        String tags = Utils.normalizeTags(data.get("tags"));
        // Declared final so the likers listener below can capture them.
        final String who_likes = Utils.normalizeTags(data.get("wholikes"));
        final String who_likes_img = Utils.normalizeTags(data.get("whoprofileimg"));

        if (Utils.isEmptyOrNull(tags)) {
            holder.tagsText.setText("");
        } else {
            holder.tagsText.setText(tags);
        }

        holder.tagsText.setTag(tags);
        holder.numOfLikes.setText(data.get("numoflikes") + " ");
        holder.txtLikeCnt.setText(data.get("numoflikes") + " likes");
        holder.posterUsername.setText(data.get(TAG_POSTER_USERNAME));
        // Expects "yyyy-MM-dd HH:mm:ss" with a single space between date and time; a value with
        // fewer parts throws ArrayIndexOutOfBoundsException here.
        String toParse = data.get("time_uploaded");

        String[] parseDateTime = toParse.split(" ");
        String dateStr = parseDateTime[0];
        String timeStr = parseDateTime[1];

        String[] parseDate = dateStr.split("-");
        String yearStr = parseDate[0];
        String monthStr = parseDate[1];
        String dayStr = parseDate[2];

        String[] parseTime = timeStr.split(":");
        String hourStr = parseTime[0];
        String minutesStr = parseTime[1];
        String secondsStr = parseTime[2];

        // Rebuilt day-first so that it matches the formatter pattern below.
        String str_date = dayStr + "-" + monthStr + "-" + yearStr + " " + hourStr + ":" + minutesStr + ":" + secondsStr;

        DateFormat formatter;
        Date date = null;
        formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        // The server time is read as GMT, so the elapsed time does not depend on the device's
        // zone.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            date = formatter.parse(str_date);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        long time_uploadedStamp = new Timestamp(date.getTime()).getTime() / 1000;

        Calendar rightNow = Calendar.getInstance();
        rightNow.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Elapsed whole seconds since upload, both sides taken as epoch time.
        long difference = ((rightNow.getTimeInMillis() / 1000) - time_uploadedStamp);

        Log.d("Feed", " in seconds ? " + difference);
        long newDifference;
        String nameTime = "";

        // The largest unit that fits wins: 90000 s gives "1 day", 86399 s gives "23 hours", 7500 s
        // gives "2 hours". A negative difference from a future time falls into the seconds branch.
        if (difference >= 86400) /* days */ {
            newDifference = (difference / 86400);
            if (newDifference == 1) {
                nameTime = " day";
            } else {
                nameTime = " days";
            }
            difference = newDifference;
        } else if (difference < 86400 && difference >= 3600) /* hours */ {
            newDifference = (difference / 3600);
            if (newDifference == 1) {
                nameTime = " hour";
            } else {
                nameTime = " hours";
            }
            difference = newDifference;
        } else if (difference < 3600 && difference >= 60) /* minutes */ {
            newDifference = (difference / 60);
            if (newDifference == 1) {
                nameTime = " minute";
            } else {
                nameTime = " minutes";
            }
            difference = newDifference;
        } else if (difference < 60) /* seconds */ {
            newDifference = difference;
            if (newDifference == 1) {
                nameTime = " second";
            } else {
                nameTime = " seconds";
            }
            difference = newDifference;
        }

        // For example 7500 seconds yields "2 hours ago."
        holder.txtTimeUploaded.setText(difference + nameTime + " ago.");

        holder.txtLikeCnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogZ.i("Who likes %s, like profile img %s", who_likes, who_likes_img);
                Intent intent = new Intent(activity, LikeActivity.class);
                intent.putExtra("who_likes", who_likes);
                intent.putExtra("like_profile_img", who_likes_img);
                activity.startActivity(intent);
            }
        });

        String description = data.get(TAG_POST_DESCRIPTION);

        // A description that trims to the literal text "null", ignoring case, is shown as empty,
        // just like a null or empty one.
        if (!Utils.isEmptyOrNull(description) && !description.trim().equalsIgnoreCase("null")) {
            holder.postDescription.setText(data.get(TAG_POST_DESCRIPTION));
            holder.postDescription.setMovementMethod(LinkMovementMethod.getInstance());
            String definition = data.get(TAG_POST_DESCRIPTION).trim();
            // Setting it again with SPANNABLE makes getText return a Spannable, which the cast on
            // the next line needs.
            holder.postDescription.setText(definition, TextView.BufferType.SPANNABLE);
            Spannable spans = (Spannable) holder.postDescription.getText();
            // Words are split on single spaces only; tabs or newlines stay inside a word.
            Integer[] indices = getIndices(holder.postDescription.getText().toString(), ' ');
            int start = 0;
            int end = 0;
            // Runs once more than the number of spaces so the last word, ending at the text
            // length, is covered. For "hi @bob x" the segments are [0,2), [3,7) and [8,9), and
            // only "@bob" gets a span. Adjacent spaces produce empty segments, which the length
            // check skips.
            for (int i = 0; i <= indices.length; i++) {
                ClickableSpan clickSpan = getClickableSpan();
                end = (i < indices.length ? indices[i] : spans.length());
                CharSequence testKeyword = holder.postDescription.getText().subSequence(start, end);
                if (testKeyword.length() > 0) {
                    if (testKeyword.charAt(0) == '@') {
                        spans.setSpan(clickSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // Moves past the space that ended this segment.
                start = end + 1;
            }
        } else {
            holder.postDescription.setText("");
        }

        holder.imageId.setText(data.get(TAG_IMAGE_ID));

        smallImageLoader.DisplayImage(data.get(TAG_IMAGE_SAVED_LOCATION), holder.thumbImage, SCREEN_WIDTH, holder.pgLoadingPhoto);

        holder.imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer rowPosition = (Integer) v.getTag();
                SharedPreferences details = activity.getSharedPreferences("profiledata", 0);
                SharedPreferences.Editor detailsedit = details.edit();
                detailsedit.putString("username", dataList.get(rowPosition).get(TAG_POSTER_USERNAME));
                detailsedit.commit();
                Intent profile = new Intent(activity, ProfileActivity.class);
                activity.startActivity(profile);
            }
        });

        smallImageLoader.DisplayImage(URL_PREFIX + data.get("poster_profile_image"), holder.imgView, SCREEN_WIDTH, holder.pgLoadingIcon);

        // The signed-in username comes from the userdetails file; when it is missing, the default
        // text is compared instead.
        name = activity.getSharedPreferences(filename, 0);
        AppObject.setUpdatePhotoCache(false);
        String username = name.getString("username", "no data loaded");

        username = username.toLowerCase();

        // Compared case-insensitively. The listener is attached only when the text is shown, so a
        // hidden view may keep a stale listener from an earlier row.
        if (!data.get(TAG_POSTER_USERNAME).toLowerCase().equals(username)) {
            holder.txtDeleteThis.setVisibility(View.GONE);
        } else {
            holder.txtDeleteThis.setVisibility(View.VISIBLE);
            holder.txtDeleteThis.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Integer rowPosition = (Integer) v.getTag();
                    final String idTag = dataList.get(rowPosition).get(TAG_IMAGE_ID);
                    // Set before the task starts because its onPreExecute reads mSelPos; the row
                    // index travels to the task as a string parameter.
                    mSelPos = rowPosition;

                    Utils.showDialogConfirm(activity, "Confirm to delete this image?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Only the positive button starts the deletion; any other button
                                // just closes the dialog.
                                new DeleteThisImageTask().execute(idTag, String.valueOf(rowPosition));
                            }
                        }
                    }).show();
                }
            });
        }

        return convertView;
    }

    private ClickableSpan getClickableSpan() {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                TextView tv = (TextView) widget;
                // LinkMovementMethod sets the selection to the touched span's bounds on touch
                // down, so this reads the "@name" text that was tapped.
                String s = tv.getText().subSequence(tv.getSelectionStart(), tv.getSelectionEnd()).toString();
                SharedPreferences details = activity.getSharedPreferences("profiledata", 0);
                SharedPreferences.Editor detailsedit = details.edit();
                // Drops the leading '@' so only the name is stored for the profile screen.
                detailsedit.putString("username", s.substring(1, s.length()));
                detailsedit.commit();
                Intent profile = new Intent(activity, ProfileActivity.class);
                activity.startActivity(profile);
                Log.d("tapped on:", s);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Keeps the default link look of ClickableSpan.
                super.updateDrawState(ds);
            }
        };
    }

    /**
     * Asynctask that asks the server to delete one of the user's images
     **/
    private class DeleteThisImageTask extends AsyncTask<String, Void, String> {

        /**
         * onPostExecute checks this field, which holds the same value that doInBackground returns.
         */
        String result;
        String positionRow;

        HashMap<String, String> mData = null;

        @Override
        protected void onPreExecute() {
            mData = dataList.get(mSelPos);
        }

        @Override
        protected String doInBackground(String... params) {
            String upLoadServerUri = "http://photoshare.example/APIS/android/deletethisimage.php";

            httpClient = new DefaultHttpClient();
            httpPost = new HttpPost(upLoadServerUri);

            try {
                // params[0] is the image id and params[1] the row index. Any failure is caught,
                // result stays null, and onPostExecute then does nothing.
                String image_id = params[0];
                positionRow = params[1];

                name = activity.getSharedPreferences(FeedActivity.filename, 0);
                String fusername = name.getString("username", "no data loaded");
                nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("image_id", image_id));
                nameValuePairs.add(new BasicNameValuePair("username", fusername));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                response = httpClient.execute(httpPost);
                httpEntity = response.getEntity();
                InputStream instream = httpEntity.getContent();
                result = Utils.convertStreamToString(instream);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String results) {
            // The reply is matched by substring: text containing "deleted" removes the row, text
            // containing "error" shows a message, and anything else changes nothing.
            if (result != null) {
                try {
                    if (result.contains("deleted")) {
                        Toast.makeText(activity, "Image Deleted", Toast.LENGTH_LONG).show();
                        // Removes the row at the index recorded at tap time; notifyDataSetChanged
                        // then rebinds, so the position tags of the rows below are refreshed.
                        dataList.remove(Integer.parseInt(positionRow));
                        notifyDataSetChanged();
                    } else if (result.contains("error")) {
                        Toast.makeText(activity, "Error Deleting Image", Toast.LENGTH_LONG).show();
                        notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onPostExecute(results);
            }
        }
    }

    /**
     * Name of the preferences file that getView reads the signed-in username from.
     */
    public static String filename = "userdetails";
    /**
     * Row index and heart view chosen by the last like or delete tap; the handlers write them just
     * before starting a task.
     */
    private int mSelPos;
    private View mSelHeartView;

    /**
     * Asynctask that toggles the like state of the selected image
     **/
    private class LikeTask extends AsyncTask<String, Void, String> {

        String result;

        HashMap<String, String> mData = null;

        @Override
        protected void onPreExecute() {
            // mData is the row's own map, so the edits in onPostExecute change dataList directly.
            mData = dataList.get(mSelPos);

            // show the heart while a like is being sent
            if (!mData.get("is_liked").equals("like")) {
                if (mSelHeartView != null) {
                    mSelHeartView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String upLoadServerUri = "http://photoshare.example/APIS/android/likefav.php";

            httpClient = new DefaultHttpClient();
            httpPost = new HttpPost(upLoadServerUri);

            try {
                // Sends the current is_liked value and lets the server decide between like and
                // unlike. The reply names the action taken, and the local state is updated from
                // it.
                String like = mData.get("is_liked");
                String image_id = mData.get(TAG_IMAGE_ID);
                name = activity.getSharedPreferences(FeedActivity.filename, 0);
                String fusername = name.getString("username", "no data loaded");
                name = activity.getSharedPreferences("singlemenuitem", 0);

                nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("image_id", image_id));
                nameValuePairs.add(new BasicNameValuePair("image_ids", image_id));
                nameValuePairs.add(new BasicNameValuePair("like", like));
                nameValuePairs.add(new BasicNameValuePair("fusername", fusername));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                response = httpClient.execute(httpPost);
                httpEntity = response.getEntity();
                InputStream instream = httpEntity.getContent();
                result = Utils.convertStreamToString(instream);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String results) {

            // The heart is hidden whether or not the request succeeded.
            if(mSelHeartView != null) {
                mSelHeartView.setVisibility(View.INVISIBLE);
            }

            // if no result, return asap
            if (result != null) {
                // Stays 0 if numoflikes is missing or not a number, so a successful like then
                // stores "1".
                int likes = 0;
                try {
                    likes = Integer.parseInt(mData.get("numoflikes"));
                } catch (Exception ex) {
                }
                try {
                    // For numoflikes "5", a reply containing "donelike" stores "like" and "6", and
                    // the rebind shows the filled heart and "6 likes".
                    if (result.contains("donelike")) {
                        mData.remove("is_liked");
                        mData.put("is_liked", "like");
                        likes++;
                        mData.remove("numoflikes");
                        mData.put("numoflikes", likes + "");
                        notifyDataSetChanged();
                        Toast.makeText(activity, "Liked", Toast.LENGTH_LONG).show();
                    } else if (result.contains("doneunlike")) {
                        mData.remove("is_liked");
                        mData.put("is_liked", "unlike");
                        // The count never goes below zero; at 0 it is left unchanged and only
                        // is_liked flips to "unlike".
                        if (likes > 0) {
                            likes--;
                            mData.remove("numoflikes");
                            mData.put("numoflikes", likes + "");
                        }
                        // Rebinding redraws the heart icon and both like counts from the edited
                        // map.
                        notifyDataSetChanged();
                        Toast.makeText(activity, "UnLiked", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onPostExecute(results);
            }
        }
    }
}
