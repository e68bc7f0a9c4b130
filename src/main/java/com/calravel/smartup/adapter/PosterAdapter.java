/*
 * Shows a list of drawable images, one per row, from a list of Integer resource IDs.
 * onCreateViewHolder inflates the single_poster layout, and ViewHolder finds the image view once
 * per inflated row. onBindViewHolder then has Picasso load the ID at that position into the row's
 * image view. The list is kept by reference, so later changes to it appear only after the caller
 * notifies the adapter.
 */
package com.calravel.smartup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.smartup.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PosterAdapter extends RecyclerView.Adapter<PosterAdapter.ViewHolder> {
   
    private ArrayList<Integer> imgs;
    private Context context;
    private LayoutInflater layoutInflater;

    public PosterAdapter(ArrayList<Integer> imgs, Context context) {
        this.imgs = imgs;
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public PosterAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.single_poster, parent, false);
        PosterAdapter.ViewHolder viewHolder = new PosterAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull PosterAdapter.ViewHolder holder, int position) {

        // The Integer is unboxed to match Picasso's resource-ID overload, so a null element would
        // throw here; every bind starts a new load into the recycled view.
        Picasso.get().load(imgs.get(position)).into(holder.ivPoster);
    }

    @Override
    public int getItemCount() {
        return imgs.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        ImageView ivPoster;
        LinearLayout llPoster;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivPoster = itemView.findViewById(R.id.ivPoster);

        }
    }

}
