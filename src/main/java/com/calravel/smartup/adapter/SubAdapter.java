/*
 * Shows subscription plans with a title, short details and a price, and passes the tapped
 * Subscription to an OnRecyclerItemClick listener. onBindViewHolder turns the price string into
 * display text and then calls setGradient to paint that text with a vertical yellow gradient. The
 * price is compared as text and never parsed as a number, so the exact string returned by getPrice
 * decides which branch runs.
 */
package com.calravel.smartup.adapter;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.smartup.R;
import com.calravel.smartup.listener.OnRecyclerItemClick;
import com.calravel.smartup.model.Subscription;

import java.util.ArrayList;

public class SubAdapter extends RecyclerView.Adapter<SubAdapter.CustomViewHolder> {

    private ArrayList<Subscription> subscriptions;
    private Context context;
    private LayoutInflater inflater;
    private OnRecyclerItemClick listener;

    public SubAdapter(Context context, ArrayList<Subscription> subscriptions, OnRecyclerItemClick listener) {

        this.context = context;
        this.subscriptions = subscriptions;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.single_sub,parent,false);
        CustomViewHolder customViewHolder = new CustomViewHolder(view);
        return customViewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {

        final Subscription subscription = subscriptions.get(position);

        holder.tvTitle.setText(subscription.getTitle());
        holder.tvDetails.setText(subscription.getSmall_details());

        // Only the exact string "0.00" shows as Free; other forms such as "0" or "0.0" take the
        // currency branch.
        if (subscription.getPrice().equals("0.00")) {
            holder.tvPrice.setText("Free");
        } else {
            // Example: "499.00" first becomes the rs string plus "499.00", and because it contains
            // ".00" the replace cuts it to the rs string plus "499"; "499.50" keeps its decimals.
            // The replace acts on the whole combined string, not only the number part.
            String price = context.getString(R.string.rs) + subscription.getPrice();
            if (subscription.getPrice().contains(".00")) {
                price = price.replace(".00", "");
            }
            holder.tvPrice.setText(price);
        }

        setGradient(holder.tvPrice);

        holder.llItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(subscription);
            }
        });
    }

    @Override
    public int getItemCount() {
        return subscriptions.size();
    }

    /**
     * The gradient runs from y=0 down to the text size in pixels, so it spans about one line of
     * text, and CLAMP holds the end colour below that. It is set on the TextView's Paint, so it
     * stays with the view, and each bind sets it again.
     */
    private void setGradient(TextView textView) {

        final LinearGradient linearGradient = new LinearGradient(0, 0, 0, textView.getPaint().getTextSize(), new int[]{
                context.getResources().getColor(R.color.yellow_gradient_start),
                context.getResources().getColor(R.color.yellow_gradient_end)
        }, new float[]{0, 1}, Shader.TileMode.CLAMP);

        textView.getPaint().setShader(linearGradient);
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {

        public TextView tvTitle, tvDetails, tvPrice;
        public LinearLayout llItemView;

        public CustomViewHolder(@NonNull View view) {
            super(view);

            tvTitle = view.findViewById(R.id.tvTitle);
            tvDetails = view.findViewById(R.id.tvDetails);
            llItemView = view.findViewById(R.id.llItemView);
            tvPrice = view.findViewById(R.id.tvPrice);
        }

    }
}
