/*
 * Lists students by name, highlights one row as selected, and reports taps to an
 * OnRecyclerItemClick listener. While index is -1, the highlight follows each Student's primary
 * flag. Once a row is tapped or setSelected is called, the highlight follows index alone. A tap
 * first passes the student to the listener, then records the position and redraws all rows with
 * notifyDataSetChanged, which removes the old highlight.
 */
package com.calravel.smartup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.smartup.R;
import com.calravel.smartup.listener.OnRecyclerItemClick;
import com.calravel.smartup.model.Student;

import java.util.ArrayList;

public class StudentAdapter extends RecyclerView.Adapter<StudentAdapter.CustomViewHolder> {

    private ArrayList<Student> students;
    /**
     * -1 means no explicit selection, so rows are highlighted by student.primary; any other value
     * is taken as the selected adapter position.
     */
    private int index = -1;
    private Context context;
    private LayoutInflater inflater;
    private final OnRecyclerItemClick listener;

    public StudentAdapter(Context context, ArrayList<Student> students, OnRecyclerItemClick listener) {

        this.context = context;
        this.students = students;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.single_student, parent, false);
        CustomViewHolder customViewHolder = new CustomViewHolder(view);
        return customViewHolder;
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder holder, final int position) {

        final Student student = students.get(position);

        holder.title.setText(student.name);

        // Example: with index 2, row 2 gets the selected background, the visible tick and the
        // primary text colour, while rows 0, 1 and 3 get the default look even if their student is
        // primary. Every branch sets all three views, because a recycled holder still shows the
        // previous row's state.
        if (index != -1) {
            if (index == position) {
                holder.rl.setBackground(context.getResources().getDrawable(R.drawable.bg_student_selected));
                holder.tick.setVisibility(View.VISIBLE);
                holder.title.setTextColor(context.getResources().getColor(R.color.colorTextPrimary));
            } else {
                holder.rl.setBackground(context.getResources().getDrawable(R.drawable.bg_student_default));
                holder.tick.setVisibility(View.GONE);
                holder.title.setTextColor(context.getResources().getColor(R.color.colorGrey1));
            }
        } else {
            // With no explicit selection, each row whose student has primary set is highlighted,
            // so several rows can appear selected at once.
            if (student.primary) {
                holder.rl.setBackground(context.getResources().getDrawable(R.drawable.bg_student_selected));
                holder.title.setTextColor(context.getResources().getColor(R.color.colorTextPrimary));
                holder.tick.setVisibility(View.VISIBLE);
            } else {
                holder.rl.setBackground(context.getResources().getDrawable(R.drawable.bg_student_default));
                holder.tick.setVisibility(View.GONE);
                holder.title.setTextColor(context.getResources().getColor(R.color.colorGrey1));
            }
        }


        holder.rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onItemClick(student);
                // The position captured when this row was bound becomes the selection;
                // notifyDataSetChanged then rebinds every row against the new index.
                index = position;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return students.size();
    }

    /**
     * Selects a row from outside without calling the listener; passing -1 goes back to
     * highlighting by the primary flag.
     */
    public void setSelected(int position) {

        index = position;
        notifyDataSetChanged();
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private RelativeLayout rl;
        private ImageView tick;

        public CustomViewHolder(@NonNull View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            rl = itemView.findViewById(R.id.rl);
            tick = itemView.findViewById(R.id.tick);

        }
    }
}
