/*
 * Lists live classes with an image, topic, chapter and section, and sets each row up by the item's
 * status. Status 0 shows a grey live mark and the start time, 1 shows a red mark with a "Live Now"
 * button, and 2 shows a red mark with the stream time on the button. Times arrive as text in one
 * pattern and are reformatted for display. The join button reports the row position to the
 * listener; it is hidden in status 0, so only live and streamed rows can be tapped that way.
 */
package com.calravel.smartup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.smartup.R;
import com.calravel.smartup.listener.OnRecyclerItemPositionClick;
import com.calravel.smartup.model.Live;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LiveTodayAdapter extends RecyclerView.Adapter<LiveTodayAdapter.CustomViewHolder> {

    /**
     * Pattern of incoming times, with a 24-hour clock.
     */
    SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Display pattern with a 12-hour clock and an AM/PM marker; both formats use the default
     * locale.
     */
    SimpleDateFormat format2 = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa");
    private Context context;
    private List<Live> liveList;
    private OnRecyclerItemPositionClick listener;

    private LayoutInflater inflater;

    public LiveTodayAdapter(Context context, List<Live> liveList, OnRecyclerItemPositionClick listener) {
        this.context = context;
        this.liveList = liveList;
        this.listener = listener;


        inflater = LayoutInflater.from(this.context);
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.single_live_today, parent, false);

        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final CustomViewHolder holder, final int position) {
        Live live = liveList.get(position);

        Picasso.get().load(live.getImage()).into(holder.ivVideo);

        holder.tvTopic.setText(live.getTitle());
        holder.tvChapter.setText(live.getChapter());
        holder.tvClass.setText(live.getSection());
        // The formatted time is set on the upcoming button for every status, though only status 0
        // shows that button.
        holder.btnUpcoming.setText(formatDate(live.getTime()));

        // Each branch sets the visibility of all five status views, since a reused holder may
        // still carry another status's layout. A status other than 0, 1 or 2 changes none of them.
        if (live.getStatus()==0){
            holder.ivLiveGrey.setVisibility(View.VISIBLE);
            holder.btnUpcoming.setVisibility(View.VISIBLE);
            holder.tvStartsIn.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the red mark's space in the layout, unlike GONE.
            holder.ivLiveRed.setVisibility(View.INVISIBLE);
            holder.tvStartsIn.setText("Starts on");
            holder.btnJoin.setVisibility(View.GONE);
        }
        else if (live.getStatus()==1){
            holder.ivLiveRed.setVisibility(View.VISIBLE);
            holder.btnJoin.setVisibility(View.VISIBLE);
            holder.ivLiveGrey.setVisibility(View.GONE);
            holder.btnUpcoming.setVisibility(View.GONE);
            holder.tvStartsIn.setVisibility(View.GONE);
            holder.btnJoin.setText("Live Now");
        }
        else if (live.getStatus()==2){
            holder.ivLiveRed.setVisibility(View.VISIBLE);
            holder.btnJoin.setVisibility(View.VISIBLE);
            holder.ivLiveGrey.setVisibility(View.GONE);
            holder.btnUpcoming.setVisibility(View.GONE);
            holder.tvStartsIn.setVisibility(View.VISIBLE);
            holder.tvStartsIn.setText("Streamed on");
            // In this state the join button carries the stream time in place of "Live Now".
            holder.btnJoin.setText(formatDate(live.getTime()));
        }

        // Set for every status; in status 0 the button is gone and cannot be tapped.
        holder.btnJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return liveList.size();
    }

    /**
     * Views of one row, looked up once per holder; tvClass shows the item's section.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        public TextView tvStartsIn,tvChapter,tvTopic,tvClass;
        private ImageView ivVideo,ivLiveRed,ivLiveGrey;
        private Button btnJoin,btnUpcoming;



        public CustomViewHolder(View view) {
            super(view);
            tvStartsIn = (TextView) view.findViewById(R.id.tvStartsIn);
            tvChapter = (TextView) view.findViewById(R.id.tvChapter);
            ivVideo = (ImageView) view.findViewById(R.id.ivVideo);
            ivLiveRed = (ImageView) view.findViewById(R.id.ivLiveRed);
            ivLiveGrey = (ImageView) view.findViewById(R.id.ivLiveGrey);
            btnJoin = (Button) view.findViewById(R.id.btnJoin);
            btnUpcoming = (Button) view.findViewById(R.id.btnUpcoming);
            tvTopic = (TextView) view.findViewById(R.id.tvTopic);
            tvClass = (TextView) view.findViewById(R.id.tvClass);
        }
    }

    /**
     * Returns an empty string when the text does not parse with format1, for example when it
     * follows another pattern; the exception is printed and not rethrown. On success the time part
     * is rewritten to a 12-hour clock, so 14:30:00 comes out as 02:30:00 followed by the PM
     * marker.
     */
    private String formatDate(String dateStr) {
        Date date = null;
        try {
            date = format1.parse(dateStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String formattedDate = "";

        if (date!=null){
            formattedDate = format2.format(date);
        }

        return formattedDate;
    }

    /**
     * Turns a played duration and a total into a whole percentage. A total below 1 gives -1,
     * nothing played gives 0, reaching or passing the total gives 100, and otherwise the ratio is
     * truncated, so 1 of 3 gives 33.
     */
    private int getProgress(long currentDuration, long totalDuration) {

        if (totalDuration < 1){
            return -1;
        }
        else if (currentDuration<1){
            return 0;
        }
        else if (currentDuration>=totalDuration){
            return 100;
        }
        else {
            return (int)(((double)currentDuration/(double)totalDuration)*100);
        }
    }

}
