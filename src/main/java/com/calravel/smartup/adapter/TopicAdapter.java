/*
 * Shows topics as rows that are either a video card or a quiz card, each with a play or lock icon
 * that reflects access. The subscription flag decides whether topics that require a subscription
 * are open; the constructor sets it, updateSubscription changes it, and only binding reads it. A
 * tap gives the row position and the whole topic list to OnItemClickListenerTopic, so the caller
 * picks the topic and handles access.
 */
package com.calravel.smartup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.smartup.R;
import com.calravel.smartup.listener.OnItemClickListenerTopic;
import com.calravel.smartup.model.Topic;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class TopicAdapter extends RecyclerView.Adapter<TopicAdapter.CustomViewHolder> {

    private ArrayList<Topic> topics;
    private Context context;
    private LayoutInflater inflater;
    private final OnItemClickListenerTopic listener;
    /**
     * When true, topics that require a subscription show the play icon instead of the lock. Rows
     * bound after updateSubscription show the new value.
     */
    private boolean subscription;

    public TopicAdapter(Context context, ArrayList<Topic> topics, boolean subscription, OnItemClickListenerTopic listener) {

        this.context = context;
        this.topics = topics;
        this.listener = listener;
        this.subscription = subscription;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.single_video, parent, false);
        CustomViewHolder customViewHolder = new CustomViewHolder(view);
        return customViewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, final int position) {

        final Topic topic = topics.get(position);

        // Example cases: a topic without the requirement always gets play; a required topic gets
        // play when subscription is true and lock when it is false. Both icons are set on every
        // path because holders are reused across rows.
        if (topic.isSubscription_required()){

            if (subscription){
                holder.ivPlay.setVisibility(View.VISIBLE);
                holder.ivLock.setVisibility(View.GONE);
            }else {
                holder.ivPlay.setVisibility(View.GONE);
                holder.ivLock.setVisibility(View.VISIBLE);
            }
        }else {

            holder.ivPlay.setVisibility(View.VISIBLE);
            holder.ivLock.setVisibility(View.GONE);
        
        }

        // Type 1 is a video card with title and image; every other type is treated as a quiz, and
        // the hidden video section keeps whatever title and image it held before.
        if (topic.getType() == 1) {
            holder.rlVideo.setVisibility(View.VISIBLE);
            holder.rlQuiz.setVisibility(View.GONE);
            holder.tvChapterName.setText(topic.getTitle());
            Picasso.get().load(topic.getImg()).into(holder.ivChapter);
        } else {
            holder.rlVideo.setVisibility(View.GONE);
            holder.rlQuiz.setVisibility(View.VISIBLE);

            // The score text is written only for quizzes already attended, and cleared for others.
            if (topic.isAttended()) {
                // The mark is added to the label as is, so a mark of 8 reads "Last Score : 8".
                String s = "Last Score : " + topic.getMark();
                holder.tvScore.setText(s);
            } else {
                holder.tvScore.setText("");
            }
        }

        holder.llHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the position captured at bind time and the full list, not the
                // Topic itself.
                listener.onItemClick(position,topics);
            }
        });
    }

    /**
     * No notify call is made here, so the caller must notify the adapter for rows already on
     * screen to change their icons.
     */
    public void updateSubscription(boolean subscribed) {
        this.subscription = subscribed;
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {

        public TextView tvChapterName, tvScore;
        public ImageView ivChapter,ivPlay,ivLock;
        public LinearLayout llHolder;
        public RelativeLayout rlVideo, rlQuiz;

        public CustomViewHolder(@NonNull View view) {
            super(view);
            tvChapterName = view.findViewById(R.id.tvChapterName);
            ivChapter = view.findViewById(R.id.ivChapter);
            rlVideo = view.findViewById(R.id.rlVideo);
            rlQuiz = view.findViewById(R.id.rlQuiz);
            llHolder = view.findViewById(R.id.llHolder);
            tvScore = view.findViewById(R.id.tvScore);
            ivPlay = view.findViewById(R.id.ivPlay);
            ivLock = view.findViewById(R.id.ivLock);
        }
    }
}
