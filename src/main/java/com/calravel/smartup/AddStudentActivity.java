/*
 * Collects a new student's name, school name, school address, class, date of birth and gender,
 * then posts them as a form to AppConfig.URL_CREATE_STUDENT. The spinner and date picker listeners
 * write the chosen course_id, gender and dob into fields, and the save button checks those fields
 * before calling studentCreate. studentCreate reads the same fields again when Volley asks for the
 * form parameters. A success reply closes the screen. An auth failure logs the user out and
 * restarts at LoginActivity.
 */
package com.calravel.smartup;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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
import com.calravel.smartup.adapter.CustomSpinnerAdapter;
import com.calravel.smartup.app.AppConfig;
import com.calravel.smartup.app.AppController;
import com.calravel.smartup.helper.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddStudentActivity extends AppCompatActivity {

    CustomSpinnerAdapter adapterStream, adapterSyllabus, adapterClass;
    private SessionManager sessionManager;
    private String name, dob, gender;
    private Button btnSave;
    private EditText etName, etSchoolName, etSchoolAddress;
    private Spinner spClass, spGender;
    private TextView txtDOB;
    private RelativeLayout rlDOB, rlLoading;
    private DatePickerDialog datepicker;
    private String[] syllabusses, streams, genders, stds, course_ids, courses;
    /**
     * classList and classIdList are filled from two resource arrays in the same order, so a
     * spinner position picks the title from one list and the id from the other at the same index.
     */
    private List<String> classList = new ArrayList<>(),
            syllabusList = new ArrayList<>(),
            streamList = new ArrayList<>();
    private String stClass = "", stSyllabus = "", stStream = "",
            stName = "", stSchoolName, stSchoolAddress;
    private CustomSpinnerAdapter adapterGender;
    private List<String> genderList = new ArrayList<>();
    private List<String> classIdList = new ArrayList<>();
    /**
     * Hold the class chosen in spClass, and stay "" while position 0 is selected, which is what
     * the save check uses to reject a missing class.
     */
    private String course_id = "", course_title = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_student);

        sessionManager = new SessionManager(getApplicationContext());

        etName = (EditText) findViewById(R.id.etName);
        etSchoolName = (EditText) findViewById(R.id.etSchoolName);
        etSchoolAddress = (EditText) findViewById(R.id.etSchoolAddress);
        spClass = (Spinner) findViewById(R.id.spClass);
        spGender = (Spinner) findViewById(R.id.spGender);
        btnSave = (Button) findViewById(R.id.btnSave);
        rlDOB = (RelativeLayout) findViewById(R.id.rlDOB);
        txtDOB = (TextView) findViewById(R.id.txtDOB);
        rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);

        // Unlike the gender list, no placeholder is prepended here, so the first entry of the
        // courses array itself sits at position 0 and counts as "no class chosen".
        courses = getResources().getStringArray(R.array.courses);
        course_ids = getResources().getStringArray(R.array.courseIds);


        classList.addAll(Arrays.asList(courses));
        classIdList.addAll(Arrays.asList(course_ids));

        adapterClass = new CustomSpinnerAdapter(getApplicationContext(),
                R.layout.single_custom_spinner,
                classList
        );
        spClass.setAdapter(adapterClass);
        spClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 clears the selection instead of storing it, so moving back to the
                // first row after a real choice makes the form incomplete again.
                if (i != 0) {
                    course_title = classList.get(i);
                    course_id = classIdList.get(i);
                } else {
                    course_title = "";
                    course_id = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Each tap builds a new dialog that opens on today's date, not on a previously chosen
        // date.
        rlDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // calender class's instance and get current date , month and year from calender
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR); // current year
                int mMonth = c.get(Calendar.MONTH); // current month
                int mDay = c.get(Calendar.DAY_OF_MONTH); // current day
                // date picker dialog
                datepicker = new DatePickerDialog(AddStudentActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int month, int dayOfMonth) {
                                // set day of month , month and year value in the text view
                                txtDOB.setText(dayOfMonth + "-"
                                        + (month + 1) + "-" + year);
                                txtDOB.setTextColor(getResources().getColor(R.color.colorTextPrimary));
                                // DatePicker months are 0-based, hence the +1. Picking 5 March
                                // 2010 gives month 2, which shows "5-3-2010" on screen and stores
                                // dob as "2010-3-5", with no zero padding in either.
                                dob = year + "-" + (month + 1) + "-" + dayOfMonth;
                            }
                        }, mYear, mMonth, mDay);
                datepicker.show();
            }
        });

        genders = getResources().getStringArray(R.array.geneder);
        // The "Choose.." placeholder shifts the resource entries up by one, so genders[0] sits at
        // spinner position 1.
        genderList.add("Choose..");
        genderList.addAll(Arrays.asList(genders));

        adapterGender = new CustomSpinnerAdapter(getApplicationContext(),
                R.layout.single_custom_spinner,
                genderList
        );
        spGender.setAdapter(adapterGender);
        spGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The code sent depends only on the position, not on the text shown, so reordering
                // the geneder array changes which letter each label sends.
                if (i == 1) {
                    gender = "M";
                } else if (i == 2) {
                    gender = "F";
                } else if (i == 3) {
                    gender = "O";
                } else {
                    gender = "";
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stName = etName.getText().toString().trim();
                stSchoolName = etSchoolName.getText().toString().trim();
                stSchoolAddress = etSchoolAddress.getText().toString().trim();
                // Name, class, date of birth and gender are required, while school name and
                // address may be empty. dob is null-checked because only the date picker ever sets
                // it.
                if (stName.length() > 0 && course_id.length() > 0 &&
                        dob != null && dob.length() > 0 && gender.length() > 0) {
                    studentCreate(stName, stSchoolName, stSchoolAddress);
                } else {
                    Toast.makeText(getApplicationContext(), "Please complete the fields",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Sends the create-student request. name, school_name and school_address are taken from the
     * arguments, while course_id, dob and gender are read from the fields at the moment Volley
     * builds the body.
     */
    private void studentCreate(final String name, final String school_name, final String school_address) {
        // Hides the save button while the request is pending, so it cannot be pressed again until
        // a response or error restores it.
        showLoading(true);
        String url = AppConfig.URL_CREATE_STUDENT;
        // The header value is built once, when the request is created, from the token stored in
        // the session.
        String jwt = "Token " + sessionManager.getDrfToken();

        StringRequest stringReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Loading is turned off before parsing, so the button comes back even if
                        // the body cannot be parsed.
                        showLoading(false);
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            // The server reports failure through the boolean "error" key. A
                            // missing key or a non-JSON body throws JSONException, which only
                            // prints a trace and shows no toast.
                            boolean error = responseObject.getBoolean("error");
                            if (!error) {
                                Toast.makeText(getApplicationContext(), "Student successfully created",
                                        Toast.LENGTH_SHORT).show();
                                // Closing the activity on success returns the user to the previous
                                // screen.
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), "Something went wrong. Error code 100", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showLoading(false);
                // Every failure but an auth failure is told, so the user knows to try again.
                if (!(error instanceof AuthFailureError))
                    Toast.makeText(getApplicationContext(), "Something went wrong, Please try again", Toast.LENGTH_SHORT).show();
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                } else if (error instanceof AuthFailureError) {
                    // The session is cleared before LoginActivity starts. NEW_TASK with CLEAR_TASK
                    // removes every existing activity, so back cannot return to this form.
                    sessionManager.logoutUser();
                    Intent intent = new Intent(getApplicationContext(),
                            LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else if (error instanceof ServerError) {
                } else if (error instanceof NetworkError) {
                } else if (error instanceof ParseError) {
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Keys are the form field names the server reads, and primary_course carries the
                // id from classIdList, not the title.
                Map<String, String> params = new HashMap<>();
                params.put("name", name);
                params.put("primary_course", course_id);
                params.put("school_name", school_name);
                params.put("school_address", school_address);
                params.put("dob", dob);
                params.put("gender", gender);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                // The Authorization header is added only for a logged-in session. Otherwise the
                // request goes out with just the content type.
                if (sessionManager.isLoggedIn()) {
                    headers.put("Authorization", jwt);
                }
                return headers;
            }

            @Override
            public String getBodyContentType() {
                // Matches the Content-Type header so the parameters are encoded as a URL-encoded
                // form body.
                return "application/x-www-form-urlencoded";
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringReq, "req_create_student");
    }

    /**
     * Shows either the save button or the loading overlay, never both, toggled around each
     * request.
     */
    private void showLoading(boolean isLoading) {
        if (isLoading) {
            btnSave.setVisibility(View.GONE);
            rlLoading.setVisibility(View.VISIBLE);
        } else {
            btnSave.setVisibility(View.VISIBLE);
            rlLoading.setVisibility(View.GONE);
        }
    }
}
