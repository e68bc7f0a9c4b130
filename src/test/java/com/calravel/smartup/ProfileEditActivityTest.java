/*
 * Robolectric tests for ProfileEditActivity as ProfileActivity opens it. edit() builds
 * ProfileActivity, taps one of its views, checks the "route" extra on the intent that tap started
 * (1 avatar, 2 student, 3 account) and builds the editor from that same intent. The
 * ProfileActivity controller is kept in a field, so that after a save a test can pause and resume
 * it and check what it shows. Refusals are checked through save(), which resets ShadowToast first.
 * Successful saves are awaited with TestSupport.waitFor and then read back from SessionManager.
 */
package com.calravel.smartup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calravel.smartup.helper.SessionManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/**
 * ProfileEditActivity's three routes, each opened from ProfileActivity: avatar, student and
 * account with its Google email and location rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditActivityTest {

    private SessionManager session;
    /**
     * Set by each call to edit(), and later paused and resumed to see the profile after the editor
     * closes.
     */
    private ActivityController<ProfileActivity> profile;

    @Before
    public void setUp() {
        TestSupport.init();
        session = new SessionManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void chosenAvatarShowsOnProfile() throws Exception {
        TestSupport.signIn("919800000001");
        ProfileEditActivity edit = edit(R.id.rlUserImage, 1);
        edit.findViewById(R.id.ivAvatar3Default).performClick();
        edit.findViewById(R.id.btnSave).performClick();
        // The avatar save shows its toast and finishes at once, with no wait, unlike the student
        // and account saves.
        assertEquals("Updated Successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        // The test expects the profile to show the new avatar after a pause and resume.
        profile.pause().resume();
        ImageView avatar = profile.get().findViewById(R.id.ivUser);
        // getCreatedFromResId proves the drawable was loaded from img_avatar3, not merely that
        // some image is set.
        assertEquals(R.drawable.img_avatar3, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void editStudentRefusesAnEmptyFieldThenSavesAndProfileReloads() throws Exception {
        TestSupport.signIn("919811100011");
        ProfileEditActivity edit = edit(R.id.tvEditStudent, 2);
        EditText name = edit.findViewById(R.id.etName);
        ((Spinner) edit.findViewById(R.id.spClass)).setSelection(2);
        ((Spinner) edit.findViewById(R.id.spGender)).setSelection(2);
        // These spinner selections are not followed by an idle of their own; the idle inside
        // pickDate delivers them.
        pickDate(edit, 2011, 0, 9);
        // The name is left empty, so the save is refused.
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals("Please complete the fields", ShadowToast.getTextOfLatestToast());

        name.setText("Devi");
        edit.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(edit::isFinishing);
        assertEquals("Student details updated successfully", ShadowToast.getTextOfLatestToast());
        HashMap<String, String> user = session.getUserDetails();
        assertEquals("Devi", user.get("name"));
        // The picker's month is zero-based, so (2011, 0, 9) is stored as "2011-1-9".
        assertEquals("2011-1-9", user.get("dob"));
        // Gender position 2 is stored as "F".
        assertEquals("F", user.get("gender"));
        // Class position 2 becomes course "2", which the profile shows as "VIII Kerala".
        assertEquals("2", session.getKeyDefaultCourse());
        profile.pause().resume();
        assertEquals("Devi", text(profile.get(), R.id.tvUserName));
        assertEquals("VIII Kerala", text(profile.get(), R.id.tvClass));
        // The profile shows the stored date as day-month-year with zero padding: "2011-1-9"
        // becomes "09-01-2011".
        assertEquals("09-01-2011", text(profile.get(), R.id.tvDOB));
    }

    @Test
    public void editAccountTakesGoogleEmailAndChecksStateKeralaAndPin() throws Exception {
        TestSupport.signIn("919811100012");
        ProfileEditActivity edit = edit(R.id.tvEditAccount, 3);
        // Tapping the email row starts Google sign-in for a result, which receiveResult answers
        // with an account under the "googleSignInAccount" extra.
        edit.findViewById(R.id.rlEmail).performClick();
        Intent signIn = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount",
                GoogleSignInAccount.fromAccount(new Account("devi@example.com", "com.google"))));
        assertEquals("devi@example.com", text(edit, R.id.tvEmail));
        ((EditText) edit.findViewById(R.id.etAddress)).setText("3 Beach Road");
        EditText pin = edit.findViewById(R.id.etPincode);
        // Five digits, so the pin fails once it is checked.
        pin.setText("69500");
        // Address and pin are present, but the state is still checked first.
        save(edit, "Please choose state");
        select(edit, R.id.spState, 1);
        // State position 1 has no district rule, so the pin length is checked next.
        save(edit, "Pin code must be 6 digits");
        select(edit, R.id.spState, 2);
        // State position 2, saved as "Kerala", checks district and sub-district before the pin.
        save(edit, "Please choose district and sub district");
        select(edit, R.id.spDistrict, 1);
        select(edit, R.id.spSubDistrict, 1);
        // With district and sub-district chosen, the five-digit pin is refused.
        save(edit, "Pin code must be 6 digits");

        pin.setText("695001");
        edit.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(edit::isFinishing);
        assertEquals("Account details updated successfully", ShadowToast.getTextOfLatestToast());
        HashMap<String, String> user = session.getUserDetails();
        assertEquals("devi@example.com", user.get("email"));
        assertEquals("3 Beach Road", user.get("address"));
        assertEquals("Kerala", user.get("state"));
        // District position 1 is saved as "Trivandrum", and sub-district position 1 as
        // "Thiruvananthapuram".
        assertEquals("Trivandrum", user.get("district"));
        assertEquals("Thiruvananthapuram", user.get("sub_district"));
        assertEquals("695001", user.get("pin_code"));
    }

    /** Opens ProfileActivity, taps the view and starts the editor it asks for. */
    private ProfileEditActivity edit(int viewId, int route) {
        // The controller is kept so tests can drive ProfileActivity's lifecycle after the editor
        // finishes.
        profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        profile.get().findViewById(viewId).performClick();
        Intent intent = shadowOf(profile.get()).getNextStartedActivity();
        // getIntExtra returns 0 when the extra is missing, so a tap that opens the editor without
        // a route fails here.
        assertEquals(route, intent.getIntExtra("route", 0));
        return Robolectric.buildActivity(ProfileEditActivity.class, intent).setup().get();
    }

    /**
     * month follows DatePickerDialog's zero-based convention; the idle delivers the date callback
     * and any pending spinner selections.
     */
    private static void pickDate(Activity activity, int year, int month, int day) {
        activity.findViewById(R.id.rlDOB).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles so that onItemSelected runs and dependent spinners refresh before the next step.
     */
    private static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps Save and checks the toast that this tap shows. */
    private static void save(Activity activity, String refusal) {
        // Clearing earlier toasts means a tap that shows no toast fails the check, instead of
        // matching a stale one.
        ShadowToast.reset();
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
