/*
 * Builds a dialog that, on a background thread, fetches the first page of users the stored user
 * follows. It then passes their names to a LazyAdapter4 along with the filter field, the target
 * comment field and the dialog itself. The views are looked up in onCreate before the task starts,
 * so onPostExecute can fill the list.
 */
package com.sybevia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/*
 * Dialog to mention a user in a comment: lists the users the current user follows, filtered
 * by what is typed; picking one appends the name to the comment field.
 */
public class AddUserDialog extends Dialog {

	private static final String location = "http://photoshare.example/APIS/android/following.php";

	private Activity activity;
	private EditText parentField;
	private EditText filterField;
	private ListView usersList;

	public AddUserDialog(Context context, Activity activity, EditText parentField) {
		super(context);
		this.activity = activity;
		this.parentField = parentField;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_add_user);
		filterField = (EditText) findViewById(R.id.filter);
		usersList = (ListView) findViewById(R.id.users);
		new FollowingTask().execute();
	}

	class FollowingTask extends AsyncTask<Void, Void, ArrayList<String>> {

		@Override
		protected ArrayList<String> doInBackground(Void... unused) {
			ArrayList<String> names = new ArrayList<String>();
			// The name comes from the "userdetails" preferences, and if none was saved the
			// fallback text is sent as the username.
			String username = activity.getSharedPreferences("userdetails", Context.MODE_PRIVATE).getString("username", "no data loaded");
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("username", username));
			nameValuePairs.add(new BasicNameValuePair("page", "1"));
			try {
				// Http.CallAPI returns "" on failure, which makes JSONObject throw. The catch then
				// leaves names empty, so the list shows no users and the dialog stays open.
				JSONArray jsonArray = new JSONObject(Http.CallAPI(nameValuePairs, location)).getJSONArray("print");
				for (int i = 0; i < jsonArray.length(); i++) {
					names.add(jsonArray.getJSONObject(i).getString("username"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return names;
		}

		@Override
		protected void onPostExecute(ArrayList<String> names) {
			// Runs on the UI thread, and the list width is read here, when the reply arrives,
			// rather than in onCreate.
			usersList.setAdapter(new LazyAdapter4(activity, names, R.layout.list_row_user, usersList.getWidth(),
					filterField, parentField, AddUserDialog.this));
		}
	}
}
