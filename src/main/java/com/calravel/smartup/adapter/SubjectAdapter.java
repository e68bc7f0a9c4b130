/*
 * Binds a list of Subject objects to single_subject rows, showing each title and a header image
 * loaded with Picasso. A tap on the row hands that row's Subject to the listener given to the
 * constructor. The list is held by reference, so the owner changes it and then notifies the
 * adapter.
 */
package com.calravel.smartup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.smartup.R;
import com.calravel.smartup.app.AppConfig;
import com.calravel.smartup.listener.OnItemClickListenerSubject;
import com.calravel.smartup.model.Subject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The home list of subjects: header image and title; a tap hands the Subject to the listener.
 */
public class SubjectAdapter extends RecyclerView.Adapter<SubjectAdapter.ViewHolder> {

    /**
     * The caller's list, not a copy; getItemCount and onBindViewHolder read it directly.
     */
    private ArrayList<Subject> subjects;
    private LayoutInflater layoutInflater;
    private final OnItemClickListenerSubject listener;

    public SubjectAdapter(ArrayList<Subject> subjects, Context context, OnItemClickListenerSubject listener) {
        this.subjects = subjects;
        this.listener = listener;
        // The inflater is taken once from the given context and used for every row.
        layoutInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public SubjectAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.single_subject, parent, false);
        return new SubjectAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SubjectAdapter.ViewHolder holder, int position) {
        // Final so the click listener below captures this row's subject.
        final Subject subject = subjects.get(position);
        holder.tvTitle.setText(subject.title);
        // header is a path relative to URL_ROOT.
        Picasso.get().load(AppConfig.URL_ROOT + subject.header).into(holder.ivHeader);

        // The listener is set again on every bind, so a recycled row reports the subject it now
        // shows.
        holder.rlSubject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(subject);
            }
        });
    }

    @Override
    public int getItemCount() {
        return subjects.size();
    }

    /**
     * Looks up the row's views once, when the row is created, instead of on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout rlSubject;
        ImageView ivHeader;
        TextView tvTitle;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            rlSubject = itemView.findViewById(R.id.rlSubject);
            ivHeader = itemView.findViewById(R.id.ivHeader);
            tvTitle = itemView.findViewById(R.id.tvTitle);
        }
    }
}
