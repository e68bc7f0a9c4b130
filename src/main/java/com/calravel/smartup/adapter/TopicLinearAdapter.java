/*
 * Lists video topics with title, duration and thumbnail, and marks access, bookmarks and the
 * selected row. Three pieces of adapter state drive each bind: subscription decides lock or open
 * for topics that need one, the bookmarks list of video IDs decides the filled or empty bookmark
 * icon, and index decides which row gets the secondary_color background. Every click handler
 * updates that state, informs OnItemClickListenerTopic, and calls notifyDataSetChanged so that all
 * rows are redrawn from the new state.
 */
package com.calravel.smartup.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.smartup.R;
import com.calravel.smartup.listener.OnItemClickListenerTopic;
import com.calravel.smartup.model.Topic;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class TopicLinearAdapter extends RecyclerView.Adapter<TopicLinearAdapter.CustomViewHolder> {

    private ArrayList<Topic> topics;
    private Context context;
    private LayoutInflater inflater;
    private final OnItemClickListenerTopic listener;
    /**
     * -1 means no highlighted row; only a row tap or setSelected changes it.
     */
    private int index = -1;
    private String secondary_color;
    private String primary_color;
    /**
     * Video IDs of bookmarked topics; the adapter adds to and removes from this same list, so the
     * caller holding it sees the changes.
     */
    private ArrayList<String> bookmarks;
    private boolean subscription;

    public TopicLinearAdapter(Context context, ArrayList<Topic> topics, String secondary_color,
                              String primary_color, boolean subscription, ArrayList<String> bookmarks,
                              OnItemClickListenerTopic listener) {

        this.context = context;
        this.topics = topics;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
        this.secondary_color = secondary_color;
        this.primary_color = primary_color;
        this.bookmarks = bookmarks;
        this.subscription = subscription;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.single_video_linear, parent, false);
        CustomViewHolder customViewHolder = new CustomViewHolder(view);
        return customViewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, final int position) {

        final Topic topic = topics.get(position);

        // Only the ivLock visibility set here lasts; the bookmark check further down sets ivUnfav
        // again and decides its final state.
        if (topic.isSubscription_required()){

            if (subscription){
                holder.ivUnfav.setVisibility(View.VISIBLE);
                holder.ivLock.setVisibility(View.GONE);
            }else {
                holder.ivUnfav.setVisibility(View.GONE);
                holder.ivLock.setVisibility(View.VISIBLE);
            }
        }else {

            holder.ivUnfav.setVisibility(View.VISIBLE);
            holder.ivLock.setVisibility(View.GONE);
        }

        holder.tvChapterName.setText(topic.getTitle());
        // The duration is joined to the word as is, so 12 gives "12 minutes" and 1 gives "1
        // minutes".
        holder.txtDuration.setText(topic.getDuration() + " minutes");
        Picasso.get().load(topic.getImg()).into(holder.ivChapter);

        holder.llItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(position,topics);
                // The listener is told first, then the tapped position becomes the highlighted row
                // and every row is rebound.
                index = position;
                notifyDataSetChanged();
            }
        });

        holder.ivUnfav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets only the position; the adapter records the video ID itself, so
                // the redraw shows the filled icon.
                listener.onBookmarkClick(position);
                bookmarks.add(topic.getVideo_id());
                notifyDataSetChanged();
            }
        });

        holder.ivFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBookmarkClick(position);
                // remove deletes only the first matching entry, so each ID must appear once in the
                // list for the icon to switch back.
                bookmarks.remove(topic.getVideo_id());
                notifyDataSetChanged();
            }
        });

        // This check runs after the access check and sets the final state of the two bookmark
        // icons from the current bookmarks list.
        if (bookmarks.contains(topic.getVideo_id())){
            holder.ivUnfav.setVisibility(View.GONE);
            holder.ivFav.setVisibility(View.VISIBLE);
        }else {
            holder.ivFav.setVisibility(View.GONE);
            holder.ivUnfav.setVisibility(View.VISIBLE);
        }

        if (index == position){

            // secondary_color must be six hex digits without "#": "FFCC00" becomes "#FFCC00". A
            // null value, a different length, or a leading "#" falls back to white. Six characters
            // that are not hex make Color.parseColor throw IllegalArgumentException.
            if (secondary_color != null && secondary_color.length() == 6){

                String cl = "#" + secondary_color;
                holder.llItemView.setBackgroundColor(Color.parseColor(cl));
            }else {
                holder.llItemView.setBackgroundColor(Color.parseColor("#ffffff"));
            }
        }else {
            holder.llItemView.setBackgroundColor(Color.parseColor("#ffffff"));
        }
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }

       /**
        * Highlights a row from outside without calling the listener; -1 clears the highlight.
        */
       public void setSelected(int pos) {
        index = pos;
        notifyDataSetChanged();
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {

        public TextView tvChapterName, txtDuration;
        public ImageView ivChapter, ivBookmark, ivLock, ivFav, ivUnfav;
        public LinearLayout llItemView;

        public CustomViewHolder(@NonNull View view) {
            super(view);
            tvChapterName = view.findViewById(R.id.txtTopicTitle);
            ivChapter = view.findViewById(R.id.ivChapter);
            llItemView = view.findViewById(R.id.llItemView);
            txtDuration = view.findViewById(R.id.txtDuration);
            ivBookmark = view.findViewById(R.id.ivBookmark);
            ivLock = view.findViewById(R.id.ivLock);
            ivFav = view.findViewById(R.id.ivFav);
            ivUnfav = view.findViewById(R.id.ivUnfav);
        }
    }
}
