/*
 * Supplies rows for a list of Navi items. Each row comes from the listview_item_row layout and
 * shows the item's icon resource and its desc text. A row view is inflated only when the list has
 * no recycled view to pass in.
 */
package com.sybevia;

import Weather.Navi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class NaviAdapter extends BaseAdapter {
    private Context context;
    private List<Navi> naviList;

    public NaviAdapter(List<Navi> naviList, Context context) {
        this.naviList = naviList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return naviList.size();
    }

    @Override
    public Navi getItem(int position) {
        return naviList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position also serves as the id; the items carry no id of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled view already has the inflated layout, so only its image and text are refilled
        // below.
        if(convertView == null) {


            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the root's layout params from the XML are not
            // applied.
            convertView = mInflater.inflate(R.layout.listview_item_row, null);

        }

        //always set the image and text
        ImageView image = (ImageView)convertView.findViewById(R.id.imgIcon);
        TextView descView = (TextView)convertView.findViewById(R.id.txtTitle);

        // getting the Navi object
        Navi navi = naviList.get(position);

        //setting values
        image.setImageResource(navi.icon);
        descView.setText(navi.desc);

        return convertView;
    }
}
