/*
 * Shows one subject as a horizontal strip of featured videos above a vertical list of chapters,
 * each holding its video topics. onCreate reads the subject from the launching intent, wires both
 * adapters to the shared lists and click handlers, then calls getChapters. getChapters posts the
 * subject id, refills both lists from the JSON reply and derives premium_content_show from the
 * subscription fields. The click handlers read that flag to decide whether a tap opens
 * VideoActivity or sends the user to SubActivity. When the session's reload flag is set, onResume
 * calls checkCourseSubStatus, which re-reads only the subscription fields and re-applies the same
 * gate.
 */
package com.calravel.smartup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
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
import com.calravel.smartup.adapter.ChapterAdapter;
import com.calravel.smartup.adapter.TopicAdapter;
import com.calravel.smartup.app.AppConfig;
import com.calravel.smartup.app.AppController;
import com.calravel.smartup.fragment.QuizFragment;
import com.calravel.smartup.helper.SessionManager;
import com.calravel.smartup.listener.OnItemClickListenerChapter;
import com.calravel.smartup.listener.OnItemClickListenerTopic;
import com.calravel.smartup.model.Chapter;
import com.calravel.smartup.model.Topic;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectActivity extends AppCompatActivity
{
    /**
     * The chapter list given to ChapterAdapter; getChapters clears and refills this same object in
     * place and never reassigns it, so notifyDataSetChanged redraws the list the adapter was
     * given.
     */
    ArrayList<Chapter> chapters = new ArrayList<>();

    private RelativeLayout rlContents, rlPremium, rlWholeContents;
    private View bgHeader;
    private ImageView ivBack, ivClose, ivHeader;
    private TextView tvSubTitle, tvTitle;
    private Button btnSubscribe;
    /**
     * subject_id is sent as the only POST parameter of getChapters; subject_header is a path that
     * is appended to AppConfig.URL_ROOT for the header image.
     */
    private String subject_id = "",subject_title = "", subject_header = "";
    /**
     * Set to 1 when a quiz fragment is opened and never reset in this class; onBackPressed reads
     * it.
     */
    private int flag_quiz = 0;

    private RecyclerView rvSubject, rvFeatured;
    private ChapterAdapter chapterAdapter;
    private TopicAdapter topicAdapter;
    private SessionManager sessionManager;

    /**
     * Filled from the getChapters reply. primary_color starts as the intent extra and is then
     * overwritten by the server value, so later video launches and topic tags use the server
     * color.
     */
    private String short_title = "", primary_color = "", secondary_color = "";
    /**
     * These defaults gate premium content until a reply arrives: with subscription false,
     * premium_content_show stays false, so a premium topic tapped early leads to SubActivity.
     */
    private boolean subscription = false, expired = true, premium_content_show = false;
    private int subscription_type = 0;
    private String defaultCourse = "";

    private ShimmerFrameLayout shimmerFrameLayout;
    /**
     * Backing list for the featured strip, shared with TopicAdapter and refilled in place in the
     * same way as chapters.
     */
    private ArrayList<Topic> topicArrayList = new ArrayList<>();

    /**
     * Title of the featured section last seen in a reply; it is sent as chapter_title for videos
     * opened from the featured strip.
     */
    private String stTitle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject);

        sessionManager = new SessionManager(getApplicationContext());
        // Clearing the flag here means the first onResume, which follows onCreate, does not run
        // checkCourseSubStatus while getChapters already fetches the same subscription fields.
        sessionManager.setReload(false);
        // Read once at creation; onResume later checks this stored value, not a fresh session
        // read.
        defaultCourse = sessionManager.getKeyDefaultCourse();

        // These extras may be absent; only the title and header are null-checked before use below.
        subject_id = getIntent().getStringExtra("subject_id");
        subject_title = getIntent().getStringExtra("subject_title");
        subject_header = getIntent().getStringExtra("subject_header");
        primary_color = getIntent().getStringExtra("primary_color");

        rlContents = (RelativeLayout) findViewById(R.id.rlContents);
        rvFeatured = (RecyclerView) findViewById(R.id.rvFeatured);

        rlWholeContents = (RelativeLayout) findViewById(R.id.rlWholeContents);
        rlPremium = (RelativeLayout) findViewById(R.id.rlPremium);
        ivClose = (ImageView) findViewById(R.id.ivClose);
        btnSubscribe = (Button) findViewById(R.id.btnSubscribe);

        shimmerFrameLayout = (ShimmerFrameLayout) findViewById(R.id.shimmer_view_container);
        // The shimmer runs from creation until the first response or failure.
        shimmerLoading(0);

        bgHeader = findViewById(R.id.bgHeader);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvSubTitle = (TextView) findViewById(R.id.tvSubTitle);
        ivHeader = (ImageView) findViewById(R.id.ivHeader);
        ivBack = (ImageView) findViewById(R.id.ivBack);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubjectActivity.this.onBackPressed();
            }
        });

        // Closing the premium overlay and subscribing both swap rlPremium back for
        // rlWholeContents; subscribing also opens SubActivity.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlPremium.setVisibility(View.GONE);
                rlWholeContents.setVisibility(View.VISIBLE);
            }
        });

        btnSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlPremium.setVisibility(View.GONE);
                rlWholeContents.setVisibility(View.VISIBLE);
                Intent intent = new Intent(getApplicationContext(), SubActivity.class);
                startActivity(intent);
            }
        });

        // When no title extra is given, the layout's default text stays.
        if (subject_title != null)
            tvTitle.setText(subject_title);

        if (subject_header != null) {
            // For example, a header of "media/x.png" is loaded from URL_ROOT followed by
            // "media/x.png" into ivHeader.
            Picasso.get().load(AppConfig.URL_ROOT+subject_header).into(ivHeader);
        }

        // The click handlers read premium_content_show at click time, so gating follows the latest
        // response. The row icons follow it through updateSubscription.
        topicAdapter = new TopicAdapter(getApplicationContext(), topicArrayList, premium_content_show, new OnItemClickListenerTopic() {
            @Override
            public void onItemClick(int position, ArrayList<Topic> clickedTopics) {
                // A premium topic needs premium_content_show; a free topic skips straight to the
                // availability check. In both cases an unavailable video only shows a toast.
                if (clickedTopics.get(position).isSubscription_required()) {
                    if (premium_content_show) {
                        if (!clickedTopics.get(position).isVideo_available()) {
                            Toast.makeText(SubjectActivity.this, "This video is not available now, Please try later", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
                            Bundle bundle = new Bundle();
                            // The tapped list is copied into a new ArrayList before
                            // putSerializable, so VideoActivity gets the whole strip plus the
                            // index of the tapped item.
                            ArrayList<Topic> topics = new ArrayList<>();
                            topics.addAll(clickedTopics);

                            bundle.putSerializable("topics", topics);
                            intent.putExtra("bundle", bundle);
                            intent.putExtra("position", position);
                            intent.putExtra("chapter_title", stTitle);
                            intent.putExtra("primary_color", primary_color);
                            intent.putExtra("secondary_color", secondary_color);
                            // The raw subscription fields go along with the video so VideoActivity
                            // gets the same state that produced premium_content_show.
                            intent.putExtra("subscription", subscription);
                            intent.putExtra("subscription_type", subscription_type);
                            intent.putExtra("expired", expired);
                            startActivity(intent);
                        }
                    } else {
                        // Without premium access the tap shows a toast and then opens SubActivity.
                        Toast.makeText(SubjectActivity.this, "Subscribe to access premium content", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(getApplicationContext(), SubActivity.class);
                        startActivity(intent);
                    }
                } else {
                    if (!clickedTopics.get(position).isVideo_available()) {
                        Toast.makeText(SubjectActivity.this, "This video is not available now, Please try later", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
                        Bundle bundle = new Bundle();
                        ArrayList<Topic> topics = new ArrayList<>();
                        topics.addAll(clickedTopics);
                        bundle.putSerializable("topics", topics);
                        intent.putExtra("bundle", bundle);
                        intent.putExtra("position", position);
                        intent.putExtra("chapter_title", stTitle);
                        intent.putExtra("primary_color", primary_color);
                        intent.putExtra("secondary_color", secondary_color);
                        intent.putExtra("subscription", subscription);
                        intent.putExtra("subscription_type", subscription_type);
                        intent.putExtra("expired", expired);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onBookmarkClick(int position) {

            }
        });

        // Horizontal and not reversed, so featured items run from left to right in reply order.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvFeatured.setLayoutManager(linearLayoutManager);
        rvFeatured.setAdapter(topicAdapter);

        rvSubject = (RecyclerView) findViewById(R.id.rvSubject);
        // The colors and premium flag are passed as they stand at creation, before any reply; the
        // flag is pushed again through updateSubscription after each reply.
        chapterAdapter = new ChapterAdapter(chapters, SubjectActivity.this, secondary_color, primary_color, premium_content_show, new OnItemClickListenerChapter() {
            @Override
            public void onItemClick(int chapter_position, int topic_position, ArrayList<Topic> clickedTopics) {
                // Same gate as the featured strip. Here the chapter_title extra comes from the
                // tapped chapter rather than stTitle.
                if (clickedTopics.get(topic_position).isSubscription_required()) {
                    if (premium_content_show) {
                        if (!clickedTopics.get(topic_position).isVideo_available()) {
                            Toast.makeText(SubjectActivity.this, "This video is not available now, Please try later", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
                            Bundle bundle = new Bundle();
                            ArrayList<Topic> topics = new ArrayList<>();
                            topics.addAll(clickedTopics);
                            bundle.putSerializable("topics", topics);
                            intent.putExtra("bundle", bundle);
                            intent.putExtra("position", topic_position);
                            // chapter_position indexes the chapters list, so it must match the
                            // adapter's rows, which holds while the adapter is built on this list.
                            intent.putExtra("chapter_title", chapters.get(chapter_position).title);
                            intent.putExtra("primary_color", primary_color);
                            intent.putExtra("secondary_color", secondary_color);
                            intent.putExtra("subscription", subscription);
                            intent.putExtra("subscription_type", subscription_type);
                            intent.putExtra("expired", expired);
                            startActivity(intent);
                        }

                    } else {
                        Toast.makeText(SubjectActivity.this, "Subscribe to access premium content", Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(getApplicationContext(), SubActivity.class);
                        startActivity(intent);
                    }
                } else {
                    if (!clickedTopics.get(topic_position).isVideo_available()) {
                        Toast.makeText(SubjectActivity.this, "This video is not available now, Please try later", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
                        Bundle bundle = new Bundle();
                        ArrayList<Topic> topics = new ArrayList<>();
                        topics.addAll(clickedTopics);
                        bundle.putSerializable("topics", topics);
                        intent.putExtra("bundle", bundle);
                        intent.putExtra("position", topic_position);
                        intent.putExtra("chapter_title", chapters.get(chapter_position).title);
                        intent.putExtra("primary_color", primary_color);
                        intent.putExtra("secondary_color", secondary_color);
                        intent.putExtra("subscription", subscription);
                        intent.putExtra("subscription_type", subscription_type);
                        intent.putExtra("expired", expired);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onPracticeClick(int position) {
                // Adds a QuizFragment on top of the screen in fragmentLayout instead of starting a
                // new activity, so the chapter list stays underneath.
                FragmentTransaction transaction =  getSupportFragmentManager().beginTransaction();
                Fragment fragment = new QuizFragment();
                transaction.add(R.id.fragmentLayout, fragment);
                // The back-stack entry lets Back remove the quiz and return to the chapter list
                // before the activity itself closes.
                transaction.addToBackStack(fragment.getClass().getSimpleName());
                Bundle bundle = new Bundle();
                // Arguments are set before commit so the fragment can read chapter_id and
                // primary_color when it is created.
                bundle.putInt("chapter_id", chapters.get(position).id);
                bundle.putString("primary_color", primary_color);
                fragment.setArguments(bundle);
                transaction.commit();
                flag_quiz = 1;
            }
        });

        LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(this);
        rvSubject.setLayoutManager(linearLayoutManager1);
        rvSubject.setAdapter(chapterAdapter);

        getChapters();
    }

    /**
     * Shows the shimmer, posts subject_id as a form body and, on success, rebuilds both lists and
     * the premium gate from the reply. Any missing key makes the JSON getters throw, and the catch
     * only prints the trace.
     */
    public void getChapters() {
        shimmerLoading(0);
        String tag_string_req = "req_chapters";

        String URL_REQUEST = AppConfig.URL_SUBJECT;

        // The token is captured once, when the request is built; getHeaders adds it only if the
        // session is still logged in when the headers are read.
        final String token_val = "Token " + sessionManager.getDrfToken();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                URL_REQUEST, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Only the success path shows rlContents. The error listener stops the shimmer and
                // tells the user, leaving rlContents as it is.
                shimmerLoading(1);
                rlContents.setVisibility(View.VISIBLE);

                try {
                    // Keys read here: subscription, subscription_type, expired, attended,
                    // primary_color, secondary_color, short_title, no_chapters, no_videos and
                    // content.
                    JSONObject jObj = new JSONObject(response);
                    subscription = jObj.getBoolean("subscription");
                    subscription_type = jObj.getInt("subscription_type");
                    expired = jObj.getBoolean("expired");
                    // Value is not used, but the field must be present
                    jObj.getInt("attended");

                    primary_color = jObj.getString("primary_color");
                    secondary_color = jObj.getString("secondary_color");
                    short_title = jObj.getString("short_title");

                    // For example, no_chapters 12 and no_videos 40 give "12 Topics | 40 Videos".
                    String sub_title = jObj.getString("no_chapters") + " " + "Topics" + " | " + jObj.getString("no_videos") + " " + "Videos";
                    tvSubTitle.setText(sub_title);

                    // Clearing happens only after the header fields parse. A JSONException before
                    // this point leaves the old chapters and featured topics in place. One after it
                    // can leave the lists partly refilled without a notify.
                    chapters.clear();
                    topicArrayList.clear();

                    JSONArray jsonArray = jObj.getJSONArray("content");
                    // Each element of content becomes either featured topics or one chapter,
                    // depending on its title; the order of the reply is kept in both lists.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Chapter chapter = new Chapter();
                        Chapter chapterF = new Chapter();

                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        int id = jsonObject.getInt("id");
                        String title = jsonObject.getString("title");
                        // The no_videos value is stored as a string on the chapter.
                        String no_videos = jsonObject.getString("no_videos");

                        // Featured sections feed the horizontal list instead of the chapter list
                        if (title.equalsIgnoreCase("Featured classes") || title.equalsIgnoreCase("Featured videos")) {
                            // If several featured sections arrive, their topics are all added to
                            // one strip and stTitle keeps the title of the last one.
                            stTitle = title;
                            chapterF.id = id;
                            chapterF.title = title;
                            chapterF.no_videos = no_videos;
                            chapterF.is_quiz = jsonObject.getBoolean("is_quiz");
                            chapterF.active = true;

                            JSONArray jsonArray1 = jsonObject.getJSONArray("videos");
                            for (int j = 0; j < jsonArray1.length(); j++) {
                                JSONObject jsonObject1 = jsonArray1.getJSONObject(j);
                                Topic topic = new Topic();

                                topic.setType(1);
                                topic.setId(jsonObject1.getInt("id"));
                                topic.setTitle(jsonObject1.getString("title"));
                                topic.setImg(jsonObject1.getString("thumb"));
                                // The video id is the same id field read as a string; org.json
                                // turns the number into its text form.
                                topic.setVideo_id(jsonObject1.getString("id"));
                                topic.setDuration(jsonObject1.getString("duration"));
                                topic.setLogin_required(jsonObject1.getBoolean("login_required"));
                                topic.setSubscription_required(jsonObject1.getBoolean("subscription_required"));

                                topic.setDownload_available(jsonObject1.getBoolean("is_download"));
                                topic.setVideo_available(jsonObject1.getBoolean("is_video"));
                                topic.setDownload_string(jsonObject1.getString("download_string"));
                                // short_title and primary_color have already been replaced by this
                                // reply, so every topic is tagged with the subject's current
                                // values.
                                topic.setTag(short_title);
                                topic.setTag_color(primary_color);
                                topicArrayList.add(topic);
                            }
                        } else {
                            chapter.id = id;
                            chapter.title = title;
                            chapter.no_videos = no_videos;
                            chapter.is_quiz = jsonObject.getBoolean("is_quiz");
                            chapter.active = true;
                            // Each chapter gets its own new topic list, so chapters never share
                            // Topic objects.
                            chapter.topics = new ArrayList<>();

                            JSONArray jsonArray1 = jsonObject.getJSONArray("videos");
                            for (int j = 0; j < jsonArray1.length(); j++) {
                                JSONObject jsonObject1 = jsonArray1.getJSONObject(j);
                                Topic topic = new Topic();

                                topic.setType(1);
                                topic.setId(jsonObject1.getInt("id"));
                                topic.setTitle(jsonObject1.getString("title"));
                                topic.setImg(jsonObject1.getString("thumb"));
                                topic.setVideo_id(jsonObject1.getString("id"));
                                topic.setDuration(jsonObject1.getString("duration"));
                                topic.setLogin_required(jsonObject1.getBoolean("login_required"));
                                topic.setSubscription_required(jsonObject1.getBoolean("subscription_required"));

                                topic.setDownload_available(jsonObject1.getBoolean("is_download"));
                                topic.setVideo_available(jsonObject1.getBoolean("is_video"));
                                topic.setDownload_string(jsonObject1.getString("download_string"));
                                topic.setTag(short_title);
                                topic.setTag_color(primary_color);
                                chapter.topics.add(topic);
                            }

                            chapters.add(chapter);
                        }
                    }

                    // The gate is derived first, then handed to both adapters, then the lists are
                    // redrawn, so rows are bound with the new flag.
                    triggerSubLayout();
                    chapterAdapter.updateSubscription(premium_content_show);
                    topicAdapter.updateSubscription(premium_content_show);
                    chapterAdapter.notifyDataSetChanged();
                    topicAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                shimmerLoading(1);
                // An authentication failure gets no toast because it logs the user out instead.
                if (!(error instanceof AuthFailureError))
                    Toast.makeText(SubjectActivity.this, "Something went wrong, Please try again", Toast.LENGTH_SHORT).show();
                // NoConnectionError is a subclass of NetworkError in Volley, so it must be tested
                // in this first branch; the NetworkError branch below only sees the other network
                // errors.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    //This indicates that the request has either timed out or there is no connection
                } else if (error instanceof AuthFailureError) {
                    // An authentication failure ends the session. All other error types are
                    // told with the message above.
                    sessionManager.logoutUser();
                    //Error indicating that there was an Authentication Failure while performing the request
                } else if (error instanceof ServerError) {
                    //Indicates that the server responded with error response
                } else if (error instanceof NetworkError) {
                    //Indicates that there was network error while performing the request
                } else if (error instanceof ParseError) {
                    // Indicates that the server response could not be parsed
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the subject url
                Map<String, String> params = new HashMap<String, String>();
                // Volley form-encodes this map into the POST body, matching the content type given
                // below.
                params.put("subject_id", subject_id);

                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                // Anonymous users send the request without an Authorization header; the reply
                // decides their subscription fields.
                if (sessionManager.isLoggedIn()) {
                    params.put("Authorization", token_val);
                }
                return params;
            }

            @Override
            public String getBodyContentType() {
                // The body type is set here as well as in the header map, so the encoded params
                // are sent as a form.
                return "application/x-www-form-urlencoded";
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Re-reads only subscription, subscription_type and expired for the given course and
     * re-applies the premium gate; the chapter and topic lists are only redrawn, not reloaded.
     */
    public void checkCourseSubStatus(final String course_id) {
        // The content is hidden behind the shimmer while the status is checked and shown again
        // when a reply arrives.
        rlContents.setVisibility(View.GONE);
        shimmerLoading(0);
        String tag_string_req = "req_course_sub_status";

        String URL_REQUEST = AppConfig.URL_COURSE_SUB_STATUS;

        final String token_val = "Token " + sessionManager.getDrfToken();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                URL_REQUEST, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                shimmerLoading(1);
                rlContents.setVisibility(View.VISIBLE);

                try {
                    // A reply missing any of the three keys throws before triggerSubLayout, so the
                    // previous gate stays in force.
                    JSONObject jObj = new JSONObject(response);
                    subscription = jObj.getBoolean("subscription");
                    subscription_type = jObj.getInt("subscription_type");
                    expired = jObj.getBoolean("expired");

                    triggerSubLayout();
                    chapterAdapter.updateSubscription(premium_content_show);
                    topicAdapter.updateSubscription(premium_content_show);
                    chapterAdapter.notifyDataSetChanged();
                    topicAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure, an authentication error logs the user out; other errors show no
                // toast.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    //This indicates that the request has either timed out or there is no connection
                } else if (error instanceof AuthFailureError) {
                    sessionManager.logoutUser();
                    //Error indicating that there was an Authentication Failure while performing the request
                } else if (error instanceof ServerError) {
                    //Indicates that the server responded with error response
                } else if (error instanceof NetworkError) {
                    //Indicates that there was network error while performing the request
                } else if (error instanceof ParseError) {
                    // Indicates that the server response could not be parsed
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the course subscription status url
                Map<String, String> params = new HashMap<String, String>();
                // course_id is the value passed in, which onResume takes from the default course
                // stored in the session.
                params.put("course_id", course_id);

                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                if (sessionManager.isLoggedIn()) {
                    params.put("Authorization", token_val);
                }
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * The result is subscription && !expired; subscription_type does not change it. For example,
     * subscription true, type 2 and expired false give true, while subscription false gives false
     * whatever expired holds.
     */
    private void triggerSubLayout() {
        if (subscription) {
            if (subscription_type == 0) {
                if (expired)
                    premium_content_show = false;
                else
                    premium_content_show = true;
            } else {
                if (expired)
                    premium_content_show = false;
                else
                    premium_content_show = true;
            }
        } else {
            premium_content_show = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Either value leads to the default back handling, which pops a QuizFragment added with
        // addToBackStack before it finishes the activity.
        if (flag_quiz == 1) {
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 0 shows and starts the shimmer, 1 stops and hides it, and any other value does nothing.
     */
    public void shimmerLoading(int type) {
        if (type == 0) {
            shimmerFrameLayout.setVisibility(View.VISIBLE);
            shimmerFrameLayout.startShimmer();
        } else if (type == 1) {
            shimmerFrameLayout.setVisibility(View.GONE);
            shimmerFrameLayout.stopShimmer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reload flag is read and then cleared, so one setting causes at most one status check
        // on return to this screen.
        if (sessionManager.getReload()) {
            // The check runs only for a non-empty default course that is not the literal "None".
            if (defaultCourse.length() > 0 && !defaultCourse.equals("None"))
                checkCourseSubStatus(defaultCourse);

            sessionManager.setReload(false);
        }
    }
}
