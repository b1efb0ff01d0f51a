/*
 * Shows one photo post and lets the user like it, comment on it, open its tags or poster profile,
 * and delete it when it is their own. The image id comes from the "imageid" entry of the
 * "singlemenuitem" preferences, while onCreate takes the tags, image URL and initial like state
 * from intent extras. onCreate then starts three AsyncTasks that fetch the likes, comments and
 * details; each posts form fields to a server endpoint, parses the JSON reply in the background
 * and fills views in onPostExecute. The tasks and click handlers share several activity fields
 * (jsonArray, nameValuePairs, response, name, mLikeCnt) and also pass state through preference
 * files such as "imagelikefav", "userdetails" and "profiledata". The heart button only toggles a
 * like after getImageLikes has stored this image's id in "imagelikefav".
 */
package com.sybevia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.custom.classes.RoundedImageView;
import com.sybevia.fragments.FeedFragment;
import com.sybevia.fragments.SnapFragment;
import com.dranofen.util.LogZ;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleMenuItemActivity extends SherlockActivityCustom {
    // JSON node keys
    static final String TAG_ITEMS = "print";
    /**
     * Key of the comment text inside each element of the comments array.
     */
    static final String SingleComment = "comment";
    /**
     * Holds the most recently parsed reply array. The background work of doPostComment, dolike,
     * getImageComments and getImageLikes all assigns it, and the onPostExecute methods of dolike
     * and getImageComments read it.
     */
    JSONArray jsonArray;
    /**
     * Returned as the result of getImageComments; its onPostExecute builds rows from jsonArray and
     * not from this value.
     */
    String[] ImageComments;
    public ImageLoader imageLoader;
    public SmallImageLoader smallImageLoader;
    /**
     * Base URL that endpoint paths are appended to; the relative "savedlocation" and "profileimg"
     * paths from the details reply are prefixed with it too.
     */
    private static final String URL_PREFIX = "http://photos.example/";
    public EditText post_comment_text;
    public ImageButton send_comment;
    /**
     * pgLoadingPhoto goes to the image loader for the main photo and pgLoadingIcon for the
     * poster's avatar.
     */
    public ProgressBar pgLoadingPhoto, pgLoadingIcon;
    public String username;
    public String password;
    /**
     * Endpoint that getImageComments posts the image id and user to.
     */
    String location = "http://photos.example/APIS/android/image.php";
    /**
     * Name of the preference file that holds the signed-in user's "username" and "profileimage";
     * getImageDetails opens the same file by the literal name "userdetails".
     */
    public static String filename = "userdetails";
    /**
     * Reassigned by many methods and tasks to whichever preference file they open last.
     * doPostComment.onPostExecute reads "username" and "profileimage" through it, so it expects
     * the user details file to be the last one assigned here.
     */
    SharedPreferences name;
    /**
     * Each request rebuilds this list before posting, so it only holds the form fields of the
     * latest request.
     */
    ArrayList<NameValuePair> nameValuePairs;
    HttpResponse response;
    HttpEntity httpentity;
    /**
     * Made visible by dofav when the stored state is "unlike", so while a like request runs, and
     * hidden again when that request finishes.
     */
    ImageView imgNotiLike;
    ImageView fave;
    TextView txtLikeCnt, txtTimeUploaded, txtDeleteThis;
    boolean isImageLiked;
    RoundedImageView posterimgView;
    /**
     * Mirrors the heart icon: set first from the "is_liked" extra and then from the stored
     * "imagelikefav" state once the likes are loaded.
     */
    boolean isLiked;
    /**
     * Filled by getImageLikes. wholikes and whoprofile_img stay empty unless the reply carries
     * them, and they are passed on to LikeActivity; nameTime holds the unit word for the upload
     * age.
     */
    String time_uploaded, wholikes = "", whoprofile_img = "", nameTime;
    /**
     * Age of the upload, first in seconds and then divided down into the unit that nameTime names.
     */
    long difference;
    /**
     * This activity, kept as the Context for the delete task and its confirm dialog.
     */
    SherlockFragmentActivity mActivity;
    TextView tagsText;
    /**
     * Set from the "tags" extra; getImageDetails only checks it for null to decide whether the
     * tags line is filled.
     */
    String tags = "";
    String url = "";
    public String olike, ofave;
    /**
     * Created before the details request and hidden when that request completes.
     */
    private ProgressDialog mDialog;
    /**
     * Like count parsed from the likes reply; dofav then adds or removes one locally after each
     * toggle and never takes it below zero.
     */
    int mLikeCnt = 0;

    /**
     * Builds the screen: sets up the action bar, binds views, applies the initial like state from
     * the extras, starts the three loading tasks and wires the click handlers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_list_item);

        ActionBar ab = getSupportActionBar();
        // setDisplayOptions replaces every display flag with DISPLAY_SHOW_CUSTOM alone; the
        // setDisplayHomeAsUpEnabled call below then adds the up flag back on top of it.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setHomeButtonEnabled(false);
        ab.setIcon(null);
        ab.setDisplayHomeAsUpEnabled(true);
        LayoutInflater inflator = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = inflator.inflate(R.layout.actionbar_title, null);
        TextView newsTitle = (TextView) titleView.findViewById(R.id.textView1);
        newsTitle.setText("");
        mActivity = this;
        imageLoader = new ImageLoader(this);
        fave = (ImageView) findViewById(R.id.likebtn);
        imgNotiLike = (ImageView) findViewById(R.id.imgNotiLike);
        txtLikeCnt = (TextView) findViewById(R.id.likeCnt);
        txtTimeUploaded = (TextView) findViewById(R.id.timeuploaded);
        pgLoadingPhoto = (ProgressBar) findViewById(R.id.pgLoadingPhoto);
        pgLoadingIcon = (ProgressBar) findViewById(R.id.pgLoadingIcon);
        posterimgView = (RoundedImageView) findViewById(R.id.small_profile_pic);
        posterimgView.setVisibility(View.GONE);
        txtDeleteThis = (TextView) findViewById(R.id.txtDeleteThis);
        txtDeleteThis.setVisibility(View.GONE);
        tagsText = (TextView) findViewById(R.id.tags);

        // The like state extra is required whenever extras exist: a missing "is_liked" returns
        // null, and calling equalsIgnoreCase on it throws.
        if (getIntent() != null && getIntent().getExtras() != null) {
            tags = getIntent().getExtras().getString("tags");
            url = getIntent().getExtras().getString("img_url");

            // Sets the heart from the caller's view of the like before any reply arrives;
            // getImageLikes later replaces it with the state the server returns.
            if (getIntent().getExtras().getString("is_liked").equalsIgnoreCase("like")) {
                isLiked = true;
                fave.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_black_24dp));
            } else {
                isLiked = false;
                fave.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_border_black_24dp));
            }

            Log.i("mbp", "extra url is " + url);
        }

        // All three tasks read the image id from the "singlemenuitem" preferences and not from the
        // extras, so the screen that opens this one must store "imageid" first.
        getImageLikes getAll = new getImageLikes();
        getAll.execute();

        getImageComments getEmAll = new getImageComments();
        getEmAll.execute();

        getImageDetails getDetail = new getImageDetails();
        getDetail.execute();


        send_comment = (ImageButton) findViewById(R.id.post_comment);
        post_comment_text = (EditText) findViewById(R.id.mentioned_user);
        send_comment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Trimming means input that is only whitespace posts nothing, just like empty
                // input.
                String newComment = post_comment_text.getText().toString().trim();
                if (newComment != null && newComment.length() > 0) {
                    new doPostComment().execute(newComment);
                }
            }
        });

        ImageView images_label = (ImageView) findViewById(R.id.images_label);
        images_label.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent img = new Intent(SingleMenuItemActivity.this, ImageOnlyActivity.class);
                // NO_HISTORY keeps the full image screen off the back stack once the user leaves
                // it.
                img.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(img);
            }

        });


        tagsText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Takes the tags as they are shown, which getImageDetails has already normalised,
                // and not the raw extra.
                String tags = (String) tagsText.getText();

                Intent search = new Intent(SingleMenuItemActivity.this, TagsActivity.class);
                search.putExtra("keyword", tags);

                // The tag goes out both as the "keyword" extra and under "tag" in the "tagdata"
                // preferences; commit writes synchronously, so the value is stored before the next
                // activity starts.
                SharedPreferences details = getSharedPreferences("tagdata", 0);
                SharedPreferences.Editor detailsedit = details.edit();
                detailsedit.putString("tag", tags);

                detailsedit.commit();

                startActivity(search);

            }
        });

        setupCommentButton();


    }

    /**
     * Wires the comment button to open CommentActivity with the user name and the numeric image
     * id. Both values are read once here and captured by the listener, so a click uses the values
     * stored at the time onCreate ran.
     */
    private void setupCommentButton() {

        try {
            View comment_btn = findViewById(R.id.comment_btn);

            name = getSharedPreferences("singlemenuitem", MODE_PRIVATE);
            final String imageId = name.getString("imageid", "no data loaded");

            final String uusername = getSharedPreferences(filename, MODE_PRIVATE).getString("username", "no data loaded");

            LogZ.i("user_id %s, image_id %s", uusername, imageId);

            comment_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SingleMenuItemActivity.this, CommentActivity.class);

                    intent.putExtra("user_id", uusername);
                    // The stored id is a string and is converted at click time; a value that is
                    // not a decimal integer, such as the default text, makes valueOf throw
                    // NumberFormatException.
                    intent.putExtra("image_id", Integer.valueOf(imageId));
                    startActivity(intent);
                }
            });
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens an HTTP connection to src and decodes the body into a Bitmap on the calling thread, so
     * it must be called off the main thread. It returns null on an IOException, and decodeStream
     * also gives null when the bytes are not an image.
     */
    public static Bitmap getBitmapFromURL(String src) {

        try {
            Log.e("src", src);
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            Log.e("Bitmap", "returned");
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Exception", e.getMessage());
            return null;
        }

    }

    /**
     * Reads the whole stream line by line and appends "\n" after each line, so "a\r\nb" becomes
     * "a\nb\n". It uses the platform default charset, closes the stream in finally, and on a read
     * error returns whatever it had read so far.
     */
    private static String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        System.out.println("SingleMenuActivity  " + sb.toString());
        return sb.toString();
    }


    /**
     * Deletes an image on the server: it posts the id given as the first parameter together with
     * the signed-in username, then acts on the reply text. Any further parameters are ignored.
     */
    private class DeleteThisImageTask extends AsyncTask<String, Void, String> {
        String result;

        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            String upLoadServerUri = "http://photos.example/APIS/android/deletethisimage.php";
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(upLoadServerUri);

            try {
                String image_id = params[0];

                // Reads the username from the file named by FeedActivity.filename, while the other
                // tasks use this class's filename.
                name = mActivity.getSharedPreferences(FeedActivity.filename, Context.MODE_PRIVATE);
                String fusername = name.getString("username", "no data loaded");

                nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("image_id", image_id));
                nameValuePairs.add(new BasicNameValuePair("username", fusername));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpClient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();
                InputStream instream = httpEntity.getContent();

                result = Utils.convertStreamToString(instream);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Stays null if any step of the request threw, and onPostExecute then does nothing.
            return result;
        }

        /**
         * Reads the result field, which holds the same value as ret.
         */
        protected void onPostExecute(String ret) {
            if (result != null) {
                try {

                    // Substring checks are tried in order, so a reply that contains both "deleted"
                    // and "error" counts as deleted.
                    if (result.contains("deleted")) {
                        Toast.makeText(mActivity, "Image Deleted", Toast.LENGTH_LONG).show();
                        // Assumes the activity held by AppObject is MainActivity and reloads pager
                        // pages 0, 1 and 3 so the deleted image leaves those lists. If a cast or
                        // reload throws, the catch below logs it and finish is skipped, so this
                        // screen stays open.
                        SherlockFragmentActivity myActivity = AppObject.getActivity();

                        ((FeedFragment) ((MainActivity) myActivity).mPagerAdapter.getItem(0)).reloadFragment();
                        ((SnapFragment) ((MainActivity) myActivity).mPagerAdapter.getItem(1)).reloadFragment();
                        ((PopularFragment) ((MainActivity) myActivity).mPagerAdapter.getItem(3)).reloadFragment();


                        finish();


                    } else if (result.contains("error")) {
                        Toast.makeText(mActivity, "Error Deleting Image", Toast.LENGTH_LONG).show();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onPostExecute(ret);
            }

        }

    }


    /**
     * Posts a new comment and, on success, adds it as a row under the existing comments without
     * reloading them. execute takes the comment text as its single parameter.
     */
    public class doPostComment extends AsyncTask<String, Void, String> {
        String postCommentText;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setIntermediateProgressBarCustom(true);
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(URL_PREFIX + "APIS/android/" + "postcomment.php");

            // Leaves name pointing at the user details file; onPostExecute reads the commenter's
            // name and avatar through it.
            name = getSharedPreferences(filename, MODE_PRIVATE);
            String commenterUsername = name.getString("username", "no data loaded");

            postCommentText = params[0];

            SharedPreferences img = getSharedPreferences("singlemenuitem", MODE_PRIVATE);
            final String imageId = img.getString("imageid", "no data loaded");
            try {
                // Starts as the sentinel "not saved". With one reply element, a "comment_saved"
                // equal to it gives the failure text and any other value gives the success text;
                // with several elements, each one is compared with the text the previous element
                // left.
                String collected = "not saved";
                nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("username", commenterUsername));
                nameValuePairs.add(new BasicNameValuePair("image_id", imageId));
                nameValuePairs.add(new BasicNameValuePair("comment", postCommentText));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity httpentity = response.getEntity();

                    if (httpentity != null) {
                        InputStream instream = httpentity.getContent();
                        JSONObject jsonObj = new JSONObject(convertStreamToString(instream));
                        jsonArray = jsonObj.getJSONArray(TAG_ITEMS);
                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject listImages = jsonArray.getJSONObject(i);
                            String saved = listImages.getString("comment_saved");
                            if (collected.equals(saved)) {
                                collected = "Sorry we could not post your comment at this time";
                            } else {
                                collected = "Your comment has been posted";

                            }

                        }

                        return collected;

                    }


                }
                // A non-200 status or a reply without an entity returns null, which onPostExecute
                // treats as failure.
                return null;

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Sybevia", "exception", e);
                // Any failure while posting or parsing is turned into the failure text, so
                // onPostExecute shows the failure toast.
                return "Sorry we could not post your comment at this time";
            }

        }

        /**
         * Hides the keyboard, then keeps the typed text on failure so the user can retry. On
         * success it builds a row with the commenter's avatar, name and text and appends it to the
         * comments list.
         */
        @Override
        protected void onPostExecute(String result) {
            // close keyboard after posting comment

            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(post_comment_text.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            // Only the exact success text counts, so null, the failure text and any other string
            // all take this branch.
            if (!"Your comment has been posted".equals(result)) {
                Toast.makeText(SingleMenuItemActivity.this, "Sorry we could not post your comment at this time", Toast.LENGTH_SHORT).show();
                setIntermediateProgressBarCustom(false);
                return;
            }


            String ImageComment = postCommentText;
            // Shows the local user's name and avatar from preferences, since the reply carries
            // neither.
            final String commenterUserName = name.getString("username", "no data loaded");
            final String commentUserImage = name.getString("profileimage", "no data loaded");

            LinearLayout main = (LinearLayout) findViewById(R.id.Linearcomments);

            LinearLayout ll1 = new LinearLayout(SingleMenuItemActivity.this);
            LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            ll1.setLayoutParams(llp1);
            LinearLayout ll2 = new LinearLayout(SingleMenuItemActivity.this);
            LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            ll2.setOrientation(LinearLayout.VERTICAL);
            ll2.setLayoutParams(llp2);
            ll2.setPadding(16, 0, 16, 0);
            FrameLayout commentWrap = new FrameLayout(SingleMenuItemActivity.this);

            FrameLayout.LayoutParams flp1 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            commentWrap.setPadding(16, 16, 16, 16);
            commentWrap.setLayoutParams(flp1);
            TextView commentText = new TextView(SingleMenuItemActivity.this);
            TextView commentUsername = new TextView(SingleMenuItemActivity.this);
            RoundedImageView commentImage = new RoundedImageView(SingleMenuItemActivity.this);
            // The 64 by 64 params are replaced by the LinearLayout params two lines below, whose
            // size is then forced to 100 by 100 pixels, so the avatar ends up 100 pixels square.
            commentImage.setLayoutParams(new ViewGroup.LayoutParams(64, 64));
            commentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            commentImage.setLayoutParams(vp);
            commentImage.getLayoutParams().height = 100;
            commentImage.getLayoutParams().width = 100;
            imageLoader.DisplayImage(commentUserImage, commentImage);
            commentUsername.setText(commenterUserName);
            commentUsername.setPadding(8, 8, 8, 8);
            commentText.setText(ImageComment);
            commentText.setPadding(8, 8, 8, 0);
            commentText.setTextColor(Color.BLACK);
            ll1.addView(commentImage);
            ll2.addView(commentUsername);
            ll2.addView(commentText);
            ll1.addView(ll2);
            commentWrap.addView(ll1);
            main.addView(commentWrap);
            ((TextView) findViewById(R.id.commentsNumber)).setText("Comments (" + main.getChildCount() + ")");
            // Opening a profile passes the username through the "profiledata" preferences and not
            // through an intent extra; commit runs before startActivity so the value is already
            // stored.
            commentWrap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent pro = new Intent(getApplicationContext(), ProfileActivity.class);

                    SharedPreferences details = getSharedPreferences("profiledata", 0);
                    SharedPreferences.Editor detailsedit = details.edit();
                    detailsedit.putString("username", commenterUserName);
                    detailsedit.commit();
                    startActivity(pro);
                    Toast.makeText(SingleMenuItemActivity.this, commenterUserName, Toast.LENGTH_SHORT).show();
                }
            });

            Toast.makeText(SingleMenuItemActivity.this, result, Toast.LENGTH_SHORT).show();
            post_comment_text.setText("");
            setIntermediateProgressBarCustom(false);
            super.onPostExecute(result);

        }

    }

    /**
     * Toggles the like for this image. It sends the stored like state and both stored image ids,
     * and on a "donelike" or "doneunlike" reply updates the heart, the stored state and the local
     * count.
     */
    class dofav extends AsyncTask<String, Void, String> {
        String result, image_id;

        /**
         * Runs on the main thread before the request; a stored state of "unlike" means this
         * request will like the image, so the like indicator is shown.
         */
        protected void onPreExecute() {
            setIntermediateProgressBarCustom(true);
            name = getSharedPreferences("imagelikefav", Context.MODE_PRIVATE);
            image_id = name.getString("image_id", "no data loaded");
            String like;
            like = name.getString("like", "no data loaded");
            if (like.equals("unlike")) {
                imgNotiLike.setVisibility(View.VISIBLE);
            }


        }

        @Override
        protected String doInBackground(String... params) {
            String upLoadServerUri = "http://photos.example/APIS/android/likefav.php";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(upLoadServerUri);
            String retlike = null;

            try {

                // Reads the stored state again in the background and sends it as "like", along
                // with the image id from the likes load and the one from "singlemenuitem".
                name = getSharedPreferences("imagelikefav", Context.MODE_PRIVATE);
                String image_id = name.getString("image_id", "no data loaded");
                String like = name.getString("like", "no data loaded");
                System.out.println("like " + like);


                name = getSharedPreferences(filename, Context.MODE_PRIVATE);
                String fusername = name.getString("username", "no data loaded");

                name = getSharedPreferences("singlemenuitem", Context.MODE_PRIVATE);
                String image_ids = name.getString("imageid", "no data loaded");

                nameValuePairs = new ArrayList<NameValuePair>();

                nameValuePairs.add(new BasicNameValuePair("image_id", image_id));
                nameValuePairs.add(new BasicNameValuePair("image_ids", image_ids));
                nameValuePairs.add(new BasicNameValuePair("like", like));
                System.out.println("VALUE OF LIKE IN ONE2 " + like);
                nameValuePairs.add(new BasicNameValuePair("fusername", fusername));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpclient.execute(httppost);
                HttpEntity httpentity = response.getEntity();
                InputStream instream = httpentity.getContent();

                // The reply goes into the result field; retlike is never assigned, so the task's
                // return value is null and onPostExecute reads the field.
                result = convertStreamToString(instream);

            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }


            return retlike;
        }

        /**
         * Hides the indicator and turns off the progress bar whatever the reply is; a null result
         * changes nothing else.
         */
        protected void onPostExecute(String ret) {
            imgNotiLike.setVisibility(View.INVISIBLE);
            try {
                if (result != null) {

                    // "doneunlike" does not contain "donelike", so the two branches cannot both
                    // match. A like moves the count from 4 to 5 and stores "like" and "fave" so
                    // the next click sends "like".
                    if (result.contains("donelike")) {
                        ImageView likeBtn = (ImageView) findViewById(R.id.likebtn);
                        likeBtn.setImageResource(R.drawable.ic_favorite_black_24dp);
                        SharedPreferences details = getSharedPreferences("imagelikefav", 0);
                        SharedPreferences.Editor detailsedit = details.edit();
                        detailsedit.putString("like", "like");
                        detailsedit.putString("fave", "fave");
                        detailsedit.commit();
                        name = getSharedPreferences("imagelikefav", Context.MODE_PRIVATE);
                        String like = name.getString("like", "no data loaded");
                        System.out.println("after do like:" + like);
                        mLikeCnt++;
                        txtLikeCnt.setText(mLikeCnt + " likes");


                    } else if (result.contains("doneunlike")) {
                        ImageView favBtn = (ImageView) findViewById(R.id.likebtn);
                        favBtn.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                        SharedPreferences details = getSharedPreferences("imagelikefav", 0);
                        SharedPreferences.Editor detailsedit = details.edit();
                        detailsedit.putString("fave", "unfave");
                        detailsedit.putString("like", "unlike");
                        detailsedit.commit();
                        // Guards the local count: an unlike at 0 stays at 0.
                        if (mLikeCnt > 0)
                            mLikeCnt--;
                        txtLikeCnt.setText(mLikeCnt + " likes");


                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            setIntermediateProgressBarCustom(false);
            super.onPostExecute(ret);
        }

    }


    /**
     * Like toggle that reads a JSON array reply; it sends the same fields as dofav and only stores
     * the new state and shows a toast, without changing the heart or the count.
     */
    class dolike extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setIntermediateProgressBarCustom(true);
        }

        @Override
        protected String doInBackground(String... params) {
            String upLoadServerUri = "http://photos.example/APIS/android/likefav.php";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(upLoadServerUri);
            String retlike = null;

            try {
                name = getSharedPreferences("imagelikefav", Context.MODE_PRIVATE);
                String like = name.getString("like", "no data loaded");
                String image_id = name.getString("image_id", "no data loaded");
                System.out.println(like);


                name = getSharedPreferences(filename, Context.MODE_PRIVATE);
                String fusername = name.getString("username", "no data loaded");

                name = getSharedPreferences("singlemenuitem", Context.MODE_PRIVATE);
                String image_ids = name.getString("imageid", "no data loaded");

                nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("image_id", image_id));
                nameValuePairs.add(new BasicNameValuePair("image_ids", image_ids));
                nameValuePairs.add(new BasicNameValuePair("like", like));
                System.out.println("VALUE OF LIKE IN ONE " + like);
                nameValuePairs.add(new BasicNameValuePair("fusername", fusername));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpclient.execute(httppost);
                HttpEntity httpentity = response.getEntity();
                InputStream instream = httpentity.getContent();
                // Parses the reply into the shared jsonArray, which onPostExecute reads.
                JSONObject jsonObj = new JSONObject(convertStreamToString(instream));
                jsonArray = jsonObj.getJSONArray(TAG_ITEMS);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }


            return retlike;
        }

        protected void onPostExecute(String ret) {
            System.out.println(jsonArray);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {

                    // Uses the "result" of the first array element: "donelike" stores "like" and
                    // "doneunlike" stores "unlike".
                    String result = jsonArray.getJSONObject(0).getString("result");

                    if (result.equals("donelike")) {
                        // onPostExecute already runs on the main thread, so runOnUiThread runs the
                        // Runnable at once, and the preference read just below sees the value it
                        // committed.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Liked", Toast.LENGTH_SHORT).show();
                                SharedPreferences details = getSharedPreferences("imagelikefav", 0);
                                SharedPreferences.Editor detailsedit = details.edit();
                                detailsedit.putString("like", "like");
                                detailsedit.commit();
                            }
                        });
                        name = getSharedPreferences("imagelikefav", Context.MODE_PRIVATE);
                        String like = name.getString("like", "no data loaded");
                        System.out.println("after do like:" + like);

                    } else if (result.equals("doneunlike")) {
                        runOnUiThread(new Runnable() {

                            public void run() {
                                Toast.makeText(getApplicationContext(), "Disliked", Toast.LENGTH_SHORT).show();
                                SharedPreferences details = getSharedPreferences("imagelikefav", 0);
                                SharedPreferences.Editor detailsedit = details.edit();
                                detailsedit.putString("like", "unlike");
                                detailsedit.commit();
                            }
                        });

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            setIntermediateProgressBarCustom(false);
            super.onPostExecute(ret);
        }

    }


    /**
     * Loads the comments for the stored image id and builds one clickable row for each comment.
     */
    class getImageComments extends AsyncTask<String, Void, String[]> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String[] doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(location);

            try {
                name = getSharedPreferences("singlemenuitem", MODE_PRIVATE);
                String imageId = name.getString("imageid", "no data loaded");

                SharedPreferences uname = getSharedPreferences(filename, MODE_PRIVATE);
                String uusername = uname.getString("username", "no data loaded");

                // Falls back to 0 when the stored id is not a number, for example the default
                // text, so the request then asks for image "0".
                int imageIdNumber = 0;

                try {
                    imageIdNumber = Integer.parseInt(imageId);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                LogZ.i("USER ID %s, image id %d", uusername, imageIdNumber);

                nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("image_id", "" + imageIdNumber));
                nameValuePairs.add(new BasicNameValuePair("user_id", uusername));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpclient.execute(httppost);
                HttpEntity httpentity = response.getEntity();

                InputStream instream = httpentity.getContent();

                JSONObject jsonObj = new JSONObject(convertStreamToString(instream));
                // On success the comments array replaces jsonArray, and onPostExecute reads it
                // from there.
                jsonArray = jsonObj.getJSONArray(TAG_ITEMS);


                return ImageComments;


            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            return ImageComments;

        }

        // Adds a row for each loaded comment.

        protected void onPostExecute(String[] result) {

            // Rows are appended after any children already in the list. A null array adds nothing
            // and leaves the count label unchanged; an empty array also leaves the label
            // unchanged, because the label is only set inside the loop.
            LinearLayout main = (LinearLayout) findViewById(R.id.Linearcomments);
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    TextView cN = (TextView) findViewById(R.id.commentsNumber);
                    // Sets the same total on every pass; for five comments the label reads
                    // "Comments (5)".
                    cN.setText("Comments (" + jsonArray.length() + ")");

                    // A JSONException skips only the element that caused it; later comments are
                    // still added.
                    try {
                        JSONObject listComments = jsonArray.getJSONObject(i);
                        String ImageComment = listComments.getString(SingleComment);
                        final String commentUserName = listComments.getString("comment_username");
                        final String commentUserImage = listComments.getString("comment_profile_image");


                        LinearLayout ll1 = new LinearLayout(SingleMenuItemActivity.this);
                        LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        ll1.setLayoutParams(llp1);
                        LinearLayout ll2 = new LinearLayout(SingleMenuItemActivity.this);
                        LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        ll2.setOrientation(LinearLayout.VERTICAL);
                        ll2.setLayoutParams(llp2);
                        ll2.setPadding(16, 0, 16, 0);
                        FrameLayout commentWrap = new FrameLayout(SingleMenuItemActivity.this);

                        FrameLayout.LayoutParams flp1 = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        commentWrap.setPadding(16, 16, 16, 16);
                        commentWrap.setLayoutParams(flp1);
                        // Row and text ids are the element index, so each comment's wrap and text
                        // share one id.
                        commentWrap.setId(i);
                        TextView commentText = new TextView(SingleMenuItemActivity.this);
                        TextView commentUsername = new TextView(SingleMenuItemActivity.this);
                        RoundedImageView commentImage = new RoundedImageView(SingleMenuItemActivity.this);
                        commentImage.setLayoutParams(new ViewGroup.LayoutParams(64, 64));
                        commentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        commentImage.setLayoutParams(vp);
                        // The forced size of 100 pixels overrides both earlier params, matching
                        // the rows that doPostComment adds.
                        commentImage.getLayoutParams().height = 100;
                        commentImage.getLayoutParams().width = 100;
                        imageLoader.DisplayImage(commentUserImage, commentImage);
                        commentUsername.setText(commentUserName);
                        commentUsername.setPadding(8, 8, 8, 8);
                        commentText.setText(ImageComment);
                        commentText.setPadding(8, 8, 8, 0);
                        commentText.setId(i);
                        ll1.addView(commentImage);

                        ll2.addView(commentUsername);
                        ll2.addView(commentText);

                        ll1.addView(ll2);
                        commentWrap.addView(ll1);
                        main.addView(commentWrap);
                        commentWrap.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent pro = new Intent(getApplicationContext(), ProfileActivity.class);

                                SharedPreferences details = getSharedPreferences("profiledata", 0);
                                SharedPreferences.Editor detailsedit = details.edit();
                                detailsedit.putString("username", commentUserName);
                                detailsedit.commit();
                                startActivity(pro);
                                Toast.makeText(SingleMenuItemActivity.this, commentUserName, Toast.LENGTH_SHORT).show();
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Loads the poster, description, photo, avatar and tags for the stored image id, and offers
     * deletion when the poster is the signed-in user.
     */
    class getImageDetails extends AsyncTask<String, Void, String[]> {

        JSONObject resJsonObj = null;

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(SingleMenuItemActivity.this);
            mDialog.setMessage("Loading...");

        }

        @Override
        protected String[] doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(URL_PREFIX + "APIS/android/imagedetail.php");

            try {
                name = getSharedPreferences("singlemenuitem", MODE_PRIVATE);
                String imageId = name.getString("imageid", "no data loaded");

                int imageIdNumber = 0;

                try {
                    imageIdNumber = Integer.parseInt(imageId);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                nameValuePairs = new ArrayList<NameValuePair>();
                // This request sends the id under "imageid", whereas the other requests use
                // "image_id"; a non-numeric stored id is sent as "0".
                nameValuePairs.add(new BasicNameValuePair("imageid", "" + imageIdNumber));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpclient.execute(httppost);
                HttpEntity httpentity = response.getEntity();
                InputStream instream = httpentity.getContent();
                String resResult = convertStreamToString(instream);
                // The whole reply is parsed as one object; if any step throws, resJsonObj stays
                // null and onPostExecute skips filling the views.
                resJsonObj = new JSONObject(resResult);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            return null;

        }

        // Fills in the image, poster and tags from the loaded details.

        protected void onPostExecute(String[] result) {
            // Hides the dialog and fills the views only when a reply was parsed. A missing key
            // throws JSONException into the outer catch, which leaves the remaining views as they
            // were.
            mDialog.hide();
            try {
                if (resJsonObj != null) {

                    name = getSharedPreferences("userdetails", MODE_PRIVATE);
                    String commenterUserName = name.getString("username", "no data loaded");


                    name = getSharedPreferences("singlemenuitem", MODE_PRIVATE);
                    String imageId = name.getString("imageid", "no data loaded");

                    TextView lblPosterusername = (TextView) findViewById(R.id.posterusername);
                    lblPosterusername.setVisibility(View.VISIBLE);
                    TextView lblImageid = (TextView) findViewById(R.id.imageid);
                    TextView postDescription = (TextView) findViewById(R.id.postDescription);

                    lblPosterusername.setText(resJsonObj.getString("username"));

                    postDescription.setVisibility(View.VISIBLE);
                    lblImageid.setText(imageId);

                    // Ownership is decided by a case-insensitive match on names, so "Alice" and
                    // "alice" count as the same user; only then is the delete option shown and
                    // wired.
                    if (resJsonObj.getString("username").toLowerCase().equals(commenterUserName.toLowerCase())) {
                        // this image belongs to the current user
                        txtDeleteThis.setVisibility(View.VISIBLE);
                        txtDeleteThis.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // The id string read above is captured for the confirm dialog, and
                                // only the positive button starts DeleteThisImageTask with it.
                                final String idTag = imageId;
                                Utils.showDialogConfirm(mActivity, "Confirm to delete this image?",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                                    //clicked on deleting image
                                                    new DeleteThisImageTask().execute(idTag, "");
                                                }
                                            }
                                        }).show();
                            }
                        });
                    }

                    postDescription.setText(resJsonObj.getString("description"));
                    postDescription.setVisibility(View.VISIBLE);

                    smallImageLoader = new SmallImageLoader(getApplicationContext());

                    ImageView bmImage = (ImageView) findViewById(R.id.images_label);
                    // Asks the loader for twice the view's current width; before layout a view's
                    // width is 0, so the request then uses 0.
                    smallImageLoader.DisplayImage(URL_PREFIX + resJsonObj.getString("savedlocation"), bmImage, bmImage.getWidth() * 2, pgLoadingPhoto);

                    Log.v("single", "width " + bmImage.getWidth());
                    tagsText = (TextView) findViewById(R.id.tags);
                    tagsText.setPaintFlags(tagsText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    String defaultProfileImg = "http://photos.example/user/default_profile_image.png";
                    String inputDefault = URL_PREFIX + resJsonObj.getString("profileimg");
                    Log.v("SingleItem", "Default grey " + inputDefault);
                    // Shows and loads the avatar only when the prefixed "profileimg" URL differs
                    // from defaultProfileImg; otherwise the avatar stays hidden as set in
                    // onCreate.
                    if (!inputDefault.equals(defaultProfileImg)) {
                        posterimgView.setVisibility(View.VISIBLE);
                        smallImageLoader.DisplayImage(URL_PREFIX + resJsonObj.getString("profileimg"), posterimgView, 100, pgLoadingIcon);
                    }
                    // The tags extra only decides whether the tags line is filled; the text itself
                    // comes from the reply's "tags", run through Utils.normalizeTags. A missing
                    // extra leaves the line blank.
                    if (tags != null) {
                        //normalize string
                        tagsText.setText(Utils.normalizeTags(resJsonObj.getString("tags")));
                    } else {
                        tagsText.setText("");
                    }
                    // Stores the poster's name on the view so the click handler reads it back from
                    // v.getTag().
                    lblPosterusername.setTag(resJsonObj.getString("username"));
                    lblPosterusername.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent pro = new Intent(getApplicationContext(), ProfileActivity.class);
                            SharedPreferences details = getSharedPreferences("profiledata", 0);
                            SharedPreferences.Editor detailsedit = details.edit();
                            detailsedit.putString("username", (String) v.getTag());

                            detailsedit.commit();

                            startActivity(pro);
                        }
                    });

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Turns off the progress bar that getImageLikes turned on; this runs even when the
            // reply was missing or a view step threw.
            setIntermediateProgressBarCustom(false);
        }
    }

    /**
     * Loads the like state, like count, likers and upload time for the stored image, stores the
     * state in "imagelikefav" and then wires the heart and like count.
     */
    class getImageLikes extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setIntermediateProgressBarCustom(true);

        }


        @Override
        protected String doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            String locations = "http://photos.example/APIS/android/imagelikes.php";
            HttpPost httppost = new HttpPost(locations);
            // Returned unchanged when the request fails before any element is read, so the label
            // then shows "0 likes".
            String likes = "0";
            try {
                name = getSharedPreferences("singlemenuitem", MODE_PRIVATE);
                final String imageId = name.getString("imageid", "no data loaded");
                SharedPreferences uname = getSharedPreferences(filename, MODE_PRIVATE);
                String uusername = uname.getString("username", "no data loaded");
                int imageIdNumber = 0;
                try {
                    imageIdNumber = Integer.parseInt(imageId);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                System.out.println("Image For image connect is: " + uusername);
                nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("image_id", "" + imageIdNumber));
                nameValuePairs.add(new BasicNameValuePair("user", uusername));
                System.out.println(imageIdNumber + "  usernamee " + uusername);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpclient.execute(httppost);
                HttpEntity httpentity = response.getEntity();
                InputStream instream = httpentity.getContent();
                String response = convertStreamToString(instream);
                JSONObject jsonObj = new JSONObject(response);
                jsonArray = jsonObj.getJSONArray(TAG_ITEMS);
                Log.v("Single", "json " + jsonArray.toString());

                // Every element overwrites the shared fields and the stored preferences, so when
                // there are several elements the last one decides.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject listL = jsonArray.getJSONObject(i);
                    String slike = listL.getString("like");
                    String sfave = listL.getString("fave");
                    likes = listL.getString("likes");
                    // Matches when the element's JSON text contains "wholikes" anywhere, whether
                    // as a key or inside a value.
                    if (listL.toString().contains("wholikes")) {
                        wholikes = listL.getString("wholikes");
                        whoprofile_img = listL.getString("whoprofileimg");
                    }
                    time_uploaded = listL.getString("time_uploaded");
                    Log.i("su", "Like Data: " + listL.toString());

                    // Expects "yyyy-MM-dd HH:mm:ss" and rearranges it to "dd-MM-yyyy HH:mm:ss" for
                    // the formatter below, which reads it as GMT.
                    String[] parseDateTime = time_uploaded.split(" "); //date and time
                    String dateStr = parseDateTime[0];
                    String timeStr = parseDateTime[1];
                    String[] parseDate = dateStr.split("-"); //date str
                    String yearStr = parseDate[0]; //year
                    String monthStr = parseDate[1]; //month
                    String dayStr = parseDate[2]; //day
                    String[] parseTime = timeStr.split(":"); //time str
                    String hourStr = parseTime[0]; //hours
                    String minutesStr = parseTime[1]; //minutes
                    String secondsStr = parseTime[2]; //seconds

                    String str_date = dayStr + "-" + monthStr + "-" + yearStr + " " + hourStr + ":" + minutesStr + ":" + secondsStr;

                    java.text.DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                    Date date = null;
                    try {
                        date = formatter.parse(str_date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // The Timestamp wrapper gives back the same milliseconds; dividing by 1000
                    // turns them into epoch seconds.
                    long time_uploadedStamp = new java.sql.Timestamp(date.getTime()).getTime();

                    time_uploadedStamp /= 1000;

                    // Setting the zone does not change getTimeInMillis, so this is the current
                    // epoch time in seconds.
                    Calendar rightNow = Calendar.getInstance();
                    rightNow.setTimeZone(TimeZone.getTimeZone("GMT"));
                    long time_currentStamp = rightNow.getTimeInMillis() / 1000;

                    difference = time_currentStamp - time_uploadedStamp;
                    Log.d("Feed", " in seconds ? " + difference);
                    nameTime = "";
                    // Picks the largest fitting unit and divides by it with integer division:
                    // 90000 seconds gives 1 " day", 7200 gives 2 " hours" and 150 gives 2 "
                    // minutes". At exactly 60, 3600 or 86400 seconds no branch matches, so
                    // nameTime stays empty and the raw seconds are shown. A negative age falls
                    // into the seconds branch.
                    if (difference > (24 * 3600)) {
                        difference /= (24 * 3600);
                        if (difference == 1) {
                            nameTime = " day";
                        } else {
                            nameTime = " days";

                        }

                    } else if ((difference < (24 * 3600)) && (difference > 3600)) {

                        difference /= 3600;
                        if (difference == 1) {
                            nameTime = " hour";
                        } else {
                            nameTime = " hours";

                        }

                    } else if ((difference < 3600) && (difference > 60)) {
                        difference /= 60;

                        if (difference == 1) {
                            nameTime = " minute";
                        } else {
                            nameTime = " minutes";
                        }

                    } else if ((difference < 60)) {

                        if (difference == 1) {
                            nameTime = " second";
                        } else {
                            nameTime = " seconds";
                        }

                    }


                    Log.v("Single", "from Server " + difference + nameTime);


                    // Stores the server's like and fave state along with this image's id; the
                    // heart's click handler and dofav both depend on these values.
                    SharedPreferences details = getSharedPreferences("imagelikefav", 0);
                    SharedPreferences.Editor detailsedit = details.edit();
                    detailsedit.putString("like", slike);
                    detailsedit.putString("image_id", imageId);
                    detailsedit.putString("fave", sfave);

                    detailsedit.commit();

                    System.out.println("for loop in: " + "like:" + slike + "fave:" + sfave);
                    try {
                        // A count that is not a number leaves mLikeCnt at its previous value.
                        mLikeCnt = Integer.parseInt(likes);
                    } catch (Exception e) {

                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            return likes;
        }

        /**
         * Sets the heart from the stored state, where the "ERROR" default counts as not liked,
         * then shows the count and the upload age, for example "2 hours ago.", and wires the like
         * count and the heart.
         */
        protected void onPostExecute(final String like) {
            if (getSharedPreferences("imagelikefav", 0).getString("like", "ERROR").equalsIgnoreCase("like")) {
                isLiked = true;
                fave.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_black_24dp));
            } else {
                isLiked = false;
                fave.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_border_black_24dp));
            }

            if (like != null) txtLikeCnt.setText(like + " likes");

            txtTimeUploaded.setText(difference + nameTime + " ago.");

            // LikeActivity receives the likers and their avatars as the raw strings from the
            // reply, or empty strings when none came.
            txtLikeCnt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("su", "WHO LIKE" + wholikes);
                    Log.i("su", "Who profile" + whoprofile_img);

                    Intent intent = new Intent(SingleMenuItemActivity.this, LikeActivity.class);
                    intent.putExtra("who_likes", wholikes);
                    intent.putExtra("like_profile_img", whoprofile_img);
                    startActivity(intent);
                }
            });
            // This listener is only set once the likes have loaded, so the heart does nothing
            // before then.
            fave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    name = getSharedPreferences("imagelikefav", MODE_PRIVATE);
                    String image_id = name.getString("image_id", "null");

                    name = getSharedPreferences("singlemenuitem", MODE_PRIVATE);
                    final String imageId = name.getString("imageid", "no data loaded");
                    System.out.println(imageId + " image ids are " + image_id);
                    // Starts dofav only when the stored "imagelikefav" id matches the current
                    // image id, so a stored state that belongs to a different image never triggers
                    // a toggle.
                    if (image_id.equals(imageId)) {
                        new dofav().execute();
                    } else {
                        System.out.println("do not do fav");
                    }

                }

            });


        }

    }


}
