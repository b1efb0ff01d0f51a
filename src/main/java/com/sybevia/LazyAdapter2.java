/*
 * Binds a list of notification maps to rows and sends taps on them to other screens. getView fills
 * a new or recycled row through its ViewHolder and uses each map's "notification_type" to choose
 * the right image's picture and click target. Taps on the user name go to the adapter's own
 * onClick, which finds the row through the position stored in the name view's tag. Screens opened
 * from here get their input from SharedPreferences written just before startActivity, not from
 * intent extras.
 */
package com.sybevia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranofen.customview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for the notification list
 */
public class LazyAdapter2 extends BaseAdapter  implements OnClickListener{

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;	
    /**
     * Static, so every instance shares one inflater, and each constructor call replaces it with
     * one from its own activity.
     */
    private static LayoutInflater inflater = null;
    /**
     * Built from the application context; getView hands it URLs and target views with a size of
     * 64.
     */
    public SmallImageLoader imageLoader; 
    
    /**
     * Holds the views of a notification row
     */
    private static class ViewHolder {
    	CircleImageView commentedImg;
    	CircleImageView profileImg;
    	TextView notification;
    	TextView name;
    }
    
    /**
     * main constructor method for this adapter
     */
    public LazyAdapter2(Activity a, ArrayList<HashMap<String, String>> d,int listRow,String[] fromStrings,int[] toInts) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new  SmallImageLoader(activity.getApplicationContext());
       
    }

    
    @Override
    public int getCount() {
    	return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the row's map, so code that needs the data indexes into
        // data directly, as onClick does.
        return position;
    }

    @Override
	public long getItemId(int position) {
		return position;
	}

    /**
     * Return the view
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	View vi=convertView;
    	final ViewHolder holder;

    	// A new row is inflated and its views are looked up once. A recycled row reuses the holder
    	// stored in its tag, so every view state set below must be set again on each call, or it
    	// keeps the previous row's values.
    	if (convertView == null)
    	{
    		//build holder
    		holder = new ViewHolder();
    		vi=inflater.inflate(R.layout.notification_list, null);
    		holder.notification = (TextView) vi.findViewById(R.id.notification);
    		holder.commentedImg = (CircleImageView) vi.findViewById(R.id.commented_image);
    		holder.profileImg = (CircleImageView) vi.findViewById(R.id.commenter_image);
    		holder.name = (TextView) vi.findViewById(R.id.name);
    		// The adapter itself is the listener, and it tells rows apart by the position tag set
    		// at the end of getView.
    		holder.name.setOnClickListener(this);
    		vi.setTag(holder);
    	}
    	else
    		holder = (ViewHolder) vi.getTag();// Get holder

    	//findViewById is called only once.
        
    	HashMap<String, String> o = data.get(position);
                
        //Code for open refered image
         if(o.get("notification_type").equals("like") || o.get("notification_type").equals("comment")) { 
	         // The image id and saved location are stored in the view's tags, so the listener
	         // reads what the row holds now, not values captured when the listener was made.
	         holder.commentedImg.setTag(o.get("image_id"));
	         holder.commentedImg.setTag(R.string.key_param1, o.get("saved_location"));
             // Each branch sets or clears the listener, because a recycled row still carries the
             // listener from the row it last showed.
             holder.commentedImg.setOnClickListener(new View.OnClickListener() { 
            	 @Override 
                 public void onClick(View v) { 
            		 String imageid = (String) v.getTag();
            		 String images = (String) v.getTag(R.string.key_param1);
            		
            		 SharedPreferences details = activity.getSharedPreferences("singlemenuitem", Context.MODE_PRIVATE); 
            		 Editor detailsedit = details.edit(); 
            		
            		 detailsedit.putString("imageid", imageid); 
            		 detailsedit.putString("images", images); 
            		 // commit writes synchronously, so both values are stored before the next
            		 // screen starts.
            		 detailsedit.commit(); 
            		  
            		 Intent iin = new Intent(activity, SingleMenuItemActivity.class); 
            		 activity.startActivity(iin); 
            	 } 
            });
         }else if(o.get("notification_type").equals("follow")){
             holder.commentedImg.setOnClickListener(new View.OnClickListener() { 
            	 @Override 
                 public void onClick(View v) { 
            		  
            		 Intent pro = new Intent(activity, SnapsActivity.class);
            		 activity.startActivity(pro);
            	 } 
            });
         }else{
             // Other rows open nothing, also when recycled from a row that did.
             holder.commentedImg.setOnClickListener(null);
         }
        
        // Example: a comment of Nice gives  said "Nice". while other types get the comment after a
        // single leading space.
        if(o.get("notification_type").equalsIgnoreCase("comment"))
        	holder.notification.setText(" said \"" + o.get("comment") + "\"."); 
        else   
        	holder.notification.setText(" " + o.get("comment")); 
        
        String defaultProfileImg = "http://photoshare.example/user/default_profile_image.png";
        String inputDefault = o.get("profile_image");
        holder.name.setText(o.get("commenter_username"));
        // The loader is skipped only for the exact default URL, which leaves the view empty as on a
        // new row; a missing "profile_image" throws here.
        if (!inputDefault.equals(defaultProfileImg)){
        	imageLoader.DisplayImage(o.get("profile_image"), holder.profileImg, 64);
        } else {
        	holder.profileImg.setImageDrawable(null);
        }
        	
        Log.v("Lazy2", " url "+o.get("profile_image"));
        
        // Comment and follow rows show a fixed icon; every other type, likes included, loads the
        // picture from "saved_location" into the same view.
        if(o.get("notification_type").equals("comment")){
        	holder.commentedImg.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_action_ic_comment_black_48dp));	        	
        
        }else if(o.get("notification_type").equals("follow")){
        	holder.commentedImg.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_action_ic_person_add_black_48dp));	

        }else{
        	holder.commentedImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        	imageLoader.DisplayImage(o.get("saved_location"), holder.commentedImg, 64);       
        }
        
        
        // Set again on every bind, so a tap on a recycled row's name resolves to the position it
        // shows now.
        holder.name.setTag(position);
        
        return vi;
    }


	/**
	 * Reads the position set by getView, stores that row's "commenter_username" under "username"
	 * in the "profiledata" preferences and opens ProfileActivity with no extras.
	 */
	@Override
	public void onClick(View v) {
		//Called when the username is touch
		//Go to profile of that user
		
		Integer i = (Integer) v.getTag();
		Intent profile = new Intent(activity, ProfileActivity.class);
		SharedPreferences profiledatapref = activity.getSharedPreferences("profiledata", Context.MODE_PRIVATE); 
		Editor detailsedit = profiledatapref.edit(); 
		detailsedit.putString("username", data.get(i).get("commenter_username")); 
		detailsedit.commit();
		activity.startActivity(profile);
	} 
}
