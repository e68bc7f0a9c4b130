/*
 * Feeds strings to a spinner, showing each one in the tvSpinner text view of the given layout,
 * both in the closed spinner and in its drop-down list.
 */
package com.calravel.smartup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calravel.smartup.R;

import java.util.List;

public class CustomSpinnerAdapter extends ArrayAdapter<String> {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final int mResource;
    private final List<String> items;

    public CustomSpinnerAdapter(Context context, int resource,  List items) {
        // The text view id given to the base class is 0; it is not relied on, because both view
        // methods below are overridden to bind through createItemView.
        super(context, resource, 0, items);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mResource = resource;
        this.items = items;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    private View createItemView(int position, View convertView, ViewGroup parent){
        // A fresh view is inflated on every call and convertView is not reused, so the layout
        // resource must contain a view with id tvSpinner.
        final View view = mInflater.inflate(mResource, parent, false);

        String item = items.get(position);

        TextView tvSpinner = (TextView) view.findViewById(R.id.tvSpinner);



        tvSpinner.setText(item);


        return view;
    }
}
