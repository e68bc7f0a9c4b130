/*
 * Lists the account's students in a bottom sheet and makes the tapped one the primary student.
 * getStudents fills the shared students list shown by StudentAdapter. A tap runs
 * setPrimaryStudent, which posts the chosen id, saves the returned student, profile-complete value
 * and course into SessionManager, sets the reload flag, asks ProfileActivity to refresh and
 * dismisses. Both requests send the token and log the user out on an auth failure. The host must
 * be ProfileActivity, because the success path casts to it.
 */
package com.calravel.smartup.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calravel.smartup.ProfileActivity;
import com.calravel.smartup.R;
import com.calravel.smartup.adapter.StudentAdapter;
import com.calravel.smartup.app.AppConfig;
import com.calravel.smartup.app.AppController;
import com.calravel.smartup.helper.SessionManager;
import com.calravel.smartup.listener.OnRecyclerItemClick;
import com.calravel.smartup.model.Student;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bottom sheet listing the account's students. The one tapped becomes the primary student, and
 * the session takes its details and course.
 */
public class SwitchUserBottomFragment extends BottomSheetDialogFragment {

    /**
     * The adapter keeps this list, so it is refilled in place and never replaced.
     */
    private ArrayList<Student> students = new ArrayList<>();
    private StudentAdapter studentAdapter;
    private SessionManager sessionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is created, so it is set here.
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
        // Created before onCreateView because both requests read the token from it.
        sessionManager = new SessionManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_switch_user_bottom, container, false);

        RecyclerView rvStudents = view.findViewById(R.id.rvStudents);
        // The adapter passes the tapped item as an Object; it is always a Student taken from this
        // list.
        studentAdapter = new StudentAdapter(getActivity(), students, new OnRecyclerItemClick() {
            @Override
            public void onItemClick(Object object) {
                setPrimaryStudent((Student) object);
            }
        });
        rvStudents.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvStudents.setAdapter(studentAdapter);

        // Runs each time the view is created, so reopening the sheet fetches the list again.
        getStudents();

        return view;
    }

    private void getStudents() {
        String tag_string_req = "req_user_students";
        String auth = "Token " + sessionManager.getDrfToken();

        StringRequest strReq = new StringRequest(Request.Method.GET, AppConfig.URL_USER_STUDENTS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // A response without a "students" array throws here and is caught
                            // below, leaving the list as it was.
                            JSONArray jsonArray = jObj.getJSONArray("students");

                            // Cleared first so a second fetch does not duplicate the rows.
                            students.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                Student student = new Student();
                                student.id = object.getInt("id");
                                student.name = object.getString("name");
                                // The primary flag goes to the adapter through the list; this
                                // class does not read it.
                                student.primary = object.getBoolean("primary");
                                students.add(student);
                            }
                            studentAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only an auth failure is handled; other errors leave the list unchanged.
                if (error instanceof AuthFailureError) {
                    sessionManager.logoutUser();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", auth);
                return headers;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * chosen is final because getParams reads it when Volley builds the body.
     */
    private void setPrimaryStudent(final Student chosen) {
        String tag_string_req = "req_set_primary_student";
        String auth = "Token " + sessionManager.getDrfToken();

        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.URL_SET_PRIMARY_STUDENT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // The server reports failure with "error": true inside a normal
                            // response, not as an HTTP error.
                            boolean error = jObj.getBoolean("error");

                            if (!error) {
                                // Values are saved one after another, so a missing field below
                                // throws and keeps the earlier values while skipping updateProfile
                                // and dismiss.
                                sessionManager.setProfileComplete(jObj.getInt("profile_complete"));
                                JSONObject student = jObj.getJSONObject("student");
                                // The id is stored as text, as returned by getString, even though
                                // the list reads it as an int.
                                sessionManager.saveStudent(student.getString("id"), student.getString("name"),
                                        student.getString("dob"), student.getString("gender"),
                                        student.getString("school_name"), student.getString("school_address"));
                                // A student without a course stores the literal "null", read as no course.
                                sessionManager.setKeyDefaultCourse(student.getString("primary_course"));
                                sessionManager.setKeyDefaultCourseTitle(student.getString("primary_course_title"));
                                // The course may have changed, so screens that show it reload.
                                sessionManager.setReload(true);

                                ((ProfileActivity) getActivity()).updateProfile();
                                dismiss();
                            } else {
                                // The sheet stays open on this path, so the user can tap a student
                                // again.
                                Toast.makeText(getActivity(), "Something went wrong. Error code 100", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A malformed response is only logged and the sheet stays open.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof AuthFailureError) {
                    // Logging out on an auth failure drops the token that both requests depend on.
                    sessionManager.logoutUser();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The body is form-encoded from this map, e.g. student_id=7 for the student with
                // id 7.
                params.put("student_id", String.valueOf(chosen.id));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("Authorization", auth);
                return headers;
            }

            // Volley sends this as the body's content type and encodes the getParams map to match.
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };

        // Sent asynchronously; all session updates happen later in the listener on the main
        // thread.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
}
