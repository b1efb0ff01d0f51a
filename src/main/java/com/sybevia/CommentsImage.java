/*
 * Shows an image's comments in a dialog and lets the user post new ones. The constructor sizes the
 * window, starts getImageComments to fetch the list, and wires the send button, a key listener and
 * a TextWatcher that each open AddUserDialog when '@' is typed. getImageComments and doPostComment
 * run their HTTP POSTs on a background thread and build comment rows on the UI thread: an
 * "@username" label beside the text, where each space-separated word starting with '@' gets a
 * ClickableSpan. qtyComments and the dialog title track the comment count shared between the two
 * tasks.
 */
package com.sybevia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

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

/**
 * Serves as the click listener for the send button, rows and username labels, and as the key
 * listener for the input field.
 */
public class CommentsImage extends Dialog implements android.view.View.OnClickListener,android.view.View.OnKeyListener {
	
	/**
	 * JSON key of the comment text inside each element of the "print" array.
	 */
	static final String SingleComment = "comment";
	static final String TAG_ITEMS = "print";
	/**
	 * Holds the full input text as of the last insertion; only the TextWatcher reads it.
	 */
	String chkArroba = "";
    
    private ImageButton send_comment;
    private Context mContext;
    private Activity mActivity;
    public EditText post_comment_text;	
     String location = "http://photoapp.example/APIS/android/image.php"; 
     
   
	String[] ImageComments;
	/**
	 * Name of the preferences file whose "username" entry identifies the poster.
	 */
	public static String filename ="userdetails";
	String mImageid;
	public float dip;
    LinearLayout main; 
    /**
     * Count shown in the title; set from the loaded list and raised by one after each successful
     * post.
     */
    public int qtyComments = 0;
    
    public CommentsImage(Context context, Activity _activity, String imageid,String posterUserName) {
		// Uses the myDialogStyle theme; the layout must contain post_comment, mentioned_user and
		// Linearcomments.
		super(context,R.style.myDialogStyle);
	
		mActivity = _activity;
		mContext = context;
		
		mImageid = imageid;
			
		setContentView(R.layout.dilalogcommentimage); 
		
		send_comment =(ImageButton)findViewById(R.id.post_comment);
		post_comment_text = (EditText)findViewById(R.id.mentioned_user);
		main = (LinearLayout)findViewById(R.id.Linearcomments);
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		
		int screenWidth = displayMetrics.widthPixels;
		int screenHeight = displayMetrics.heightPixels;
		
		// The window is 80% of the screen width and half its height; on a 1080x1920 display that
		// is 864 by 960 pixels.
		getWindow().setLayout((int) (screenWidth*0.8F),screenHeight / 2);
		setTitle("Comments (0)");
		getWindow().setBackgroundDrawableResource(R.drawable.dialog_roundcornerfit);
		
		// Loading starts in the constructor, and rows are added to Linearcomments whenever the
		// task finishes.
		getImageComments getEmAll =  new getImageComments();
		getEmAll.execute();
		
		main.setOnClickListener(this);
	
		post_comment_text.setOnKeyListener(this);
		
		TextWatcher inputTextWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// count is the number of characters just inserted, so pure deletions (count 0) are
				// skipped.
				if(count-1 >=0){
				chkArroba = s.toString();
				// The check is made on the last character of the whole text rather than on the
				// inserted range.
				Log.d("Comments", chkArroba.substring(chkArroba.length()-1)+" character to send");
				// Open the user picker when the last typed character is '@'
				if(chkArroba.substring(chkArroba.length()-1).contains("@")){
					
					AddUserDialog addUserDialog = new AddUserDialog(mActivity,mActivity,post_comment_text);			
					addUserDialog.show();
				}
				
			  }
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		};
		post_comment_text.addTextChangedListener(inputTextWatcher);
	
		
		
		send_comment.setOnClickListener(this);
		
		
	}
    /**
     * Every way of closing clears the title that getImageComments and doPostComment set to
     * "Comments (n)".
     */
    @Override
    public void cancel(){
    	super.cancel();
    	setTitle("");
    }
    @Override
    public void hide(){
    	super.hide();
    	setTitle("");
    }
    @Override
    public void dismiss(){
    	super.dismiss();
    	setTitle("");
    }
    
    /**
     * Builds a fresh span for each '@' word. On click it reads the tapped text from the TextView's
     * selection, which LinkMovementMethod sets to the span's range, drops the leading '@', stores
     * the rest under "username" in "profiledata" and opens ProfileActivity.
     */
    private ClickableSpan getClickableSpan() {
        return new ClickableSpan() {
  
            @Override
            public void onClick(View widget) {             
                TextView tv = (TextView) widget;
                String s = tv.getText().subSequence(tv.getSelectionStart(), tv.getSelectionEnd()).toString();
                SharedPreferences details = mActivity.getSharedPreferences("profiledata",Context.MODE_PRIVATE);
				SharedPreferences.Editor detailsedit = details.edit();
				detailsedit.putString("username", s.substring(1, s.length()));
				detailsedit.commit();
				Intent profile = new Intent(mContext,ProfileActivity.class);
				mContext.startActivity(profile);
            }           
            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                super.updateDrawState(ds);
               
            }
        };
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


	@Override
	public void onClick(View v) {
		// Username labels are TextViews showing "@name", so index 1 after splitting on '@' is the
		// name, passed as the "commenter" extra rather than through preferences. The send button
		// is an ImageButton, so it falls through to the id check below.
		if(v instanceof TextView){
			TextView txtCommentUser = (TextView) v;
			Intent profileActivity = new Intent(mActivity, ProfileActivity.class);
			profileActivity.putExtra("commenter", txtCommentUser.getText().toString().split("@")[1]);
			mActivity.startActivity(profileActivity);
		}
		// Empty or whitespace-only input posts nothing; the trimmed text is what doPostComment
		// sends.
		if (R.id.post_comment == v.getId()){
			
			String newComment = post_comment_text.getText().toString().trim();
        	if(newComment !=null && newComment.length() >0){
        		new doPostComment().execute(newComment);	
        	}
        }
		
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		// Catches '@' from key events; returning false lets the EditText still insert the
		// character.
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			char arrobamails = (char) event.getUnicodeChar();
			if(arrobamails == '@')
			{
			AddUserDialog addUserDialog = new AddUserDialog(mActivity,mActivity,(EditText) v);			
			addUserDialog.show();
		}
	}
		return false;
	}

	/**
	 * Posts the comment given as params[0] and returns the message for the toast, or null when the
	 * status is not 200 or the body is empty.
	 */
	public class doPostComment extends AsyncTask<String, Void, String> {
		private  HttpResponse response;
		private ArrayList<NameValuePair> nameValuePairs;
		private JSONArray jsonArray;
		private SharedPreferences name;
		/**
		 * Kept from doInBackground so onPostExecute can render exactly the text that was sent.
		 */
		private String postCommentText;
		@Override
		protected String doInBackground(String... params) {

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://photoapp.example/APIS/android/postcomment.php");
			// name is read again in onPostExecute to label the new row.
			name =  mActivity.getSharedPreferences(filename, 0);
			String commenterUsername = name.getString("username",
					"no data loaded");
			
			postCommentText = params[0];

			try {
				String collected = "not saved";
				nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("username", commenterUsername));
				nameValuePairs.add(new BasicNameValuePair("image_id", mImageid));
				nameValuePairs.add(new BasicNameValuePair("comment", postCommentText));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity httpentity = response.getEntity();
					if (httpentity != null) {
						InputStream instream = httpentity.getContent();
						JSONObject Jobject = new JSONObject(Utils.convertStreamToString(instream));
						jsonArray = Jobject.getJSONArray(TAG_ITEMS);
						// collected starts as "not saved" and each element is compared with the
						// previous result: with a single element whose "comment_saved" is "not
						// saved" the failure message is returned, and any other value gives the
						// success message.
						for (int i = 0; i < jsonArray.length(); i++) {
							String saved = jsonArray.getJSONObject(i).getString("comment_saved");
							if(collected.equals(saved)){
								collected = "Sorry we could not post your comment at this time";
							}else{
								collected = "Your comment has been posted";
							}
						}
						
						return collected;
				
					}
				}
				// A non-200 status or an empty entity yields null, which onPostExecute handles as
				// a failure.
				return null;

			} catch (Exception e) {
				e.printStackTrace();
				Log.e("PhotoApp", "exception", e);
				// Any exception, including a JSON parse error, maps to the failure message.
				return "Sorry we could not post your comment at this time";
			}

		
		}


		@Override
		protected void onPostExecute(String result) {
	
			// -----Hide softkeyboard after posting the comment
			InputMethodManager inputManager = (InputMethodManager) mActivity
	                .getSystemService(Context.INPUT_METHOD_SERVICE);
	                     inputManager.hideSoftInputFromWindow(post_comment_text.getWindowToken(),
	                                   InputMethodManager.HIDE_NOT_ALWAYS);
			// Only the exact success string continues; null and the failure message show a toast
			// and leave the typed text in place so it can be resent.
			if (!"Your comment has been posted".equals(result)) {
				Toast.makeText(mActivity, "Sorry we could not post your comment at this time", Toast.LENGTH_SHORT).show();
				return;
			}
			
			//-----Display the new comment instantly on the comment LinearLayout & increase the total number of comments
			
				
	                                   
	                  qtyComments++;
	                  // The title count moves by one without refetching; qtyComments was set to
	                  // the loaded list size.
	                  setTitle("Comments (" + String.valueOf(qtyComments) + ")");                     
	                  
	                  String ImageComment = postCommentText;
	                  String commenterUserName = name.getString("username","no data loaded");
		
					// Builds the same wrapper, row and label structure as getImageComments, so the
					// new comment appears at the bottom of Linearcomments without a reload.
					LinearLayout ll1 = new LinearLayout(mActivity);
				    LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
				    ll1.setLayoutParams(llp1);
	            
						LinearLayout ll2 = new LinearLayout(mActivity);	
						ll2.setOnClickListener(CommentsImage.this);
			            LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
			            ll2.setOrientation(LinearLayout.HORIZONTAL );
			            ll2.setLayoutParams(llp2);			          			     
			            ll2.setPadding(2, 0, 2, 0);
				
					FrameLayout commentWrap = new FrameLayout (mActivity);			    			
					FrameLayout.LayoutParams flp1 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);			
					commentWrap.setPadding(2, 0, 2, 0);
			
				commentWrap.setLayoutParams(flp1);		
			
	           TextView commentText = new TextView(mActivity);
	           TextView commentUsername = new TextView(mActivity); //user name of comment
			   commentUsername.setText("@"+commenterUserName);
			   commentUsername.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			   commentUsername.setPadding(2, 0, 2, 2);
			   commentText.setMovementMethod(LinkMovementMethod.getInstance());
	           String definition = ImageComment.trim(); 
	           commentText.setText(definition, TextView.BufferType.SPANNABLE);
	           Spannable spans = (Spannable) commentText.getText();
	           // Indices come from the trimmed text, which matches the span text because
	           // definition is already trimmed.
	           Integer[] indices = getIndices(commentText.getText().toString().trim(), ' ');
	           int start = 0;
	           int end = 0;
	           // Runs indices.length + 1 times: each space ends a word and the last pass takes the
	           // rest up to the end. For "hi @bob x" the words are [0,2), [3,7) and [8,9), and
	           // only "@bob" gets a span.
	           for (int Wi = 0; Wi <= indices.length; Wi++) {
	               ClickableSpan clickSpan = getClickableSpan();
	               // to cater last/only word loop will run equal to the length of indices.length 
	               if(Wi < indices.length){
	                   end = indices[Wi];
	               }else{
	                   end = spans.length();   
	               }
	               CharSequence testKeyword = commentText.getText().subSequence(start, end);
				// Adjacent spaces yield empty segments, which are skipped.
				if (testKeyword.length() > 0) {
			Log.v("Comment", "WordByWord " + testKeyword.charAt(0) + " - "
					+ testKeyword);
		
				if (testKeyword.charAt(0) == '@') {
					spans.setSpan(clickSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				}
				
				// Moves past the space that ended this word.
				start = end + 1;
			}
	           
	            commentUsername.setTextColor(Color.parseColor("#25aae2"));
	            commentText.setPadding(2, 0, 2, 0);
	            commentText.setTextColor(Color.BLACK);
	            commentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
	            ll2.addView(commentUsername);
	            ll2.addView(commentText);
	            ll1.addView(ll2);
			
				commentWrap.addView(ll1);
				main.addView(commentWrap);			
				// The label's click reaches onClick, which opens the profile using the "@name"
				// text.
				commentUsername.setOnClickListener(CommentsImage.this);
				commentUsername.setClickable(true);
			
			//Display the message telling whether the comment was saved

			Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
			// Cleared only on success; the failure path returns earlier with the text intact.
			post_comment_text.setText("");
			
			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches all comments of the image and renders one row per element of "print". onPostExecute
	 * reads the parsed jsonArray field rather than its parameter.
	 */
	class getImageComments extends AsyncTask<String, Void , String []> {
		private HttpResponse response;
		private ArrayList<NameValuePair> nameValuePairs;
		private JSONArray jsonArray;		
		
		@Override
		protected void onPreExecute() {

		}
		
		@Override
		protected String[] doInBackground(String... params) {
						
			// Retrieve all comments of the image
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(location);
			
			try {
				nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("image_id",""+ mImageid));
				// The "user_id" parameter carries the username saved in the "userdetails"
				// preferences.
				nameValuePairs.add(new BasicNameValuePair("user_id", mActivity.getSharedPreferences(filename, 0).getString("username", "no data loaded")));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				response = httpclient.execute(httppost);
			
				HttpEntity httpentity = response.getEntity();
				InputStream instream = httpentity.getContent();
				JSONObject Jobject = new JSONObject(Utils.convertStreamToString(instream));
				jsonArray = Jobject.getJSONArray(TAG_ITEMS);
				Log.v("Comments", "Test " + jsonArray.toString());
				
			} catch (JSONException e) {
				// Failures are only printed; jsonArray then stays null and no rows are added.
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
			return ImageComments;
		}
		
		
		@Override
		protected void onPostExecute(String[] result) {						
			
				
			LinearLayout main = (LinearLayout)findViewById(R.id.Linearcomments);
			
			// With a null array the dialog stays empty and keeps the title "Comments (0)".
			if(jsonArray !=null){
				Log.v("Comment", "Cantidad " + jsonArray.length());					

				
				for(int i=0;i<jsonArray.length();i++){
					// Title and qtyComments are set to the full list size on each pass, so the
					// loop leaves them at that size.
					final String cN = "Comments (" +  jsonArray.length()  + ")";
					qtyComments = jsonArray.length();
					setTitle(cN);
					
					
					try {
						JSONObject listComments = jsonArray.getJSONObject(i);
						
						Log.v("Comment","Contando " + listComments.getString(SingleComment));
					
						
						// Each element needs both "comment" and "comment_username"; a missing key
						// throws, and only that row is skipped by the catch below.
						String ImageComment = listComments.getString(SingleComment);					
						String commentUserName = listComments.getString("comment_username");
						
					
							LinearLayout ll1 = new LinearLayout(mContext);
						    LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
						    ll1.setLayoutParams(llp1);	
						    ll1.setOrientation(LinearLayout.HORIZONTAL );		    			
			            
								LinearLayout ll2 = new LinearLayout(mContext);				
					            LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
					            ll2.setOrientation(LinearLayout.HORIZONTAL );
					            ll2.setLayoutParams(llp2);			          			     
					            ll2.setPadding(2, 0, 2, 0);
						
							FrameLayout commentWrap = new FrameLayout (mContext);			    			
							FrameLayout.LayoutParams flp1 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);			
							commentWrap.setPadding(2, 0, 2, 0);
							commentWrap.setLayoutParams(flp1);			
							// The wrapper and the text view both get the row index as their id.
							commentWrap.setId(i);
				   
			    TextView commentText = new TextView(mContext);			    
			    TextView commentUsername = new TextView(mContext); //user name of comment
			    commentUsername.setText("@"+commentUserName);
		        commentUsername.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		        commentUsername.setPadding(8, 0, 8, 8);
		        commentUsername.setTextColor(Color.parseColor("#25aae2"));
			    
	            String definition = ImageComment.trim(); 
	            
	            //-----Enable clickable string tags
	            commentText.setMovementMethod(LinkMovementMethod.getInstance());
	            commentText.setText(definition, TextView.BufferType.SPANNABLE);
	                        
	            Spannable spans = (Spannable) commentText.getText();
	            Integer[] indices = getIndices(commentText.getText().toString().trim(), ' ');
	            int start = 0;
	            int end = 0;
	            // Same word scan as in doPostComment: each space-delimited word starting with '@'
	            // becomes clickable.
	            for (int Wi = 0; Wi <= indices.length; Wi++) {
	                ClickableSpan clickSpan = getClickableSpan();
	                // to cater last/only word loop will run equal to the length of indices.length 
	                if(Wi < indices.length){
	                    end = indices[Wi];
	                }else{
	                    end = spans.length();   
	                }
	                CharSequence testKeyword = commentText.getText().subSequence(start, end);
				if (testKeyword.length() > 0) {
				Log.v("Comment", "WordByWord " + testKeyword.charAt(0) + " - "
						+ testKeyword);
	            
				if (testKeyword.charAt(0) == '@') {
					spans.setSpan(clickSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				}
				
				start = end + 1;
			}
	            
	        commentText.setPadding(8, 0, 8, 0);	        
	        commentText.setId(i);
	        commentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
	        ll2.addView(commentUsername);
	        ll2.addView(commentText);
	        ll1.addView(ll2);
			
			commentWrap.addView(ll1);
			main.addView(commentWrap);			
			// Username labels route to onClick, while the spans inside the text handle their own
			// clicks.
			commentUsername.setOnClickListener(CommentsImage.this);
			commentUsername.setClickable(true);
		
			}catch (JSONException e) {						
			Log.v("Comment","Errores ");
			e.printStackTrace();						
			}

		}		                                                                                                   				
			
	}
	}
		
}
}
