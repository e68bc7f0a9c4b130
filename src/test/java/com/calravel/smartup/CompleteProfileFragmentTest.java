/*
 * Each test registers and signs in its own phone number, opens MainActivity, picks the drawer
 * entry at position 8 and works on the view in the fragment container. Every button tap is checked
 * only through the latest toast, and each spinner choice is followed by idling the main looper so
 * posted listeners run before the next step.
 */
package com.calravel.smartup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calravel.smartup.helper.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The profile form MainActivity's drawer opens under "Complete Profile": its checks in order,
 * then the avatar and the trial panel.
 */
@RunWith(RobolectricTestRunner.class)
public class CompleteProfileFragmentTest {

    @Before
    public void setUp() {
        TestSupport.init();
    }

    @Test
    public void formChecksInOrderThenAvatarThenTrial() throws Exception {
        View form = open("919770000601");

        // With everything empty the first check must fire; the sequence of complete() calls below
        // pins the order in which the form checks its inputs.
        complete(form, "Please complete the fields");
        int[] fields = {R.id.etName, R.id.etSchoolName, R.id.etSchoolAddress, R.id.etEmail, R.id.etAddress};
        // All five text fields take the same word, email included, so this path needs no email
        // format.
        for (int field : fields)
            ((EditText) form.findViewById(field)).setText("Filled");
        complete(form, "Please choose state");
        select(form, R.id.spState, 2);
        // After the state, the class, syllabus, district and sub-district spinners share one
        // message, so all of them are set before the next check.
        complete(form, "Please Select Options");
        select(form, R.id.spClass, 1);
        select(form, R.id.spSyllabus, 1);
        select(form, R.id.spDistrict, 7);
        select(form, R.id.spSubDistrict, 1);
        // With every choice made, the empty pin code fails the six-digit rule; a six-digit code
        // then passes it.
        complete(form, "Pin code must be 6 digits");
        ((EditText) form.findViewById(R.id.etPincode)).setText("682001");
        complete(form, "Profile Completed Successfully");
        assertEquals("Select Your Avatar", ((TextView) form.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.llAvatar).getVisibility());

        // Picking the third avatar and continuing must store 3 and set the avatar-updated flag in
        // the shared session store, read back here through a new SessionManager.
        form.findViewById(R.id.ivAvatar3Default).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.ivAvatar3Selected).getVisibility());
        form.findViewById(R.id.btnContinue).performClick();
        assertEquals("Avatar Added Successfully", ShadowToast.getTextOfLatestToast());
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        assertEquals(3, session.getKeyAvatar());
        assertTrue(session.isAvatarUpdated());
        assertEquals(View.VISIBLE, form.findViewById(R.id.rlSubscribe).getVisibility());

        // The same Continue button now acts on the trial panel.
        form.findViewById(R.id.btnContinue).performClick();
        assertEquals("TRIAL SUBSCRIPTION", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachClassIsListedOnceAndChoosingOneKeepsTheSubDistricts() throws Exception {
        View form = open("919770000602");
        // Six entries exactly; a duplicated class would raise the count.
        assertEquals(6, ((Spinner) form.findViewById(R.id.spClass)).getAdapter().getCount());
        select(form, R.id.spDistrict, 7);
        int subDistricts = ((Spinner) form.findViewById(R.id.spSubDistrict)).getAdapter().getCount();
        // Choosing a class must leave the sub-district list as the district choice built it.
        select(form, R.id.spClass, 4);
        assertEquals(subDistricts, ((Spinner) form.findViewById(R.id.spSubDistrict)).getAdapter().getCount());
    }

    /** The form as MainActivity's drawer entry "Complete Profile" shows it. */
    private static View open(String phone) throws Exception {
        LoginActivityTest.register(phone, "primary_course", "1", "address", "1 Main Road");
        TestSupport.signIn(phone);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) activity.findViewById(R.id.lvDrawer)).performItemClick(null, 8, 8);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.fragmentLayout);
    }

    private static void select(View form, int spinnerId, int position) {
        ((Spinner) form.findViewById(spinnerId)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void complete(View form, String message) {
        form.findViewById(R.id.btnComplete).performClick();
        // Only the latest toast is checked, so if a tap shows none, a repeat of the previous
        // expected message would still pass.
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }
}
