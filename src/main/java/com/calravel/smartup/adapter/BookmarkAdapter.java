/*
 * Shows a list of bookmarked topics as rows, each with a title, a thumbnail, a duration in minutes
 * and a coloured tag. The adapter keeps the caller's topic list and reads it on every bind, so
 * changes to that list show once the adapter is notified. A tap on a row hands the row position
 * and the whole list to the supplied listener, which decides what to open.
 */
package com.calravel.smartup.adapter;

import android.content.Context;
import android.graphics.Color;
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
import com.calravel.smartup.listener.OnItemClickListenerTopic;
import com.calravel.smartup.model.Topic;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.CustomViewHolder> {
    private Context context;
    private ArrayList<Topic> topics;
    private final OnItemClickListenerTopic listener;
    private LayoutInflater inflater;

    public BookmarkAdapter(Context context, ArrayList<Topic> topics, OnItemClickListenerTopic listener) {
        this.context = context;
        this.topics = topics;
        this.listener = listener;

        // One inflater is made from the given context and reused for every row.
        inflater = LayoutInflater.from(this.context);
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Passing the parent with attachToRoot false gives the row the parent's layout parameters
        // and leaves attaching it to RecyclerView.
        View view = inflater.inflate(R.layout.single_bookmark, parent, false);

        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull BookmarkAdapter.CustomViewHolder holder, final int position) {
        Topic bookmark = topics.get(position);

        holder.tvChapterName.setText(bookmark.getTitle());

        // A value that does not contain "https" is taken as a path on the file server and gets
        // AppConfig.URL_FILE_ROOT put in front of it; a value that does contain it is loaded as it
        // is.
        String url = bookmark.getImg();

        if (!url.contains("https")) {
            url = AppConfig.URL_FILE_ROOT + bookmark.getImg();
        }



        // Picasso fetches the image in the background and sets it on the holder's image view when
        // it arrives.
        Picasso.get()
                .load(url)
                .into(holder.ivChapter);


        // The duration is shown as given with " minutes" appended, so 12 becomes "12 minutes".
        holder.txtDuration.setText(bookmark.getDuration()+" minutes");

        holder.tvTag.setText(bookmark.getTag());

        // Only a six-character value is used: "#" is prepended and the result becomes the tag
        // background, e.g. "FF8800" becomes "#FF8800". Any other value leaves the tag without a
        // background, as a new row has.
        if(bookmark.getTag_color()!=null && bookmark.getTag_color().length()==6){
            String tagColorString = "#"+bookmark.getTag_color();
            holder.tvTag.setBackgroundColor(Color.parseColor(tagColorString));
        } else {
            holder.tvTag.setBackground(null);
        }

        // The listener gets the position bound here and the full list, so it can look up the topic
        // itself.
        holder.llItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(position, topics);
            }
        });

    }

    @Override
    public int getItemCount() {
        // The row count follows the size of the shared list.
        return topics.size();
    }

    /**
     * Holds the views of one row, looked up once when the row is created.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        public TextView tvChapterName;
        public ImageView ivChapter;
        public RelativeLayout llItemView;
        public TextView txtDuration;
        public TextView tvTag;



        public CustomViewHolder(View view) {
            super(view);
            tvChapterName = (TextView) view.findViewById(R.id.txtTopicTitle);
            ivChapter = (ImageView) view.findViewById(R.id.ivChapter);
            llItemView = (RelativeLayout) view.findViewById(R.id.llItemView);
            txtDuration = (TextView) view.findViewById(R.id.txtDuration);
            tvTag = (TextView) view.findViewById(R.id.tvTag);
        }
    }
}
