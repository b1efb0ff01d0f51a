/*
 * Loads trending tags on a background thread through Http.CallAPI, turns the bracketed response
 * into an array by string replacement, and fills a list on the UI thread. Tapping a tag opens
 * TrendingActivity with that tag as the "tag" extra.
 */
package com.sybevia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class PopularTagsActivity extends MainMenu implements AdapterView.OnItemClickListener {

    String link = "http://www.photoshare.example/APIS/android/trending_popular.php";
    ListView TagListView;
    /**
     * Written on the worker thread and read by onItemClick; the same array is given to the
     * adapter, so list positions index it directly.
     */
    String[] tagsArray;
    ProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.popular_tags);

	dialog = new ProgressDialog(this);
	dialog.setMessage("Loading, Please Wait...");
	setIntermediateProgressBarCustom(true);

	TagListView = (ListView) findViewById(R.id.tags_listview);
	TagListView.setOnItemClickListener(this);

	getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	// The network call runs off the main thread; only the adapter hand-off goes back through
	// runOnUiThread.
	Thread t = new Thread(new Runnable() {
	    String response = null;

	    @Override
	    public void run() {
		response = Http.CallAPI(null, link);
		// An empty response skips everything, so the progress indicator stays on until onStop
		// turns it off.
		if (response.length() > 0) {

		    // strip quotes and turn the JSON array brackets into separators
		    response = response.replaceAll("\"", "");
		    response = response.replaceAll("\\[", "|");
		    response = response.replaceAll("\\]", "|");

		    System.out.println("New response is " + response);
		    // Example: ["a","b"] becomes |a,b|, which splits into "" and "a,b". Index 1 is
		    // therefore the array contents, giving a and b; [] leaves no index 1, so no tags.
		    // Tags must not contain commas, quotes or brackets.
		    tagsArray = response.split("\\|");
		    tagsArray = tagsArray.length > 1 ? tagsArray[1].split(",") : new String[0];

		    final PopularTagsAdapter adapter = new PopularTagsAdapter(
			    PopularTagsActivity.this, tagsArray);

		    // Views may be changed only on the UI thread, so the progress reset and setAdapter are
		    // posted there.
		    runOnUiThread(new Runnable() {

			@Override
			public void run() {
			    setIntermediateProgressBarCustom(false);
			    if (dialog != null) {
				dialog.dismiss();
			    }

			    TagListView.setAdapter(adapter);
			}
		    });

		}
	    }
	});

	t.start();

    }

    @Override
    protected void onStop() {
	super.onStop();
	
	setIntermediateProgressBarCustom(false);
	if (dialog != null) {
	    dialog.dismiss();
	}
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
	    long id) {
	startActivity(new Intent(PopularTagsActivity.this,
		TrendingActivity.class).putExtra("tag", tagsArray[position]));

    }

}
