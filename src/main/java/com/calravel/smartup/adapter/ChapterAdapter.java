/*
 * Shows an expandable list of chapters, each with a title, a video count, an optional practice
 * card and a horizontal inner list of its topics built by TopicAdapter. Whether a chapter is open
 * is kept on the Chapter object itself, so the state survives holder reuse and each bind restores
 * it. All taps go to one listener: a topic tap reports the chapter position, the topic position
 * and that chapter's topics, and a practice tap reports the chapter position. The subscription
 * flag is handed to each inner adapter when its row is bound.
 */
package com.calravel.smartup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.smartup.R;
import com.calravel.smartup.listener.OnItemClickListenerChapter;
import com.calravel.smartup.listener.OnItemClickListenerTopic;
import com.calravel.smartup.model.Chapter;
import com.calravel.smartup.model.Topic;

import java.util.ArrayList;

import net.cachapa.expandablelayout.ExpandableLayout;

public class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.ViewHolder> {

    /**
     * Public and shared with the caller; rows read it by position at bind time.
     */
    public ArrayList<Chapter> chapters;
    private Context context;
    private LayoutInflater layoutInflater;
    private String secondary_color,primary_color;
    private boolean toggled = false;
    private final OnItemClickListenerChapter listener;
    private boolean subscription;

    public ChapterAdapter(ArrayList<Chapter> chapters, Context context,String secondary_color, String primary_color, boolean subscription, OnItemClickListenerChapter listener) {
        this.chapters = chapters;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.secondary_color = secondary_color;
        this.primary_color = primary_color;
        this.listener = listener;
        // The subscription flag is read in onBindViewHolder, so a later updateSubscription reaches
        // only rows bound after the change.
        this.subscription = subscription;

    }


    @Override
    public ChapterAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.single_chapter, parent, false);
        ChapterAdapter.ViewHolder viewHolder = new ChapterAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ChapterAdapter.ViewHolder holder, final int position) {

        // A new inner adapter is made on every bind, so a reused holder always shows the topics of
        // the chapter now at this position.
        holder.rvVideo.setAdapter(new TopicAdapter(context,chapters.get(position).topics,subscription, new OnItemClickListenerTopic() {
            @Override
            public void onItemClick(int topic_position, ArrayList<Topic> topics) {
                // position is the outer chapter index and topic_position is the topic index inside
                // that chapter.
                listener.onItemClick(position,topic_position, topics);
            }

            // Bookmark clicks from the inner list are not passed on.
            @Override
            public void onBookmarkClick(int position) {

            }

        }));
        // Topics scroll sideways inside each chapter row.
        holder.rvVideo.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        // Tells the inner RecyclerView that changes to its adapter's content do not change its own
        // size.
        holder.rvVideo.setHasFixedSize(true);
        final Chapter chapter = chapters.get(position);

        holder.tvTitle.setText(chapter.title);
        // The count comes from the chapter's no_videos field, not from the size of its topics
        // list.
        holder.tvNo.setText(chapter.no_videos+" Videos");
        // A reused holder takes this chapter's expand state and arrow, so each tap below keeps
        // them in step.
        holder.expandable_layout.setExpanded(chapter.isClicked(), false);
        holder.ivUp.setVisibility(chapter.isClicked() ? View.VISIBLE : View.GONE);
        holder.ivDown.setVisibility(chapter.isClicked() ? View.GONE : View.VISIBLE);
        // The practice card appears only for chapters flagged as quizzes; the else branch hides it
        // again on a reused holder that had shown it.
        if(chapter.is_quiz){
            holder.cvPractice.setVisibility(View.VISIBLE);
        }
        else {
            holder.cvPractice.setVisibility(View.GONE);
        }
        holder.tvPractice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the chapter position bound here.
                listener.onPracticeClick(position);
            }
        });

        holder.rlRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The layout flips first, then the flag and the arrows follow. With the state
                // restored at bind time, the up arrow shows while the chapter is open and the down
                // arrow while it is closed.
                holder.expandable_layout.toggle();

                if (chapter.isClicked()){
                    chapter.setClicked(false);
                    holder.ivUp.setVisibility(View.GONE);
                    holder.ivDown.setVisibility(View.VISIBLE);
                }
                else {
                    chapter.setClicked(true);
                    holder.ivDown.setVisibility(View.GONE);
                    holder.ivUp.setVisibility(View.VISIBLE);
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        return chapters.size();
    }

    /**
     * Changes only the stored flag; rows already bound keep the value their inner adapter was
     * given until they are bound again.
     */
    public void updateSubscription(boolean subscribed) {
        this.subscription = subscribed;
    }

    /**
     * Views of one chapter row, looked up once per holder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public RecyclerView rvVideo;
        public TextView tvTitle,tvNo,tvPractice;
        public CardView cvPractice;
        public ExpandableLayout expandable_layout;
        public RelativeLayout rlRoot;
        public ImageView ivDown, ivUp;


        public ViewHolder(View itemView) {
            super(itemView);
            rvVideo = (RecyclerView) itemView.findViewById(R.id.rvVideo);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvNo = (TextView) itemView.findViewById(R.id.tvNo);
            tvPractice = (TextView) itemView.findViewById(R.id.tvPractice);
            cvPractice = (CardView) itemView.findViewById(R.id.cvPractice);
            expandable_layout = (ExpandableLayout) itemView.findViewById(R.id.expandable_layout);
            rlRoot = (RelativeLayout) itemView.findViewById(R.id.rlRoot);
            ivDown = (ImageView) itemView.findViewById(R.id.ivDown);
            ivUp = (ImageView) itemView.findViewById(R.id.ivUp);

        }
    }
}
