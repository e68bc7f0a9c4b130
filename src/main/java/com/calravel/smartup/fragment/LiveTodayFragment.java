/*
 * Fetches live classes with route "1" and lists them, showing a placeholder when there are none.
 * The session is made in onCreate, then onCreateView builds the adapter over liveList and starts
 * getLiveClass. The asynchronous reply is parsed into Live items whose status depends on the
 * server time, the scheduled time and the ended flag. fetchData then shows either the list or the
 * placeholder. A tap opens the item's YouTube video, or shows a toast for a short id.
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

public class LiveTodayFragment extends Fragment {

    private LinearLayout llNoLive;
    private RecyclerView rvLive;

    /**
     * The same object is given to the adapter and later refilled in place by the reply handler; it
     * is never replaced.
     */
    ArrayList<Live> liveList = new ArrayList<>();
    private LiveTodayAdapter liveTodayAdapter;
    private SessionManager sessionManager;
    /**
     * Replaced by the "server_time" text of each reply that reaches that key.
     */
    private String server_time="";
    /**
     * Shared by every parseDate call, so the server and scheduled times are compared under the
     * same locale and zone.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * Creates sessionManager here, ahead of onCreateView, because getLiveClass reads from it
     * there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity());
    }

    /**
     * Every view creation builds a new adapter over the existing liveList and sends a new request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_today, container, false);

        llNoLive = (LinearLayout) view.findViewById(R.id.llNoLive);
        rvLive = (RecyclerView) view.findViewById(R.id.rvLive);

        liveTodayAdapter = new LiveTodayAdapter(getActivity(), liveList, new OnRecyclerItemPositionClick() {
            @Override
            public void onItemClick(int position) {

                // The item is opened only when its id is longer than five characters. A
                // five-character id, for example, gets the "not yet started" toast.
                if (liveList.get(position).getYoutubeId().length() > 5)
                {
                    // Prefer the YouTube app, fall back to the browser
                    Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + liveList.get(position).getYoutubeId()));
                    Intent webIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.youtube.com/watch?v=" + liveList.get(position).getYoutubeId()));
                    // The app launch throws ActivityNotFoundException when nothing handles
                    // vnd.youtube, and the web watch URL is tried in its place.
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

        // Called last, once the views and adapter exist, because the reply ends in fetchData,
        // which touches them.
        getLiveClass();

        return view;
    }

    /**
     * An empty liveList shows llNoLive and hides rvLive. A non-empty one hides the placeholder,
     * shows the list and tells the adapter its data changed. Nothing is notified on the empty
     * branch, because the list is not visible.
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
     * Queues a POST and returns. Parsing, list changes and view updates happen in the listener
     * when the reply comes back.
     */
    public void getLiveClass()
    {
        // Same tag string as in the streamed and upcoming fragments.
        String tag_string_req = "req_live_class";

        String url = AppConfig.URL_LIVE_CLASSES;
        // Computed once per request and read by getHeaders. It has the form "Token " plus the
        // stored token.
        String drf_token = "Token " + sessionManager.getDrfToken();
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Any missing key throws JSONException, which is logged. Failing before the
                    // loop keeps the old list. Failing inside it keeps the items already added,
                    // and the catch shows them through fetchData.
                    server_time = jsonObject.getString("server_time");

                    // If this cannot be parsed it is null, and every item below ends up with
                    // status 0.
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

                        // A scheduled time that fails to parse gives null here and sends the item
                        // to the status 0 branch.
                        Date scheduledDate = parseDate(time);

                        if( serverDate != null && scheduledDate != null){
                            // Strictly after: when the two times are equal the item counts as not
                            // started. For example, server 09:00:01 against scheduled 09:00:00
                            // with ended false gives status 1 and live. The same pair with ended
                            // true gives 2.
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
                            // Covers a failed parse of either time, treating the item as not yet
                            // due.
                            live.setStatus( 0 );
                            live.setLive(false);
                        }

                        liveList.add(live);
                    }

                    // Runs after the loop finishes, so the views update once for the full list.
                    fetchData();

                } catch (JSONException e) {
                    e.printStackTrace();
                    fetchData();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An AuthFailureError logs the user out. Every other error branch is empty, so the
                // current list and views stay unchanged.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                } else if (error instanceof AuthFailureError) {
                    sessionManager.logoutUser();
                } else if (error instanceof ServerError) {
                } else if (error instanceof NetworkError) {
                } else if (error instanceof ParseError) {
                }
            }
        }) {
            // Form fields for the POST body. The course comes from the session at the time Volley
            // asks for the body.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("course_id", sessionManager.getKeyDefaultCourse());
                // "1" here, against "3" in LiveStreamedFragment and "2" in LiveUpcomingFragment;
                // it is the only parameter that differs between them.
                params.put("route", "1");
                return params;
            }

            // Declares the form content type and passes the token string captured from
            // getLiveClass as Authorization.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("Authorization", drf_token);
                return params;
            }
        };
        // The controller's queue sends the request; the listeners above handle the outcome.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Gives the parsed Date, or null on any exception, which is printed and dropped. Callers
     * depend on that null to pick status 0.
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
