/*
 * Shows the signed-in user's profile, read from the details SessionManager stores: header text,
 * the avatar, a completion bar, and a ViewPager with an account tab and a timeline tab. onCreate
 * binds the views and wires the buttons to the edit, add and switch screens. It then builds both
 * tabs, handing the account tab the current values, and calls setupProfile to fill the header.
 * onResume calls updateProfile when the session asks for a reload, which also pushes fresh values
 * into the account tab, and redraws the avatar when the session marks it changed. Every value goes
 * through getFromHashMap, so a missing, empty or "null" entry shows as "Not available".
 */
package com.calravel.smartup;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calravel.smartup.fragment.AccountFragment;
import com.calravel.smartup.fragment.AddUserBottomFragment;
import com.calravel.smartup.fragment.EditAccountBottomFragment;
import com.calravel.smartup.fragment.ProfileTimelineFragment;
import com.calravel.smartup.fragment.SwitchUserBottomFragment;
import com.calravel.smartup.helper.SessionManager;
import com.google.android.material.tabs.TabLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ProfileActivity extends AppCompatActivity {
    private TextView tvName, tvClass, tvUserName, tvDOB, tvGender, tvEditAccount, tvEditStudent;
    private TextView tvSchool, tvSchoolAddress, tvPhone, tvEmail, tvAddress, tvState, tvDistrict, tvSubdist, tvPincode, tvProfileCompletion;
    private LinearLayout llLocation1, llLocation2;
    private Button btnSwitch, btnAdd;
    /**
     * Starts true and is changed only by setupProfile, and only when the stored phone is exactly
     * 12 characters long; updateProfile leaves it alone. Each edit screen receives the value it
     * holds at the time of the click.
     */
    private boolean is_india = true;

    private SessionManager sessionManager;
    /**
     * Replaced on each setupProfile and updateProfile call, and read by getFromHashMap, so it must
     * be assigned before the account tab's bundle is built in onCreate.
     */
    private HashMap<String, String> user;
    /**
     * Values 1 to 6 select one of the six avatar drawables in setAvatar; any other value shows the
     * default user image.
     */
    private int avatarID;

    private ImageView ivUser, ivBack;
    private ProgressBar pbProfile;
    private RelativeLayout rlUserImage;

    private ProfileTimelineFragment profileTimelineFragment;
    private AccountFragment accountFragment;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        sessionManager = new SessionManager(getApplicationContext());

        //get user
        user = sessionManager.getUserDetails();

        //get the set avatar
        avatarID = sessionManager.getKeyAvatar();

        llLocation2 = findViewById(R.id.llLocation2);
        llLocation1 = findViewById(R.id.llLocation1);

        tvProfileCompletion = findViewById(R.id.tvProfileCompletion);
        tvName = findViewById(R.id.tvName);
        tvUserName = findViewById(R.id.tvUserName);
        tvPhone = findViewById(R.id.tvPhone);
        tvEditStudent = findViewById(R.id.tvEditStudent);

        tvEmail = findViewById(R.id.tvEmail);

        tvAddress = findViewById(R.id.tvAddress);

        tvState = findViewById(R.id.tvState);

        tvDistrict = findViewById(R.id.tvDistrict);

        tvSubdist = findViewById(R.id.tvSubdist);

        tvPincode = findViewById(R.id.tvPincode);


        tvClass = findViewById(R.id.tvClass);

        tvSchool = findViewById(R.id.tvSchool);

        tvSchoolAddress = findViewById(R.id.tvSchoolAddress);

        tvDOB = findViewById(R.id.tvDOB);

        tvGender = findViewById(R.id.tvGender);

        tvEditAccount = findViewById(R.id.tvEditAccount);

        ivUser = findViewById(R.id.ivUser);

        ivBack = findViewById(R.id.ivBack);
        pbProfile = findViewById(R.id.pbProfile);

        rlUserImage = findViewById(R.id.rlUserImage);

        btnAdd = findViewById(R.id.btnAdd);
        btnSwitch = findViewById(R.id.btnSwitch);

        //set avatar
        setAvatar(avatarID);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Tints the bar's progress drawable with the progress colour; SRC_IN keeps the drawable's
        // shape and replaces only its colour.
        pbProfile.getProgressDrawable().setColorFilter(ContextCompat.getColor(ProfileActivity.this, R.color.progress), PorterDuff.Mode.SRC_IN);


        rlUserImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three edit entry points differ only in the route extra, 1 here, 2 for the
                // student link and 3 for the account link, and each passes is_india with it.
                Intent intent = new Intent(getApplicationContext(), ProfileEditActivity.class);
                intent.putExtra("route", 1);
                intent.putExtra("is_india", is_india);
                startActivity(intent);
            }
        });

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), AddStudentActivity.class);
                startActivity(intent);
            }
        });

        btnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does the same as showSwitchStudentFragment.
                SwitchUserBottomFragment fragment = new SwitchUserBottomFragment();
                fragment.show(getSupportFragmentManager(), fragment.getTag());
            }
        });

        tvEditStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ProfileEditActivity.class);
                intent.putExtra("route", 2);
                intent.putExtra("is_india", is_india);
                startActivity(intent);
            }
        });

        tvEditAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ProfileEditActivity.class);
                intent.putExtra("route", 3);
                intent.putExtra("is_india", is_india);
                startActivity(intent);
            }
        });

        // Tabs: the account card, with the session user's values as getFromHashMap gives them, and
        // the timeline.
        accountFragment = new AccountFragment();
        Bundle bundle = new Bundle();
        // These six values go to the card exactly as getFromHashMap returns them, so dob and
        // gender stay raw rather than being passed through dobFormat and genderFormat, and a
        // missing value arrives as "Not available".
        for (String key : new String[]{"name", "phone", "email", "address", "dob", "gender"}) {
            bundle.putString(key, getFromHashMap(key));
        }
        accountFragment.setArguments(bundle);
        profileTimelineFragment = new ProfileTimelineFragment();
        // Fragments are added in tab order: index 0 is the account tab and index 1 the timeline,
        // which setupTabIcons depends on.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(accountFragment);
        adapter.addFrag(profileTimelineFragment);
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        // Must come after setupWithViewPager, because the tabs are only created from the adapter
        // at that point; before it, getTabAt would find no tab.
        setupTabIcons();

        setupProfile();
    }

    /**
     * Maps an avatar number to a drawable, for example 3 to img_avatar3 and 0 or 7 to
     * default_user.
     */
    private void setAvatar(int avatarID) {
        switch (avatarID) {
            case 1:
                ivUser.setImageResource(R.drawable.img_avatar1);
                break;
            case 2:
                ivUser.setImageResource(R.drawable.img_avatar2);
                break;
            case 3:
                ivUser.setImageResource(R.drawable.img_avatar3);
                break;
            case 4:
                ivUser.setImageResource(R.drawable.img_avatar4);
                break;
            case 5:
                ivUser.setImageResource(R.drawable.img_avatar5);
                break;
            case 6:
                ivUser.setImageResource(R.drawable.img_avatar6);
                break;
            default:
                ivUser.setImageResource(R.drawable.default_user);
        }
    }

    private void setupProfile() {
        user = sessionManager.getUserDetails();
        tvName.setText(getFromHashMap("name"));

        // The course key is compared with the text "null", not with a null reference, to detect
        // that no default course is set.
        if (!sessionManager.getKeyDefaultCourse().equals("null")) {
            tvClass.setText(sessionManager.getKeyDefaultCourseTitle());
        } else {
            tvClass.setText("Not available");
        }

        tvUserName.setText(getFromHashMap("name"));
        // A missing date reaches dobFormat as "Not available", which does not parse, so the view
        // shows "Not Available".
        tvDOB.setText(dobFormat(getFromHashMap("dob")));
        tvGender.setText(genderFormat(getFromHashMap("gender")));
        tvSchool.setText(getFromHashMap("school"));
        tvSchoolAddress.setText(getFromHashMap("school_address"));
        tvPhone.setText(getFromHashMap("phone"));
        tvEmail.setText(getFromHashMap("email"));
        tvAddress.setText(getFromHashMap("address"));
        tvState.setText(getFromHashMap("state"));
        tvDistrict.setText(getFromHashMap("district"));
        tvSubdist.setText(getFromHashMap("sub_district"));
        tvPincode.setText(getFromHashMap("pin_code"));

        String phone_code = getFromHashMap("phone");

        // a 12-digit phone number carries its country code in the first two digits
        if (phone_code.length() == 12) {
            String code = phone_code.substring(0, 2);
            if (code.equals("91")) {
                is_india = true;
                llLocation1.setVisibility(View.VISIBLE);
                llLocation2.setVisibility(View.VISIBLE);
            } else {
                is_india = false;
                llLocation1.setVisibility(View.GONE);
                llLocation2.setVisibility(View.GONE);
            }
        }

        //progress is set here
        int profile_completion = sessionManager.getProfileComplete();

        String profile = profile_completion + "%";
        tvProfileCompletion.setText(profile);
        pbProfile.setProgress(profile_completion);


    }

    /**
     * Repeats setupProfile's text and progress updates but does not re-check the phone prefix or
     * change the location rows. It additionally copies the values into the account tab.
     */
    public void updateProfile() {
        user = sessionManager.getUserDetails();
        tvName.setText(getFromHashMap("name"));

        if (!sessionManager.getKeyDefaultCourse().equals("null")) {
            tvClass.setText(sessionManager.getKeyDefaultCourseTitle());
        } else {
            tvClass.setText("Not available");
        }

        tvUserName.setText(getFromHashMap("name"));
        tvDOB.setText(dobFormat(getFromHashMap("dob")));
        tvGender.setText(genderFormat(getFromHashMap("gender")));
        tvSchool.setText(getFromHashMap("school"));
        tvSchoolAddress.setText(getFromHashMap("school_address"));
        tvPhone.setText(getFromHashMap("phone"));
        tvEmail.setText(getFromHashMap("email"));
        tvAddress.setText(getFromHashMap("address"));
        tvState.setText(getFromHashMap("state"));
        tvDistrict.setText(getFromHashMap("district"));
        tvSubdist.setText(getFromHashMap("sub_district"));
        tvPincode.setText(getFromHashMap("pin_code"));

        //progress is set here
        int profile_completion = sessionManager.getProfileComplete();

        String profile = Integer.toString(profile_completion) + "%";
        tvProfileCompletion.setText(profile);
        pbProfile.setProgress(profile_completion);

        // The account tab's card shows the same values, once its view has been made.
        if (accountFragment.getView() != null) {
            accountFragment.setName(getFromHashMap("name"));
            accountFragment.setPhone(getFromHashMap("phone"));
            accountFragment.setEmail(getFromHashMap("email"));
            accountFragment.setAddress(getFromHashMap("address"));
            accountFragment.setDob(getFromHashMap("dob"));
            // The card receives the raw date and gender code, not the dd-MM-yyyy date and word
            // shown in the header.
            accountFragment.setGender(getFromHashMap("gender"));
        }
    }

    /**
     * Returns the stored value only when the key is present and its value is non-null, non-empty
     * and not the text "null"; every other case gives "Not available". It therefore never returns
     * null or an empty string, which the length and equals calls in dobFormat, genderFormat and
     * setupProfile rely on.
     */
    private String getFromHashMap(String key) {
        if (user.containsKey(key)) {
            String value = user.get(key);
            if (value != null && value.equals("null") ) {
                return "Not available";
            } else if (value != null && value.length() > 0) {
                return value;
            } else {
                return "Not available";
            }
        } else {
            return "Not available";
        }
    }

    private void showAddStudentFragment() {
        AddUserBottomFragment fragment = new AddUserBottomFragment();
        fragment.show(getSupportFragmentManager(), fragment.getTag());
    }

    /**
     * Passes the current name, dob, gender and student_id unformatted, placeholders included, so
     * the sheet opens filled with the stored values.
     */
    public void showUpdateStudentFragment() {
        AddUserBottomFragment fragment = new AddUserBottomFragment();
        Bundle bundle = new Bundle();
        bundle.putString("name", getFromHashMap("name"));
        bundle.putString("dob", getFromHashMap("dob"));
        bundle.putString("gender", getFromHashMap("gender"));
        bundle.putString("id", getFromHashMap("student_id"));

        fragment.setArguments(bundle);

        fragment.show(getSupportFragmentManager(), fragment.getTag());
    }

    /**
     * Only email and address are handed to this sheet; the other account fields are not passed.
     */
    public void showEditAccountFragment() {
        EditAccountBottomFragment fragment = new EditAccountBottomFragment();
        Bundle bundle = new Bundle();

        bundle.putString("email", getFromHashMap("email"));
        bundle.putString("address", getFromHashMap("address"));

        fragment.setArguments(bundle);
        fragment.show(getSupportFragmentManager(), fragment.getTag());
    }

    /**
     * Opens the same switch sheet that btnSwitch opens.
     */
    public void showSwitchStudentFragment() {
        SwitchUserBottomFragment fragment = new SwitchUserBottomFragment();
        fragment.show(getSupportFragmentManager(), fragment.getTag());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reload and avatar flags are only read here, never cleared, so what each returns on
        // later resumes depends on SessionManager.
        if (sessionManager.getReload()) {
            updateProfile();
        }

        if (sessionManager.isAvatarUpdated()) {
            avatarID = sessionManager.getKeyAvatar();
            setAvatar(avatarID);
        }
    }

    /**
     * Turns "yyyy-MM-dd" into "dd-MM-yyyy", e.g. "2010-03-15" becomes "15-03-2010". Text that does
     * not parse, such as the "Not available" placeholder, gives "Not Available" after the stack
     * trace is printed.
     */
    private String dobFormat(String editDOB){
        // Input from getFromHashMap is never empty, so in this activity the else branch is not
        // reached; an empty string would still yield "Not Available".
        if (editDOB.length() > 0) {
            String inputPattern = "yyyy-MM-dd";
            String outputPattern = "dd-MM-yyyy";
            SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
            SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);

            Date date = null;
            String str = "Not Available";

            try {
                // On a parse failure, str keeps its "Not Available" default, and the stack trace
                // is printed.
                date = inputFormat.parse(editDOB);
                str = outputFormat.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return str;
        }else{
            return "Not Available";
        }
    }

    /**
     * Matches single uppercase letters only: "M", "F" and "O" become Male, Female and Other.
     * Anything else, including "m" or the "Not available" placeholder, gives "Not Available".
     */
    private String genderFormat(String gender) {
        if (gender.equals("M")) {
            return "Male";
        } else if (gender.equals("F")) {
            return "Female";
        } else if (gender.equals("O")) {
            return "Other";
        } else {
            return "Not Available";
        }
    }

    private void setupTabIcons() {
        // Assumes exactly two tabs exist; with fewer fragments in the adapter, getTabAt would
        // return null here.
        tabLayout.getTabAt(0).setText("Account").setIcon(R.drawable.ic_account);
        tabLayout.getTabAt(1).setText("Timeline").setIcon(R.drawable.ic_video);
    }

    /**
     * Serves the fragments in the order they were added, returning the same instances, so the
     * activity's accountFragment field is the object the account tab displays.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<Fragment>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Fragments are added before setAdapter in onCreate; adding one afterwards would change
         * getCount without the pager being told.
         */
        void addFrag(Fragment fragment) {
            mFragmentList.add(fragment);
        }
    }
}
