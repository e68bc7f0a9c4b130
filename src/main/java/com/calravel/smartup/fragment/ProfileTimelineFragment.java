/*
 * Fetches the signed-in user's timeline from the server and lists it, or shows an empty text when
 * there are no entries. onCreate makes the SessionManager and onCreateView binds the adapter to
 * the shared timelines list, then starts getTimeline. That request's listener refills the list,
 * notifies the adapter and swaps the list and empty text. An auth failure logs the user out, and
 * other errors change nothing on screen.
 */
package com.calravel.smartup.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calravel.smartup.R;
import com.calravel.smartup.adapter.TimelineAdapter;
import com.calravel.smartup.app.AppConfig;
import com.calravel.smartup.app.AppController;
import com.calravel.smartup.helper.SessionManager;
import com.calravel.smartup.model.Timeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile tab listing the primary student's watched lessons and answered quizzes, newest first.
 */
public class ProfileTimelineFragment extends Fragment {

    private RecyclerView rvTimeline;
    private TextView tvNoTimeline;
    /**
     * The adapter keeps this list, so it is refilled in place.
     */
    private ArrayList<Timeline> timelines = new ArrayList<>();
    private TimelineAdapter timelineAdapter;
    private SessionManager sessionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, because getTimeline reads the token from it.
        sessionManager = new SessionManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_timeline, container, false);

        rvTimeline = view.findViewById(R.id.rvTimeline);
        tvNoTimeline = view.findViewById(R.id.tvNoTimeline);

        timelineAdapter = new TimelineAdapter(getActivity(), timelines);
        rvTimeline.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvTimeline.setAdapter(timelineAdapter);

        // Runs every time the view is created, so coming back to the tab fetches again.
        getTimeline();

        return view;
    }

    private void getTimeline() {
        String tag_string_req = "req_profile_timeline";
        // The header value is the token after a "Token " prefix, read once when the request is
        // built.
        String token = "Token " + sessionManager.getDrfToken();

        StringRequest strReq = new StringRequest(Request.Method.GET, AppConfig.URL_PROFILE_TIMELINE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // A response without a "timeline" array throws here and is caught
                            // below, so the list and views stay as they were.
                            JSONArray jsonArray = jObj.getJSONArray("timeline");

                            // Cleared first so a repeated fetch replaces the entries instead of
                            // adding to them.
                            timelines.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                // Each entry needs title, created and type. A missing field throws
                                // part-way through the loop, skipping the notify and the
                                // visibility change below.
                                timelines.add(new Timeline(object.getString("title"),
                                        object.getString("created"), object.getInt("type")));
                            }
                            // The adapter holds the same list object, so notifying is enough to
                            // redraw it.
                            timelineAdapter.notifyDataSetChanged();

                            // The empty text shows in place of the list.
                            if (timelines.size() == 0) {
                                tvNoTimeline.setVisibility(View.VISIBLE);
                                rvTimeline.setVisibility(View.GONE);
                            } else {
                                tvNoTimeline.setVisibility(View.GONE);
                                rvTimeline.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            // Parse errors are only logged; the user sees no message.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only an auth failure is handled; timeouts and server errors leave the screen
                // unchanged.
                if (error instanceof AuthFailureError) {
                    sessionManager.logoutUser();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", token);
                return headers;
            }
        };

        // Volley runs the request off the main thread and delivers both listeners on the main
        // thread, where the views are touched.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
}
