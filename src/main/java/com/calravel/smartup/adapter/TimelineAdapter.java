/*
 * Shows timeline entries with a title, a reformatted creation time and an icon chosen by entry
 * type. onBindViewHolder reads each Timeline and passes its created string to formatDate, which
 * converts it from yyyy-MM-dd HH:mm:ss to a day-first, 12-hour form. No click listeners are set,
 * so the rows are display only.
 */
package com.calravel.smartup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.smartup.R;
import com.calravel.smartup.model.Timeline;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.CustomViewHolder> {

    private ArrayList<Timeline> timelines;
    private Context context;
    private LayoutInflater inflater;

    public TimelineAdapter(Context context, ArrayList<Timeline> timelines) {

        this.context = context;
        this.timelines = timelines;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.single_timeline, parent, false);
        CustomViewHolder customViewHolder = new CustomViewHolder(view);
        return customViewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        Timeline timeline = timelines.get(position);
        holder.tvTitle.setText(timeline.getTitle());
        holder.tvCreated.setText(formatDate(timeline.getCreated()));

        // Type 0 gets the video icon; every other type value gets the quiz icon.
        if (timeline.getType() == 0) {
            holder.ivTimeline.setImageResource(R.drawable.ic_video);
        } else {
            holder.ivTimeline.setImageResource(R.drawable.ic_quiz);
        }

    }

    @Override
    public int getItemCount() {
        return timelines.size();
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {

        public TextView tvTitle, tvCreated;
        public ImageView ivTimeline;

        public CustomViewHolder(@NonNull View view) {
            super(view);

            tvTitle = view.findViewById(R.id.tvTitle);
            tvCreated = view.findViewById(R.id.tvCreated);
            ivTimeline = view.findViewById(R.id.ivTimeline);
        }
    }


    /**
     * Parses with a 24-hour pattern and formats again with the date reordered to day-month-year
     * and a 12-hour clock with an AM/PM marker; for example, a time of 14:05:09 comes out as
     * 02:05:09 PM. Both formats use the default time zone, so the clock time is kept as written,
     * and the default locale, which decides the AM/PM text. A string that does not match the input
     * pattern prints a stack trace and gives an empty string, so the row shows a blank time
     * instead of failing.
     */
    private String formatDate(String date) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa");
        Date dateTemp = null;
        try {
            dateTemp = simpleDateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (dateTemp != null) {
            return simpleDateFormat1.format(dateTemp);
        }

        return "";
    }
}
