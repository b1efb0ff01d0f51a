/*
 * Lets the user change their password: the old password, the new one twice and the stored user id
 * go to the server, and its verdict is shown as a toast. The Update button starts saveData. Its
 * doInBackground reads the three fields and the "userid" preference, posts them as form fields,
 * and maps the "password_saved" value of the reply's "print" entries to a message. onPostExecute
 * shows that message and opens SettingsActivity only for the success message or the generic
 * failure message, so for input errors the user stays on the form.
 */
package com.sybevia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PasswordActivity extends MainMenu {
	HttpClient httpclient;
	JSONArray jsonArray;
    HttpResponse response;
	HttpEntity httpentity;
	InputStream is;
	ArrayList<NameValuePair> nameValuePairs;
	SharedPreferences name;
    String location = "https://photos.example/APIS/android/changepassword.php";
    public static String filename = "userdetails";
    String[] ImageComments;
	String username;
	HttpPost httppost;
	final static String TAG_ITEMS = "print";
	final static String SingleComment = "comment";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);
		navList();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Button update = (Button) findViewById(R.id.update);
		update.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new task is built per click because an AsyncTask instance can be executed only
				// once.
				saveData saveTask = new saveData();
				saveTask.execute();
							}
					});
	}
	
	public class saveData extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			
			httpclient = new DefaultHttpClient();
			httppost = new HttpPost(location);
			name = getSharedPreferences(filename, MODE_PRIVATE);
			// The literal default "no data loaded" is sent when no user id was stored.
			String userid = name.getString("userid", "no data loaded");
			EditText edtOld = (EditText) findViewById(R.id.old);
			EditText edtNew1 = (EditText) findViewById(R.id.new1);
			EditText edtNew2 = (EditText) findViewById(R.id.new2);
			// The field text is read at the moment the task runs, not when the button was pressed.
			String old = edtOld.getText().toString();
			String new1 = edtNew1.getText().toString();
			String new2 = edtNew2.getText().toString();
			
			try {
				// Default result, returned unchanged when the status is not 200, the entity is
				// null or the array is empty; onPostExecute compares against this exact text.
				String collected = "Sorry, We couldn't Save your password at this time";
				nameValuePairs = new ArrayList<NameValuePair>(); 
				nameValuePairs.add(new BasicNameValuePair("old",old)); 
				nameValuePairs.add(new BasicNameValuePair("new1",new1)); 
				nameValuePairs.add(new BasicNameValuePair("new2",new2));
				nameValuePairs.add(new BasicNameValuePair("userid",userid));
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs)); 
	    
		
					response = httpclient.execute(httppost);
					// Only a 200 reply is parsed; any other status falls through to the final
					// return with the default message.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						httpentity = response.getEntity();
						if (httpentity != null) {
							InputStream instream = httpentity.getContent();
							JSONObject jsonObj = new JSONObject(
									convertStreamToString(instream));
							jsonArray = jsonObj.getJSONArray(TAG_ITEMS);
							// "saved" sets the success text but keeps looping, so a later entry
							// can overwrite it; "wrong", "length", "empty" and "match" return at
							// once; any other code resets to the default. Example: entries "saved"
							// then "other" yield the default text, while "saved" then "wrong"
							// yield "Please retry your old password".
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject listImages = jsonArray.getJSONObject(i);
								String saved = listImages.getString("password_saved");
								if(saved.equals("saved")){
									  collected = "Your Password has been updated.";
								}else if(saved.equals("wrong")){
									  collected = "Please retry your old password";
									  return collected;
								}else if(saved.equals("length")){
									  collected = "6 Characters or more please";
									  return collected;
								}else if(saved.equals("empty")){
									  collected = "Fields Cannot Be Empty";
									  return collected;
								}else if(saved.equals("match")){
									  collected = "Your New Passwords Don't Match";
									  return collected;
								}else{
								  collected = "Sorry, We couldn't Save your password at this time";
								}
							}
							return collected;
						}
					}
					return collected;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("Sybevia", "exception", e);
				return "Sorry, We couldn't Save your password at this time";
			}
			}

		@Override
		protected void onPostExecute(String result) {
			Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
			// Navigation depends on exact string equality with the texts built in doInBackground,
			// so wording changes must be made in both places together; the generic failure also
			// returns to settings.
			if ((result.equals("Your Password has been updated."))||(result.equals("Sorry, We couldn't Save your password at this time"))){
			Intent sett = new Intent(PasswordActivity.this, SettingsActivity.class);
			startActivity(sett);
			}
		}
	}

	@SuppressWarnings("deprecation")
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
