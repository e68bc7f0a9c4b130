/*
 * Runs a three-stage onboarding screen for completing a profile. Stage 1 is a form with cascading
 * spinners: state leads to district, then sub-district and pincode, and class leads to syllabus,
 * then stream. Each choice is copied into a string field, where "" means nothing chosen. The
 * Complete button checks those fields and the text inputs, then swaps the form for an avatar grid.
 * The Continue button reads the `screen` field: from the avatar stage it stores the chosen avatar
 * in SessionManager and shows the subscribe panel. All shared state lives in fields that the
 * listeners in onCreateView and the private helpers read and write.
 */
package com.calravel.smartup.fragment;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calravel.smartup.R;
import com.calravel.smartup.adapter.CustomSpinnerAdapter;
import com.calravel.smartup.helper.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * A Fragment whose whole behaviour is wired in onCreateView. Listeners registered there share the
 * selection fields below with getClassChildren, getDistrictChildren and setContinueButtonAction.
 */
public class CompleteProfileFragment extends Fragment {
    private TextView tvTitle, txtDOB;
    private LinearLayout llStudent, llAccount, llAvatar;
    private EditText etName, etEmail, etAddress, etPincode, etSchoolName, etSchoolAddress;
    private Spinner spState, spDistrict, spSubDistrict, spClass, spSyllabus, spStream, spPincode, spGender;
    private ImageView ivAvatar1Default, ivAvatar1Selected, ivAvatar2Default, ivAvatar2Selected,
            ivAvatar3Default, ivAvatar3Selected, ivAvatar4Default, ivAvatar4Selected, ivAvatar5Default,
            ivAvatar5Selected, ivAvatar6Default, ivAvatar6Selected;
    private RelativeLayout rlToolbar, rlDOB, rlContents, rlSubscribe;
    private Button btnComplete, btnContinue;
    private String name, id;
    private HashMap<String, String> user;
    /**
     * Raw string-array resources. `districts` is kept so the district list can be refilled after
     * the state spinner has replaced it with a single entry.
     */
    private String[] states, districts, subDistricts, pincodes, stds, syllabusses, streams, genders;
    CustomSpinnerAdapter adapterState, adapterDistrict, adapterSubDistrict, adapterPincode, adapterClass,
            adapterSyllabus, adapterStream;
    private SessionManager sessionManager;
    private DatePickerDialog datepicker;
    private String dob;
    /**
     * avatarID starts at 1, so avatar 1 is saved if the user presses Continue without tapping any
     * avatar. screen tracks the stage: 1 is the form, 2 the avatar grid, 3 the subscribe panel.
     */
    private int avatarID = 1, screen = 1;
    /**
     * Each list is the live backing store of one adapter. They are cleared and refilled in place,
     * then the adapter is notified, so the adapters must never be given a different list.
     */
    private List<String> statesList = new ArrayList<>();
    private List<String> districtsList = new ArrayList<>();
    private List<String> subDistrictsList = new ArrayList<>();
    private List<String> pincodesList = new ArrayList<>();
    private List<String> classList = new ArrayList<>();
    private List<String> syllabusList = new ArrayList<>();
    private List<String> streamList = new ArrayList<>();
    /**
     * Selected spinner values used by the completion check. "" means no choice and fails the
     * length() > 0 tests. stPincode and the text fields are read from the EditTexts only when
     * Complete is pressed.
     */
    private String stAddress, stPincode, stCountry = "", stState = "", stDistrict = "", stSubDistrict = "",
            stClass = "", stSyllabus = "", stStream = "", stPhone = "", stName, stSchoolName, stSchoolAddress, stEmail;
    private List<String> genderList = new ArrayList<>(); // creating empty array list
    private CustomSpinnerAdapter adapterGender; // creating instance of spinner adapter
    private String gender; // for setting the gender


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_complete_profile, container, false);
        // The session store receives the avatar id and the avatar-updated flag in
        // setContinueButtonAction.
        sessionManager = new SessionManager(getActivity());
        tvTitle = view.findViewById(R.id.tvTitle);
        llStudent = view.findViewById(R.id.llStudent);
        llAccount = view.findViewById(R.id.llAccount);
        llAvatar = view.findViewById(R.id.llAvatar);
        etName = view.findViewById(R.id.etName);
        etEmail = view.findViewById(R.id.etEmail);
        etAddress = view.findViewById(R.id.etAddress);
        etPincode = view.findViewById(R.id.etPincode);
        etSchoolName = view.findViewById(R.id.etSchoolName);
        etSchoolAddress = view.findViewById(R.id.etSchoolAddress);
        spState = view.findViewById(R.id.spState);
        spDistrict = view.findViewById(R.id.spDistrict);
        spSubDistrict = view.findViewById(R.id.spSubDistrict);
        spClass = view.findViewById(R.id.spClass);
        spSyllabus = view.findViewById(R.id.spSyllabus);
        spStream = view.findViewById(R.id.spStream);
        spPincode = view.findViewById(R.id.spPincode);
        spGender = view.findViewById(R.id.spGender);
        ivAvatar1Default = view.findViewById(R.id.ivAvatar1Default);
        ivAvatar1Selected = view.findViewById(R.id.ivAvatar1Selected);
        ivAvatar2Default = view.findViewById(R.id.ivAvatar2Default);
        ivAvatar2Selected = view.findViewById(R.id.ivAvatar2Selected);
        ivAvatar3Default = view.findViewById(R.id.ivAvatar3Default);
        ivAvatar3Selected = view.findViewById(R.id.ivAvatar3Selected);
        ivAvatar4Default = view.findViewById(R.id.ivAvatar4Default);
        ivAvatar4Selected = view.findViewById(R.id.ivAvatar4Selected);
        ivAvatar5Default = view.findViewById(R.id.ivAvatar5Default);
        ivAvatar5Selected = view.findViewById(R.id.ivAvatar5Selected);
        ivAvatar6Default = view.findViewById(R.id.ivAvatar6Default);
        ivAvatar6Selected = view.findViewById(R.id.ivAvatar6Selected);
        rlToolbar = view.findViewById(R.id.rlToolbar);
        btnComplete = view.findViewById(R.id.btnComplete);
        rlDOB = view.findViewById(R.id.rlDOB);
        txtDOB = view.findViewById(R.id.txtDOB);
        rlContents = view.findViewById(R.id.rlContents);
        rlSubscribe = view.findViewById(R.id.rlSubscribe);
        btnContinue = view.findViewById(R.id.btnContinue);

        // Fixed here and never changed, so the country branch of the completion check always takes
        // its India path.
        stCountry = "India";

        /******************** initializing values **************************/
        states = getResources().getStringArray(R.array.state);
        // The resource array is copied into an ArrayList because Arrays.asList returns a
        // fixed-size list, and clear()/add() on it would throw.
        statesList.addAll(Arrays.asList(states));
        adapterState = new CustomSpinnerAdapter(getActivity(), R.layout.single_custom_spinner, statesList);
        spState.setAdapter(adapterState);

        // These entries are also restored by the state listener whenever a state other than
        // position 1 is chosen.
        districts = getResources().getStringArray(R.array.district);
        districtsList.addAll(Arrays.asList(districts));
        adapterDistrict = new CustomSpinnerAdapter(getActivity(), R.layout.single_custom_spinner, districtsList);
        spDistrict.setAdapter(adapterDistrict);

        // Sub-district and pincode start with only a prompt and stay disabled until a district
        // other than position 0 is picked.
        subDistrictsList.add("Choose..");
        adapterSubDistrict = new CustomSpinnerAdapter(getActivity(), R.layout.single_custom_spinner, subDistrictsList);
        spSubDistrict.setAdapter(adapterSubDistrict);
        spSubDistrict.setEnabled(false);

        pincodesList.add("Choose..");
        adapterPincode = new CustomSpinnerAdapter(getActivity(), R.layout.single_custom_spinner, pincodesList);
        spPincode.setAdapter(adapterPincode);
        spPincode.setEnabled(false);

        // The class list is filled from resources. Its positions 1 to 5 drive the syllabus and
        // stream choice in getClassChildren.
        stds = getResources().getStringArray(R.array.std);
        classList.addAll(Arrays.asList(stds));
        adapterClass = new CustomSpinnerAdapter(getActivity(), R.layout.single_custom_spinner, classList);
        spClass.setAdapter(adapterClass);

        // Syllabus and stream start disabled with a single prompt entry until a class is chosen.
        syllabusList.add("Choose..");
        adapterSyllabus = new CustomSpinnerAdapter(getActivity(), R.layout.single_custom_spinner, syllabusList);
        spSyllabus.setAdapter(adapterSyllabus);
        spSyllabus.setEnabled(false);

        streamList.add("Choose..");
        adapterStream = new CustomSpinnerAdapter(getActivity(), R.layout.single_custom_spinner, streamList);
        spStream.setAdapter(adapterStream);
        spStream.setEnabled(false);

        // Android's Spinner also reports its initial selection, so this listener runs once at
        // layout with position 0. That resets the district chain even before the user touches it.
        spState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 1 collapses every location level below state to one "Not Applicable"
                // entry and locks them. It also clears stDistrict and stSubDistrict, so the
                // completion check then fails with "Please Select Options".
                if (position == 1) {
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
                    // Every other position, including the prompt, restores the full district list
                    // and the prompts beneath it. The district spinner is reset to position 0 and
                    // re-enabled, with sub-district and pincode locked again.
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
                // The selected text itself is stored, and the completion check compares it with
                // the literal "Kerala".
                stState = spState.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Choosing a real district rebuilds the sub-district list for that position. Returning to
        // position 0 rebuilds both child lists as bare prompts and clears stDistrict.
        spDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // getDistrictChildren must run before setSelection(0), because it replaces the
                // list that the selection indexes into.
                if (position != 0) {
                    getDistrictChildren(position);
                    // Back on the prompt, so the last district's sub-district is not kept.
                    spSubDistrict.setSelection(0);
                    spSubDistrict.setEnabled(true);
                    spPincode.setEnabled(true);
                    stDistrict = spDistrict.getItemAtPosition(position).toString();
                } else {
                    // stSubDistrict is not cleared here. It is reset only when the sub-district
                    // spinner itself reports position 0.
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

        // Position 0 is the first entry of the current list, so a real sub-district is stored only
        // for positions 1 and up.
        spSubDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    stSubDistrict = spSubDistrict.getItemAtPosition(position).toString();
                } else {
                    stSubDistrict = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // For a real class, getClassChildren fills the syllabus and stream lists. Position 0 sets
        // both lists to "Not Applicable", locks them and clears their values, so the completion
        // check cannot pass.
        spClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    getClassChildren(position);
                    spSyllabus.setEnabled(true);
                    stClass = spClass.getItemAtPosition(position).toString();
                } else {
                    // The else branch also runs for the initial selection at layout time, which is
                    // why syllabus first shows "Not Applicable" rather than "Choose..".
                    syllabusList.clear();
                    syllabusList.add("Not Applicable");
                    streamList.clear();
                    streamList.add("Not Applicable");
                    adapterSyllabus.notifyDataSetChanged();
                    adapterStream.notifyDataSetChanged();
                    spSyllabus.setEnabled(false);
                    spStream.setEnabled(false);
                    stSyllabus = "";
                    stStream = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Choosing a syllabus also sets the stream value: "None" for classes VIII, IX and X, and
        // "" otherwise. For other classes the user must then pick from the stream spinner for
        // stStream to be non-empty.
        spSyllabus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    stSyllabus = spSyllabus.getItemAtPosition(position).toString();
                    /******************* setting the stream according to the class ***********************/
                    if (stClass.equalsIgnoreCase("VIII") || stClass.equalsIgnoreCase("IX") || stClass.equalsIgnoreCase("X")) {
                        stStream = "None";
                    } else {
                        stStream = "";
                    }
                } else {
                    // Back on position 0, the stream list drops to "Not Applicable" and the
                    // syllabus and stream values are cleared together.
                    streamList.clear();
                    streamList.add("Not Applicable");
                    adapterStream.notifyDataSetChanged();
                    spStream.setEnabled(false);
                    stSyllabus = "";
                    stStream = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // When getClassChildren has filled this list from the stream resources, position 0 is the
        // first entry. Only positions 1 and up are stored as a stream.
        spStream.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    stStream = spStream.getItemAtPosition(position).toString();
                } else {
                    stStream = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        rlDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog opens on today's date, taken from the device calendar in the default
                // time zone.
                final Calendar c = Calendar.getInstance();
                final int mDay = c.get(Calendar.DAY_OF_MONTH);//Current Day
                final int mMonth = c.get(Calendar.MONTH);//Current Month
                final int mYear = c.get(Calendar.YEAR);//Current Year

                datepicker = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {


                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {

                                // monthOfYear from DatePicker is zero-based, hence +1. For 5 March
                                // 2010, monthOfYear is 2, so the label shows "5-3-2010".
                                txtDOB.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
                                txtDOB.setTextColor(getResources().getColor(R.color.colorTextPrimary));
                                // The stored form is year-month-day without zero padding, so the
                                // same pick gives "2010-3-5".
                                dob = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;

                            }
                        }, mYear, mMonth, mDay);
                datepicker.show();
            }
        });

        // A "Choose.." prompt is put in front of the resource entries, which shifts each resource
        // item one position down in the spinner.
        genders = getResources().getStringArray(R.array.geneder);
        genderList.add("Choose..");
        genderList.addAll(Arrays.asList(genders));
        adapterGender = new CustomSpinnerAdapter(getActivity(), R.layout.single_custom_spinner, genderList);
        spGender.setAdapter(adapterGender);
        spGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1, the first resource entry, maps to "M" and position 2 to "F". The
                // prompt and any later entry give "".
                if (position == 1) {
                    gender = "M";
                } else if (position == 2) {
                    gender = "F";
                } else {
                    gender = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Inputs are checked in a fixed order, and the first failing level shows its toast and
        // stops. Only a full pass moves to the avatar stage.
        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text is trimmed first, so input made only of spaces counts as empty.
                stName = etName.getText().toString().trim();
                stSchoolName = etSchoolName.getText().toString().trim();
                stSchoolAddress = etSchoolAddress.getText().toString().trim();
                stEmail = etEmail.getText().toString().trim();
                stAddress = etAddress.getText().toString().trim();
                stPincode = etPincode.getText().toString().trim();

                // Five text fields must be non-empty. The pincode text is checked separately
                // below.
                if (stEmail.length() > 0 && stAddress.length() > 0 && stSchoolAddress.length() > 0 && stSchoolName.length() > 0 && stName.length() > 0) {
                    if (stCountry.equals("India")) {
                        // The state must be exactly "Kerala". Any other value, including the
                        // prompt, gives "Please choose state".
                        if (stState.equals("Kerala")) {
                            // Every cascade value must be non-empty. For class VIII, IX or X,
                            // stStream is already "None" from getClassChildren, so no stream pick
                            // is needed.
                            if (stDistrict.length() > 0 && stSubDistrict.length() > 0 && stClass.length() > 0 && stSyllabus.length() > 0 && stStream.length() > 0) {
                                // Only the trimmed length is checked: "123456" passes, while
                                // "12345" or "1234567" show the pin code toast.
                                if (stPincode.length() == 6) {
                                    Toast.makeText(getActivity(), "Profile Completed Successfully", Toast.LENGTH_SHORT).show();
                                    // The form and Complete button are hidden and replaced by the
                                    // avatar grid and Continue button.
                                    rlContents.setVisibility(View.GONE);
                                    btnComplete.setVisibility(View.GONE);
                                    tvTitle.setText("Select Your Avatar");
                                    llAvatar.setVisibility(View.VISIBLE);
                                    btnContinue.setVisibility(View.VISIBLE);
                                    // From here on, Continue acts on the avatar stage through
                                    // setContinueButtonAction.
                                    screen = 2;
                                } else {
                                    Toast.makeText(getActivity(), "Pin code must be 6 digits", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                Toast.makeText(getActivity(), "Please Select Options", Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(getActivity(), "Please choose state", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "Please complete the fields", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current stage decides the action. Before the form passes, screen is still 1
                // and no case in setContinueButtonAction matches.
                setContinueButtonAction(screen);
            }
        });

        // Each avatar tap first clears all highlights, then shows only its own "selected" image
        // and records its number 1 to 6 in avatarID.
        ivAvatar1Default.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makeAllAvatarUnselected();
                ivAvatar1Selected.setVisibility(View.VISIBLE);
                avatarID = 1;
            }
        });

        ivAvatar2Default.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makeAllAvatarUnselected();
                ivAvatar2Selected.setVisibility(View.VISIBLE);
                avatarID = 2;
            }
        });

        ivAvatar3Default.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makeAllAvatarUnselected();
                ivAvatar3Selected.setVisibility(View.VISIBLE);
                avatarID = 3;
            }
        });

        ivAvatar4Default.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makeAllAvatarUnselected();
                ivAvatar4Selected.setVisibility(View.VISIBLE);
                avatarID = 4;
            }
        });

        ivAvatar5Default.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makeAllAvatarUnselected();
                ivAvatar5Selected.setVisibility(View.VISIBLE);
                avatarID = 5;
            }
        });

        ivAvatar6Default.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makeAllAvatarUnselected();
                ivAvatar6Selected.setVisibility(View.VISIBLE);
                avatarID = 6;
            }
        });
        return view;
    }

    /********************* switching the screens **********************/
    private void setContinueButtonAction(int screenNumber) {
        // Stage 2 saves the avatar and advances to stage 3. Stage 3 only shows a toast and keeps
        // screen at 3, so later presses repeat it. Any other value does nothing.
        switch (screenNumber) {
            case 2: {
                Toast.makeText(getActivity(), "Avatar Added Successfully", Toast.LENGTH_SHORT).show();
                // The avatar id and the updated flag are both written to SessionManager before the
                // view changes.
                sessionManager.setKeyAvatar(avatarID);
                sessionManager.setAvatarUpdated(true);
                llAvatar.setVisibility(View.GONE);
                // The toolbar is made INVISIBLE rather than GONE, so it keeps its layout space
                // while the subscribe panel is shown.
                rlToolbar.setVisibility(View.INVISIBLE);
                rlSubscribe.setVisibility(View.VISIBLE);
                screen = 3;
                break;
            }
            case 3: {
                Toast.makeText(getActivity(), "TRIAL SUBSCRIPTION", Toast.LENGTH_SHORT).show();

                break;
            }
        }


    }

    /**
     * Fills the syllabus and stream lists for class positions 1 to 5. Positions 1 to 3 share one
     * branch and 4 to 5 another.
     */
    private void getClassChildren(int position) {
        // Positions 1 to 3 get the high-school syllabus list, a fixed "None" stream that stays
        // locked, and stStream set to "None" at once. Positions 4 and 5 get the secondary-school
        // syllabus and the full, enabled stream list.
        switch (position) {
            case 1:
                syllabusList.clear();
                syllabusses = getResources().getStringArray(R.array.syllabusHighSchool);
                syllabusList.addAll(Arrays.asList(syllabusses));
                spSyllabus.setEnabled(true);
                streamList.clear();
                streamList.add("None");
                spStream.setEnabled(false);
                stStream = "None";
                break;
            case 2:
                syllabusList.clear();
                syllabusses = getResources().getStringArray(R.array.syllabusHighSchool);
                syllabusList.addAll(Arrays.asList(syllabusses));
                spSyllabus.setEnabled(true);
                streamList.clear();
                streamList.add("None");
                spStream.setEnabled(false);
                stStream = "None";
                break;
            case 3:
                syllabusList.clear();
                syllabusses = getResources().getStringArray(R.array.syllabusHighSchool);
                syllabusList.addAll(Arrays.asList(syllabusses));
                spSyllabus.setEnabled(true);
                streamList.clear();
                streamList.add("None");
                spStream.setEnabled(false);
                stStream = "None";
                break;
            // stStream is not cleared in these branches. After a switch from class VIII–X, it
            // stays "None" until a syllabus or stream is picked again.
            case 4:
                syllabusList.clear();
                syllabusses = getResources().getStringArray(R.array.syllabusSecondarySchool);
                syllabusList.addAll(Arrays.asList(syllabusses));
                spSyllabus.setEnabled(true);
                streamList.clear();
                streams = getResources().getStringArray(R.array.stream);
                streamList.addAll(Arrays.asList(streams));
                spStream.setEnabled(true);
                break;
            case 5:
                syllabusList.clear();
                syllabusses = getResources().getStringArray(R.array.syllabusSecondarySchool);
                syllabusList.addAll(Arrays.asList(syllabusses));
                spSyllabus.setEnabled(true);
                streamList.clear();
                streams = getResources().getStringArray(R.array.stream);
                streamList.addAll(Arrays.asList(streams));
                spStream.setEnabled(true);
                break;

        }
        // Both adapters are notified even when no case matched, so the spinners always redraw from
        // the current lists.
        adapterSyllabus.notifyDataSetChanged();
        adapterStream.notifyDataSetChanged();
    }

    /**
     * Rebuilds the sub-district list for district positions 1 to 14, each with its own resource
     * array.
     */
    private void getDistrictChildren(int position) {
        // The pincode list is cleared and not refilled, so after a district is chosen the pincode
        // spinner is enabled but empty. The actual pin code comes from the etPincode text field.
        subDistrictsList.clear();
        pincodesList.clear();
        // A position outside 1 to 14 leaves the sub-district list empty.
        switch (position) {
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
        // Notifying after the switch makes both spinners drop their old entries, including the
        // "Choose.." prompts cleared above.
        adapterSubDistrict.notifyDataSetChanged();
        adapterPincode.notifyDataSetChanged();
    }

    /**
     * Resets the avatar grid so that no avatar looks selected. Callers then show exactly one
     * "selected" image, so at most one highlight is visible at a time.
     */
    public void makeAllAvatarUnselected() {
        // The "selected" images are hidden first. The next six lines show every default image, so
        // the grid is whole whatever was shown before.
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


}
