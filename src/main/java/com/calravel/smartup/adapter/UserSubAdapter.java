/*
 * Shows the user's subscriptions, each with a title and a status line built from the subscription
 * type and its expiry. onBindViewHolder chooses both the status text and its colour: expired
 * entries get colorPrimary and active ones get green. No click listeners are set, so the rows are
 * display only.
 */
package com.calravel.smartup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.smartup.R;
import com.calravel.smartup.model.Subscription;

import java.util.ArrayList;

public class UserSubAdapter extends RecyclerView.Adapter<UserSubAdapter.CustomViewHolder> {

    private ArrayList<Subscription> subscriptions;
    private Context context;
    private LayoutInflater inflater;

    public UserSubAdapter(Context context, ArrayList<Subscription> subscriptions) {
        this.context = context;
        this.subscriptions = subscriptions;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.single_user_sub, parent, false);
        CustomViewHolder customViewHolder = new CustomViewHolder(view);
        return customViewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {

        Subscription subscription = subscriptions.get(position);
        holder.tvTitle.setText(subscription.getTitle());

        // Type 0 is shown as a free trial and type 1 as premium. Any other type sets no status
        // text or colour, so a recycled holder keeps what the previous row wrote to tvDetails.
        if (subscription.getType() == 0) {

            if (subscription.isExpired()) {

                holder.tvDetails.setText("Free Trial - Expired");
                holder.tvDetails.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {

                // Example: a trial_days value of 5 gives "Free Trial - 5 Days Left"; the number
                // goes in as is, so 1 gives "1 Days Left".
                String text = "Free Trial - " + subscription.getTrial_days() + " Days Left";
                holder.tvDetails.setText(text);
                holder.tvDetails.setTextColor(context.getResources().getColor(R.color.green));
            }
        } else if (subscription.getType() == 1) {

            if (subscription.isExpired()) {

                holder.tvDetails.setText("Premium - Expired");
                holder.tvDetails.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {

                holder.tvDetails.setText("Premium - Active");
                holder.tvDetails.setTextColor(context.getResources().getColor(R.color.green));
            }
        }
    }

    @Override
    public int getItemCount() {
        return subscriptions.size();
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {

        public TextView tvTitle, tvDetails, tvActive, tvExpired;
        public LinearLayout llItemView;
        public RelativeLayout rlItemView;

        public CustomViewHolder(@NonNull View view) {
            super(view);
            // Only tvTitle and tvDetails are looked up, because onBindViewHolder writes to no
            // other view.
            tvTitle = view.findViewById(R.id.tvTitle);
            tvDetails = view.findViewById(R.id.tvDetails);
        }
    }
}
