/*
 * Edits one part of the signed-in user's profile, and the integer "route" extra picks which part:
 * 1 picks an avatar saved only on the device, 2 edits student details and 3 edits account details.
 * onCreate binds the views and fills the spinners from string-array resources. It wires cascading
 * listeners so the state spinner drives the district spinner and the district drives the
 * sub-district list, then prefills fields from the SessionManager user map. Listener callbacks
 * copy each choice into string fields, and Save hands them to setButtonAction, which validates per
 * route and calls studentUpdate or accountUpdate. Those post a form through the shared Volley
 * queue, store the server's reply in the session and finish the activity on success, while Google
 * sign-in only supplies the email for the account form.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * Form state lives in fields rather than being read from the spinners at save time: each listener
 * copies its selection into a string field, so setButtonAction sees whatever the listeners last
 * reported.
 */
public class ProfileEditActivity extends AppCompatActivity {


    private Button btnSave;
    private TextView tvTitle;
    private ImageView ivBack;
    private LinearLayout llStudent, llAccount;
    private EditText etName, etPhone, etAddress, etPincode, etSchoolName, etSchoolAddress ;
    private TextView tvEmail, txtDOB;
    private SessionManager sessionManager;
    /**
     * Read once in onCreate with a default of 0. It decides both which sections are visible and
     * which save path btnSave runs, and a value other than 1, 2 or 3 leaves the layout's default
     * visibility and makes Save do nothing.
     */
    private int route;
    /**
     * Defaults to true when the extra is absent and is only consulted on route 3, where false
     * hides both location sections and switches validation to needing just an email or an address.
     */
    private boolean is_india;

    private String id;
    private String name;
    /**
     * Session snapshot loaded in onCreate. Its values may be null or the literal text "null", and
     * getFromHashMap turns both into empty text before they reach a view.
     */
    private HashMap<String, String> user;

    private ImageView ivAvatar1Selected, ivAvatar1Default;
    private ImageView ivAvatar2Selected, ivAvatar2Default;
    private ImageView ivAvatar3Selected, ivAvatar3Default;
    private ImageView ivAvatar4Selected, ivAvatar4Default;
    private ImageView ivAvatar5Selected, ivAvatar5Default;
    private ImageView ivAvatar6Selected, ivAvatar6Default;
    private RelativeLayout rlToolbar, rlLoading, rlEmail;
    private LinearLayout llAvatar;

    /**
     * Always 1 to 6, written by the avatar click listeners. It starts at 1, so saving on route 1
     * without tapping any avatar stores avatar 1.
     */
    private int avatarID = 1;

    private Spinner spState, spDistrict, spSubDistrict, spPincode, spClass, spStream, spSyllabus, spGender;
    CustomSpinnerAdapter adapterState, adapterDistrict, adapterSubDistrict, adapterPincode, adapterClass, adapterStream, adapterSyllabus;
    /**
     * The raw resource arrays are kept so the state listener can rebuild districtsList from
     * districts after it was replaced by the single "Not Applicable" entry.
     */
    private String [] states, districts, subDistricts, pincodes, syllabusses, streams, courses, course_ids, genders;
    /**
     * Each list below is handed to its adapter and afterwards only cleared and refilled in place,
     * followed by notifyDataSetChanged, so the adapters are built once and never replaced.
     */
    private List<String> statesList = new ArrayList<>();
    private List<String> districtsList = new ArrayList<>();
    private List<String> subDistrictsList = new ArrayList<>();
    private List<String> pincodesList = new ArrayList<>();
    /**
     * classList and classIdList are parallel, so the same index gives a course title and its id;
     * the courses and courseIds arrays must therefore have the same length and order, or
     * get(position) returns a mismatched id or throws.
     */
    private List<String> classList = new ArrayList<>();
    private List<String> classIdList = new ArrayList<>();

    /**
     * Selection fields hold empty text when nothing is chosen, and setButtonAction checks their
     * length against that rule.
     */
    private String stCountry = "";
    private String stState = "";
    private String stDistrict = "";
    private String stSubDistrict = "";
    private String stClass = "";
    private String stSyllabus = "";
    private String stStream = "";
    private String stPhone="";
    /**
     * Starts as the stored email on route 3 and is replaced by the Google sign-in result;
     * accountUpdate posts this field directly rather than taking it as a parameter.
     */
    private String stEmail="";
    private String stAddress="";
    private String stPincode="";
    private RelativeLayout rlDOB;
    private LinearLayout llLocation2, llLocation1;
    private DatePickerDialog datepicker;

    private List<String> genderList = new ArrayList<>();
    /**
     * One-letter code "M", "F" or "O", or empty when the prompt row is selected; route 2 refuses
     * to save while it is empty.
     */
    private String gender = "";
    /**
     * Held in the year-month-day form that is posted, which differs from the day-month-year text
     * shown in txtDOB.
     */
    private String dob = "";
    private String stName, stSchoolName, stSchoolAddress;
    /**
     * Both stay empty until spClass reports a row other than 0, and route 2 will not save while
     * course_id is empty.
     */
    private String course_id="", course_title="";

    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code that onActivityResult compares against to recognise the Google sign-in result
     * among other activity results.
     */
    private static final int RC_SIGN_IN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        // Asks for an ID token for the web client id and for the email, though onActivityResult
        // reads back only the email.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        // Clearing any account cached from an earlier sign-in means the next sign-in intent asks
        // the user to choose an account again.
        if (GoogleSignIn.getLastSignedInAccount(this) != null) {
            mGoogleSignInClient.signOut();
        }
        sessionManager = new SessionManager(getApplicationContext());
        route = getIntent().getIntExtra("route", 0);
        is_india = getIntent().getBooleanExtra("is_india", true);
        ivBack = findViewById(R.id.ivBack);
        llLocation2 = findViewById(R.id.llLocation2);
        llLocation1 = findViewById(R.id.llLocation1);
        rlEmail = findViewById(R.id.rlEmail);

        rlLoading = findViewById(R.id.rlLoading);

        tvTitle = findViewById(R.id.tvTitle);

        llStudent = findViewById(R.id.llStudent);
        llAccount = findViewById(R.id.llAccount);
        llAvatar = findViewById(R.id.llAvatar);

        etName = findViewById(R.id.etName);
        etPhone = findViewById(R.id.etPhone);
        tvEmail = findViewById(R.id.tvEmail);
        etAddress = findViewById(R.id.etAddress);
        etPincode = findViewById(R.id.etPincode);
        etSchoolName = findViewById(R.id.etSchoolName);
        etSchoolAddress = findViewById(R.id.etSchoolAddress);

        //Spinners
        spState = findViewById(R.id.spState);
        spDistrict = findViewById(R.id.spDistrict);
        spSubDistrict = findViewById(R.id.spSubDistrict);
        spClass = findViewById(R.id.spClass);
        spPincode = findViewById(R.id.spPincode);
        spGender = findViewById(R.id.spGender);

        ivAvatar1Default = findViewById(R.id.ivAvatar1Default);
        ivAvatar1Selected = findViewById(R.id.ivAvatar1Selected);
        ivAvatar2Default = findViewById(R.id.ivAvatar2Default);
        ivAvatar2Selected = findViewById(R.id.ivAvatar2Selected);
        ivAvatar3Default = findViewById(R.id.ivAvatar3Default);
        ivAvatar3Selected = findViewById(R.id.ivAvatar3Selected);
        ivAvatar4Default = findViewById(R.id.ivAvatar4Default);
        ivAvatar4Selected = findViewById(R.id.ivAvatar4Selected);
        ivAvatar5Default = findViewById(R.id.ivAvatar5Default);
        ivAvatar5Selected = findViewById(R.id.ivAvatar5Selected);
        ivAvatar6Default = findViewById(R.id.ivAvatar6Default);
        ivAvatar6Selected = findViewById(R.id.ivAvatar6Selected);
        rlToolbar = findViewById(R.id.rlToolbar);

        btnSave = findViewById(R.id.btnSave);
        rlDOB = findViewById(R.id.rlDOB);
        txtDOB = findViewById(R.id.txtDOB);

        /**
         * For Account Info
         */
        stCountry = "India";

        //Load States Array
        states = getResources().getStringArray(R.array.state);
        // Listeners treat position 0 of each list as the prompt, and the state at position 1 as
        // the one with no districts, so the order of the state array must agree with those
        // positions.
        statesList.addAll(Arrays.asList(states));
        adapterState = new CustomSpinnerAdapter(getApplicationContext(), R.layout.single_custom_spinner, statesList);
        spState.setAdapter(adapterState);

        //Load Districts Array
        districts = getResources().getStringArray(R.array.district);
        // The district array's order must match the switch in getDistrictChildren, which maps
        // positions 1 to 14 to fixed sub-district arrays.
        districtsList.addAll(Arrays.asList(districts));
        adapterDistrict = new CustomSpinnerAdapter(getApplicationContext(), R.layout.single_custom_spinner, districtsList);
        spDistrict.setAdapter(adapterDistrict);

        //Load SubDistricts Array
        subDistrictsList.add("Choose..");
        // Begins as a single placeholder and disabled; the district listener enables it only once
        // a district other than position 0 is chosen.
        adapterSubDistrict = new CustomSpinnerAdapter(getApplicationContext(), R.layout.single_custom_spinner, subDistrictsList);
        spSubDistrict.setAdapter(adapterSubDistrict);
        spSubDistrict.setEnabled(false);

        //Load Pincode Array
        pincodesList.add("Choose..");
        // The pin code spinner only ever holds placeholder or "Not Applicable" entries, and
        // getDistrictChildren empties it; the pin code that is validated and sent is the one typed
        // into etPincode.
        adapterPincode = new CustomSpinnerAdapter(getApplicationContext(), R.layout.single_custom_spinner, pincodesList);
        spPincode.setAdapter(adapterPincode);
        spPincode.setEnabled(false);

        /*
        * For Enrolled Courses
        * */
        courses = getResources().getStringArray(R.array.courses);
        course_ids = getResources().getStringArray(R.array.courseIds);
        classList.addAll(Arrays.asList(courses));
        // Ids are copied in the same order as the titles so that one position indexes both lists.
        classIdList.addAll(Arrays.asList(course_ids));
        adapterClass = new CustomSpinnerAdapter(getApplicationContext(), R.layout.single_custom_spinner, classList);
        spClass.setAdapter(adapterClass);

        // Android spinners report their initial selection after layout, so this listener also runs
        // during startup with position 0 and resets the whole district chain before the user
        // touches anything.
        spState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 has no district breakdown. All three dependent lists show "Not
                // Applicable" and are disabled, and the district and sub-district values are
                // blanked so they post as empty strings.
                if(position == 1){
                    districtsList.clear();
                    districtsList.add("Not Applicable");
                    subDistrictsList.clear();
                    subDistrictsList.add("Not Applicable");
                    pincodesList.clear();
                    pincodesList.add("Not Applicable");
                    adapterDistrict.notifyDataSetChanged();
                    adapterSubDistrict.notifyDataSetChanged();
                    adapterPincode.notifyDataSetChanged();
                    spDistrict.setEnabled(false);
                    spSubDistrict.setEnabled(false);
                    spPincode.setEnabled(false);
                    stDistrict = "";
                    stSubDistrict = "";
                } else {
                    // Any other position, including 0, restores the full district list and resets
                    // the dependent lists to the placeholder. stDistrict is not cleared here; the
                    // district, put back on position 0, clears it in its listener.
                    districtsList.clear();
                    districtsList.addAll(Arrays.asList(districts));
                    subDistrictsList.clear();
                    subDistrictsList.add("Choose..");
                    pincodesList.clear();
                    pincodesList.add("Choose..");
                    adapterDistrict.notifyDataSetChanged();
                    adapterSubDistrict.notifyDataSetChanged();
                    adapterPincode.notifyDataSetChanged();
                    spDistrict.setSelection(0);
                    spDistrict.setEnabled(true);
                    spSubDistrict.setEnabled(false);
                    spPincode.setEnabled(false);
                }
                // Recorded after the resets, so it is the visible row text even for the prompt at
                // position 0; setButtonAction tells the prompt apart by position, not by this
                // text.
                stState = spState.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the full district list, since the spinner is disabled whenever
                // the list is just "Not Applicable"; getDistrictChildren uses it to choose the
                // array, so position 7 loads R.array.subcityErnakulam.
                if(position != 0){
                    getDistrictChildren(position);
                    // Back on the prompt, so the last district's sub-district is not kept.
                    spSubDistrict.setSelection(0);
                    spSubDistrict.setEnabled(true);
                    spPincode.setEnabled(true);
                    stDistrict = spDistrict.getItemAtPosition(position).toString();
                } else {
                    // On the prompt both dependent lists go back to one placeholder and are
                    // disabled, and stDistrict is cleared, which route 3 reads as no district
                    // chosen.
                    subDistrictsList.clear();
                    subDistrictsList.add("Choose..");
                    pincodesList.clear();
                    pincodesList.add("Choose..");
                    adapterSubDistrict.notifyDataSetChanged();
                    adapterPincode.notifyDataSetChanged();
                    spSubDistrict.setEnabled(false);
                    spPincode.setEnabled(false);
                    stDistrict = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spSubDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is read as no choice whatever its text and leaves stSubDistrict
                // empty, which fails the district check for Kerala on save.
                if(position != 0){
                    stSubDistrict = spSubDistrict.getItemAtPosition(position).toString();
                } else {
                    stSubDistrict = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 clears both values, so the row at index 0 can never be saved as a
                // course; any other row sets the title and id from the same index.
                if(position != 0){
                    course_title = classList.get(position);
                    course_id = classIdList.get(position);
                } else {
                    course_title = "";
                    course_id = "";
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        rlDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date every time instead of the date chosen earlier.
                Calendar calendar = Calendar.getInstance();

                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int month = calendar.get(Calendar.MONTH);
                int year = calendar.get(Calendar.YEAR);
                // date picker dialog
                datepicker = new DatePickerDialog(ProfileEditActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
                        // set day of month , month and year value in the text view
                        txtDOB.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                        txtDOB.setTextColor(getResources().getColor(R.color.colorTextPrimary));
                        // The dialog's month is 0-based, hence the +1. For 5 March 2001 the
                        // callback gets 2001, 2 and 5, shows 5-3-2001 and stores 2001-3-5, with no
                        // zero padding in either.
                        dob = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;

                    }
                }, year, month, day);
                datepicker.show();
            }
        });
        // A prompt is put first, so the resource's first three entries land at positions 1 to 3,
        // which the gender listener maps to M, F and O; any later entries map to empty.
        genders = getResources().getStringArray(R.array.geneder);
        genderList.add("Choose..");
        genderList.addAll(Arrays.asList(genders));
        adapterGender = new CustomSpinnerAdapter(getApplicationContext(), R.layout.single_custom_spinner, genderList);
        spGender.setAdapter(adapterGender);

        spGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position == 1){
                    gender = "M";
                } else if(position == 2){
                    gender = "F";
                } else if(position == 3){
                    gender = "O";
                } else {
                    gender = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Any cached account is signed out first so the chooser appears again. The picked email
        // comes back in onActivityResult under RC_SIGN_IN.
        rlEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GoogleSignIn.getLastSignedInAccount(getApplicationContext()) != null) {
                    mGoogleSignInClient.signOut();
                }
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setButtonAction(route);
            }
        });
        // Each avatar tap hides every Selected overlay, shows only its own and records its number
        // in avatarID. Nothing is stored until Save is pressed on route 1.
        ivAvatar1Default.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeAllAvatarUnselected();
                ivAvatar1Selected.setVisibility(View.VISIBLE);
                avatarID = 1;
            }
        });
        ivAvatar2Default.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeAllAvatarUnselected();
                ivAvatar2Selected.setVisibility(View.VISIBLE);
                avatarID = 2;
            }
        });
        ivAvatar3Default.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeAllAvatarUnselected();
                ivAvatar3Selected.setVisibility(View.VISIBLE);
                avatarID = 3;
            }
        });
        ivAvatar4Default.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeAllAvatarUnselected();
                ivAvatar4Selected.setVisibility(View.VISIBLE);
                avatarID = 4;
            }
        });
        ivAvatar5Default.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeAllAvatarUnselected();
                ivAvatar5Selected.setVisibility(View.VISIBLE);
                avatarID = 5;
            }
        });
        ivAvatar6Default.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeAllAvatarUnselected();
                ivAvatar6Selected.setVisibility(View.VISIBLE);
                avatarID = 6;
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Must be loaded before the route 2 and 3 branches, which read it through getFromHashMap.
        user = sessionManager.getUserDetails();
        // Route 1 shows only the avatar picker. INVISIBLE keeps the toolbar's space in the layout,
        // while GONE removes the other sections entirely.
        if(route==1){
            rlToolbar.setVisibility(View.INVISIBLE);
            llStudent.setVisibility(View.GONE);
            llAccount.setVisibility(View.GONE);
            llAvatar.setVisibility(View.VISIBLE);
        } else if(route==2){
            llAccount.setVisibility(View.GONE);
            llAvatar.setVisibility(View.GONE);
            tvTitle.setText("Student Details");
            llStudent.setVisibility(View.VISIBLE);

            // Each prefill goes through getFromHashMap, so a missing key or a stored "null"
            // appears as an empty field instead of the text null.
            etName.setText(getFromHashMap("name"));
            etSchoolName.setText(getFromHashMap("school"));
            etSchoolAddress.setText(getFromHashMap("school_address"));
            txtDOB.setText(getFromHashMap("dob"));
            // The stored code chooses the spinner row; an empty or unknown code leaves the spinner
            // on the prompt.
            gender = getFromHashMap("gender");
            if(gender.length()>0){
                if(gender.equals("M")){
                    spGender.setSelection(1);
                } else if(gender.equals("F")){
                    spGender.setSelection(2);
                } else if(gender.equals("O")){
                    spGender.setSelection(3);
                }
            }
            // The saved default course id is looked up in classIdList to find its row. A null
            // value, the text "null" or an id not in the list leaves spClass on its first row,
            // which leaves course_id empty.
            String default_course = sessionManager.getKeyDefaultCourse();
            if(default_course!=null && !default_course.equals("null")){
                for(int i=0; i<classIdList.size(); i++){
                    if(classIdList.get(i).equals(default_course)){
                        spClass.setSelection(i);
                        break;
                    }
                }
            }

            // Reloaded from the session so a user who never reopens the picker still passes the
            // route 2 check when a date is already stored.
            dob = getFromHashMap("dob");
        } else if(route==3){
            // Outside India both location sections are hidden, so state, district and sub-district
            // can't be picked on this route.
            if(is_india){
                llLocation1.setVisibility(View.VISIBLE);
                llLocation2.setVisibility(View.VISIBLE);
            } else {
                llLocation1.setVisibility(View.GONE);
                llLocation2.setVisibility(View.GONE);
            }
            llStudent.setVisibility(View.GONE);
            llAvatar.setVisibility(View.GONE);
            tvTitle.setText("Account Details");
            llAccount.setVisibility(View.VISIBLE);

            tvEmail.setText(getFromHashMap("email"));
            etAddress.setText(getFromHashMap("address"));
            etPincode.setText(getFromHashMap("pin_code"));

            // Seeded from the session so route 3 can be saved with the stored email even when
            // Google sign-in is never used.
            stEmail = getFromHashMap("email");
        }
    }
    /**
     * Adapter for spGender, created in onCreate after the gender prompt is added.
     */
    private CustomSpinnerAdapter adapterGender;
    /**
     * Validates the form for the given route and starts the matching save. Route 1 saves on the
     * device and closes at once, while routes 2 and 3 close only after a successful server reply.
     */
    private void setButtonAction(int route){
        if(route==1){
            Toast.makeText(getApplicationContext(), "Updated Successfully", Toast.LENGTH_SHORT).show();
            sessionManager.setKeyAvatar(avatarID);
            sessionManager.setAvatarUpdated(true);
            onBackPressed();
        } else if(route==2){
            stName = etName.getText().toString().trim();
            stSchoolName = etSchoolName.getText().toString().trim();
            stSchoolAddress = etSchoolAddress.getText().toString().trim();

            // School name and address may be empty; name, course, date of birth and gender must
            // all be set before the request is sent.
            if(stName.length()>0  &&  course_id.length()>0 && dob.length()>0  && gender.length()>0   ){
                studentUpdate(stName, stSchoolName, stSchoolAddress);
            } else {
                Toast.makeText(getApplicationContext(), "Please complete the fields", Toast.LENGTH_SHORT).show();

            }
        } else if(route==3){
            stAddress = etAddress.getText().toString().trim();
            stPincode = etPincode.getText().toString().trim();
            if(is_india){
                // "Kerala" is the only state whose districts are checked: it needs a district, a
                // sub-district and a pin code of exactly 6 characters, and only the length of the
                // pin code is checked.
                if(stState.equals("Kerala")){
                    if(stDistrict.length()>0 && stSubDistrict.length()>0 ){
                        if(stPincode.length()==6){
                            accountUpdate(stAddress,  stState, stDistrict, stSubDistrict, stPincode);
                        } else {
                            Toast.makeText(getApplicationContext(), "Pin code must be 6 digits", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Please choose district and sub district", Toast.LENGTH_SHORT).show();
                    }
                } else if(spState.getSelectedItemPosition() == 0){
                    Toast.makeText(getApplicationContext(), "Please choose state", Toast.LENGTH_SHORT).show();
                } else {
                    // Any other state, including position 1, needs only the 6-character pin code,
                    // and the district fields go out as they stand, which may be empty.
                    if(stPincode.length()==6){
                        accountUpdate(stAddress,  stState, stDistrict, stSubDistrict, stPincode);
                    } else {
                        Toast.makeText(getApplicationContext(), "Pin code must be 6 digits", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // Outside India only an email or an address is required. The stored email alone
                // satisfies this, and state, district, sub-district and pin code are posted as
                // whatever the fields hold.
                if(stEmail.length()>0 || stAddress.length()>0){
                    accountUpdate(stAddress,  stState, stDistrict, stSubDistrict, stPincode);
                } else {
                    Toast.makeText(getApplicationContext(), "Please complete the fields", Toast.LENGTH_SHORT).show();
                }
            }

        }

    }
    /**
     * Replaces the sub-district list with the resource array for a district position, and
     * positions outside 1 to 14 leave it empty. The pin code list is emptied in every case and not
     * refilled here.
     */
    private void getDistrictChildren(int position){
        subDistrictsList.clear();
        pincodesList.clear();
        switch (position){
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
            default:
                break;
        }

        // Both adapters are notified once, after the switch, so each spinner redraws from its
        // refilled list.
        adapterSubDistrict.notifyDataSetChanged();
        adapterPincode.notifyDataSetChanged();
    }

    /**
     * Brings the picker to a state with no overlay shown and every default image visible; each
     * avatar listener calls it first and then shows its own overlay.
     */
    public void makeAllAvatarUnselected(){
        ivAvatar1Selected.setVisibility(View.GONE);
        ivAvatar2Selected.setVisibility(View.GONE);
        ivAvatar3Selected.setVisibility(View.GONE);
        ivAvatar4Selected.setVisibility(View.GONE);
        ivAvatar5Selected.setVisibility(View.GONE);
        ivAvatar6Selected.setVisibility(View.GONE);
        ivAvatar1Default.setVisibility(View.VISIBLE);
        ivAvatar2Default.setVisibility(View.VISIBLE);
        ivAvatar3Default.setVisibility(View.VISIBLE);
        ivAvatar4Default.setVisibility(View.VISIBLE);
        ivAvatar5Default.setVisibility(View.VISIBLE);
        ivAvatar6Default.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the user map's value for key, or empty text when the key is absent or the value is
     * null, the literal "null" or empty. For example, a stored dob of "null" yields "", so the
     * route 2 check treats the date as unset.
     */
    private String getFromHashMap(String key){
        String temp = "";
        if(user.containsKey(key)){
            temp = user.get(key);
            if(temp !=null && !temp.equals("null") && temp.length()>0){

            } else {
                temp = "";
            }
        }
        return temp;
    }

    /**
     * Sends the student form through the shared Volley queue. On success it stores the server's
     * copy in the session and closes the activity.
     */
    private void studentUpdate(String name,  String school_name, String school_address  ){
        showLoading(true);
        String tag_string_req = "req_update_student";
        String url = AppConfig.URL_UPDATE_STUDENT;
        // Built once when the request is created; getHeaders adds it only if the session still
        // reports a login.
        String token = "Token " + sessionManager.getDrfToken();
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Runs before parsing, so Save comes back for every reply, whether it is a
                        // success, a server error or bad JSON.
                        showLoading(false);
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // A missing key or a body that is not JSON throws, and the catch
                            // shows a message. The activity stays open, and Save is visible
                            // again.
                            boolean error = jObj.getBoolean("error");

                            // On success the session gets the server's echoed fields rather than
                            // the typed ones. The reload flag is set and the activity finishes, so
                            // a second Save can't follow.
                            if (!error) {
                                int profile_complete = jObj.getInt("profile_complete");
                                sessionManager.setProfileComplete(profile_complete);
                                JSONObject student = jObj.getJSONObject("student");
                                String id = student.getString("id");
                                String name = student.getString("name");
                                String dob = student.getString("dob");
                                String gender = student.getString("gender");
                                String school_name = student.getString("school_name");
                                String school_address = student.getString("school_address");
                                sessionManager.saveStudent(id, name, dob, gender, school_name, school_address);
                                // Course id and title are not in the reply; they come from this
                                // screen's spinner state at the moment the reply arrives.
                                sessionManager.setKeyDefaultCourse(course_id);
                                sessionManager.setKeyDefaultCourseTitle(course_title);
                                Toast.makeText(getApplicationContext(), "Student details updated successfully", Toast.LENGTH_SHORT).show();
                                sessionManager.setReload(true);
                                finish();

                            } else {
                                // A reply whose error flag is true and a reply that fails to parse
                                // show the same message.
                                Toast.makeText(getApplicationContext(), "Something went wrong. Error code 100", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // JSON error
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Something went wrong. Error code 100", Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoading(false);
                // Only an auth failure acts. It logs the session out and starts LoginActivity in a
                // fresh task, which clears this and every other activity, while other Volley
                // errors only bring back the Save button.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                } else if (error instanceof AuthFailureError) {
                    sessionManager.logoutUser();
                    Intent intentLogin = new Intent(getApplicationContext(), LoginActivity.class);
                    // Closing all the Activities from stack
                    intentLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // Starting Login Activity
                    startActivity(intentLogin);
                } else if (error instanceof ServerError || error instanceof NetworkError) {
                } else if (error instanceof ParseError) {
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the update url
                Map<String, String> params = new HashMap<String, String>();
                // Volley calls getParams when it builds the body, so the course, dob and gender
                // fields are read at send time, not when studentUpdate was called.
                params.put("name", name);
                params.put("primary_course", course_id);
                params.put("school_name", school_name);
                params.put("school_address", school_address);
                params.put("dob", dob);
                params.put("gender", gender);
                // The student id comes from the session, not from the form, so it names the
                // student already saved on the device.
                params.put("student_id", sessionManager.getStudentId());

                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                // The token is attached only while the session reports a login; otherwise the
                // request goes without an Authorization header.
                if (sessionManager.isLoggedIn()) {
                    params.put("Authorization", token);
                }

                return params;
            }

            @Override
            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded";
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Sends the account form through the shared Volley queue; the email is taken from the stEmail
     * field rather than from a parameter.
     */
    private void accountUpdate(String address,  String state, String district, String sub_district, String pincode   ){
        showLoading(true);
        String tag_string_req = "req_update_account";
        String url = AppConfig.URL_UPDATE_ACCOUNT;
        String token = "Token " + sessionManager.getDrfToken();
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showLoading(false);
                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean error = jObj.getBoolean("error");

                            if (!error) {
                                // The success path mirrors studentUpdate, except the reply's user
                                // object goes to updateAccount.
                                int profile_complete = jObj.getInt("profile_complete");
                                sessionManager.setProfileComplete(profile_complete);
                                JSONObject user = jObj.getJSONObject("user");
                                String email = user.getString("email");
                                String address = user.getString("address");
                                String state = user.getString("state");
                                String district = user.getString("district");
                                String sub_district = user.getString("sub_district");
                                String pincode = user.getString("pincode");

                                // The stored account uses the server's values, so any change the
                                // server applied to the posted fields replaces what was typed.
                                sessionManager.updateAccount( email, address, state, district, sub_district, pincode);
                                sessionManager.setReload(true);
                                Toast.makeText(getApplicationContext(), "Account details updated successfully", Toast.LENGTH_SHORT).show();
                                finish();

                            } else {
                                Toast.makeText(getApplicationContext(), "Something went wrong. Error code 100", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // JSON error
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Something went wrong. Error code 100", Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoading(false);
                // Same handling as studentUpdate: an auth failure logs out and returns to
                // LoginActivity, and every other error only restores Save.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                } else if (error instanceof AuthFailureError) {
                    sessionManager.logoutUser();
                    Intent intentLogin = new Intent(getApplicationContext(), LoginActivity.class);
                    // Closing all the Activities from stack
                    intentLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // Starting Login Activity
                    startActivity(intentLogin);
                } else if (error instanceof ServerError || error instanceof NetworkError) {
                } else if (error instanceof ParseError) {
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the update url
                Map<String, String> params = new HashMap<String, String>();
                // Posts the email from onActivityResult if the user signed in, otherwise the one
                // loaded from the session on route 3.
                params.put("email", stEmail);
                params.put("address", address);
                params.put("state", state);
                params.put("district", district);
                params.put("sub_district", sub_district);
                params.put("pincode", pincode);

                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                // Unlike studentUpdate, the Authorization header is added without checking
                // isLoggedIn.
                params.put("Authorization", token);

                return params;
            }

            @Override
            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded";
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Swaps Save for the loading view while a request runs and back when it ends.
     */
    private void showLoading(boolean status){

        if(status){
            // Hiding Save while a request is pending keeps a second tap from queuing a duplicate
            // request.
            btnSave.setVisibility(View.GONE);
            rlLoading.setVisibility(View.VISIBLE);
        } else {
            btnSave.setVisibility(View.VISIBLE);
            rlLoading.setVisibility(View.GONE);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result with RC_SIGN_IN reaches getResult, including a cancelled chooser; a failure
        // throws ApiException and leaves the shown email and stEmail unchanged.
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);


                // The new email is shown and copied into stEmail, which accountUpdate posts;
                // nothing is sent until Save is pressed.
                tvEmail.setText(account.getEmail());
                stEmail = account.getEmail();
            } catch (ApiException e) {
            }
        }
    }

}
