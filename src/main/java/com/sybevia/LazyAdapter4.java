/*
 * Lists user names to mention in a dialog and filters them as the user types. Each text change in
 * txtMentionedUser runs getFilter, which matches names in the full list by lowercase prefix, swaps
 * the shown list and puts the match count in the activity title. Tapping a name copies it into
 * txtMentionedUser and appends it to the text the parent field held when the adapter was built.
 * The tap then dismisses the dialog.
 */
package com.sybevia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter for the list of usernames to mention
 *
 */
public class LazyAdapter4 extends BaseAdapter implements Filterable  {
	int SCREEN_WIDTH = 0;
	
    private Activity activity;
    private ArrayList<String> dataList;
    private ArrayList<String> dataListOrig;
    private static LayoutInflater inflater = null;
    SharedPreferences name;
    private TextView txtMentionedUser;
	private EditText parent_txtMentionedUser;
	private AddUserDialog addUserDialog;
	String parent_txtWrite;
	
    public LazyAdapter4(Activity a, ArrayList<String> d, int listRow, int wid, TextView txtMentionedUser, 
    		EditText parent_txtMentionedUser,  AddUserDialog addUserDialog){
        activity = a;
        dataList=d;
        // Keeps the full list. Filtering replaces dataList with new lists and always searches this
        // one.
        dataListOrig = dataList;
        this.txtMentionedUser = txtMentionedUser;
        this.parent_txtMentionedUser = parent_txtMentionedUser;
        this.addUserDialog = addUserDialog;

        // Captured once here. When a name is tapped, the parent field is replaced by this captured
        // text plus the name, so later edits to it are lost.
        parent_txtWrite = parent_txtMentionedUser.getText().toString();

        this.txtMentionedUser.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// Each keystroke builds a new Filter through getFilter and runs it asynchronously.
            	LazyAdapter4.this.getFilter().filter(s);
            }

            public void afterTextChanged(Editable s) {

            }
           });

        SCREEN_WIDTH = wid; 
	    inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Counts the current, possibly filtered list, not the full one.
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
   	public long getItemId(int position) {
   		return position;
   	}

  
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	DataHolder dataHolder;
    	
    	if (convertView == null)
    	{
    		convertView = inflater.inflate(R.layout.list_row_user, null);
    		dataHolder = new DataHolder(convertView);
    		convertView.setTag(dataHolder);
    	}
    	else
    		dataHolder = (DataHolder) convertView.getTag();
    	
    	String data = dataList.get(position);
        
        dataHolder.posterUsername.setText(data);
        dataHolder.posterUsername.setTag(position);
        dataHolder.posterUsername.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				v.setBackgroundResource(R.drawable.bg_feed);
				
            	Log.v("LazyUSer", "Hace o no click");
            	
            	// Setting this text fires the TextWatcher added in the constructor, so the list is
            	// filtered again by the chosen name.
            	txtMentionedUser.setText(((TextView) v).getText());
			    // Example: if the parent held Hi @ at construction and bob is tapped, it becomes
			    // Hi @bob and the cursor moves to the end.
			    parent_txtMentionedUser.setText( parent_txtWrite + ((TextView) v).getText());
			    parent_txtMentionedUser.setSelection(parent_txtMentionedUser.getText().length());
			    
		        addUserDialog.dismiss();
			
		        }
		    		
        	});
        
        
        return convertView;
    }
    
    private class DataHolder
	{
		private TextView posterUsername = null;
		
		public DataHolder(View vi)
		{
			this.posterUsername = (TextView)vi.findViewById(R.id.user_mentioned);
		}
	}

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {      
                // Runs on the UI thread. The shown list becomes the filter's result, whose names
                // are all lowercase.
                dataList = (ArrayList<String>) results.values;
               
                // Example: three matches set the title to Users (3).
                String cN = "Users (" + results.count + ")";
            
                LazyAdapter4.this.notifyDataSetChanged();
                LazyAdapter4.this.activity.setTitle(cN);
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<String> FilteredArrayNames = new ArrayList<String>();

                // Example: typing Al becomes al and keeps Alice and albert, which are added as
                // alice and albert. An empty constraint matches every name, so clearing the field
                // shows the full list in lowercase.
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < dataListOrig.size(); i++) {
                	String dataNames = dataListOrig.get(i).toLowerCase();
                    
                    if (dataNames.startsWith(constraint.toString())) {
                        FilteredArrayNames.add(dataNames);
                    }
                
                 
                }
                

                results.count = FilteredArrayNames.size();
                results.values = FilteredArrayNames;
                return results;
            }
        };

        return filter;
    }
}
