/*
 * Shows who liked an image, where each row is a map holding "wholikes" for the user name and
 * "whoprofileimg" for a picture path under the site root. getView reuses rows through a
 * ViewHolder, loads the picture at size 32 and binds a click on the name. That click opens
 * ProfileActivity with the name as the "commenter" extra.
 */
package com.sybevia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.custom.classes.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for the list of users who liked an image
 */
public class LazyAdapter3 extends BaseAdapter{

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;	
    /**
     * Static, so every instance shares it, and each constructor call replaces it.
     */
    private static LayoutInflater inflater = null;
    public SmallImageLoader imageLoader;

    
    
    /**
     * ViewHolder for ListView items
     * 
     */
    private static class ViewHolder  
    {
    	RoundedImageView profileImg;
    	TextView name;
    }
    /**
     * Constructor method for this class
     */
    public LazyAdapter3(Activity a, ArrayList<HashMap<String, String>> d,int listRow,String[] fromStrings,int[] toInts) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new SmallImageLoader(activity.getApplicationContext());
       
    }

    
    @Override
    public int getCount() {
    	return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the row's map.
        return position;
    }

    @Override
	public long getItemId(int position) {
		return position;
	}

    
    /**
     * Return a built view for each item on the listview
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	View vi=convertView;
    	ViewHolder holder;

    	if (convertView == null)
    	{
    		//Build ViewHolder
    		holder = new ViewHolder();
    		vi=inflater.inflate(R.layout.wholikethis, null);
    		holder.name = (TextView) vi.findViewById(R.id.name);
    		holder.profileImg = (RoundedImageView) vi.findViewById(R.id.commenter_image);
    		// Hidden once, when the row is inflated. The view is not kept in the holder, so
    		// recycled rows stay hidden without being touched again.
    		RoundedImageView commentedImg = (RoundedImageView) vi.findViewById(R.id.commented_image);
    		commentedImg.setVisibility(View.GONE);
    		vi.setTag(holder);
    	}
    	else
    		holder = (ViewHolder) vi.getTag();// Get holder

    	//findViewById is called only once.
        
    	final HashMap<String, String> o = data.get(position);
        holder.name.setText(o.get("wholikes"));
        imageLoader.DisplayImage("http://photoshare.example/"+o.get("whoprofileimg"), holder.profileImg, 32);
        // A new listener is made on each bind and replaces the old one. It captures this row's
        // map, so a recycled row opens the user it shows now.
        holder.name.setOnClickListener(new View.OnClickListener() {   

            @Override
            public void onClick(View v) {
            	Log.v("LazyWholike", "Jump to profile "+ o.get("wholikes"));
                  Intent profile = new Intent(activity, ProfileActivity.class);
                  profile.putExtra("commenter", o.get("wholikes"));
                  activity.startActivity(profile);
            }
      });
        
        return vi;
    }

   
}
