/*
 * Lets the user choose a class level, then a board, then a stream where one exists, and saves the
 * matching course on the server as their syllabus. On start it downloads the course list and turns
 * the tiles of classes that have courses gold, which also makes those tiles selectable. Tapping a
 * class filters the courses into boards, and picking a board filters streams. Picking a stream, or
 * a board that has no streams, settles on one course, which is posted to the server. The route
 * field records which panel is showing, so back moves between panels before it leaves the screen.
 */
package com.calravel.smartup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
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
import com.calravel.smartup.adapter.SyllabusAdapter;
import com.calravel.smartup.app.AppConfig;
import com.calravel.smartup.app.AppController;
import com.calravel.smartup.helper.SessionManager;
import com.calravel.smartup.listener.OnItemClickListenerSyllabus;
import com.calravel.smartup.model.Course;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the five class tiles can share one handler, dispatched by
 * view id in onClick.
 */
public class SyllabusActivity extends AppCompatActivity implements View.OnClickListener {

    private Spinner spClasses;
    private TextView viii, ix, x, xi, xii;
    private RelativeLayout rlviii, rlix, rlx, rlxi, rlxii;
    private LinearLayout llClass, llBoard, llStream;
    private RecyclerView rvBoard, rvStream;
    private LinearLayoutManager boardLayoutManager, streamLayoutManager;
    private SyllabusAdapter boardAdapter, streamAdapter;

    /**
     * Availability flags for the five class tiles, set by updateAvailability and read in onClick.
     * They stay false until the course list has arrived, so a tap made before that shows the
     * unavailable toast.
     */
    private boolean is_viii = false;
    private boolean is_ix = false;
    private boolean is_x = false;
    private boolean is_xi = false;
    private boolean is_xii = false;

    /**
     * courses holds one entry per course from the server, with its title set to the class level.
     * subCourses is the part of it that belongs to the class now selected.
     */
    private ArrayList<Course> courses = new ArrayList<>();
    private ArrayList<Course> subCourses = new ArrayList<>();

    /**
     * These are the lists handed to the board and stream adapters. They are cleared and refilled
     * in place, then the adapter is notified.
     */
    private ArrayList<String> boards = new ArrayList<>();
    private ArrayList<String> streams = new ArrayList<>();

    /**
     * The current selections, empty until chosen. chooseSyllabus matches with
     * selBoard.equals(course.getBoard()), so a course with no board never equals a chosen board.
     */
    private String selCourse = "", selBoard = "", selStream = "";

    private SessionManager sessionManager;

    /**
     * The course picked by chooseSyllabus. setSyllabus sends its id, and after a successful save
     * its id and display title go into the session.
     */
    private Course selSyllabus;

    /**
     * Panel state: 0 shows the class panel, 1 the board panel and 2 the stream panel.
     * onBackPressed reads it to decide where back goes.
     */
    private int route = 0;

    /**
     * Where to go after a successful save: 1 goes to MainActivity, 2 finishes with a reload flag,
     * and -1 is used when the intent has no extra.
     */
    private int source = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_syllabus);

        sessionManager = new SessionManager(getApplicationContext());

        source = getIntent().getIntExtra("source", -1);

        llClass = findViewById(R.id.llClass);
        llBoard = findViewById(R.id.llBoard);
        llStream = findViewById(R.id.llStream);
        viii = findViewById(R.id.viii);
        ix = findViewById(R.id.ix);
        x = findViewById(R.id.x);
        xi = findViewById(R.id.xi);
        xii = findViewById(R.id.xii);
        rlviii = findViewById(R.id.rlviii);
        rlix = findViewById(R.id.rlix);
        rlx = findViewById(R.id.rlx);
        rlxi = findViewById(R.id.rlxi);
        rlxii = findViewById(R.id.rlxii);
        // All five tiles route to this activity's onClick.
        rlviii.setOnClickListener(this);
        rlix.setOnClickListener(this);
        rlx.setOnClickListener(this);
        rlxi.setOnClickListener(this);
        rlxii.setOnClickListener(this);

        rvBoard = findViewById(R.id.rvBoard);
        boardLayoutManager = new LinearLayoutManager(getApplicationContext());
        // A tap on a board row hands its text to chooseBoard.
        boardAdapter = new SyllabusAdapter(boards, getApplicationContext(), new OnItemClickListenerSyllabus() {
            @Override
            public void onItemClick(String board) {
                chooseBoard(board);
            }
        });
        rvBoard.setLayoutManager(boardLayoutManager);
        rvBoard.setAdapter(boardAdapter);

        rvStream = findViewById(R.id.rvStream);
        streamLayoutManager = new LinearLayoutManager(getApplicationContext());
        // A tap on a stream row hands its text to chooseStream, which settles the syllabus
        // straight away.
        streamAdapter = new SyllabusAdapter(streams, getApplicationContext(), new OnItemClickListenerSyllabus() {
            @Override
            public void onItemClick(String stream) {
                chooseStream(stream);
            }
        });
        rvStream.setLayoutManager(streamLayoutManager);
        rvStream.setAdapter(streamAdapter);

        // The fetch starts after every view is bound, because updateAvailability colours the tile
        // views from the response.
        getCourses();
    }

    private void setGoldText(TextView tv) {
        tv.setTextColor(getResources().getColor(R.color.gold_text));
    }

    /**
     * Fetches the course catalogue with a GET request. The response is a JSON array of class
     * objects, each with a "title" and a "courses" array, and it is flattened into the courses
     * list.
     */
    private void getCourses() {
        String url = AppConfig.URL_COURSES;

        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.show();

        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    // Cleared first so a repeated fetch does not duplicate entries. On a
                    // JSONException partway through, courses keeps whatever was parsed before it,
                    // and the dialog is still dismissed.
                    courses.clear();
                    JSONArray jArrayCourses = new JSONArray(response);
                    for (int i = 0; i < jArrayCourses.length(); i++) {
                        JSONObject jTitle = jArrayCourses.getJSONObject(i);
                        String title = jTitle.getString("title");
                        JSONArray jArraySubCourses = jTitle.getJSONArray("courses");
                        // A class is marked available only when it has at least one course, so a
                        // class with an empty array stays grey and its tile toasts.
                        if (jArraySubCourses.length() > 0) {
                            updateAvailability(title);
                        }
                        for (int j = 0; j < jArraySubCourses.length(); j++) {
                            Course course = new Course();
                            JSONObject jCourse = jArraySubCourses.getJSONObject(j);
                            course.setId(jCourse.getString("id"));
                            // The class level, such as "IX", goes into title, which is what
                            // chooseCourse matches on. The course's own title is kept as its
                            // display title.
                            course.setTitle(title);
                            // board_name and stream_name are optional, and when either is absent
                            // the setter is not called.
                            if (jCourse.has("board_name"))
                                course.setBoard(jCourse.getString("board_name"));
                            if (jCourse.has("stream_name"))
                                course.setStream(jCourse.getString("stream_name"));
                            course.setDisplayTitle(jCourse.getString("title"));
                            courses.add(course);
                        }
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
                pDialog.dismiss();
            }
        },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network failure only the dialog is closed. The list and the tile
                        // flags keep their earlier values.
                        pDialog.dismiss();
                    }
                });
        AppController.getInstance().addToRequestQueue(strReq, "req_courses");
    }

    /**
     * Maps a class title to its tile and flag. Titles other than the five levels fall through the
     * switch and change nothing.
     */
    private void updateAvailability(String title) {
        switch (title) {
            case "VIII":
                setGoldText(viii);
                is_viii = true;
                break;
            case "IX":
                setGoldText(ix);
                is_ix = true;
                break;
            case "X":
                setGoldText(x);
                is_x = true;
                break;
            case "XI":
                setGoldText(xi);
                is_xi = true;
                break;
            case "XII":
                setGoldText(xii);
                is_xii = true;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Each case opens the board panel for its class only if that class was marked available
        // during the fetch.
        switch (v.getId()) {
            case R.id.rlviii:
                if (is_viii)
                    chooseCourse("VIII");
                else
                    Toast.makeText(this, "This course is currently unavailable", Toast.LENGTH_SHORT).show();
                break;
            case R.id.rlix:
                if (is_ix)
                    chooseCourse("IX");
                else
                    Toast.makeText(this, "This course is currently unavailable", Toast.LENGTH_SHORT).show();
                break;
            case R.id.rlx:
                if (is_x)
                    chooseCourse("X");
                else
                    Toast.makeText(this, "This course is currently unavailable", Toast.LENGTH_SHORT).show();
                break;
            case R.id.rlxi:
                if (is_xi)
                    chooseCourse("XI");
                else
                    Toast.makeText(this, "This course is currently unavailable", Toast.LENGTH_SHORT).show();
                break;
            case R.id.rlxii:
                if (is_xii)
                    chooseCourse("XII");
                else
                    Toast.makeText(this, "This course is currently unavailable", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Collects the chosen class's courses into subCourses and builds lists of its distinct
     * non-null boards and streams. For example, courses for IX with boards A, A and B give boards
     * [A, B].
     */
    private void chooseCourse(String selectedCourse) {
        route = 1;
        this.selCourse = selectedCourse;
        subCourses.clear();
        boards.clear();
        streams.clear();
        for (int i = 0; i < courses.size(); i++) {
            Course course = courses.get(i);
            if (course.getTitle().equals(selectedCourse)) {
                subCourses.add(course);
                // contains runs first, which ArrayList allows even for null; the null check then
                // keeps null boards out of the list.
                if (!boards.contains(course.getBoard()) && course.getBoard() != null)
                    boards.add(course.getBoard());
                if (!streams.contains(course.getStream()) && course.getStream() != null)
                    streams.add(course.getStream());
            }
        }
        // The board panel is shown only when the class has courses. Otherwise the toast appears
        // and the panels stay as they were.
        if (subCourses.size() > 0) {
            llClass.setVisibility(View.GONE);
            llBoard.setVisibility(View.VISIBLE);
            llStream.setVisibility(View.GONE);
            boardAdapter.notifyDataSetChanged();
        } else
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebuilds streams using only the courses in the chosen board. With subCourses A/Science,
     * A/Commerce and B/no stream, choosing A gives [Science, Commerce] and opens the stream panel.
     * Choosing B gives an empty list and goes straight to chooseSyllabus(0).
     */
    private void chooseBoard(String selectedBoard) {
        this.selBoard = selectedBoard;
        streams.clear();
        for (int i = 0; i < subCourses.size(); i++) {
            Course course = subCourses.get(i);
            // A course without a board never matches the chosen board.
            if (!streams.contains(course.getStream()) && course.getStream() != null)
                if (selectedBoard.equals(course.getBoard()))
                    streams.add(course.getStream());
        }
        if (streams.size() > 0) {
            // route becomes 2 only when the stream panel is actually shown, so back from it
            // returns to the board panel.
            route = 2;
            llClass.setVisibility(View.GONE);
            llBoard.setVisibility(View.GONE);
            llStream.setVisibility(View.VISIBLE);
            streamAdapter.notifyDataSetChanged();
        } else
            chooseSyllabus(0);
    }

    private void chooseStream(String selectedStream) {
        this.selStream = selectedStream;
        chooseSyllabus(1);
    }

    /**
     * Operation 1 matches class, board and stream; any other value matches class and board only.
     * The loop scans all of courses and does not stop at a match, so the last match in list order
     * becomes selSyllabus.
     */
    private void chooseSyllabus(int operation) {
        if (operation == 1) {
            for (Course course : courses)
                if (course.getTitle().equals(selCourse)) {
                    if (selBoard.equals(course.getBoard()))
                        if (selStream.equals(course.getStream()))
                            selSyllabus = course;
                }
            if (selSyllabus != null)
                setSyllabus();
            else
                Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
        } else {
            for (Course course : courses)
                if (course.getTitle().equals(selCourse)) {
                    if (selBoard.equals(course.getBoard()))
                        selSyllabus = course;
                }
            if (selSyllabus != null)
                setSyllabus();
            else
                Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the chosen course id as a form field, sending the stored DRF token in the
     * Authorization header.
     */
    private void setSyllabus() {
        route = 1;
        String url = AppConfig.URL_SET_SYLLABUS;
        // Built once here and captured by getHeaders below, so the header carries the token value
        // read at this moment.
        String token = "Token " + sessionManager.getDrfToken();

        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.show();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new com.android.volley.Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Dismissed before parsing, so the dialog closes even if the body is not valid
                // JSON.
                pDialog.dismiss();
                try {
                    JSONObject jObject = new JSONObject(response);
                    // The server reports the outcome in an "error" boolean. If that field is
                    // missing, getBoolean throws and the same error toast appears.
                    boolean error = jObject.getBoolean("error");
                    if (!error) {
                        // The session is updated only after the server confirms the change.
                        sessionManager.setKeyDefaultCourse(selSyllabus.getId());
                        sessionManager.setKeyDefaultCourseTitle(selSyllabus.getDisplayTitle());
                        Toast.makeText(SyllabusActivity.this, "Syllabus Updated", Toast.LENGTH_SHORT).show();
                        // With source 1, CLEAR_TOP closes any activities above an existing
                        // MainActivity in the task. With source 2, this screen closes and the
                        // reload flag is set for the screen beneath it. With any other source the
                        // screen stays open after the toast.
                        if (source == 1) {
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        } else if (source == 2) {
                            finish();
                            sessionManager.setReload(true);
                        }
                    } else
                        Toast.makeText(SyllabusActivity.this, "Something went wrong. Error code 100", Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(SyllabusActivity.this, "Something went wrong. Error code 100", Toast.LENGTH_SHORT).show();
                }
            }
        },
                new com.android.volley.Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
                        // Of the error types, only AuthFailureError triggers an action, which logs
                        // the user out. The others just close the dialog.
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        } else if (error instanceof AuthFailureError) {
                            sessionManager.logoutUser();
                        } else if (error instanceof ServerError || error instanceof NetworkError) {
                        } else if (error instanceof ParseError) {
                        }
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Volley calls this when it builds the request body, so it reads selSyllabus as it
                // stands at that time.
                params.put("course_id", String.valueOf(selSyllabus.getId()));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The header and getBodyContentType both declare a form-encoded body, which
                // matches how Volley encodes the params map.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("Authorization", token);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, "req_set_student");
    }

    /**
     * Posts the stored refresh token. On success it stores the returned "access" value and calls
     * setSyllabus again.
     */
    private void refreshToken() {
        String url = AppConfig.URL_REFRESH_TOKEN;

        final String refresh = sessionManager.getKeyRefresh();

        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.show();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new com.android.volley.Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                pDialog.dismiss();
                try {
                    JSONObject jObject = new JSONObject(response);
                    String access = jObject.getString("access");
                    sessionManager.setKeyAccess(access);
                    setSyllabus();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        },
                new com.android.volley.Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        } else if (error instanceof AuthFailureError) {
                            // An AuthFailureError on refresh logs the user out, as it does in
                            // setSyllabus.
                            sessionManager.logoutUser();
                        } else if (error instanceof ServerError || error instanceof NetworkError) {
                        } else if (error instanceof ParseError) {
                        }
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("refresh", refresh);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, "req_refresh_token");
    }

    /**
     * Each press steps back one panel: from the stream panel to the board panel, and from the
     * board panel to the class panel. Only at route 0 does the default back action run.
     */
    @Override
    public void onBackPressed() {
        switch (route) {
            case 0:
                super.onBackPressed();
                break;
            case 1:
                llClass.setVisibility(View.VISIBLE);
                llBoard.setVisibility(View.GONE);
                llStream.setVisibility(View.GONE);
                route = 0;
                break;
            case 2:
                llClass.setVisibility(View.GONE);
                llBoard.setVisibility(View.VISIBLE);
                llStream.setVisibility(View.GONE);
                route = 1;
                break;
        }
    }
}
