/*
 * Keeps sign-in state, tokens, the default course, avatar choice, the reload and profile-complete
 * values and the student's profile fields in one private SharedPreferences file, so every instance
 * built on any Context of the app reads the same values. Each setter opens its own editor and
 * calls apply(), which updates memory at once and writes to disk in the background.
 * createLoginSession sets the flag that isLoggedIn reads, saveStudent and updateAccount fill the
 * profile that getUserDetails returns, and logoutUser wipes all of it.
 */
package com.calravel.smartup.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calravel.smartup.LoginActivity;

import java.util.HashMap;

/**
 * The login session and the signed-in user's details, kept in SharedPreferences under one key per
 * value. Unset values read as null, except where the callers need a default.
 */
public class SessionManager {
    private static final String PREF_NAME = "SmartUpSession";

    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_DRF_TOKEN = "drf_token";
    private static final String KEY_REFRESH = "refresh";
    private static final String KEY_ACCESS = "access";
    private static final String KEY_DEFAULT_COURSE = "default_course";
    private static final String KEY_DEFAULT_COURSE_TITLE = "default_course_title";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_AVATAR_UPDATED = "avatar_updated";
    private static final String KEY_RELOAD = "reload";
    private static final String KEY_PROFILE_COMPLETE = "profile_complete";

    private static final String KEY_NAME = "name";
    private static final String KEY_DOB = "dob";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_SCHOOL = "school";
    private static final String KEY_SCHOOL_ADDRESS = "school_address";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_STATE = "state";
    private static final String KEY_DISTRICT = "district";
    private static final String KEY_SUB_DISTRICT = "sub_district";
    private static final String KEY_PIN_CODE = "pin_code";
    private static final String KEY_STUDENT_ID = "student_id";

    /**
     * Every key that getUserDetails copies into its map; a new profile key must be added here as
     * well or it is never returned. Phone is written by createLoginSession and the student id by
     * saveStudent, yet both are read back through this list.
     */
    private static final String[] USER_KEYS = {KEY_NAME, KEY_DOB, KEY_GENDER, KEY_SCHOOL,
            KEY_SCHOOL_ADDRESS, KEY_PHONE, KEY_EMAIL, KEY_ADDRESS, KEY_STATE, KEY_DISTRICT,
            KEY_SUB_DISTRICT, KEY_PIN_CODE, KEY_STUDENT_ID};

    /**
     * Kept for logoutUser, which starts LoginActivity from it.
     */
    private final Context context;
    private final SharedPreferences pref;

    public SessionManager(Context context) {
        this.context = context;
        // MODE_PRIVATE limits the file to this app; the fixed name means all SessionManager
        // instances share one store.
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One editor and one apply, so the flag, both tokens and the phone land together; earlier
     * profile fields, the access token and the student id are left as they were.
     */
    public void createLoginSession(String drfToken, String refreshToken, String phone) {
        pref.edit()
                .putBoolean(KEY_IS_LOGGED_IN, true)
                .putString(KEY_DRF_TOKEN, drfToken)
                .putString(KEY_REFRESH, refreshToken)
                .putString(KEY_PHONE, phone)
                .apply();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    // "" rather than null: the value goes into headers, SQLite arguments and Volley params.
    public String getDrfToken() {
        return pref.getString(KEY_DRF_TOKEN, "");
    }

    public String getStudentId() {
        return pref.getString(KEY_STUDENT_ID, "");
    }

    public String getKeyRefresh() {
        // Returns null, not "", when no refresh token has been saved.
        return pref.getString(KEY_REFRESH, null);
    }

    public void setKeyAccess(String access) {
        pref.edit().putString(KEY_ACCESS, access).apply();
    }

    /**
     * Builds a new map on each call with an entry for every USER_KEYS key; keys never written are
     * present with a null value, so test get() for null rather than containsKey.
     */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<>();
        for (String key : USER_KEYS) {
            user.put(key, pref.getString(key, null));
        }
        return user;
    }

    /**
     * Overwrites the six address fields in one apply; a null argument removes its key, as
     * putString(key, null) does in SharedPreferences.
     */
    public void updateAccount(String email, String address, String state, String district,
                              String sub_district, String pin_code) {
        pref.edit()
                .putString(KEY_EMAIL, email)
                .putString(KEY_ADDRESS, address)
                .putString(KEY_STATE, state)
                .putString(KEY_DISTRICT, district)
                .putString(KEY_SUB_DISTRICT, sub_district)
                .putString(KEY_PIN_CODE, pin_code)
                .apply();
    }

    /**
     * Until this runs, getStudentId returns "" and the name and school fields read as null.
     */
    public void saveStudent(String id, String name, String dob, String gender, String school_name,
                            String school_address) {
        pref.edit()
                .putString(KEY_STUDENT_ID, id)
                .putString(KEY_NAME, name)
                .putString(KEY_DOB, dob)
                .putString(KEY_GENDER, gender)
                .putString(KEY_SCHOOL, school_name)
                .putString(KEY_SCHOOL_ADDRESS, school_address)
                .apply();
    }

    /**
     * The literal "null" when no course is set; callers compare against it.
     */
    public String getKeyDefaultCourse() {
        // After setKeyDefaultCourse(null) the key is removed, so this returns "null" again.
        return pref.getString(KEY_DEFAULT_COURSE, "null");
    }

    public void setKeyDefaultCourse(String courseId) {
        pref.edit().putString(KEY_DEFAULT_COURSE, courseId).apply();
    }

    public String getKeyDefaultCourseTitle() {
        return pref.getString(KEY_DEFAULT_COURSE_TITLE, null);
    }

    public void setKeyDefaultCourseTitle(String title) {
        pref.edit().putString(KEY_DEFAULT_COURSE_TITLE, title).apply();
    }

    public int getKeyAvatar() {
        // 0 until an avatar is chosen; after the profile form's third avatar is picked this reads
        // 3.
        return pref.getInt(KEY_AVATAR, 0);
    }

    public void setKeyAvatar(int avatar) {
        pref.edit().putInt(KEY_AVATAR, avatar).apply();
    }

    public boolean isAvatarUpdated() {
        return pref.getBoolean(KEY_AVATAR_UPDATED, false);
    }

    public void setAvatarUpdated(boolean updated) {
        pref.edit().putBoolean(KEY_AVATAR_UPDATED, updated).apply();
    }

    /**
     * "Data changed, refresh on resume". Reading does not clear it; the reader clears it.
     */
    public boolean getReload() {
        return pref.getBoolean(KEY_RELOAD, false);
    }

    public void setReload(boolean reload) {
        pref.edit().putBoolean(KEY_RELOAD, reload).apply();
    }

    public int getProfileComplete() {
        // Stored as given with no range check; 0 when unset.
        return pref.getInt(KEY_PROFILE_COMPLETE, 0);
    }

    public void setProfileComplete(int percent) {
        pref.edit().putInt(KEY_PROFILE_COMPLETE, percent).apply();
    }

    /**
     * Clears the whole session and opens the login screen as a new task.
     */
    public void logoutUser() {
        // clear() drops every key, so the logged-in flag, tokens, default course, avatar and
        // profile all read as their defaults afterwards.
        pref.edit().clear().apply();
        Intent intent = new Intent(context, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK finishes the task's current activities, so Back cannot return
        // to signed-in screens; NEW_TASK also allows the start from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
