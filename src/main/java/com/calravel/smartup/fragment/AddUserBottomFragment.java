/*
 * Runs a bottom sheet that either adds a student or edits one. Any argument bundle switches it to
 * edit mode and prefills name, date of birth and gender; without one it starts empty. The Add
 * button checks the fields, then POSTs them as a form to the create or update endpoint with a
 * Token authorization header from SessionManager. A successful create closes the sheet and calls
 * showSwitchStudentFragment on ProfileActivity. A successful update stores the returned student in
 * the session and calls updateProfile, and an auth failure on either request calls logoutUser.
 */
package com.calravel.smartup.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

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
import com.calravel.smartup.ProfileActivity;
import com.calravel.smartup.R;
import com.calravel.smartup.app.AppConfig;
import com.calravel.smartup.app.AppController;
import com.calravel.smartup.helper.SessionManager;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddUserBottomFragment extends BottomSheetDialogFragment {
    private DatePickerDialog datepicker;
    private TextView tvDob;
    private EditText etName;
    private LinearLayout llDob;
    /**
     * dob holds year-month-day, either as sent in the bundle or from the picker without zero
     * padding, so picking 9 March 2005 stores "2005-3-9". In add mode, name and gender stay null
     * until the button fills them.
     */
    private String dob, name, gender;
    private RadioGroup radioGroup;
    private Button btnAdd;
    private SessionManager sessionManager;
    private Bundle data;
    /**
     * True whenever any argument bundle is present, even one that lacks the student keys.
     */
    private boolean isUpdate = false;
    /**
     * The student id is sent as student_id on update; it is "" when the bundle has no id.
     */
    private String id;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has effect only before the dialog is created, which is why it is called in
        // onCreate.
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
        // Built here so it exists before any request method reads the token or the course from it.
        sessionManager = new SessionManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_user_bottom, container, false);

        data = this.getArguments();
        // getTxt turns missing keys into "", so in edit mode these four fields are never null and
        // the null checks further down always pass.
        if (data != null) {
            name = getTxt("name");
            dob = getTxt("dob");
            gender = getTxt("gender");
            id = getTxt("id");
            isUpdate = true;
        }

        tvDob = (TextView) view.findViewById(R.id.tvDob);
        llDob = (LinearLayout) view.findViewById(R.id.llDob);
        llDob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker always opens on today's date, not on the date already stored in dob.
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR); // current year
                int mMonth = c.get(Calendar.MONTH); // current month
                int mDay = c.get(Calendar.DAY_OF_MONTH); // current day
                // date picker dialog
                datepicker = new DatePickerDialog(getActivity(), R.style.datepicker,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // show the picked date and keep it in year-month-day form
                                tvDob.setText(dayOfMonth + "-"
                                        + (monthOfYear + 1) + "-" + year);
                                tvDob.setTextColor(getResources().getColor(R.color.primary_text));
                                // monthOfYear counts from 0, hence the +1: picking January gives
                                // month 1.
                                dob = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                            }
                        }, mYear, mMonth, mDay);
                datepicker.getDatePicker().setSpinnersShown(true);
                datepicker.getDatePicker().setCalendarViewShown(false);
                datepicker.show();
            }
        });

        etName = (EditText) view.findViewById(R.id.etName);

        radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);

        btnAdd = (Button) view.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getCheckedRadioButtonId returns -1 when nothing is checked, which matches
                // neither branch. gender then keeps its earlier value: null in add mode, the
                // prefilled one in edit mode.
                int checkedId = radioGroup.getCheckedRadioButtonId();

                if (checkedId == R.id.radio1) {
                    gender = "M";
                } else if (checkedId == R.id.radio2) {
                    gender = "F";
                }

                // The name is trimmed, so a name of only spaces counts as empty and is rejected
                // below.
                name = etName.getText().toString().trim();

                // Failing input just returns with no message. In edit mode, dob and gender are ""
                // rather than null when the bundle lacked them, so they pass this check and are
                // sent empty.
                if (dob == null || gender == null || name.length() <= 0) {
                    return;
                }

                if (isUpdate) {
                    updateStudent();
                } else {
                    createStudent();
                }
            }
        });

        if (isUpdate) {
            // Only the label changes; the same button reaches updateStudent through isUpdate.
            btnAdd.setText("Update");
        }

        // Prefill runs after the listeners are set. In add mode all three values are null, so the
        // widgets keep their layout defaults.
        if (name != null) {
            etName.setText(name);
        }

        if (dob != null) {
            tvDob.setText(formatDob(dob));
        }

        if (gender != null) {
            // A gender other than "M" or "F" checks no button, yet the value stays in gender and
            // is sent unchanged unless a button is then picked.
            if (gender.equals("M")) {
                radioGroup.check(R.id.radio1);
            }  else if (gender.equals("F")) {
                radioGroup.check(R.id.radio2);
            }
        }

        return view;
    }

    /**
     * Posts name, dob, gender and the session's default course. The token is read once here, while
     * getParams reads the fragment fields only when Volley builds the body.
     */
    private void createStudent() {
        String tag_string_req = "req_create_student";

        String url = AppConfig.URL_CREATE_STUDENT;
        String auth = "Token " + sessionManager.getDrfToken();

        // The progress dialog is dismissed first in both listeners, so it closes whatever the
        // reply.
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Loading...");
        pDialog.show();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Toasts the raw server reply before it is parsed.
                Toast.makeText(getActivity(), response, Toast.LENGTH_SHORT).show();
                pDialog.dismiss();

                try {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws when "error" is absent or not a boolean. The catch only
                    // logs, so the sheet stays open with no message and the progress dialog
                    // already gone.
                    boolean error = jObj.getBoolean("error");

                    if (!error) {
                        // When the host is not ProfileActivity, a successful create leaves the
                        // sheet open.
                        if (getActivity() instanceof ProfileActivity) {

                            dismiss();
                            ((ProfileActivity) getActivity()).showSwitchStudentFragment();
                        }
                    } else {
                        // show error message
                        Toast.makeText(getActivity(),"Something went wrong. Error code 100",Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {


                pDialog.dismiss();

                // AuthFailureError logs the user out. Every other error dismisses the progress
                // dialog and is told.
                if (getActivity() != null && !(error instanceof AuthFailureError))
                    Toast.makeText(getActivity(), "Something went wrong, Please try again", Toast.LENGTH_SHORT).show();
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                } else if (error instanceof AuthFailureError) {
                    // Volley reports a 401 or 403 reply as AuthFailureError, so that is the case
                    // that calls logoutUser; the other branches take no action.
                    sessionManager.logoutUser();
                } else if (error instanceof ServerError) {
                } else if (error instanceof NetworkError) {
                } else if (error instanceof ParseError) {

                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters for the new student
                Map<String, String> params = new HashMap<String, String>();
                params.put("name", name);
                params.put("dob", dob);
                params.put("gender", gender);
                // The form does not ask for a course; the session's default course is sent
                // instead.
                params.put("course", sessionManager.getKeyDefaultCourse());

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();

                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("Authorization", auth);

                return headers;

            }


            @Override
            public String getBodyContentType() {
                // Volley takes the body's content type from here when it encodes getParams as a
                // form.
                return "application/x-www-form-urlencoded";
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Sends the edit for the student named by id. Unlike createStudent, it sends no course and
     * shows no toast when the request fails.
     */
    private void updateStudent() {
        String tag_string_req = "req_update_student";

        String url = AppConfig.URL_UPDATE_STUDENT;
        String auth = "Token " + sessionManager.getDrfToken();

        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Loading...");
        pDialog.show();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // There is no raw-response toast here, and the dialog is closed before parsing, so
                // a bad reply cannot leave it showing.
                pDialog.dismiss();

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");

                    if (!error) {
                        if (getActivity() instanceof ProfileActivity) {


                            // The returned student goes to the session, which updateProfile
                            // reads. A missing field throws, which skips updateProfile and dismiss.
                            JSONObject student = jObj.getJSONObject("student");
                            // saveStudent takes id, name, dob, gender, school name and school
                            // address, in that order.
                            sessionManager.saveStudent(student.getString("id"), student.getString("name"),
                                    student.getString("dob"), student.getString("gender"),
                                    student.getString("school_name"), student.getString("school_address"));

                            ((ProfileActivity) getActivity()).updateProfile();
                            // The sheet closes only after updateProfile returns with the saved
                            // student in the session.
                            dismiss();

                        }
                    } else {
                        // show error message
                        Toast.makeText(getActivity(),"Something went wrong. Error code 100",Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {


                pDialog.dismiss();

                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                } else if (error instanceof AuthFailureError) {
                    // As in createStudent, only an auth failure acts here, by calling logoutUser.
                    sessionManager.logoutUser();
                } else if (error instanceof ServerError) {
                } else if (error instanceof NetworkError) {
                } else if (error instanceof ParseError) {

                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters for the student update
                Map<String, String> params = new HashMap<String, String>();
                // id comes from the bundle only; nothing in this class changes it.
                params.put("student_id", id);
                params.put("name", name);
                params.put("dob", dob);
                // gender is "M" or "F" when chosen in the sheet, or otherwise whatever the bundle
                // held.
                params.put("gender", gender);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();

                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("Authorization", auth);

                return headers;

            }


            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    private void refreshToken() {
        String tag_string_req = "req_refresh_token";

        String url = AppConfig.URL_REFRESH_TOKEN;
        String refresh = sessionManager.getKeyRefresh();

        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Loading...");
        pDialog.show();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                pDialog.dismiss();
                try {
                    JSONObject jObj = new JSONObject(response);

                    String access = jObj.getString("access");
                    sessionManager.setKeyAccess(access);

                    if (isUpdate) {
                        updateStudent();
                    } else {
                        createStudent();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                pDialog.dismiss();

                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                } else if (error instanceof AuthFailureError) {
                    sessionManager.logoutUser();
                } else if (error instanceof ServerError) {
                } else if (error instanceof NetworkError) {
                } else if (error instanceof ParseError) {

                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting the refresh token
                Map<String, String> params = new HashMap<String, String>();
                params.put("refresh", refresh);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Never returns null: a key that is missing, or that maps to null, gives "".
     */
    private String getTxt(String key) {
        String val = "";

        if (data.containsKey(key)) {
            String s = data.getString(key);

            if (s != null) {
                val = s;
            }
        }
        return val;
    }

    /**
     * Turns "2005-03-09" into "09-03-2005". An empty dob from getTxt fails to parse, is logged and
     * gives "", so tvDob then shows an empty text.
     */
    private String formatDob(String dob) {
        String retVal = "";

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        try {
            Date date = format.parse(dob);
            SimpleDateFormat format2 = new SimpleDateFormat("dd-MM-yyyy");

            retVal = format2.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return retVal;
    }
}
