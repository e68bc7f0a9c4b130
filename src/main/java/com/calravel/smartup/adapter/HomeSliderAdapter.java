/*
 * Feeds poster images to an auto image slider and reports which poster was tapped. The item list
 * starts empty and can be replaced with renewItems or changed one item at a time. Each change
 * calls notifyDataSetChanged so the slider redraws its pages. Each page loads its image with
 * Picasso and passes its position to the listener on tap.
 */
package com.calravel.smartup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calravel.smartup.R;
import com.calravel.smartup.listener.OnRecyclerItemPositionClick;
import com.calravel.smartup.model.SliderItem;
import com.smarteist.autoimageslider.SliderViewAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class HomeSliderAdapter extends SliderViewAdapter<HomeSliderAdapter.SliderAdapterVH> {

    private Context context;
    /**
     * Starts as an empty list, so getCount returns 0 before any items arrive.
     */
    private List<SliderItem> mSliderItems = new ArrayList<>();
    private OnRecyclerItemPositionClick listener;




    public HomeSliderAdapter(Context context, OnRecyclerItemPositionClick listener) {
        this.context = context;
        this.listener = listener;


    }

    public void renewItems(List<SliderItem> sliderItems) {
        // Keeps the given list itself, so later addItem and deleteItem calls change the caller's
        // list too.
        this.mSliderItems = sliderItems;
        notifyDataSetChanged();
    }

    public void deleteItem(int position) {
        // The position must lie within the current list, or remove throws
        // IndexOutOfBoundsException.
        this.mSliderItems.remove(position);
        notifyDataSetChanged();
    }

    public void addItem(SliderItem sliderItem) {
        this.mSliderItems.add(sliderItem);
        notifyDataSetChanged();
    }

    @Override
    public SliderAdapterVH onCreateViewHolder(ViewGroup parent) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_poster, null);
        return new SliderAdapterVH(inflate);
    }

    @Override
    public void onBindViewHolder(SliderAdapterVH viewHolder, final int position) {

        SliderItem sliderItem = mSliderItems.get(position);

        Picasso.get().load(sliderItem.getImg()).into(viewHolder.ivPoster);

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position given at bind time.
                listener.onItemClick(position);
            }
        });
    }

    @Override
    public int getCount() {
        //slider view count could be dynamic size
        return mSliderItems.size();
    }

    class SliderAdapterVH extends SliderViewAdapter.ViewHolder {

        /**
         * Keeps its own reference to the page view, which the bind step uses to attach the click
         * listener.
         */
        View itemView;
        ImageView ivPoster;


        public SliderAdapterVH(View itemView) {
            super(itemView);
            ivPoster = (ImageView) itemView.findViewById(R.id.ivPoster);
            this.itemView = itemView;
        }
    }
}
