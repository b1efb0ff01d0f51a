/*
 * Shows a tag search screen: the query comes from a text field, a search button, or a tag passed
 * in the launching intent's extras. The query is posted with the saved username to a remote
 * endpoint on a background task. Matching tags from the JSON reply are drawn as clickable rows.
 * Tapping a row saves the tag to shared preferences and opens TagsActivity, which reads it from
 * there. executeSearchQuery copies the query into a field before the task starts, and the task
 * leaves its result in jsonArray for onPostExecute to draw.
 */
package com.sybevia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagSearchFragment extends Fragment {

    /**
     * Key in the JSON reply whose value is the array of matches.
     */
    private static final String TAG_ITEMS = "print";
    /**
     * Key inside each match object that holds the tag text.
     */
    private static final String TAG_NAME = "tag";
    /**
     * Name of the preferences file that holds the stored username sent with each search.
     */
    public static String filename = "userdetails";
    private Activity activity;
    private SharedPreferences filenameSharedPreferences;
    HttpClient httpClient;
    private HttpPost httpPost;
    private ArrayList<NameValuePair> nameValuePairs;
    private HttpResponse response;
    private HttpEntity httpEntity;
    /**
     * Set by doInBackground and read by onPostExecute; null means the request or parse failed,
     * while an empty array means no matches.
     */
    private JSONArray jsonArray;
    private SearchQueryTask searchQueryTask = null;
    private EditText searchView = null;
    private String queryString;
    /**
     * Set when the intent supplies a tag, so the search runs from onResume rather than during view
     * creation.
     */
    private boolean pendingSearchQuery = false;
    private ProgressDialog mDialog;
    String location = "https://photoapp.example/APIS/android/tagsearch.php";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_fragment, container, false);
        activity = getActivity();
        TextView searchHelpView = (TextView) rootView.findViewById(R.id.search_help);
        searchHelpView.setText(getString(R.string.search_help).replace("{@typeName}", "tag"));

        ImageView buttonSearch = (ImageView) rootView.findViewById(R.id.btnSearch);

        // implement search logic when 'Search' button is clicked
        searchView = (EditText) rootView.findViewById(R.id.search);
        // Keyboard actions that start a search are Search, Done and IME_NULL, which the platform
        // reports for the Enter key; any other action returns false so the default handling still
        // applies.
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
               Log.v("TagSear", "editando1 "+actionId);
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                    ||actionId==EditorInfo.IME_NULL
                    || actionId == EditorInfo.IME_ACTION_DONE) {
                    executeSearchQuery();
                    handled = true;
                }
                return handled;
            }
        });

        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeSearchQuery();
            }
        });

        /**
         * Edge Case:
         * Searching from the tag
         */

        Bundle b = activity.getIntent().getExtras();
        // A keyword extra means the screen was opened from a tapped tag. It is cleaned and put in
        // the field, and the search is flagged to run on resume.
        if (b != null) {
            String searchTags = b.getString("keyword"); // fetch the tag that was clicked
            if (Utils.isNotEmptyOrNull(searchTags)) {

                // For example, "#sunset #beach" becomes " sunset  beach" and trims to "sunset
                // beach". Splitting on single spaces gives ["sunset", "", "beach"], so only
                // "sunset" is searched. A lone "#sunset" splits to one part, and the whole cleaned
                // text "sunset" is used.
                searchTags = searchTags.replaceAll("\\#", " ").trim(); // perform formatting to fetch correct results
                String[] searchTagsList = searchTags.split(" ");

                if (searchTagsList != null && searchTagsList.length > 1) {
                    searchView.setText(searchTagsList[0]);
                } else {
                    searchView.setText(searchTags);
                }
                pendingSearchQuery = true;
            }
        }
        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before searching so the deferred search runs once and not again on
        // every later resume.
        if (pendingSearchQuery) {
            pendingSearchQuery = false;
            executeSearchQuery();
        }
    }

    /**
     * Must run on the UI thread: it hides the keyboard, shows the progress dialog and reads the
     * field's text into queryString for the background task to use.
     */
    private void executeSearchQuery() {
        Log.v("Tag", " cadena 1"+searchView.getText().toString());
        Utils.hideKeyboard(activity, searchView.getWindowToken());
        mDialog = new ProgressDialog(activity);
        mDialog.setMessage("Searching, Please Wait...");
        mDialog.show();
        queryString = searchView.getText().toString();

        searchQueryTask = new SearchQueryTask();
        searchQueryTask.execute();
    }
    private class SearchQueryTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            httpClient = new DefaultHttpClient();
            httpPost = new HttpPost(location);
            filenameSharedPreferences = activity.getSharedPreferences(filename, Activity.MODE_PRIVATE);
            // If no username is stored, the default text is sent as the username.
            String username = filenameSharedPreferences.getString("username", "no data loaded");
            try {
                nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("username",username));
                nameValuePairs.add(new BasicNameValuePair("query",queryString));
                Log.v("Tag", " cadena 2"+queryString);
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpClient.execute(httpPost);
                httpEntity = response.getEntity();
                InputStream inputStream = httpEntity.getContent();
                JSONObject json = new JSONObject(convertStreamToString(inputStream));
                jsonArray = json.getJSONArray(TAG_ITEMS);
            } catch (Exception e) {
                e.printStackTrace();
                jsonArray = null;
                Utils.showErrorMessage(activity, "An error has occurred while searching");
            } finally {
                try {
                    // The client's connection manager is shut down whether the request worked or
                    // not, so each search starts with a fresh client.
                    httpClient.getConnectionManager().shutdown();
                } catch (Exception ignore) {
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            try {
                LinearLayout resultsLayout = (LinearLayout) getView().findViewById(R.id.results);
                // Clear All Views
                resultsLayout.removeAllViews();
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each element is parsed on its own, so an element that is not an object
                        // or lacks the tag key is skipped and the other rows are still drawn.
                        try {
                            JSONObject json = jsonArray.getJSONObject(i);
                            final String tag = json.getString(TAG_NAME);
                            LinearLayout tagLayout = new LinearLayout(activity.getApplicationContext());
                            LinearLayout.LayoutParams tagLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            tagLayout.setOrientation(LinearLayout.VERTICAL);
                            tagLayout.setLayoutParams(tagLayoutParams);
                            tagLayout.setPadding(16, 0, 16, 0);
                            FrameLayout tagFrameLayout = new FrameLayout(activity.getApplicationContext());
                            FrameLayout.LayoutParams tagFrameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            tagFrameLayout.setPadding(16, 16, 16, 16);
                            tagFrameLayout.setLayoutParams(tagFrameLayoutParams);
                            // The row gets its index as its id and the raw tag, without "#", as
                            // its view tag. The click listener reads the tag back from the view
                            // rather than from the loop.
                            tagFrameLayout.setId(i);
                            tagFrameLayout.setTag(tag);
                            TextView tagView = new TextView(activity.getApplicationContext());
                            tagView.setText("#"+ tag);
                            tagView.setPadding(8, 8, 8, 8);
                            tagView.setTextColor(0xFF333333);
                            tagView.setTypeface(Typeface.create("roboto",Typeface.NORMAL));
                            tagLayout.addView(tagView);
                            tagFrameLayout.addView(tagLayout);

                            tagFrameLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final String tag = (String) v.getTag();
                                    SharedPreferences details;
                                    SharedPreferences.Editor detailsedit;
                                    // commit writes synchronously, so the tag is stored before
                                    // TagsActivity starts and reads it.
                                    details = activity.getSharedPreferences("tagdata", Activity.MODE_PRIVATE);
                                    detailsedit = details.edit();
                                    detailsedit.putString("tag", tag);
                                    detailsedit.commit();
                                    final Intent tagsIntent = new Intent(activity, TagsActivity.class);
                                    startActivity(tagsIntent);
                                }
                            });
                            resultsLayout.addView(tagFrameLayout);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else if (jsonArray != null) {
                    // TODO: Multi lingual
                    TextView messageView = new TextView(activity.getApplicationContext());
                    messageView.setText(Html.fromHtml("<br/><i>No Results Found </i>"));
                    LinearLayout.LayoutParams messageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    messageView.setLayoutParams(messageLayoutParams);
                    resultsLayout.addView(messageView);
                }
            } catch (NullPointerException e) {
                Log.v("TagSearchFragment", "Destroyed before create finish");
            }
            // The dialog is dismissed after all three outcomes, and after a NullPointerException.
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }
    }
    /**
     * Reads the stream line by line and adds a newline after each line. If reading fails partway,
     * the text read so far is returned. The stream is closed in every case.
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
        return sb.toString();
    }
}
