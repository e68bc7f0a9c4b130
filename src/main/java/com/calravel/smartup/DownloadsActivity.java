/*
 * Shows the topics the current student has downloaded, loaded once from the local database in
 * onCreate. Tapping a row opens SingleVideoActivity, passing the video id, stored file, secret
 * key, init vector and route 1. fetchData only chooses between the "no downloads" panel and the
 * list. Taps on the bookmark icon do nothing here.
 */
package com.calravel.smartup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.smartup.adapter.FavouritesAdapter;
import com.calravel.smartup.helper.DatabaseHelper;
import com.calravel.smartup.helper.SessionManager;
import com.calravel.smartup.listener.OnItemClickListenerTopic;
import com.calravel.smartup.model.Topic;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadsActivity extends AppCompatActivity {

    private RecyclerView rvDownloads;
    private FavouritesAdapter favouritesAdapter;
    private ArrayList<Topic> topicList = new ArrayList<>();
    private DatabaseHelper databaseHelper;
    private HashMap<Integer, Integer> topicIds = new HashMap<>();
    private SessionManager sessionManager;
    private LinearLayout llNoDownloads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);

        databaseHelper = new DatabaseHelper(this);
        sessionManager = new SessionManager(getApplicationContext());

        llNoDownloads = (LinearLayout) findViewById(R.id.llNoDownloads);
        // The rows are loaded only here, so returning from the player with onResume does not
        // refresh the list.
        topicList.addAll(databaseHelper.getDownloads(sessionManager.getStudentId()));

        rvDownloads = (RecyclerView) findViewById(R.id.rvDownloads);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        favouritesAdapter = new FavouritesAdapter(getApplicationContext(),
                topicList, false, new OnItemClickListenerTopic() {
            @Override
            public void onItemClick(int pos, ArrayList<Topic> topicArrayList) {
                Intent intent = new Intent(getApplicationContext(),
                        SingleVideoActivity.class);
                intent.putExtra("video_id", String.valueOf(topicArrayList.get(pos).getVideo_id()));
                // file, secret and iv are passed along with the id so the player can open the
                // downloaded copy of the video.
                intent.putExtra("file", topicArrayList.get(pos).getVideo_file());
                intent.putExtra("secret", topicArrayList.get(pos).getSecret_key());
                intent.putExtra("iv", topicArrayList.get(pos).getInit_vector());
                intent.putExtra("route", 1);
                startActivity(intent);
            }

            @Override
            public void onBookmarkClick(int pos) {

            }
        });

        rvDownloads.setLayoutManager(linearLayoutManager);
        rvDownloads.setAdapter(favouritesAdapter);
        // The list is already filled before the adapter is attached, so this call only makes sure
        // the first draw uses the loaded rows.
        favouritesAdapter.notifyDataSetChanged();

        ImageView ivBack = (ImageView) findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        fetchData();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Decides visibility from the rows loaded in onCreate. An empty list hides the RecyclerView
     * entirely and shows the panel instead.
     */
    private void fetchData() {
        if (topicList.size() == 0) {
            llNoDownloads.setVisibility(View.VISIBLE);
            rvDownloads.setVisibility(View.GONE);
        } else {
            llNoDownloads.setVisibility(View.GONE);
            rvDownloads.setVisibility(View.VISIBLE);
        }
    }
}
