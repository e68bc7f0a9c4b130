/*
 * Serves as the entry screen and home. onCreate first sends the user to LoginActivity when
 * SessionManager has no login, or to SyllabusActivity when no default course is saved. It then
 * wires the drawer, subject list, banner slider, featured row, posters and three Live tabs.
 * getHome posts the default course with the saved token and refills the shared subjects,
 * sliderItems, featured and featuredColors lists in place, so the adapters built in onCreate show
 * the new data after notify. getHome also sets the subscription fields, which openLesson reads to
 * gate premium lessons. Drawer entries either start other activities, put a fragment over the home
 * on the back stack, or swap the home for the Live tabs. onBackPressed and the back-stack listener
 * keep those views in step.
 */
package com.calravel.smartup;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calravel.smartup.adapter.FeaturedAdapter;
import com.calravel.smartup.adapter.HomeSliderAdapter;
import com.calravel.smartup.adapter.PosterAdapter;
import com.calravel.smartup.adapter.SubjectAdapter;
import com.calravel.smartup.app.AppConfig;
import com.calravel.smartup.app.AppController;
import com.calravel.smartup.fragment.BoardFragment;
import com.calravel.smartup.fragment.CompleteProfileFragment;
import com.calravel.smartup.fragment.LiveStreamedFragment;
import com.calravel.smartup.fragment.LiveTodayFragment;
import com.calravel.smartup.fragment.LiveUpcomingFragment;
import com.calravel.smartup.fragment.ProfileCompleteFragment;
import com.calravel.smartup.fragment.SubscriptionFragment;
import com.calravel.smartup.helper.SessionManager;
import com.calravel.smartup.listener.OnItemClickListenerChapter;
import com.calravel.smartup.listener.OnItemClickListenerSubject;
import com.calravel.smartup.listener.OnRecyclerItemPositionClick;
import com.calravel.smartup.model.SliderItem;
import com.calravel.smartup.model.Subject;
import com.calravel.smartup.model.Topic;
import com.google.android.material.tabs.TabLayout;
import com.smarteist.autoimageslider.SliderView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The launcher and home screen: the default course's subjects, banner, featured lessons and
 * posters from URL_HOME, and a drawer leading to the other screens. Sends the user to login or to
 * the syllabus choice first when there is no session or no course.
 */
public class MainActivity extends AppCompatActivity {

    // The drawer rows, in the order openEntry switches on.
    private static final String[] DRAWER_ENTRIES = {"My Profile", "Change Class", "Live Classes",
            "My Subscriptions", "Plans", "Favourites", "Downloads", "Exam Tests", "Complete Profile",
            "Boards", "Logout"};

    private DrawerLayout drawerLayout;
    /**
     * Only one of svHome and llLive is visible at a time, switched by showLive. fragmentLayout
     * lies over them and is shown only while the back stack is non-empty.
     */
    private View svHome, llLive, fragmentLayout;
    private TextView tvTitle;
    private SessionManager sessionManager;

    private SubjectAdapter subjectAdapter;
    private FeaturedAdapter featuredAdapter;
    private HomeSliderAdapter homeSliderAdapter;
    /**
     * These lists are handed to the adapters once and never replaced; getHome clears and refills
     * them so each adapter keeps seeing the same list object.
     */
    private ArrayList<Subject> subjects = new ArrayList<>();
    private ArrayList<SliderItem> sliderItems = new ArrayList<>();
    private ArrayList<Topic> featured = new ArrayList<>();
    // The secondary colour of each featured lesson's subject, by position.
    private ArrayList<String> featuredColors = new ArrayList<>();

    /**
     * Until getHome's reply arrives, there is no subscription and it counts as expired, so a
     * premium lesson tapped early leads to the plans screen.
     */
    private boolean subscription = false, expired = true;
    /**
     * Read from the reply and passed on unchanged to VideoActivity.
     */
    private int subscription_type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getApplicationContext());

        // The session check comes before the course check, and both return before setContentView.
        // A redirect therefore finishes without any views or requests being made.
        if (!sessionManager.isLoggedIn()) {
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            finish();
            return;
        }
        String course = sessionManager.getKeyDefaultCourse();
        // Empty, the text "null" and "None" all count as no course; "null" is what a JSON null
        // becomes when LoginActivity stores it.
        if (course.isEmpty() || course.equals("null") || course.equals("None")) {
            Intent intent = new Intent(getApplicationContext(), SyllabusActivity.class);
            intent.putExtra("source", 1);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        svHome = findViewById(R.id.svHome);
        llLive = findViewById(R.id.llLive);
        fragmentLayout = findViewById(R.id.fragmentLayout);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        ((TextView) findViewById(R.id.tvName)).setText(sessionManager.getUserDetails().get("name"));

        findViewById(R.id.navIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawer();
            }
        });

        ListView lvDrawer = (ListView) findViewById(R.id.lvDrawer);
        // The ListView position is passed straight to openEntry, so reordering DRAWER_ENTRIES also
        // requires reordering openEntry's cases.
        lvDrawer.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, DRAWER_ENTRIES));
        lvDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openEntry(position);
            }
        });

        RecyclerView rvSubjects = (RecyclerView) findViewById(R.id.rvSubjects);
        subjectAdapter = new SubjectAdapter(subjects, getApplicationContext(), new OnItemClickListenerSubject() {
            @Override
            public void onItemClick(Subject subject) {
                openSubject(subject);
            }
        });
        rvSubjects.setLayoutManager(new LinearLayoutManager(this));
        rvSubjects.setAdapter(subjectAdapter);

        homeSliderAdapter = new HomeSliderAdapter(getApplicationContext(), new OnRecyclerItemPositionClick() {
            @Override
            public void onItemClick(int position) {
                // The slide stores only a subject id; it is matched against the loaded subjects. A
                // slide whose subject is not in the list opens nothing, and each subject with that
                // id is opened.
                String subjectId = sliderItems.get(position).getSubject_id();
                for (Subject subject : subjects) {
                    if (subject.id.equals(subjectId))
                        openSubject(subject);
                }
            }
        });
        ((SliderView) findViewById(R.id.sliderView)).setSliderAdapter(homeSliderAdapter);

        RecyclerView rvFeatured = (RecyclerView) findViewById(R.id.rvFeatured);
        featuredAdapter = new FeaturedAdapter(getApplicationContext(), featured, new OnItemClickListenerChapter() {
            @Override
            public void onItemClick(int chapter_position, int topic_position, ArrayList<Topic> clickedTopics) {
                openLesson(topic_position, clickedTopics);
            }

            // Practice is not offered from the featured row, so this click is ignored.
            @Override
            public void onPracticeClick(int chapter_position) {

            }
        });
        rvFeatured.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvFeatured.setAdapter(featuredAdapter);

        RecyclerView rvPosters = (RecyclerView) findViewById(R.id.rvPosters);
        rvPosters.setLayoutManager(new LinearLayoutManager(this));
        rvPosters.setAdapter(new PosterAdapter(new ArrayList<>(Arrays.asList(R.drawable.poster_1, R.drawable.poster_2)), getApplicationContext()));

        ViewPager vpLive = (ViewPager) findViewById(R.id.vpLive);
        // With this behaviour, only the visible Live tab is resumed, and the other tabs stay
        // created but paused.
        vpLive.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0)
                    return new LiveTodayFragment();
                // Positions 0, 1 and 2 map to Today, Upcoming and Streamed, matching getPageTitle
                // and the count of 3.
                return position == 1 ? new LiveUpcomingFragment() : new LiveStreamedFragment();
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public int getItemPosition(Object object) {
                // Each tab's view is made again, and so fetched again, when the tabs are shown.
                return POSITION_NONE;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // A fresh array is built on each call and indexed by position, which getCount
                // limits to 0 to 2.
                return new String[]{"Today", "Upcoming", "Streamed"}[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabLayout)).setupWithViewPager(vpLive);

        // The drawer fragments cover the home only while one is on the back stack.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                fragmentLayout.setVisibility(getSupportFragmentManager().getBackStackEntryCount() > 0 ? View.VISIBLE : View.GONE);
            }
        });

        // An address that is missing, empty or the stored text "null" counts as not given. The
        // prompt fragment goes into profileLayout, apart from the drawer fragments' back stack.
        String address = sessionManager.getUserDetails().get("address");
        if (TextUtils.isEmpty(address) || address.equals("null"))
            getSupportFragmentManager().beginTransaction().add(R.id.profileLayout, new ProfileCompleteFragment()).commit();

        // The flag is cleared because getHome fetches the course's data at once, just as in
        // onRestart.
        sessionManager.setReload(false);
        getHome();
    }

    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Called by ProfileCompleteFragment once the address is saved.
     */
    public void removeProfileFragment() {
        // The fragment is looked up by its container, so this removes whichever fragment
        // profileLayout holds and does nothing when it is empty.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.profileLayout);
        if (fragment != null)
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
    }

    private void openEntry(int position) {
        // The drawer is closed first for every entry, including those that leave this activity.
        drawerLayout.closeDrawer(GravityCompat.START);
        switch (position) {
            case 0:
                startActivity(new Intent(getApplicationContext(), ProfileActivity.class));
                break;
            case 1:
                // SyllabusActivity saves the course and finishes; onRestart then reloads the home.
                Intent intent = new Intent(getApplicationContext(), SyllabusActivity.class);
                intent.putExtra("source", 2);
                startActivity(intent);
                break;
            case 2:
                showLive(true);
                break;
            case 3:
                showFragment(new SubscriptionFragment());
                break;
            case 4:
                startActivity(new Intent(getApplicationContext(), SubActivity.class));
                break;
            case 5:
                startActivity(new Intent(getApplicationContext(), BookmarkActivity.class));
                break;
            case 6:
                startActivity(new Intent(getApplicationContext(), DownloadsActivity.class));
                break;
            case 7:
                startActivity(new Intent(getApplicationContext(), ExamTestActivity.class));
                break;
            case 8:
                showFragment(new CompleteProfileFragment());
                break;
            case 9:
                showFragment(new BoardFragment());
                break;
            case 10:
                // What logging out does next, including any screen change, is left to
                // SessionManager.
                sessionManager.logoutUser();
                break;
        }
    }

    private void showFragment(Fragment fragment) {
        // Each drawer fragment replaces the one before it and adds an entry to the back stack. The
        // back-stack listener then shows fragmentLayout, and Back pops it away.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentLayout, fragment).addToBackStack(null).commit();
    }

    /**
     * Swaps the home for the Live tabs (or back), closing any drawer fragment.
     */
    private void showLive(boolean live) {
        // A null name with the inclusive flag pops every entry, so any drawer fragment closes and
        // the listener hides fragmentLayout.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        svHome.setVisibility(live ? View.GONE : View.VISIBLE);
        llLive.setVisibility(live ? View.VISIBLE : View.GONE);
        // The pager's getItemPosition returns POSITION_NONE, so this notify makes it rebuild the
        // visible Live tabs and load them again each time Live is opened.
        if (live)
            ((ViewPager) findViewById(R.id.vpLive)).getAdapter().notifyDataSetChanged();
    }

    private void openSubject(Subject subject) {
        Intent intent = new Intent(getApplicationContext(), SubjectActivity.class);
        // These four extras are the ones SubjectActivity is started with from both the list and
        // the slider.
        intent.putExtra("subject_id", subject.id);
        intent.putExtra("subject_title", subject.title);
        intent.putExtra("subject_header", subject.header);
        intent.putExtra("primary_color", subject.primary_color);
        startActivity(intent);
    }

    /**
     * Opens a featured lesson in VideoActivity with the extras SubjectActivity gives it. A premium
     * lesson opens only with a subscription that has not expired; otherwise the plans are shown.
     */
    private void openLesson(int position, ArrayList<Topic> clickedTopics) {
        // A premium lesson needs subscription true and expired false. For example, subscription
        // true with expired true still leads to the plans screen, and the availability check runs
        // only after access passes.
        Topic topic = clickedTopics.get(position);
        if (topic.isSubscription_required() && !(subscription && !expired)) {
            Toast.makeText(MainActivity.this, "Subscribe to access premium content", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(), SubActivity.class));
        } else if (!topic.isVideo_available()) {
            Toast.makeText(MainActivity.this, "This video is not available now, Please try later", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
            Bundle bundle = new Bundle();
            // The list is copied into a new ArrayList before it goes into the Bundle as a
            // Serializable.
            bundle.putSerializable("topics", new ArrayList<>(clickedTopics));
            intent.putExtra("bundle", bundle);
            intent.putExtra("position", position);
            intent.putExtra("chapter_title", "Featured videos");
            intent.putExtra("primary_color", topic.getTag_color());
            // The colour is looked up by the clicked position in featuredColors, so clickedTopics
            // must be in the same order as featured.
            intent.putExtra("secondary_color", featuredColors.get(position));
            intent.putExtra("subscription", subscription);
            intent.putExtra("subscription_type", subscription_type);
            intent.putExtra("expired", expired);
            startActivity(intent);
        }
    }

    /**
     * Posts the default course to URL_HOME and refills the subjects, banner and featured lessons.
     */
    private void getHome() {
        // The title comes from the saved course title, set before the request so it shows even if
        // the request fails.
        tvTitle.setText(sessionManager.getKeyDefaultCourseTitle());
        final String course_id = sessionManager.getKeyDefaultCourse();
        // The token is read once when the request is built, and getHeaders sends this value.
        final String token_val = "Token " + sessionManager.getDrfToken();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_HOME, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A reply with error true leaves the lists and subscription fields as they
                    // were.
                    if (jObj.getBoolean("error")) {
                        Toast.makeText(MainActivity.this, "Something went wrong. Error code 100", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Read before the lists, so a reply missing one of these keys throws and
                    // changes no list.
                    subscription = jObj.getBoolean("subscription");
                    subscription_type = jObj.getInt("subscription_type");
                    expired = jObj.getBoolean("expired");

                    // Each list is cleared just before its own array is read. A missing key later
                    // in the reply can therefore leave earlier lists refilled and later ones
                    // cleared, with no notify reached.
                    subjects.clear();
                    JSONArray jsonSubjects = jObj.getJSONArray("subjects");
                    for (int i = 0; i < jsonSubjects.length(); i++) {
                        JSONObject jsonObject = jsonSubjects.getJSONObject(i);
                        Subject subject = new Subject();
                        subject.id = jsonObject.getString("id");
                        subject.title = jsonObject.getString("title");
                        subject.header = jsonObject.getString("header");
                        subject.primary_color = jsonObject.getString("primary_color");
                        subjects.add(subject);
                    }

                    sliderItems.clear();
                    JSONArray jsonSliders = jObj.getJSONArray("sliders");
                    for (int i = 0; i < jsonSliders.length(); i++) {
                        JSONObject jsonObject = jsonSliders.getJSONObject(i);
                        sliderItems.add(new SliderItem(jsonObject.getString("img"), jsonObject.getString("subject_id")));
                    }

                    // Built as SubjectActivity builds its topics, tagged with each lesson's subject.
                    featured.clear();
                    featuredColors.clear();
                    JSONArray jsonFeatured = jObj.getJSONArray("featured");
                    for (int i = 0; i < jsonFeatured.length(); i++) {
                        JSONObject jsonObject = jsonFeatured.getJSONObject(i);
                        Topic topic = new Topic();
                        // Type 1 and the lesson id used as video_id mirror how lesson topics are
                        // built elsewhere for VideoActivity. tag and tag_color carry the subject's
                        // short title and primary colour.
                        topic.setType(1);
                        topic.setId(jsonObject.getInt("id"));
                        topic.setTitle(jsonObject.getString("title"));
                        topic.setImg(jsonObject.getString("thumb"));
                        topic.setVideo_id(jsonObject.getString("id"));
                        topic.setDuration(jsonObject.getString("duration"));
                        topic.setLogin_required(jsonObject.getBoolean("login_required"));
                        topic.setSubscription_required(jsonObject.getBoolean("subscription_required"));
                        topic.setDownload_available(jsonObject.getBoolean("is_download"));
                        topic.setVideo_available(jsonObject.getBoolean("is_video"));
                        topic.setDownload_string(jsonObject.getString("download_string"));
                        topic.setTag(jsonObject.getString("short_title"));
                        topic.setTag_color(jsonObject.getString("primary_color"));
                        featured.add(topic);
                        featuredColors.add(jsonObject.getString("secondary_color"));
                    }

                    // The adapters are notified only after all three lists parse, so they never
                    // redraw a half-filled reply.
                    subjectAdapter.notifyDataSetChanged();
                    homeSliderAdapter.renewItems(sliderItems);
                    featuredAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only an authentication failure ends the session; other network or server errors
                // leave the home as it was, with no message.
                if (error instanceof AuthFailureError) {
                    // An unknown or expired token ends the session.
                    sessionManager.logoutUser();
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("course_id", course_id);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                // The Authorization header is added only while logged in, using the token read
                // when the request was built.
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

        AppController.getInstance().addToRequestQueue(strReq, "req_home");
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer. Next, it leaves the Live tabs for the home when no drawer
        // fragment is open. Otherwise the default pops a drawer fragment or, with an empty back
        // stack, leaves the activity.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else if (llLive.getVisibility() == View.VISIBLE && getSupportFragmentManager().getBackStackEntryCount() == 0)
            showLive(false);
        else
            super.onBackPressed();
    }

    /**
     * Shown again: another screen may have changed the course, student or plan, and one resumed
     * before this may already have taken the reload flag.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // The flag is cleared before getHome so the data is loaded once, here, on return from any
        // other screen.
        sessionManager.setReload(false);
        getHome();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // GpsUtils asks with the activity, so its result comes here and not to the fragment.
        if (requestCode == AppConfig.GPS_REQUEST) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.profileLayout);
            if (fragment != null)
                fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
