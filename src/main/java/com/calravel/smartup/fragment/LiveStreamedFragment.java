/*
 * Shows a list of live classes fetched from the server, asking with route "3". onCreate builds the
 * SessionManager, and onCreateView wires a RecyclerView to liveList and calls getLiveClass. Its
 * Volley response handler parses the JSON into Live objects, refills liveList in place and calls
 * fetchData to switch between the list and the empty placeholder. Each item's status comes from
 * comparing the server's reported time with the item's scheduled time, both read by parseDate with
 * one shared formatter. Tapping an item opens its YouTube id, or shows a toast when the id is too
 * short.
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

public class LiveStreamedFragment extends Fragment {


    private LinearLayout llNoLive;
    private RecyclerView rvLive;

    /**
     * Handed to the adapter once, then cleared and refilled in place by the response handler and
     * never reassigned, so the adapter keeps working with the object it was given.
     */
    ArrayList<Live> liveList = new ArrayList<>();
    private LiveTodayAdapter liveTodayAdapter;
    private SessionManager sessionManager;
    /**
     * Starts empty and takes the "server_time" string of each response that gets that far.
     */
    private String server_time="";
    /**
     * Used by parseDate for both the server time and every scheduled time, so both sides of the
     * comparison are read with the same locale and time zone.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Runs before onCreateView, so sessionManager exists by the time getLiveClass reads the token
     * and course from it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity());
    }

    /**
     * Each time the view is created, the adapter is rebuilt over the same liveList and a new
     * request is sent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_streamed, container, false);

        llNoLive = (LinearLayout) view.findViewById(R.id.llNoLive);
        rvLive = (RecyclerView) view.findViewById(R.id.rvLive);

        liveTodayAdapter = new LiveTodayAdapter(getActivity(), liveList, new OnRecyclerItemPositionClick() {
            @Override
            public void onItemClick(int position) {

                // Ids of five characters or fewer are taken as not yet available and only show a
                // toast. For example, "abc" gives the toast, while an eleven-character id opens
                // the video.
                if (liveList.get(position).getYoutubeId().length() > 5)
                {
                    // Prefer the YouTube app, fall back to the browser
                    Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + liveList.get(position).getYoutubeId()));
                    Intent webIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.youtube.com/watch?v=" + liveList.get(position).getYoutubeId()));
                    // If no app handles the vnd.youtube scheme, startActivity throws
                    // ActivityNotFoundException and the same id is opened as a watch page instead.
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

        // Sent only after the adapter and both views are set, because the response handler calls
        // fetchData, which uses all three.
        getLiveClass();

        return view;
    }


    /**
     * Picks the placeholder or the list from liveList's size. Zero shows llNoLive and hides
     * rvLive. Any other size does the reverse and notifies the adapter so the rows redraw from the
     * refilled list. On the empty path the adapter is not notified, since the list is hidden.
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
     * Posts a form request for the live classes and returns at once. The list and views change
     * only later, inside the listener, when the reply arrives.
     */
    public void getLiveClass()
    {
        // Tag handed to the queue with the request; the today and upcoming fragments pass the same
        // string.
        String tag_string_req = "req_live_class";

        String url = AppConfig.URL_LIVE_CLASSES;
        // Built once when the request is created and captured by the header override below. The
        // server receives "Token " followed by the stored value.
        String drf_token = "Token " + sessionManager.getDrfToken();
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing key here or in any item throws JSONException, which is logged.
                    // The list is cleared only after both top-level keys parse, so a bad body
                    // keeps the old list. A bad item leaves the items before it in the list, and
                    // the catch shows them through fetchData.
                    server_time = jsonObject.getString("server_time");
                    // Null when the server time cannot be parsed. Every item then falls to status
                    // 0 below.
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

                        // With server time S and scheduled time T: S after T and not ended gives
                        // status 1 and live, S after T and ended gives 2, and anything else gives
                        // 0. For example, S at 10:30:00 and T at 10:00:00 with ended false gives
                        // 1. When S equals T, after() is false and the item gets 0.
                        Date scheduledDate = parseDate(time);

                        if( serverDate != null && scheduledDate != null){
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
                            // Reached when either time failed to parse; the item is then treated
                            // like one that is not yet due.
                            live.setStatus( 0 );
                            live.setLive(false);
                        }

                        liveList.add(live);
                    }

                    // Called once, after every item is added, so the views switch only after the
                    // whole list is built.
                    fetchData();

                } catch (JSONException e) {
                    e.printStackTrace();
                    fetchData();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only AuthFailureError has an effect, logging the user out. The other error types
                // leave liveList and the visible views as they were.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                } else if (error instanceof AuthFailureError) {
                    sessionManager.logoutUser();
                } else if (error instanceof ServerError) {
                } else if (error instanceof NetworkError) {
                } else if (error instanceof ParseError) {
                }
            }
        }) {
            // Sent as the form-encoded POST body. The course id is read from the session when
            // Volley builds the body.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("course_id", sessionManager.getKeyDefaultCourse());
                // The route value is the only request parameter that differs between this fragment
                // ("3"), LiveTodayFragment ("1") and LiveUpcomingFragment ("2").
                params.put("route", "3");
                return params;
            }

            // Supplies the headers for this request, including the token string built in
            // getLiveClass.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("Authorization", drf_token);
                return params;
            }
        };
        // Queued through the app-wide controller; the reply reaches the listeners above.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Returns the parsed date, or null when the text cannot be parsed. The exception is printed
     * and not rethrown, so callers must check for null, as the status logic does.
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
