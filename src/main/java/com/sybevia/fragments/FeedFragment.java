/*
 * Shows a paged photo feed in a pull-to-refresh list and, for a user who has not yet followed
 * anyone, a list of suggested accounts to follow. Every network call runs in an AsyncTask:
 * FetchImagesTask calls callFeedsApi and then ParseFeeds, and its onPostExecute binds the
 * accumulated feedsList to a LazyAdapter. The load-more footer advances currentPage until it
 * passes totalPages, which ParseFeeds reads from each response. InvitesTask fills a row layout of
 * suggested users, InviteFriends collects the checked ones, and FollowingTask posts one follow per
 * name before reloading the feed. The HTTP client, post, response and name/value list are fields
 * shared by the feed, invite and follow calls.
 */
package com.sybevia.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.markupartist.android.widget.PullToRefreshListView;
import com.sybevia.AppObject;
import com.sybevia.LazyAdapter;
import com.sybevia.MainMenuFragments;
import com.sybevia.R;
import com.sybevia.SmallImageLoader;
import com.sybevia.SplashActivity;
import com.sybevia.Utils;
import com.sybevia.push.notifications.AsyncPushRegister;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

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

public class FeedFragment extends MainMenuFragments {

    /**
     * Feed endpoint; callFeedsApi posts the username, device id, push registration id and page
     * number here.
     */
    String location = "http://photo-api.example/APIS/android/feed.php";
    /**
     * These HTTP fields are reassigned on every request by callFeedsApi, dofollow and InvitesTask,
     * so they hold only the most recent call's objects.
     */
    private HttpClient httpClient;
    private HttpPost httpPost;
    private HttpEntity httpEntity;
    protected HttpResponse response;
    private ArrayList<NameValuePair> nameValuePairs;
    private SharedPreferences nameSharedPrefs;

    private LazyAdapter adapter;
    /**
     * One-based page index; reloadFragment resets it to 1, and the footer click increments it
     * before deciding whether to fetch more.
     */
    int currentPage = 1;
    /**
     * Filled from the "total_pages" array of each feed response; it stays 0 until a response
     * parses, so the first footer click before then removes the footer.
     */
    int totalPages;
    /**
     * These constants serve both as JSON field names in each feed item and as keys of the per-item
     * maps handed to LazyAdapter.
     */
    public static final String ISLIKED = "is_liked";
    public static final String TIME_UPLOADED = "time_uploaded";
    public static final String POSTER_PROFILE_IMG = "poster_profile_image";
    public static final String TAG_POST_DESCRIPTION = "description";
    public static final String TAG_POSTER_USERNAME = "poster_username";
    public static final String TAG_IMAGE_ID = "imageId";
    public static final String TAG_IMAGE_SAVED_LOCATION = "saved_location";
    public static final String WHOLIKES = "wholikes";
    public static final String WHOPROFILE_IMG = "whoprofileimg";
    /**
     * Name of the JSON array that holds the items in both the feed and the invites responses.
     */
    static final String TAG_ITEMS = "print";
    static final String TAGS = "tags";

    public SmallImageLoader imageLoader;
    /**
     * Accumulates items across pages; FetchImagesTask swaps in a fresh list on page 1 and a copy
     * on later pages before parsing appends to it.
     */
    private ArrayList<HashMap<String, String>> feedsList = new ArrayList<HashMap<String, String>>();
    /**
     * Rows for the suggested-user list, rebuilt by InvitesTask and emptied after FollowingTask
     * finishes.
     */
    private ArrayList<HashMap<String, String>> invitesList = new ArrayList<HashMap<String, String>>();
    private JSONArray jsonArray = null;
    protected String username = null;
    /**
     * Name of the shared-preferences file the username is read from.
     */
    public static String filename = "userdetails";
    View mainView = null;

    /**
     * Set to true once an adapter has been built from a non-empty result.
     */
    boolean loaded = false;
    private PullToRefreshListView list;
    View footerView;

    /**
     * Inflates the feed layout, wires pull-to-refresh and the load-more footer, starts loading
     * page 1, and starts InvitesTask only when no "isFollowing" value is stored.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.activity_feed, container, false);
        // The empty-feed panel stays hidden until a fetch comes back with no items.
        mainView.findViewById(R.id.emptyfeedlayout).setVisibility(View.GONE);
        // Inflated with no parent because addFooter attaches it to the list itself.
        footerView = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.footer_loadmore, null);
        list = (PullToRefreshListView) mainView.findViewById(R.id.list);

        // A pull recreates the image loader and restarts from page 1 through reloadFragment.
        list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            public void onRefresh() {
                imageLoader = new SmallImageLoader(getSherlockActivity()
                        .getApplicationContext());
                reloadFragment();

            }

        });

        // The footer is added before the first fetch so it is already part of the list when the
        // adapter is set.
        addFooter();
        this.getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(0);
        imageLoader = new SmallImageLoader(getSherlockActivity()
                .getApplicationContext());
        // Sets currentPage to 1 and launches FetchImagesTask asynchronously, so the view is
        // returned before any data arrives.
        reloadFragment();
        Log.v("Feed", "onCreateFeedFragments");
        SharedPreferences prefs = getSherlockActivity().getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        // This is the same key that dofollow writes through AppObject.edit after a successful
        // follow.
        String isFollowing = prefs.getString("isFollowing", null);
        // Offer users to follow until the user follows someone
        if (Utils.isEmptyOrNull(isFollowing))
            new InvitesTask().execute();
        return mainView;
    }

    /**
     * Runs on the FetchImagesTask background thread and returns the raw response body, or null
     * when the body contains "empty". If the request throws, the error is reported and the empty
     * string set at the start is returned, which the caller skips as empty input.
     */
    public String callFeedsApi(int currentPage) {
        String jsonResponse = "";
        httpClient = new DefaultHttpClient();
        httpPost = new HttpPost(location);
        nameSharedPrefs = AppObject.getActivity().getSharedPreferences(
                filename, Context.MODE_PRIVATE);
        // With no stored username, the literal "no data loaded" is sent as the username.
        String username = nameSharedPrefs.getString("username", "no data loaded");
        this.username = username;
        try {
            nameValuePairs = new ArrayList<NameValuePair>();
            Log.v("Feed", "usuario " + username);
            nameValuePairs.add(new BasicNameValuePair("username", username));
            // Device and push registration ids are read from static fields that other classes
            // fill.
            nameValuePairs.add(new BasicNameValuePair("device_id", SplashActivity.deviceId));
            nameValuePairs.add(new BasicNameValuePair("registration_id", AsyncPushRegister.regid));
            nameValuePairs.add(new BasicNameValuePair("page", currentPage + ""));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            response = httpClient.execute(httpPost);
            httpEntity = response.getEntity();
            jsonResponse = Utils.convertStreamToString(httpEntity.getContent());
            // Any occurrence of "empty" anywhere in the body, not just an exact match, turns the
            // whole response into null.
            if (jsonResponse != null) {
                if (jsonResponse.contains("empty"))
                    jsonResponse = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            standardException(e);
        } finally {
            try {
                // Shutting the connection manager down in finally releases the client whether or
                // not the request succeeded.
                httpClient.getConnectionManager().shutdown();
            } catch (Exception e) {
                standardException(e);
            }
        }
        return jsonResponse;
    }

    /**
     * Shows the empty-feed panel and wires its done button to InviteFriends; the button stays
     * hidden until InvitesTask has filled in rows to choose from.
     */
    private void showEmpty() {
        mainView.findViewById(R.id.emptyfeedlayout).setVisibility(View.VISIBLE);
        mainView.findViewById(R.id.btnDone2).setVisibility(View.INVISIBLE);
        mainView.findViewById(R.id.btnDone2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InviteFriends();
            }
        });
    }

    /**
     * Each footer click requests the next page, and the footer removes itself once the page count
     * is exceeded. For example, with totalPages 3, clicks move currentPage to 2 and 3 and fetch
     * each, and the next click makes it 4 and removes the footer.
     */
    public void addFooter() {
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page number is advanced before the check, so it also increases on the click
                // that removes the footer.
                currentPage++;
                if (currentPage > totalPages) {
                    list.removeFooterView(footerView);
                } else {
                    new FetchImagesTask().execute();
                }
            }

        });

        list.addFooterView(footerView);
    }

    /**
     * Turns one page of the feed response into maps appended to feedsList, taking totalPages from
     * the same response; on page 1 it clears the list first so a refresh does not stack old items.
     */
    public void ParseFeeds(String json) throws JSONException {
        // Skip anything the server prints before the JSON object
        if (!json.startsWith("{")) {
            int index = json.indexOf('{');
            // For example, "notice{\"print\":[]}" becomes "{\"print\":[]}"; with no brace at all
            // the string is left as is and the JSONObject constructor throws a JSONException.
            json = index < 0 ? json : json.substring(index);
        }
        JSONObject jsonObj = new JSONObject(json);
        jsonArray = jsonObj.getJSONArray(TAG_ITEMS);
        try {
            // Reads the first element of the "total_pages" array as an integer; if that fails, the
            // error is reported and totalPages keeps its previous value while parsing goes on.
            totalPages = Integer.parseInt(jsonObj.getJSONArray(
                    "total_pages").getString(0));
        } catch (Exception e) {
            e.printStackTrace();
            standardException(e);
        }
        // Any missing key on an item makes getString throw, which ends the loop and leaves the
        // items already added in the list.
        if (currentPage == 1)
            feedsList.clear();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject listImages = jsonArray.getJSONObject(i);
            String posterUsername = listImages.getString(TAG_POSTER_USERNAME);
            String postDescription = listImages.getString(TAG_POST_DESCRIPTION);
            String imageId = listImages.getString(TAG_IMAGE_ID);
            String savedLocation = listImages.getString(TAG_IMAGE_SAVED_LOCATION);
            String tags = listImages.getString(TAGS);
            String wholikes = listImages.getString(WHOLIKES);
            String whoprofile_img = listImages.getString(WHOPROFILE_IMG);
            String isLiked = listImages.getString(ISLIKED);
            String timeUploaded = listImages.getString(TIME_UPLOADED);
            // A tags value that begins with "null", such as when the JSON holds null, becomes an
            // empty string.
            if (tags != null) {
                if (tags.startsWith("null"))
                    tags = "";
            }

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("numoflikes", listImages.getString("likes"));
            // Removes every backslash from the image address, so escaped slashes such as
            // "a\/b.jpg" become "a/b.jpg".
            map.put(POSTER_PROFILE_IMG, listImages.getString(POSTER_PROFILE_IMG).replaceAll("\\\\", ""));
            map.put(TAG_POSTER_USERNAME, posterUsername);
            map.put(ISLIKED, isLiked);
            map.put(TIME_UPLOADED, timeUploaded);
            map.put(TAG_POST_DESCRIPTION, postDescription);
            map.put(TAG_IMAGE_ID, imageId);
            map.put(TAGS, tags);
            map.put(WHOLIKES, wholikes);
            map.put(WHOPROFILE_IMG, whoprofile_img);
            map.put(TAG_IMAGE_SAVED_LOCATION, savedLocation);
            feedsList.add(map);
        }
    }

    /**
     * Posts a single follow request for the given username on behalf of the stored user, and
     * stores "isFollowing" as "true" on an HTTP 200 so the invite list is not offered again. It is
     * called from FollowingTask's background thread, once per selected name.
     */
    public void dofollow(String username) {
        String upLoadServerUri = "http://photo-api.example/APIS/android/profilefollow.php";
        String fusername = null;
        HttpClient httpclient;
        HttpPost httppost;
        httpclient = new DefaultHttpClient();
        httppost = new HttpPost(upLoadServerUri);
        fusername = AppObject.getActivity().getSharedPreferences(
                filename, Context.MODE_PRIVATE).getString("username", "no data loaded");
        try {
            nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("fusername", fusername));
            nameValuePairs.add(new BasicNameValuePair("following", "notfollowing"));
            nameValuePairs.add(new BasicNameValuePair("username", username));
            nameValuePairs.add(new BasicNameValuePair("funame", username));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            response = httpclient.execute(httppost);
            // Only the status code is checked; the response body is not read.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                AppObject.edit.putString("isFollowing", "true").commit();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            standardException(e);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            standardException(e);
        } catch (IOException e) {
            e.printStackTrace();
            standardException(e);
        }
    }

    /**
     * Comma-joined usernames chosen in the invite list, built by InviteFriends and split again by
     * FollowingTask.
     */
    String followingNames = "";

    /**
     * Walks every invite row, collects the usernames whose follow button is toggled on, and starts
     * FollowingTask when at least three are chosen. For example, rows alice(1), bob(0), carol(1),
     * dave(1) give "alice,carol,dave" with c = 3, so the follows go ahead.
     */
    private void InviteFriends() {
        LinearLayout layoutData = (LinearLayout) mainView.findViewById(R.id.layoutData);
        int c = 0;
        followingNames = "";
        for (int i = 0; i < layoutData.getChildCount(); i++) {
            View child = layoutData.getChildAt(i);
            // The button tag is set to 0 when the row is built and toggled between 0 and 1 by its
            // click listener, so the cast to Integer relies on InvitesTask having created the row.
            int isFollowing = (Integer) child.findViewById(R.id.btnCheck).getTag();
            if (isFollowing == 1) {
                if (c==0)
                    followingNames = (String)child.getTag(R.string.key_param1);
                else
                    followingNames += "," + child.getTag(R.string.key_param1);

                c++;
            }
        }

        // Fewer than three selected names only shows a toast, and no request is sent.
        if (c < 3) {
            Toast.makeText(getSherlockActivity().getApplicationContext(), "Select over 3 friends", Toast.LENGTH_SHORT).show();
        } else {
            new FollowingTask().execute();
        }
    }


    /**
     * While the inherited pgBar flag is set, only the progress item shows; otherwise the settings,
     * about, logout and exit items show in its place.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        inflater.inflate(R.menu.menu, menu);

        MenuItem pgItem = menu.findItem(R.id.pgbar);
        pgItem.setVisible(pgBar);

        MenuItem threeDots = menu.findItem(R.id.action_settings);
        threeDots.setVisible(!pgBar);

        threeDots = menu.findItem(R.id.action_aboutUs);
        threeDots.setVisible(!pgBar);
        MenuItem threeDots2 = menu.findItem(R.id.action_logout);
        threeDots2.setVisible(!pgBar);
        threeDots = menu.findItem(R.id.action_exit);
        threeDots.setVisible(!pgBar);

        threeDots = menu.findItem(R.id.separater);
        // The separator item is hidden in both states.
        threeDots.setVisible(false);

        // The menu is kept in the inherited optionsMenu field so it can be reached after this
        // callback returns.
        optionsMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Going back to page 1 makes FetchImagesTask start from an empty list and ParseFeeds clear it.
     */
    public void reloadFragment() {
        currentPage = 1;
        new FetchImagesTask().execute();
    }

    /**
     * Fetches and parses one feed page off the UI thread, then rebuilds the list adapter from all
     * pages loaded so far or shows the empty panel.
     */
    private class FetchImagesTask extends
            AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {
        @Override
        protected void onPreExecute() {
            setIntermediateProgressBarCustom(true);
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(
                String... params) {
            try {
                // Page 1 starts from a new empty list, while later pages copy the existing items
                // so the new page is appended after them.
                feedsList = currentPage > 1 ? new ArrayList<HashMap<String, String>>(feedsList) : new ArrayList<HashMap<String, String>>();
                String jsonResponse = callFeedsApi(currentPage);
                if (!Utils.isEmptyOrNull(jsonResponse))
                    ParseFeeds(jsonResponse);
            } catch (JSONException e) {
                e.printStackTrace();
                standardException(e);
            }
            // On a JSON error the list returned holds whatever had been added before the failure.
            return feedsList;

        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
            setIntermediateProgressBarCustom(false);
            // An empty result also finishes the pull-to-refresh animation so the spinner does not
            // stay.
            if (result == null || result.size() == 0) {
                standardGAEvent("ui_action", "FeedImageTask", "result empty", 0L);
                FeedFragment.this.list.onRefreshComplete();
                showEmpty();
            } else {
                try {
                    mainView.findViewById(R.id.emptyfeedlayout).setVisibility(View.GONE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                standardGAEvent("ui_action", "FeedImageTask", "Loading Feeds", 0L);
                try {
                    // A new adapter over the whole feedsList is created each time, sized to the
                    // list's current width.
                    adapter = new LazyAdapter(AppObject.getActivity(),
                            feedsList,
                            R.layout.list_row, new String[] {
                            TAG_IMAGE_ID, TAG_POSTER_USERNAME,
                            TAG_IMAGE_SAVED_LOCATION,
                            TAG_POST_DESCRIPTION}, new int[] {
                            R.id.imageid, R.id.posterusername, R.id.list_image,
                            R.id.postDescription }, FeedFragment.this.list.getWidth());
                    FeedFragment.this.list.setAdapter(adapter);
                    if(currentPage > 1) {
                        // Scrolls to the first row after the earlier pages; for example, on page 3
                        // this selects position 20.
                        FeedFragment.this.list.setSelection(10*(currentPage-1));
                    }
                    FeedFragment.this.list.onRefreshComplete();
                    setIntermediateProgressBarCustom(false);
                    loaded = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends a follow request for each selected username in turn, then clears the invite rows and
     * fetches the feed again.
     */
    private class FollowingTask extends
            AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {
        @Override
        protected void onPreExecute() {
            setIntermediateProgressBarCustom(true);
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(
                String... params) {
            // Splitting an empty followingNames gives one empty entry, but InviteFriends only
            // starts this task after collecting at least three names.
            String[] res = followingNames.split(",");
            for(int i=0;i<res.length;i++) {
                String username = res[i];
                dofollow(username);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
            setIntermediateProgressBarCustom(false);
            standardGAEvent("ui_action", "FollowingTask", "result OK", 0L);
            LinearLayout layoutData = (LinearLayout) mainView.findViewById(R.id.layoutData);
            layoutData.removeAllViews();
            invitesList.clear();
            // This starts FetchImagesTask directly, so it fetches whatever page currentPage holds
            // rather than resetting to page 1 as reloadFragment does.
            new FetchImagesTask().execute();
        }
    }

    /**
     * Loads suggested accounts to follow and builds one row per account, each with a follow
     * toggle, under the empty-feed panel.
     */
    private class InvitesTask extends
            AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {
        @Override
        protected void onPreExecute() {
            setIntermediateProgressBarCustom(true);
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(
                String... params) {
            String jsonResponse = "";
            httpClient = new DefaultHttpClient();
            httpPost = new HttpPost("http://photo-api.example/APIS/android/invites.php");
            try {
                nameValuePairs = new ArrayList<NameValuePair>();
                // The request carries no form fields.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                response = httpClient.execute(httpPost);
                httpEntity = response.getEntity();
                jsonResponse = Utils.convertStreamToString(httpEntity
                        .getContent());

                if (jsonResponse != null)
                    if (jsonResponse.contains("empty"))
                        jsonResponse = null;

            } catch (Exception e) {
                e.printStackTrace();
                standardException(e);
            } finally {
                try {
                    httpClient.getConnectionManager().shutdown();
                } catch (Exception e) {
                    standardException(e);
                }
            }

            try {
                // When the body was null, whether it held "empty" or the request failed, building
                // the JSONObject throws, and the outer catch leaves invitesList as it was.
                JSONObject jsonObj = new JSONObject(jsonResponse);
                jsonArray = jsonObj.getJSONArray(TAG_ITEMS);
                try {
                    int invitesPages = Integer.parseInt(jsonObj.getJSONArray(
                            "total_pages").getString(0));
                } catch (Exception e) {
                    e.printStackTrace();
                    standardException(e);
                }
                // The list is cleared only after the items array has been read, so a response
                // without that array keeps the earlier rows.
                invitesList.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject listImages = jsonArray.getJSONObject(i);
                    String username = listImages.getString("username");
                    String userid = listImages.getString("userid");
                    String imageurl = listImages.getString("profile_image");


                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("username", username);
                    map.put("userid", userid);
                    map.put("profile_image", imageurl);

                    invitesList.add(map);
                }
            } catch (Exception e) {
                standardException(e);
            }
            return invitesList;

        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
            setIntermediateProgressBarCustom(false);
            // No rows are built for an empty result, and the done button stays hidden.
            if (result == null || result.size() == 0) {
                Tracker easyTracker = AppObject.getGaTracker();
                easyTracker.send(MapBuilder.createEvent("ui_action", "InvitesTask", "result empty", null).build());
            } else {
                standardGAEvent("ui_action", "InvitesTask", "result OK", 0L);
                LinearLayout layoutData = (LinearLayout) mainView.findViewById(R.id.layoutData);
                Button btnDone = (Button) mainView.findViewById(R.id.btnDone2);
                layoutData.removeAllViews();
                LayoutInflater factory = LayoutInflater.from(getSherlockActivity());
                Log.v("Feed", "Cantidad usuarios invitar " + invitesList.size());

                for (int i = 0; i < invitesList.size(); i++) {
                    HashMap<String, String> map = invitesList.get(i);

                    View rowItem = factory.inflate(R.layout.invite_row, null);
                    imageLoader.DisplayImage(map.get("profile_image"), (ImageView) rowItem.findViewById(R.id.imgIcon), 40);
                    String userid = map.get("userid");
                    String username = map.get("username");
                    ((TextView) rowItem.findViewById(R.id.txtName)).setText("@" + username);
                    // Each row starts in the not-following state, 0, which InviteFriends reads
                    // back.
                    rowItem.findViewById(R.id.btnCheck).setTag(0);
                    // Toggles between follow (0) and following (1)
                    rowItem.findViewById(R.id.btnCheck).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int tag = (Integer) v.getTag();
                            if (tag == 0) {
                                v.setBackgroundResource(R.drawable.followers_following_btn);
                                ((Button) v).setText("Following");
                                tag = 1;
                            } else {
                                v.setBackgroundResource(R.drawable.buttonbgf);
                                ((Button) v).setText("Follow");
                                tag = 0;
                            }
                            v.setTag(tag);
                        }
                    });

                    // The user id goes in the default tag and the username under key_param1, which
                    // is where InviteFriends looks for it.
                    rowItem.setTag(userid);
                    rowItem.setTag(R.string.key_param1, username);

                    layoutData.addView(rowItem);
                }

                // The done button is revealed only now that there are rows to choose from.
                btnDone.setVisibility(View.VISIBLE);
            }
        }
    }


}
