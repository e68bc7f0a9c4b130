/*
 * Lists plain strings as titled rows and hands the tapped string to an
 * OnItemClickListenerSyllabus. Each bind writes the string into the row title and attaches a new
 * click listener to the row layout, replacing the one from the holder's previous binding. The
 * strings list is public and is read on every bind and count, so a caller that changes it must
 * notify the adapter.
 */
package com.calravel.smartup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.smartup.R;
import com.calravel.smartup.listener.OnItemClickListenerSyllabus;

import java.util.ArrayList;

public class SyllabusAdapter extends RecyclerView.Adapter<SyllabusAdapter.ViewHolder> {

    public ArrayList<String> strings;
    private Context context;
    private LayoutInflater layoutInflater;
    private final OnItemClickListenerSyllabus listener;

    public SyllabusAdapter(ArrayList<String> strings, Context context, OnItemClickListenerSyllabus listener) {
        this.strings = strings;
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @NonNull
    @Override
    public SyllabusAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.single_syllabus, parent, false);
        SyllabusAdapter.ViewHolder viewHolder = new SyllabusAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull SyllabusAdapter.ViewHolder holder, int position) {

        // Captured as final so that a click reports the string shown when this row was bound, even
        // if the list changes later.
        final String s = strings.get(position);
        holder.title.setText(s);

        holder.rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(s);
            }
        });

    }

    @Override
    public int getItemCount() {
        return strings.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout rl;
        TextView title;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            rl = itemView.findViewById(R.id.rl);
            title = itemView.findViewById(R.id.title);
        }
    }
}
