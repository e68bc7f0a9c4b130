/*
 * Runs the phone and OTP login shown below a pager of three intro pages. The Send OTP button
 * builds phone from the country code and number fields, and sendOtp posts it. On success, sendOtp
 * swaps the phone step for the OTP step. The Resend link posts the same phone again. The OTP comes
 * from the user's typing or from SmsBroadcastReceiver through onSmsReceived. The Verify button
 * passes it to verifyOtp, which posts the phone and OTP. verifyOtp then stores the token, account,
 * student and course in SessionManager, opens the next screen and finishes. The phone field is the
 * only state shared by the three requests, so a send must come before a resend or a verify.
 */
package com.calravel.smartup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calravel.smartup.adapter.IntroViewPagerAdapter;
import com.calravel.smartup.app.AppConfig;
import com.calravel.smartup.app.AppController;
import com.calravel.smartup.helper.SessionManager;
import com.calravel.smartup.helper.SmsBroadcastReceiver;
import com.calravel.smartup.listener.SmsBroadcastReceiverListener;
import com.calravel.smartup.model.ScreenItem;
import com.google.android.gms.auth.api.phone.SmsRetriever;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Phone-OTP login under the intro pages. The OTP is typed or read from the SMS by the SMS
 * Retriever; a verified login fills the session and goes on to profile completion, the syllabus
 * choice or the home screen.
 */
public class LoginActivity extends AppCompatActivity implements SmsBroadcastReceiverListener {

    /**
     * The two login steps: only sendOtp's success path hides llPhone and shows llOtp, and nothing
     * here switches back.
     */
    private LinearLayout llPhone, llOtp;
    private EditText etCode, etMobile, etOtp;
    private TextView tvOtpSent;
    private SessionManager sessionManager;
    private SmsBroadcastReceiver smsBroadcastReceiver;
    // "91" followed by the 10 digits typed.
    private String phone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        sessionManager = new SessionManager(getApplicationContext());

        // The intro pages in the order the pager shows them, each with a title, a subtitle and a
        // drawable.
        ArrayList<ScreenItem> screens = new ArrayList<>();
        screens.add(new ScreenItem("Learn at your pace", "Video lessons for every chapter of your class", R.drawable.intro_1));
        screens.add(new ScreenItem("Practise as you learn", "Chapter quizzes show what you have learnt", R.drawable.intro_2));
        screens.add(new ScreenItem("Live classes", "Join live classes with your teachers", R.drawable.intro_3));
        ViewPager vpIntro = (ViewPager) findViewById(R.id.vpIntro);
        vpIntro.setAdapter(new IntroViewPagerAdapter(this, screens));

        llPhone = (LinearLayout) findViewById(R.id.llPhone);
        llOtp = (LinearLayout) findViewById(R.id.llOtp);
        etCode = (EditText) findViewById(R.id.etCode);
        etMobile = (EditText) findViewById(R.id.etMobile);
        etOtp = (EditText) findViewById(R.id.etOtp);
        tvOtpSent = (TextView) findViewById(R.id.tvOtpSent);
        Button btnSendOtp = (Button) findViewById(R.id.btnSendOtp);
        Button btnVerify = (Button) findViewById(R.id.btnVerify);
        TextView tvResend = (TextView) findViewById(R.id.tvResend);

        btnSendOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed before the check, so spaces typed around the number do
                // not count toward its length.
                String code = etCode.getText().toString().trim();
                String mobile = etMobile.getText().toString().trim();
                // Only the length is checked: any ten characters pass, and a country code of any
                // non-empty text is accepted.
                if (code.isEmpty() || mobile.length() != 10) {
                    Toast.makeText(LoginActivity.this, "Please enter a valid mobile number", Toast.LENGTH_SHORT).show();
                } else {
                    // The country code and the number, as the profile screens read it: 91... is India.
                    phone = code + mobile;
                    sendOtp(AppConfig.URL_OTP_LOGIN);
                }
            }
        });

        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The OTP must be exactly six characters after trimming, whether typed or filled
                // in by onSmsReceived.
                String otp = etOtp.getText().toString().trim();
                if (otp.length() != 6)
                    Toast.makeText(LoginActivity.this, "Please enter the 6 digit OTP", Toast.LENGTH_SHORT).show();
                else
                    verifyOtp(otp);
            }
        });

        tvResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resend reuses the phone saved by the last Send OTP and only changes the
                // endpoint, so it can run only after the OTP step is showing.
                sendOtp(AppConfig.URL_OTP_RESEND);
            }
        });

        // The receiver calls back into onSmsReceived on this activity. It is registered for the
        // whole life of the screen, not only the OTP step.
        smsBroadcastReceiver = new SmsBroadcastReceiver(this);
        registerReceiver(smsBroadcastReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver in onCreate, and the same receiver object is passed so
        // Android can match them.
        unregisterReceiver(smsBroadcastReceiver);
    }

    @Override
    public void onSmsReceived(String code) {
        // Only fills the field; the user still taps Verify, which checks the six-character length
        // before posting.
        etOtp.setText(code);
    }

    /**
     * Listens for the OTP SMS for five minutes. Without Play services this fails and the OTP is
     * typed by hand.
     */
    private void startSmsRetriever() {
        // A failure here, such as on a device without Play services, is only logged, and the login
        // goes on with a typed OTP.
        try {
            SmsRetriever.getClient(this).startSmsRetriever();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the phone to URL_OTP_LOGIN or URL_OTP_RESEND; on success shows the OTP step.
     */
    private void sendOtp(String url) {
        // The retriever is started before the request, so an SMS that arrives while the request is
        // running can still be picked up. Each send or resend starts it again.
        startSmsRetriever();
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.show();

        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is dismissed before parsing, so a reply that fails to parse leaves no
                // spinner but also shows no message.
                pDialog.dismiss();
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A reply without an error key throws JSONException and is only logged, which
                    // leaves the phone step showing.
                    if (!jObj.getBoolean("error")) {
                        llPhone.setVisibility(View.GONE);
                        llOtp.setVisibility(View.VISIBLE);
                        // The plus sign is added here because phone holds only digits, for example
                        // a code of 91 gives "+91" followed by the ten digits.
                        tvOtpSent.setText("OTP sent to +" + phone);
                    } else {
                        Toast.makeText(LoginActivity.this, jObj.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                Toast.makeText(LoginActivity.this, "Something went wrong, Please try again", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Only the phone is sent; no Authorization header is added, since there is no
                // session token before login.
                Map<String, String> params = new HashMap<String, String>();
                params.put("phone", phone);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };
        // The tag names this request in AppController's queue.
        AppController.getInstance().addToRequestQueue(strReq, "req_otp");
    }

    /**
     * Checks the OTP with URL_LOGIN_VERIFY. A right one fills the session from the reply and
     * routes on; a wrong one is told and keeps the user here.
     */
    private void verifyOtp(final String otp) {
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.show();

        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.URL_LOGIN_VERIFY, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Whether the reply is a success, an error or unparseable, the dialog is already
                // gone.
                pDialog.dismiss();
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A wrong OTP returns here with the OTP step still showing, so the user can
                    // retype or resend.
                    if (jObj.getBoolean("error")) {
                        Toast.makeText(LoginActivity.this, jObj.getString("message"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // JSON nulls are stored as the text "null", which the screens treat as unset.
                    JSONObject user = jObj.getJSONObject("user");
                    JSONObject student = jObj.getJSONObject("student");
                    // The session is created first and then filled in key order. If any later key
                    // is absent, the JSONException stops the remaining steps and leaves those
                    // already saved in place.
                    sessionManager.createLoginSession(jObj.getString("token"), jObj.getString("refresh"), phone);
                    sessionManager.updateAccount(user.getString("email"), user.getString("address"), user.getString("state"),
                            user.getString("district"), user.getString("sub_district"), user.getString("pincode"));
                    sessionManager.saveStudent(student.getString("id"), student.getString("name"), student.getString("dob"),
                            student.getString("gender"), student.getString("school_name"), student.getString("school_address"));
                    // Kept in a local because the routing below tests the same value.
                    String course = student.getString("primary_course");
                    sessionManager.setKeyDefaultCourse(course);
                    sessionManager.setKeyDefaultCourseTitle(student.getString("primary_course_title"));
                    // profile_complete is read as an int and stored, while profile_completed, read
                    // as a boolean below, picks the next screen; both keys must be present.
                    sessionManager.setProfileComplete(jObj.getInt("profile_complete"));

                    Intent intent;
                    // The first match wins. An incomplete profile goes to ProfileCompleteActivity
                    // even when no course is set. Otherwise an empty, "null" or "None" course goes
                    // to the syllabus choice with source 1, the same test and extra MainActivity
                    // uses on launch.
                    if (!jObj.getBoolean("profile_completed")) {
                        intent = new Intent(getApplicationContext(), ProfileCompleteActivity.class);
                    } else if (course.isEmpty() || course.equals("null") || course.equals("None")) {
                        intent = new Intent(getApplicationContext(), SyllabusActivity.class);
                        intent.putExtra("source", 1);
                    } else {
                        intent = new Intent(getApplicationContext(), MainActivity.class);
                    }
                    startActivity(intent);
                    // Finishing removes login from the back stack, so Back from the next screen
                    // does not return here.
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                Toast.makeText(LoginActivity.this, "Something went wrong, Please try again", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // phone comes from the activity field and otp from the argument captured when
                // Verify was tapped.
                params.put("phone", phone);
                params.put("otp", otp);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, "req_login_verify");
    }
}
