/*
 * Robolectric tests drive ProfileCompleteActivity by tapping Save on a form filled one field at a
 * time, checking the refusal toast that each partial form gets. Each test signs in through
 * TestSupport, builds the activity, and finally reads back what the save left in SessionManager.
 * The two form tests differ only in the phone number passed to signIn, and that choice decides
 * whether the state, district and pin rules apply. The select and save helpers idle the main
 * looper or reset ShadowToast, so each step sees the effects of the step before it.
 */
package com.calravel.smartup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calravel.smartup.helper.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;

/**
 * ProfileCompleteActivity after a first login: its field rules, in India and outside, the session
 * saved and MainActivity started.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileCompleteActivityTest {

    /**
     * Built fresh in setUp and used to read back the name, date, course and location that a
     * successful save stored.
     */
    private SessionManager session;

    @Before
    public void setUp() {
        // Runs before the SessionManager is built, so the session always reflects what
        // TestSupport.init leaves behind.
        TestSupport.init();
        session = new SessionManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void indianProfileNeedsStatePinStudentAndKeralaDistrictThenOpensMain() throws Exception {
        TestSupport.signIn("919811100021");
        // setup() takes the activity through create, start and resume, so its views and spinner
        // listeners exist before any tap.
        ProfileCompleteActivity activity = Robolectric.buildActivity(ProfileCompleteActivity.class).setup().get();
        // With nothing filled in, the state check comes first, ahead of the pin and student
        // fields.
        save(activity, "Please choose state");
        // State position 1 carries no district rule, so the next refusal concerns the pin.
        select(activity, R.id.spState, 1);
        save(activity, "Pin code must be 6 digits");
        ((EditText) activity.findViewById(R.id.etPincode)).setText("682001");
        ((EditText) activity.findViewById(R.id.etAddress)).setText("1 Main Street");
        // State, pin and address are accepted, but the name, class, gender and date are still
        // empty.
        save(activity, "Please complete the fields");
        fillStudent(activity, "Anu");
        // Position 2 is a state that adds the district rule, which is checked only after the
        // student fields are complete.
        select(activity, R.id.spState, 2);
        save(activity, "Please choose district and sub district");
        // Another district takes the sub-district back to its prompt.
        select(activity, R.id.spDistrict, 8);
        // A sub-district is chosen under district 8, and the next line then changes the district.
        select(activity, R.id.spSubDistrict, 2);
        select(activity, R.id.spDistrict, 7);
        save(activity, "Please choose district and sub district");
        // Sub-district 1 under district 7 completes the form; that district is the one saved as
        // "Ernakulam".
        select(activity, R.id.spSubDistrict, 1);

        // This uses performClick instead of save() because the success toast only appears once
        // saving finishes.
        activity.findViewById(R.id.btnSave).performClick();
        // Saving completes asynchronously, so the test polls until the activity finishes before
        // reading the toast or the session.
        TestSupport.waitFor(activity::isFinishing);
        assertEquals("Account details updated successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        HashMap<String, String> user = session.getUserDetails();
        assertEquals("Anu", user.get("name"));
        // The picker's month is zero-based: updateDate(2009, 5, 1) is June, stored unpadded as
        // "2009-6-1".
        assertEquals("2009-6-1", user.get("dob"));
        // Gender spinner position 3 is stored as "O".
        assertEquals("O", user.get("gender"));
        assertEquals("Ernakulam", user.get("district"));
        assertEquals("682001", user.get("pin_code"));
        // Class spinner position 5 becomes default course "5", titled "XI CBSE Science".
        assertEquals("5", session.getKeyDefaultCourse());
        assertEquals("XI CBSE Science", session.getKeyDefaultCourseTitle());
    }

    @Test
    public void profileOutsideIndiaNeedsEmailOrAddressButNoPin() throws Exception {
        TestSupport.signIn("449811100021");
        ProfileCompleteActivity activity = Robolectric.buildActivity(ProfileCompleteActivity.class).setup().get();
        // For this number the location block is hidden, so neither state nor pin is asked for.
        assertEquals(View.GONE, activity.findViewById(R.id.llLocation1).getVisibility());
        fillStudent(activity, "Sam");
        // The student fields alone are refused; an email or an address is still needed.
        save(activity, "Please complete the fields");
        ((EditText) activity.findViewById(R.id.etAddress)).setText("9 Queen Street");

        activity.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(activity::isFinishing);
        assertEquals("9 Queen Street", session.getUserDetails().get("address"));
        // A ProfileActivity built afterwards reads the same session, so its completion figure
        // reflects this save.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("41%", ((TextView) profile.findViewById(R.id.tvProfileCompletion)).getText().toString());
    }

    @Test
    public void backExitsOnlyWhenPressedTwiceWithinTwoSeconds() {
        ProfileCompleteActivity activity = Robolectric.buildActivity(ProfileCompleteActivity.class).setup().get();
        // The first press does not finish the activity; it only shows the warning.
        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        // Advancing the clock by exactly 2 s is enough to close the window, so the next press
        // counts as a new first press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // Pressed again at once, within the window, the activity finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Name, class XI CBSE Science, gender Other and 1 June 2009. */
    private static void fillStudent(Activity activity, String name) {
        ((EditText) activity.findViewById(R.id.etName)).setText(name);
        select(activity, R.id.spClass, 5);
        select(activity, R.id.spGender, 3);
        // The date is set through the dialog that the DOB row opens.
        activity.findViewById(R.id.rlDOB).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2009, 5, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date-set callback and the spinner selections above take effect before
        // the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // setSelection delivers onItemSelected through the main looper, so idling makes dependent
        // spinners update before the next step.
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
}
