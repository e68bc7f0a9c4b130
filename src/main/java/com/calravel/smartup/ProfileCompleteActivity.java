/*
 * Collects and submits a user's profile (name, gender, date of birth, course, school, address,
 * region and email), starting from values held in the session. onCreate loads spinner lists from
 * resources, wires listeners that copy each choice into fields, and then calls initView to prefill
 * the form. Those fields (stState, stDistrict, stSubDistrict, stEmail, gender, dob, course_id and
 * course_title) are shared by the listeners, the Save handler and profileUpdate. A stored phone
 * number beginning with 91 decides which fields are shown and checked. A valid form is sent as a
 * form-encoded POST with the session token, and a success reply is written back to the session
 * before MainActivity opens.
 */
package com.calravel.smartup;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every spinner and date listener writes into the fields below, and the Save handler reads them at
 * click time, so the form's state lives in fields rather than being re-read from the widgets.
 */
public class ProfileCompleteActivity extends AppCompatActivity {

    /**
     * Set by the first back press and cleared by a runnable 2000 ms later; a second press while it
     * is still true finishes the activity.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Computed once in onCreate from the stored phone; stays false unless the phone has exactly 12
     * characters and starts with 91. It decides both location visibility and which validation
     * branch Save uses.
     */
    private boolean is_india;
    private RelativeLayout rlLoading, rlEmail;
    private TextView tvTitle;
    private LinearLayout llLocation1, llLocation2;
    private ProgressBar pbProfile;
    private SessionManager sessionManager;
    private HashMap<String, String> user;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code passed to startActivityForResult for Google sign-in and matched again in
     * onActivityResult.
     */
    private static final int RC_SIGN_IN = 1;


    /**
     * Raw resource arrays; subDistricts is reassigned each time a district is chosen.
     */
    private String[] states, districts, subDistricts, pincodes, syllabusses, courses, streams, course_ids;
    private List<String> statesList = new ArrayList<>();
    private List<String> districtsList = new ArrayList<>();
    private List<String> subDistrictsList = new ArrayList<>();
    private List<String> pincodesList = new ArrayList<>();
    private List<String> classList = new ArrayList<>();
    /**
     * Parallel to classList: the same index gives a course title in one list and its id in the
     * other, so the courses and courseIds resource arrays must stay the same length and order.
     */
    private List<String> classIdList = new ArrayList<>();
    /**
     * Empty string means nothing is chosen; the Save checks test length rather than null.
     */
    private String stCountry = "", stState = "", stDistrict = "", stSubDistrict = "", stPincode = "", stClass = "", stSyllabus = "", stStream = "", stPhone = "", stEmail = "", stAddress = "";

    private CustomSpinnerAdapter adapterState, adapterDistrict, adapterSubDistrict, adapterClass, adapterSyllabus, adapterStream, adapterPincode;

    private EditText etName, etPhone, etAddress, etPincode, etSchoolName, etSchoolAddress;
    private TextView tvEmail;
    private Spinner spState, spDistrict, spSubDistrict, spClass;
    private Button btnSave;


    private String[] genders;
    private Spinner spGender;
    private List<String> genderList = new ArrayList<>();
    private CustomSpinnerAdapter adapterGender;


    private RelativeLayout rlDOB;
    private TextView txtDOB;
    private DatePickerDialog datepicker;
    private String stName, stSchoolName, stSchoolAddress;
    /**
     * gender holds a one-letter code (M, F or O) and dob is year-month-day without zero padding,
     * for example 2005-3-7.
     */
    private String gender = "", dob = "", course_id = "", course_title = "";

    private RelativeLayout rlToolbar;
    private String id,name;
    private TextView tvProfileCompletion;


    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_complete);


        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        // Signs out any cached Google account on entry, so the email shown comes from the session
        // or from a sign-in the user starts here.
        if (GoogleSignIn.getLastSignedInAccount(this) != null) {
            mGoogleSignInClient.signOut();
        }

        sessionManager = new SessionManager(getApplicationContext());
        // Must be loaded before the first getFromHashMap call, which happens just below for the
        // phone and again in initView.
        user = sessionManager.getUserDetails();
        String phone = getFromHashMap("phone");
        // A 12-character value whose first two characters are 91 sets is_india to true, and any
        // other 12-character value sets it to false. A value of another length skips the block and
        // leaves the default false.
        if (phone.length() == 12) {
            String check = phone.substring(0, 2);
            if (check.equals("91")) {
                is_india = true;
            } else {
                is_india = false;
            }
        }

        llLocation2 = findViewById(R.id.llLocation2);
        llLocation1 = findViewById(R.id.llLocation1);

        rlEmail = findViewById(R.id.rlEmail);
        rlLoading = findViewById(R.id.rlLoading);
        tvTitle = findViewById(R.id.tvTitle);

        etName = findViewById(R.id.etName);
        etPhone = findViewById(R.id.etPhone);
        tvEmail = findViewById(R.id.tvEmail);
        etAddress = findViewById(R.id.etAddress);
        etPincode = findViewById(R.id.etPincode);

        etSchoolName = findViewById(R.id.etSchoolName);
        etSchoolAddress = findViewById(R.id.etSchoolAddress);
        spState = findViewById(R.id.spState);
        spDistrict = findViewById(R.id.spDistrict);
        spSubDistrict = findViewById(R.id.spSubDistrict);
        spClass = findViewById(R.id.spClass);
        spGender = findViewById(R.id.spGender);

        rlDOB = findViewById(R.id.rlDOB);
        txtDOB = findViewById(R.id.txtDOB);

        btnSave = findViewById(R.id.btnSave);


        /* Setting up SPINNERs for STATE, DISTRICT, SUB_DISTRICT and CLASS*/
        stCountry = "India";
        // The state adapter is given statesList itself, so later edits to the list plus
        // notifyDataSetChanged refresh the spinner without making a new adapter.
        states = getResources().getStringArray(R.array.state);
        statesList.addAll(Arrays.asList(states));
        adapterState = new CustomSpinnerAdapter(getApplicationContext(), R.layout.single_custom_spinner, statesList);
        spState.setAdapter(adapterState);

        // The positions in this district array must line up with the case numbers in
        // getDistrictChildren (1 to 14), because that method picks sub-district arrays by
        // position.
        districts = getResources().getStringArray(R.array.district);
        districtsList.addAll(Arrays.asList(districts));
        adapterDistrict = new CustomSpinnerAdapter(getApplicationContext(), R.layout.single_custom_spinner, districtsList);
        spDistrict.setAdapter(adapterDistrict);

        // Sub-district starts with only a prompt and stays disabled until a real district is
        // picked.
        subDistrictsList.add("Choose..");
        adapterSubDistrict = new CustomSpinnerAdapter(getApplicationContext(), R.layout.single_custom_spinner, subDistrictsList);
        spSubDistrict.setAdapter(adapterSubDistrict);
        spSubDistrict.setEnabled(false);

        courses = getResources().getStringArray(R.array.courses);
        course_ids = getResources().getStringArray(R.array.courseIds);
        classList.addAll(Arrays.asList(courses));
        classIdList.addAll(Arrays.asList(course_ids));
        adapterClass = new CustomSpinnerAdapter(getApplicationContext(), R.layout.single_custom_spinner, classList);
        spClass.setAdapter(adapterClass);

        // Rebuilds the district and sub-district lists in place whenever the state changes, so a
        // sub-district left over from another state cannot be submitted.
        spState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 1 gets special handling: both lower lists are reduced to a single Not
                // Applicable entry, both spinners are disabled and the district values are
                // cleared. Every other position, including the prompt at 0, restores the full
                // district list.
                if (i == 1) {
                    districtsList.clear();
                    districtsList.add("Not Applicable");
                    subDistrictsList.clear();
                    subDistrictsList.add("Not Applicable");
                    pincodesList.clear();
                    pincodesList.add("Not Applicable");
                    adapterDistrict.notifyDataSetChanged();
                    adapterSubDistrict.notifyDataSetChanged();

                    spDistrict.setEnabled(false);
                    spSubDistrict.setEnabled(false);

                    stDistrict = "";
                    stSubDistrict = "";
                } else {
                    districtsList.clear();
                    // Refills from the untouched districts array, since districtsList itself was
                    // cleared above.
                    districtsList.addAll(Arrays.asList(districts));
                    subDistrictsList.clear();
                    subDistrictsList.add("Choose..");
                    pincodesList.clear();
                    pincodesList.add("Choose..");
                    adapterDistrict.notifyDataSetChanged();
                    adapterSubDistrict.notifyDataSetChanged();
                    // Back on the prompt, so a district chosen before is not kept.
                    spDistrict.setSelection(0);
                    spDistrict.setEnabled(true);
                    spSubDistrict.setEnabled(false);
                }
                // Recorded after either branch, so at position 0 stState holds the prompt text
                // rather than an empty string. This is why the non-Kerala Save check looks at the
                // spinner position instead.
                stState = spState.getItemAtPosition(i).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the prompt. Any other position loads that district's sub-districts
                // and enables the spinner.
                if (i != 0) {
                    getDistrictChildren(i);
                    // Back on the prompt, so the last district's sub-district is not kept.
                    spSubDistrict.setSelection(0);
                    spSubDistrict.setEnabled(true);
                    stDistrict = spDistrict.getItemAtPosition(i).toString();
                } else {
                    // Back on the prompt: sub-districts return to a single disabled placeholder
                    // and stDistrict is emptied, so the Kerala check on Save fails until a
                    // district is picked again.
                    subDistrictsList.clear();
                    subDistrictsList.add("Choose..");
                    pincodesList.clear();
                    pincodesList.add("Choose..");
                    adapterSubDistrict.notifyDataSetChanged();
                    spSubDistrict.setEnabled(false);
                    stDistrict = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spSubDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Leaving the sub-district on its prompt empties stSubDistrict, which Save treats
                // as not chosen.
                if (i != 0) {
                    stSubDistrict = spSubDistrict.getItemAtPosition(i).toString();
                } else {
                    stSubDistrict = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking index 3 sets course_title to classList.get(3) and course_id to
                // classIdList.get(3). Index 0 clears both, so the "complete the fields" check on
                // Save fails.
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

        rlDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on today's date each time, not on any date already chosen.
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR); // current year
                int mMonth = c.get(Calendar.MONTH); // current month
                int mDay = c.get(Calendar.DAY_OF_MONTH); // current day


                // date picker dialog
                datepicker = new DatePickerDialog(ProfileCompleteActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {

                                // monthOfYear is zero-based, hence the +1. Picking 7 March 2005
                                // gives monthOfYear 2, shows 7-3-2005 and stores dob as 2005-3-7.
                                // The shown text and the stored value use opposite orders.
                                txtDOB.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                                txtDOB.setTextColor(getResources().getColor(R.color.colorTextPrimary));
                                dob = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                            }
                        }, mYear, mMonth, mDay);

                datepicker.show();
            }
        });

        genders = getResources().getStringArray(R.array.geneder);
        // The prompt is added at position 0, so resource item k sits at spinner position k+1, and
        // the listener below maps positions 1, 2 and 3 to the codes M, F and O.
        genderList.add("Choose..");
        genderList.addAll(Arrays.asList(genders));
        adapterGender = new CustomSpinnerAdapter(getApplicationContext(), R.layout.single_custom_spinner, genderList);
        spGender.setAdapter(adapterGender);
        spGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Any position other than 1, 2 or 3, including the prompt, leaves gender empty,
                // which Save rejects.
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

        // Tapping the email row starts an interactive Google sign-in. The chosen account's email
        // arrives in onActivityResult and replaces stEmail.
        rlEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
                if (account != null) {
                    // Signs out any current account before getting the sign-in intent, so each tap
                    // starts a fresh sign-in.
                    mGoogleSignInClient.signOut();
                }
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text inputs are read only here at click time, while spinner and date values have
                // already been copied into fields by their listeners.
                stName = etName.getText().toString().trim();
                stSchoolName = etSchoolName.getText().toString().trim();
                stSchoolAddress = etSchoolAddress.getText().toString().trim();
                stAddress = etAddress.getText().toString().trim();
                stPincode = etPincode.getText().toString().trim();

                // Validation depends on region. Indian numbers need a state and a 6-character pin
                // code, and Kerala also needs district and sub-district. Other numbers need at
                // least one of email or address. The pin check counts characters only and does not
                // test for digits.
                if (is_india) {
                    // Compared with a literal state name: only this state also needs district and
                    // sub-district. Checks run in order and stop at the first failure, so only one
                    // toast shows.
                    if (stState.equals("Kerala")) {
                        // Both values are emptied whenever their spinner returns to its prompt or
                        // the state changes, so an empty string here means no current choice.
                        if (!(stDistrict.length() > 0) || !(stSubDistrict.length() > 0)) {
                            Toast.makeText(getApplicationContext(), "Please choose district and sub district", Toast.LENGTH_SHORT).show();
                        } else if (!(stPincode.length() == 6)) {
                            Toast.makeText(getApplicationContext(), "Pin code must be 6 digits", Toast.LENGTH_SHORT).show();
                        } else if (!(stName.length() > 0) || !(course_id.length() > 0) || !(dob.length() > 0) || !(gender.length() > 0)) {
                            Toast.makeText(getApplicationContext(), "Please complete the fields", Toast.LENGTH_SHORT).show();
                        } else {
                            profileUpdate(stAddress, stState, stDistrict, stSubDistrict, stPincode, stName, stSchoolName, stSchoolAddress);
                        }
                    } else {
                        // Position 0 is the prompt. stState cannot be used here because it holds
                        // the prompt text at that position.
                        if (spState.getSelectedItemPosition() == 0) {
                            Toast.makeText(getApplicationContext(), "Please choose state", Toast.LENGTH_SHORT).show();
                        } else if (!(stPincode.length() == 6)) {
                            Toast.makeText(getApplicationContext(), "Pin code must be 6 digits", Toast.LENGTH_SHORT).show();
                        } else if (!(stName.length() > 0) || !(course_id.length() > 0) || !(dob.length() > 0) || !(gender.length() > 0)) {
                            Toast.makeText(getApplicationContext(), "Please complete the fields", Toast.LENGTH_SHORT).show();
                        } else {
                            profileUpdate(stAddress, stState, stDistrict, stSubDistrict, stPincode, stName, stSchoolName, stSchoolAddress);
                        }
                    }
                } else {
                    // Outside India, no location or pin code is checked: either a stored or
                    // signed-in email, or a typed address, is enough along with the common fields.
                    if (!(stEmail.length() > 0) && !(stAddress.length() > 0)) {
                        Toast.makeText(getApplicationContext(), "Please complete the fields", Toast.LENGTH_SHORT).show();
                    } else if (!(stName.length() > 0) || !(course_id.length() > 0) || !(dob.length() > 0) || !(gender.length() > 0)) {
                        Toast.makeText(getApplicationContext(), "Please complete the fields", Toast.LENGTH_SHORT).show();
                    } else {
                        profileUpdate(stAddress, stState, stDistrict, stSubDistrict, stPincode, stName, stSchoolName, stSchoolAddress);
                    }
                }
            }
        });

        // Runs after the adapters and listeners are set, so its setSelection calls land on filled
        // spinners and fire the listeners that set gender, course_id and course_title.
        initView();
    }

    /**
     * Prefills the form from the session map and shows the location rows only for Indian numbers.
     * State, district and sub-district are not restored here, so Indian users must choose them
     * again.
     */
    private void initView() {
        if (is_india) {
            llLocation1.setVisibility(View.VISIBLE);
            llLocation2.setVisibility(View.VISIBLE);
        } else {
            llLocation1.setVisibility(View.GONE);
            llLocation2.setVisibility(View.GONE);
        }
        etName.setText(getFromHashMap("name"));

        etSchoolName.setText(getFromHashMap("school"));
        etSchoolAddress.setText(getFromHashMap("school_address"));
        // The stored dob is shown as stored, and dob is set from the same key further down, so
        // Save passes without reopening the picker.
        txtDOB.setText(getFromHashMap("dob"));

        // Sets gender at once and also moves the spinner. The spinner's listener later sets the
        // same code, or empty if the stored value is none of M, F or O.
        gender = getFromHashMap("gender");
        if (gender.length() > 0) {
            if (gender.equals("M")) {
                spGender.setSelection(1);
            } else if (gender.equals("F")) {
                spGender.setSelection(2);
            } else if (gender.equals("O")) {
                spGender.setSelection(3);
            }
        }

        // The default course is matched by id against classIdList. A null value, the text null, or
        // an id not in the list leaves the class spinner where it is.
        String course_default = sessionManager.getKeyDefaultCourse();
        if (course_default != null && !course_default.equals("null")) {
            for (int i = 0; i < classIdList.size(); i++) {
                if (classIdList.get(i).equals(course_default)) {
                    spClass.setSelection(i);
                    break;
                }
            }
        }

        dob = getFromHashMap("dob");
        tvEmail.setText(getFromHashMap("email"));
        etAddress.setText(getFromHashMap("address"));
        etPincode.setText(getFromHashMap("pin_code"));

        // Seeding stEmail from the session lets the non-India check pass without a new Google
        // sign-in.
        stEmail = getFromHashMap("email");

    }


    /**
     * Fills the shared sub-district list for a district position from 1 to 14. Any other value
     * leaves the list empty after the clear, so the spinner shows no items. Clearing first stops
     * entries from the last district mixing in.
     */
    private void getDistrictChildren(int i) {
        subDistrictsList.clear();
        pincodesList.clear();
        switch (i) {
            case 1:
                subDistricts = getResources().getStringArray(R.array.subcityTrivandrum);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
            case 2:
                subDistricts = getResources().getStringArray(R.array.subcityKollam);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
            case 3:
                subDistricts = getResources().getStringArray(R.array.subcityAlappuzha);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
            case 4:
                subDistricts = getResources().getStringArray(R.array.subcityPathanamthitta);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
            case 5:
                subDistricts = getResources().getStringArray(R.array.subcityKottayam);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
            case 6:
                subDistricts = getResources().getStringArray(R.array.subcityIdukki);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
            case 7:
                subDistricts = getResources().getStringArray(R.array.subcityErnakulam);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
            case 8:
                subDistricts = getResources().getStringArray(R.array.subcityThrissur);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
            case 9:
                subDistricts = getResources().getStringArray(R.array.subcityPalakkad);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
            case 10:
                subDistricts = getResources().getStringArray(R.array.subcityMalappuram);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
            case 11:
                subDistricts = getResources().getStringArray(R.array.subcityKozhikode);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
            case 12:
                subDistricts = getResources().getStringArray(R.array.subcityWayanad);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
            case 13:
                subDistricts = getResources().getStringArray(R.array.subcityKannur);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
            case 14:
                subDistricts = getResources().getStringArray(R.array.subcityKasaragod);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
        }
        // One notify after the switch covers every case, because the adapter already holds
        // subDistrictsList.
        adapterSubDistrict.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        // The runnable goes to a Handler on the main thread. Two presses within 2000 ms exit; a
        // slower second press only shows the toast again.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * Only the Google sign-in result is handled. Other request codes go to the superclass alone.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in failed or was cancelled. In that case
                // the shown email and stEmail keep their earlier values.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                tvEmail.setText(account.getEmail());
                stEmail = account.getEmail();
            } catch (ApiException e) {

            }
        }
    }

    /**
     * Gives back an empty string when the key is missing, the value is null, the value is the text
     * null, or the value is empty. Callers may therefore call length() and equals() on the result
     * without null checks.
     */
    private String getFromHashMap(String st) {
        if (user.containsKey(st)) {
            String res = user.get(st);
            if (res != null) {
                if (!res.equals("null")) {
                    if (res.length() > 0) {
                        return res;
                    }
                }
            }
        }
        return "";
    }


    /**
     * Sends the validated form. Some values come in as arguments, while stEmail, course_id, dob
     * and gender are read from fields when Volley builds the body.
     */
    @SuppressLint("SetTextI18n")
    private void profileUpdate(final String address, final String state, final String district, final String sub_district, final String pincode, final String name, final String school_name, final String school_address) {
        // Hides Save while the request is in flight so it cannot be sent twice. Both listeners
        // call showLoading(false) first to restore it.
        showLoading(true);
        String url = AppConfig.URL_COMPLETE_PROFILE;
        // Built once and captured as final for getHeaders. The server expects the Token prefix
        // ahead of the stored token.
        final String jwt = "Token " + sessionManager.getDrfToken();

        StringRequest req = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showLoading(false);

                        try {
                            JSONObject jObj = new JSONObject(response);
                            // A missing error key, or any missing key read below, throws
                            // JSONException. That is only printed, and the user stays on the form
                            // with Save shown again.
                            boolean error = jObj.getBoolean("error");
                            if (!error) {
                                // Profile Saved
                                sessionManager.setProfileComplete(jObj.getInt("profile_complete"));

                                // get User data
                                JSONObject user = jObj.getJSONObject("user");
                                String email = user.getString("email");
                                String address = user.getString("address");
                                String state = user.getString("state");
                                String district = user.getString("district");
                                String sub_district = user.getString("sub_district");
                                String pin_code = user.getString("pincode");
                                //update session
                                sessionManager.updateAccount(email,address,state,district,sub_district,pin_code);


                                JSONObject student = jObj.getJSONObject("student");
                                String studentId = student.getString("id");
                                String name = student.getString("name");
                                String dob = student.getString("dob");
                                String gender = student.getString("gender");
                                String schoolName = student.getString("school_name");
                                String schoolAddress = student.getString("school_address");
                                //create student session
                                sessionManager.saveStudent(studentId,name,dob,gender,schoolName,schoolAddress);

                                //save default course
                                sessionManager.setKeyDefaultCourse(course_id);
                                sessionManager.setKeyDefaultCourseTitle(course_title);
                                // Launch main activity
                                Toast.makeText(getApplicationContext(), "Account details updated successfully", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(getApplicationContext(),
                                        MainActivity.class);
                                // Clear-top plus new-task flags, followed by finish, start
                                // MainActivity fresh so Back does not return to this form.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();

                            } else {
                                // A reply with error set to true shows a fixed toast and leaves
                                // the form filled for another try.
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
                // Only an authentication failure does more than hide the loader: the session is
                // logged out and LoginActivity opens with the same clearing flags. Other error
                // types return the user to the form with no message.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                } else if (error instanceof AuthFailureError) {
                    sessionManager.logoutUser();
                    Intent intent = new Intent(getApplicationContext(),
                            LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else if (error instanceof ServerError) {
                } else if (error instanceof NetworkError) {
                } else if (error instanceof ParseError) {
                }
            }
        }) {

            // Volley calls this when building the body, so field-backed values are read at send
            // time. State, district, sub-district and pin code may be empty strings for non-Indian
            // users.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to profile url
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", stEmail);
                params.put("address", address);
                params.put("state", state);
                params.put("district", district);
                params.put("sub_district", sub_district);
                params.put("pincode", pincode);
                params.put("name", name);
                params.put("primary_course", course_id);
                params.put("school_name", school_name);
                params.put("school_address", school_address);
                params.put("dob", dob);
                params.put("gender", gender);
                // The student id comes from the session rather than the form, so the server can
                // match the existing student record.
                params.put("student_id", sessionManager.getStudentId());

                return params;
            }

            // Sends the captured Token header with every attempt, including the form-encoded
            // content type.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("Authorization", jwt);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req, "req_profile_complete");
    }


    /**
     * Switches between the Save button and the loading overlay so only one of them is visible at a
     * time.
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
