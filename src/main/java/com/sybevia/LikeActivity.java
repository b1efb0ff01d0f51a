/*
 * Shows the users who liked an image, built from two '#'-separated strings passed as intent
 * extras. onCreate sets a custom action bar titled Likes, parses the extras "who_likes" and
 * "like_profile_img" into LikeItem pairs and hands them to LikeAdapter. Each row shows the name
 * and loads the profile picture with Universal Image Loader. Tapping either view stores the name
 * in the "profiledata" preferences and opens ProfileActivity.
 */
package com.sybevia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Shows the list of users who liked an image
 */
public class LikeActivity extends SherlockActivityCustom {

	private ListView like_list_view;

    @SuppressWarnings("deprecation") 
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_like);
        
        ActionBar ab =getSupportActionBar();
        // Replaces all display flags with the custom view flag. The calls after it then adjust the
        // home button and up arrow on top of that.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setHomeButtonEnabled(false);
        ab.setIcon(null);
        ab.setDisplayHomeAsUpEnabled(true);
        
        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.actionbar_title, null);

        // Enter title
        TextView tv = (TextView) v.findViewById(R.id.textView1);
        
        tv.setText("Likes");
        ab.setCustomView(v);
        
        like_list_view = (ListView)findViewById(R.id.like_list_view);
        
        // Both strings come from this bundle, so the intent must carry extras for parseFrom to get
        // its input.
        Bundle bundle = getIntent().getExtras();
        String who_likes = bundle.getString("who_likes");
        String like_profile_img = bundle.getString("like_profile_img");
        
        ArrayList<LikeItem> items = LikeItem.parseFrom(who_likes, like_profile_img);
        like_list_view.setAdapter(new LikeAdapter(this, items));
    }
    
    public static class ViewHolder {
    	TextView user_name_text_view;
    	ImageView profile_image_view;
    }
	
	public static class LikeAdapter extends BaseAdapter {
		private ArrayList<LikeItem> likeItems;
		private LayoutInflater layoutInflater;
		/**
		 * Singleton instance from Universal Image Loader, used for every row's picture.
		 */
		private ImageLoader loader = ImageLoader.getInstance();
		
		Context mContext;
		
		public LikeAdapter(Context context, ArrayList<LikeItem> item) {
			mContext = context;
			likeItems = item;
			layoutInflater = LayoutInflater.from(mContext);
		}
		
		@Override
		public int getCount() {
			return likeItems.size();
		}

		@Override
		public LikeItem getItem(int position) {
			// Returns the LikeItem itself, so getView reads the name and URL straight from it.
			return likeItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//Initialize the views in viewholder.
			ViewHolder vh;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.like_item, null, false);
				vh = new ViewHolder();
				vh.profile_image_view = (ImageView) convertView.findViewById(R.id.profile_image_view);
				vh.user_name_text_view = (TextView) convertView.findViewById(R.id.user_name_text_view);
				convertView.setTag(vh);
			} else vh = (ViewHolder) convertView.getTag();
			
			final LikeItem item = getItem(position);
			vh.user_name_text_view.setText(item.name);
			loader.displayImage(item.url_profile, vh.profile_image_view);
			// Both views carry the name, so the one listener below can read it from whichever view
			// was tapped.
			vh.user_name_text_view.setTag(item.name);
			vh.profile_image_view.setTag(item.name);
			
			// Opens the profile of the user whose name is stored in the view's tag
			OnClickListener onclick = new OnClickListener() {
				@Override
				public void onClick(View v) {
					String user_name = (String)v.getTag();
                	SharedPreferences details = mContext.getSharedPreferences("profiledata", Context.MODE_PRIVATE); 
                	Editor detailsedit = details.edit(); 
                	detailsedit.putString("username", user_name);
                	// commit stores the name synchronously before startActivity, and the intent
                	// itself carries no extras.
                	detailsedit.commit();
                	Intent profile = new Intent(mContext, ProfileActivity.class);
                 	mContext.startActivity(profile);
				}
			};
			
			vh.user_name_text_view.setOnClickListener(onclick);
			vh.profile_image_view.setOnClickListener(onclick);
			
			return convertView;
		}
		
	}
	

	public static class LikeItem {
		final String name;
		final String url_profile;		

		public LikeItem(final String name, final String url_profile) {
			this.name = name;
			this.url_profile = "http://photoshare.example/" + url_profile;
		}
		
		/**
		 * Splits both strings on '#' and pairs entries by index. Example: "ann# #bob" with
		 * "a.png#x#b.png" gives ann/a.png and bob/b.png. The blank entry is skipped, but its index
		 * still advances so pictures stay aligned. Empty paths, the last one too, are kept as entries.
		 * If imagePaths has fewer entries than a non-blank user's index, this throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static ArrayList<LikeItem> parseFrom(final String userNames, final String imagePaths) {
			//Split the '#'-separated user names and profile image paths
			String[] users = userNames.split("#");
			String[] profilePictures = imagePaths.split("#", -1);
			ArrayList<LikeItem> result = new ArrayList<LikeItem>();
			for(int i=0;i<users.length;i++) {
				// Names made only of spaces are skipped, but a name that is added keeps its
				// surrounding spaces.
				if(users[i].trim().length() > 0) {
					result.add( new LikeItem( users[i], profilePictures[i] ) );
				}
			}
			return result;
		}
		
		
	}
		
	
}
