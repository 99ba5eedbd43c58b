package com.ts.track;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the groups of the group picker, one name per row. The row layout is a single TextView.
 */
public class TrackGroupAdapter extends ArrayAdapter<GroupList> {

    public TrackGroupAdapter(Context context, int resource, ArrayList<GroupList> groups) {
        super(context, resource, groups);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = (TextView) super.getView(position, convertView, parent);
        tv.setText(getItem(position).getGroup_name());
        return tv;
    }
}
