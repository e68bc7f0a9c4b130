/*
 * Requests live classes with route "2" and shows them in a RecyclerView, or a placeholder when
 * none come back. onCreate sets up the session, and onCreateView binds the adapter to liveList and
 * sends getLiveClass. The reply is parsed into Live items, each marked by comparing the server
 * time with its scheduled time and its ended flag. Then fetchData chooses which view to show.
 * Tapping a row plays the item's YouTube id, or shows a toast if the id is five characters or
 * fewer.
 */
package com.calravel.smartup.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calravel.smartup.R;
import com.calravel.smartup.adapter.LiveTodayAdapter;
import com.calravel.smartup.app.AppConfig;
import com.calravel.smartup.app.AppController;
import com.calravel.smartup.helper.SessionManager;
import com.calravel.smartup.listener.OnRecyclerItemPositionClick;
import com.calravel.smartup.model.Live;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveUpcomingFragment extends Fragment {

    private LinearLayout llNoLive;
    private RecyclerView rvLive;

    /**
     * Shared by reference with the adapter and refilled in place; the field is never pointed at a
     * new list.
     */
    ArrayList<Live> liveList = new ArrayList<>();
    private LiveTodayAdapter liveTodayAdapter;
    private SessionManager sessionManager;
    /**
     * Receives the "server_time" text from each reply that parses that far.
     */
    private String server_time="";
    /**
     * One formatter for both times, so the server and scheduled values are read the same way
     * before they are compared.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Runs before onCreateView, which is why sessionManager can be used by getLiveClass there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the same layout as LiveStreamedFragment, so the same llNoLive and rvLive ids
        // are found below.
        View view = inflater.inflate(R.layout.fragment_live_streamed, container, false);

        llNoLive = (LinearLayout) view.findViewById(R.id.llNoLive);
        rvLive = (RecyclerView) view.findViewById(R.id.rvLive);

        liveTodayAdapter = new LiveTodayAdapter(getActivity(), liveList, new OnRecyclerItemPositionClick() {
            @Override
            public void onItemClick(int position) {

                // Only ids longer than five characters are opened. For example, a four-character
                // id shows the toast instead.
                if (liveList.get(position).getYoutubeId().length() > 5)
                {
                    // Prefer the YouTube app, fall back to the browser
                    Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + liveList.get(position).getYoutubeId()));
                    Intent webIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.youtube.com/watch?v=" + liveList.get(position).getYoutubeId()));
                    // When no installed app takes the vnd.youtube URI, the
                    // ActivityNotFoundException leads to the browser watch URL.
                    try {
                        getActivity().startActivity(appIntent);
                    } catch (ActivityNotFoundException ex) {
                        getActivity().startActivity(webIntent);
                    }
                }
                else
                {
                    Toast.makeText(getActivity(), "Live is not yet started, Please wait for a while", Toast.LENGTH_SHORT).show();
                }
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvLive.setLayoutManager(linearLayoutManager);
        rvLive.setAdapter(liveTodayAdapter);

        // Started after the adapter and views are assigned, since the reply calls fetchData, which
        // uses them.
        getLiveClass();

        return view;
    }

    /**
     * Zero items makes the placeholder visible and the list gone. Otherwise the list is shown and
     * the adapter is notified so it redraws from liveList. The empty branch skips the notify call,
     * as the list is hidden.
     */
    private void fetchData()
    {
        if (liveList.size() == 0)
        {
            llNoLive.setVisibility(View.VISIBLE);
            rvLive.setVisibility(View.GONE);
        }
        else
        {
            llNoLive.setVisibility(View.GONE);
            rvLive.setVisibility(View.VISIBLE);
            liveTodayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends the POST and returns immediately. liveList and the views are touched only in the
     * listener callbacks.
     */
    public void getLiveClass()
    {
        // The streamed and today fragments pass this same tag.
        String tag_string_req = "req_live_class";

        String url = AppConfig.URL_LIVE_CLASSES;
        // Evaluated once when the request is built, then captured by getHeaders, in the form
        // "Token " plus the saved token.
        String drf_token = "Token " + sessionManager.getDrfToken();
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing key throws JSONException, which is logged. An error before the
                    // loop keeps the old list. An error mid-loop keeps the earlier items, and the
                    // catch shows them through fetchData.
                    server_time = jsonObject.getString("server_time");
                    // A server time that cannot be parsed leaves this null, so no item below can
                    // get status 1 or 2.
                    Date serverDate = parseDate(server_time);


                    JSONArray jsonArray = jsonObject.getJSONArray("lives");

                    liveList.clear();
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        Live live = new Live();
                        JSONObject object = jsonArray.getJSONObject(i);

                        String title, image, chapter, section, time, details, youtubeId;
                        boolean ended;

                        title = object.getString("title");
                        image = object.getString("thumb_image");
                        chapter = object.getString("chapter");
                        section = object.getString("subject");
                        time = object.getString("scheduled");
                        youtubeId = object.getString("youtube_id");
                        ended = object.getBoolean("ended");
                        details = object.getString("details");

                        live.setTitle(title);
                        live.setImage(image);
                        live.setChapter(chapter);
                        live.setSection(section);
                        live.setTime(time);
                        live.setYoutubeId(youtubeId);
                        live.setDetails(details);

                        // Null when the scheduled text fails to parse, which sends the item to the
                        // status 0 branch.
                        Date scheduledDate = parseDate(time);

                        if( serverDate != null && scheduledDate != null){
                            // after() is strict, so equal times count as not started. For example,
                            // server 14:05:00 against scheduled 14:00:00 gives status 1 if not
                            // ended, or 2 if ended.
                            if( serverDate.after(scheduledDate) ){
                                if( ended==false ){
                                    live.setStatus( 1 );
                                    live.setLive(true);
                                }
                                else {
                                    live.setStatus( 2 );
                                    live.setLive(false);
                                }
                            }
                            else{
                                live.setStatus( 0 );
                                live.setLive(false);
                            }
                        }
                        else {
                            // Either time missing after parsing gives the not-yet-due status 0.
                            live.setStatus( 0 );
                            live.setLive(false);
                        }

                        liveList.add(live);
                    }

                    // Reached once the loop completes, so the views update for the whole list at
                    // once.
                    fetchData();

                } catch (JSONException e) {
                    e.printStackTrace();
                    fetchData();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only an AuthFailureError does anything, logging the user out. The other branches
                // are empty and leave the list and views as they were.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                } else if (error instanceof AuthFailureError) {
                    sessionManager.logoutUser();
                } else if (error instanceof ServerError) {
                } else if (error instanceof NetworkError) {
                } else if (error instanceof ParseError) {
                }
            }
        }) {
            // Form body for the POST, with the course id read from the session when Volley builds
            // it.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("course_id", sessionManager.getKeyDefaultCourse());
                // "2" here, "1" in LiveTodayFragment and "3" in LiveStreamedFragment; no other
                // parameter differs.
                params.put("route", "2");
                return params;
            }

            // Supplies the form content type and the captured token as the Authorization header.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("Authorization", drf_token);
                return params;
            }
        };
        // Handed to the shared queue; the outcome is handled by the listeners above.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Returns the Date, or null on any parse exception, which is printed and dropped. The status
     * logic treats null as not yet due.
     */
    private Date parseDate(String dateText) {

        Date date = null;
        try {
            date = dateFormat.parse(dateText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return date;
    }
}
