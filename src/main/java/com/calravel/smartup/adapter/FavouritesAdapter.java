/*
 * Lists favourite topics as rows with a title, a thumbnail, a duration and a heart icon that is
 * shown or hidden for the whole list. The caller's list is kept and read at each bind. Both kinds
 * of tap go to one listener: a row tap reports the position and the full list, and a heart tap
 * reports only the position through onBookmarkClick.
 */
package com.calravel.smartup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.smartup.R;
import com.calravel.smartup.app.AppConfig;
import com.calravel.smartup.listener.OnItemClickListenerTopic;
import com.calravel.smartup.model.Topic;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FavouritesAdapter extends RecyclerView.Adapter<FavouritesAdapter.ViewHolder> {
    private Context context;
    private ArrayList<Topic> topics;
    private final OnItemClickListenerTopic listener;
    private LayoutInflater inflater ;
    /**
     * Set once in the constructor and applied to the heart icon of every row.
     */
    private boolean show_heart;

    public FavouritesAdapter(Context context, ArrayList<Topic> topics, boolean show_heart, OnItemClickListenerTopic listener) {
        this.context = context;
        this.topics = topics;
        this.listener = listener;
        this.show_heart = show_heart;

        inflater = LayoutInflater.from(this.context);
    }

    @NonNull
    @Override
    public FavouritesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.single_video_linear, parent, false);

        FavouritesAdapter.ViewHolder viewHolder = new FavouritesAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull FavouritesAdapter.ViewHolder holder, final int position) {
        Topic favourite = topics.get(position);
        // The filled heart is shown and the empty one hidden on every bind, since each row here is
        // a favourite.
        holder.ivUnfav.setVisibility(View.GONE);
        holder.ivFav.setVisibility(View.VISIBLE);
        holder.tvChapterName.setText(favourite.getTitle());
        holder.txtDuration.setText(favourite.getDuration()+" minutes");

        // A value that does not contain "https" is taken as a server path and gets
        // AppConfig.URL_FILE_ROOT put in front of it; anything else is loaded unchanged.
        String url = favourite.getImg();

        if (!url.contains("https")) {
            url = AppConfig.URL_FILE_ROOT + favourite.getImg();
        }

        Picasso.get()
                .load(url)
                .into(holder.ivChapter);

        holder.llItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(position, topics);
            }
        });

        // This runs after the heart was made visible above, so with show_heart false the heart
        // ends up hidden.
        if (show_heart){
            holder.ivFav.setVisibility(View.VISIBLE);
        }
        else {
            holder.ivFav.setVisibility(View.GONE);
        }


        holder.ivFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the bound position is passed, not the list.
                listener.onBookmarkClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }

    /**
     * Views of one row, looked up once when the row is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvChapterName;
        public ImageView ivChapter,ivLock,ivBookmark,ivFav,ivUnfav;
        public LinearLayout llItemView;
        public TextView txtDuration;

        public ViewHolder(View view) {
            super(view);
            tvChapterName = (TextView) view.findViewById(R.id.txtTopicTitle);
            ivChapter = (ImageView) view.findViewById(R.id.ivChapter);
            llItemView = (LinearLayout) view.findViewById(R.id.llItemView);
            txtDuration = (TextView) view.findViewById(R.id.txtDuration);
            ivBookmark = (ImageView) view.findViewById(R.id.ivBookmark);
            ivLock = (ImageView) view.findViewById(R.id.ivLock);
            ivFav = (ImageView) view.findViewById(R.id.ivFav);
            ivUnfav = (ImageView) view.findViewById(R.id.ivUnfav);
        }
    }
}
