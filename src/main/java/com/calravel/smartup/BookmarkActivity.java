/*
 * Lists the current student's bookmarked topics, read from the local database. Tapping a row opens
 * SingleVideoActivity with that video's id and route 1. Tapping the bookmark icon deletes that
 * bookmark and reloads the list. The topics list is shared with the adapter and only changed in
 * place, so the adapter keeps its reference valid.
 */
package com.calravel.smartup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.smartup.adapter.BookmarkAdapter;
import com.calravel.smartup.helper.DatabaseHelper;
import com.calravel.smartup.helper.SessionManager;
import com.calravel.smartup.listener.OnItemClickListenerTopic;
import com.calravel.smartup.model.Topic;

import java.util.ArrayList;

public class BookmarkActivity extends AppCompatActivity {

    private ArrayList<Topic> topics = new ArrayList<>();
    private BookmarkAdapter bookmarkAdapter;
    private DatabaseHelper databaseHelper;
    private SessionManager sessionManager;
    private String student_id;
    private RecyclerView rvBookmark;
    private TextView tvEmpty;
    private LinearLayoutManager linearLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);

        databaseHelper = new DatabaseHelper(getApplicationContext());
        sessionManager = new SessionManager(getApplicationContext());
        // The student id is read once here and used for every lookup and delete while the screen
        // is open.
        student_id = sessionManager.getStudentId();

        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        rvBookmark = (RecyclerView) findViewById(R.id.rvBookmark);
        linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        bookmarkAdapter = new BookmarkAdapter(getApplicationContext(),
                topics, new OnItemClickListenerTopic() {
            @Override
            public void onItemClick(int pos, ArrayList<Topic> topicArrayList) {
                Intent intent = new Intent(getApplicationContext(),
                        SingleVideoActivity.class);
                intent.putExtra("video_id", String.valueOf(topicArrayList.get(pos).getVideo_id()));
                intent.putExtra("route", 1);
                startActivity(intent);
            }

            @Override
            public void onBookmarkClick(int pos) {
                // pos indexes the same topics list the adapter draws, so the deleted bookmark is
                // the row that was tapped.
                databaseHelper.deleteBookmark(student_id, topics.get(pos));
                fetchData();
            }
        });

        rvBookmark.setLayoutManager(linearLayoutManager);
        rvBookmark.setAdapter(bookmarkAdapter);

        ImageView ivBack = (ImageView) findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        fetchData();
    }

    /**
     * Clears and refills the shared list instead of replacing it, because the adapter holds this
     * exact ArrayList.
     */
    private void fetchData() {
        topics.clear();
        topics.addAll(databaseHelper.getAllBookmarks(student_id));
        // Both branches tell the adapter, so a removed last row leaves with the empty message.
        if (topics.size() == 0) {
            tvEmpty.setVisibility(View.VISIBLE);
            bookmarkAdapter.notifyDataSetChanged();
        } else {
            tvEmpty.setVisibility(View.GONE);
            bookmarkAdapter.notifyDataSetChanged();
        }
    }
}
