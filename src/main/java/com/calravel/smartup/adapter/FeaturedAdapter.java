/*
 * Shows featured topics as cards with a title and an image loaded from the topic's image value. A
 * card tap goes to a chapter-style listener with 0 in the chapter slot, the card position and the
 * whole list, so the listener receives the same arguments as for a topic tap in the chapter at
 * index 0.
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
import com.calravel.smartup.listener.OnItemClickListenerChapter;
import com.calravel.smartup.model.Topic;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FeaturedAdapter extends RecyclerView.Adapter<FeaturedAdapter.CustomViewHolder> {
    private Context context;
    private ArrayList<Topic> topics;
    private final OnItemClickListenerChapter listener;

    private LayoutInflater inflater;

    public FeaturedAdapter(Context context, ArrayList<Topic> topics, OnItemClickListenerChapter listener) {
        this.context = context;
        this.topics = topics;
        this.listener = listener;

        inflater = LayoutInflater.from(this.context);
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.single_featured, parent, false);

        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final CustomViewHolder holder, final int position) {

        // The adapter keeps the caller's list and reads it by position on each bind.
        Topic video = topics.get(position);

        holder.tvTitle.setText(video.getTitle());

        // Unlike the bookmark and favourites lists, the image value is loaded exactly as it is,
        // with no server root put in front.
        Picasso.get().load(video.getImg()).into(holder.ivVideo);

        holder.rlHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first argument is fixed at 0 for every card; only the second changes from
                // card to card.
                listener.onItemClick(0,position, topics);
            }
        });

    }

    @Override
    public int getItemCount() {
        return topics.size();
    }

    /**
     * Views of one card, looked up once per holder.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle, tvTag;
        private ImageView ivVideo;
        private RelativeLayout rlHolder;



        public CustomViewHolder(View view) {
            super(view);
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);

            ivVideo = (ImageView) view.findViewById(R.id.ivVideo);
            rlHolder = (RelativeLayout) view.findViewById(R.id.rlHolder);
        }
    }


}
