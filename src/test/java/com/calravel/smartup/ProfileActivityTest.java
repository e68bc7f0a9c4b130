/*
 * Opens ProfileActivity for a signed-in number and checks its header, its tabs and the sheets
 * launched from it. open builds and resumes a new activity each time, so it always reads the
 * session and server data as they stand at that moment. Some tests post to the server directly
 * with the token from signIn, and then reopen the activity to see the result. fragment finds a
 * bottom sheet or tab fragment after running pending transactions. The session field is used to
 * check what choosing a student, saving the account, or a refused token stored.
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
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.smartup.fragment.AccountFragment;
import com.calravel.smartup.fragment.AddUserBottomFragment;
import com.calravel.smartup.fragment.EditAccountBottomFragment;
import com.calravel.smartup.fragment.SwitchUserBottomFragment;
import com.calravel.smartup.helper.SessionManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * ProfileActivity with its tabs and sheets: the session user, the timeline, adding and switching
 * students, and the account and student sheets opened from the account tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /**
     * Shares the stored session with the activities, so the tests can check the values they saved.
     */
    private SessionManager session;

    @Before
    public void setUp() {
        TestSupport.init();
        session = new SessionManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void showsSessionUserWithCompletionAndIndiaOnlyLocation() throws Exception {
        // This number is not registered here; its profile is one the server already holds.
        TestSupport.signIn("919800000001");
        ProfileActivity activity = open();
        assertEquals("Asha", text(activity, R.id.tvUserName));
        assertEquals("VIII CBSE", text(activity, R.id.tvClass));
        assertEquals("12-04-2011", text(activity, R.id.tvDOB));
        assertEquals("Female", text(activity, R.id.tvGender));
        assertEquals("Ernakulam", text(activity, R.id.tvDistrict));
        assertTrue(session.getProfileComplete() > 0);
        // The label is the stored completion number followed by "%", and the progress bar is set
        // to the same number.
        assertEquals(session.getProfileComplete() + "%", text(activity, R.id.tvProfileCompletion));
        assertEquals(session.getProfileComplete(), ((ProgressBar) activity.findViewById(R.id.pbProfile)).getProgress());
        // For this 91 number the location rows are shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llLocation1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llLocation2).getVisibility());
        View account = fragment(activity, AccountFragment.class).getView();
        assertEquals("919800000001", ((TextView) account.findViewById(R.id.tvPhone)).getText().toString());
        assertEquals("asha.home@example.com", ((TextView) account.findViewById(R.id.tvEmail)).getText().toString());

        TestSupport.signIn("449811100001");
        activity = open();
        // For a number without the 91 prefix both location rows are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.llLocation1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llLocation2).getVisibility());
    }

    @Test
    public void timelineTabListsWatchedLessonsAndQuizzes() throws Exception {
        // The token is kept so that timeline entries can be posted directly below.
        String token = TestSupport.signIn("919811100001");
        ProfileActivity empty = open();
        ((TabLayout) empty.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // A new user's timeline shows the empty text once the reply arrives.
        TestSupport.waitFor(() -> empty.findViewById(R.id.tvNoTimeline).getVisibility() == View.VISIBLE);

        TestSupport.post("/api/v1/add/timeline/", token, "video", "1001", "timeline_type", "0");
        // The quiz answers go as a JSON string mapping question to choice.
        TestSupport.post("/api/v1/chapter/quiz/answer/", token, "chapter_id", "112", "answers", "{\"1\":\"1\"}");
        // A new activity is opened so that its timeline request includes both posted entries.
        ProfileActivity activity = open();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        RecyclerView list = activity.findViewById(R.id.rvTimeline);
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        assertEquals("Rational Numbers Quiz", ((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        // The quiz comes first and the lesson second, in the order the list was laid out.
        assertEquals("Why fractions matter", ((TextView) list.getChildAt(1).findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void addedStudentCanBeSwitchedTo() throws Exception {
        TestSupport.signIn("919811100002");
        ProfileActivity profile = open();
        profile.findViewById(R.id.btnAdd).performClick();
        // The activity is built from the intent the Add button started, so it gets the same
        // extras.
        AddStudentActivity add = Robolectric.buildActivity(AddStudentActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.etName)).setText("Kiran");
        ((Spinner) add.findViewById(R.id.spClass)).setSelection(4);
        ((Spinner) add.findViewById(R.id.spGender)).setSelection(1);
        add.findViewById(R.id.rlDOB).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 here is stored as month 3 in the dob
        // checked below.
        picker.updateDate(2010, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delivers the date-set callback so that the chosen date is applied before saving.
        shadowOf(Looper.getMainLooper()).idle();
        // Without a network the failure is told and Save comes back.
        TestSupport.offline(() -> {
            add.findViewById(R.id.btnSave).performClick();
            // The Save button is hidden while the request is in flight and comes back after the
            // failure.
            TestSupport.waitFor(() -> add.findViewById(R.id.btnSave).getVisibility() == View.VISIBLE);
        });
        assertEquals("Something went wrong, Please try again", ShadowToast.getTextOfLatestToast());
        // The same form is sent again, now with the network on, and this time it succeeds.
        add.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(add::isFinishing);
        assertEquals("Student successfully created", ShadowToast.getTextOfLatestToast());

        profile.findViewById(R.id.btnSwitch).performClick();
        SwitchUserBottomFragment sheet = fragment(profile, SwitchUserBottomFragment.class);
        RecyclerView list = sheet.getView().findViewById(R.id.rvStudents);
        // The sheet lists the original student and the new one; row 1 is the added student.
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        list.getChildAt(1).findViewById(R.id.rl).performClick();
        TestSupport.waitFor(() -> !sheet.isAdded());
        assertEquals("Kiran", session.getUserDetails().get("name"));
        assertEquals("2010-3-5", session.getUserDetails().get("dob"));
        assertEquals("4", session.getKeyDefaultCourse());
        assertEquals("X CBSE", session.getKeyDefaultCourseTitle());
        // The reload flag is set so that the home refetches for the switched student's course.
        assertTrue(session.getReload());
        assertEquals("Kiran", text(profile, R.id.tvUserName));
        // The header already shows the new student without reopening.
        assertEquals("X CBSE", text(profile, R.id.tvClass));
    }

    @Test
    public void accountSheetTakesGoogleEmailAndAddress() throws Exception {
        TestSupport.signIn("919811100003");
        ProfileActivity profile = open();
        fragment(profile, AccountFragment.class).getView().findViewById(R.id.ivAccountEdit).performClick();
        EditAccountBottomFragment sheet = fragment(profile, EditAccountBottomFragment.class);
        View view = sheet.getView();
        // This user has no email until the Google sign-in result arrives.
        assertEquals("", ((TextView) view.findViewById(R.id.tvEmail)).getText().toString());
        view.findViewById(R.id.rlEmail).performClick();
        Intent signIn = shadowOf(profile).getNextStartedActivityForResult().intent;
        // The sign-in result is returned with RESULT_OK and a signed-in account built from a plain
        // account, in the extra the code reads.
        shadowOf(profile).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount",
                GoogleSignInAccount.fromAccount(new Account("kiran@example.com", "com.google"))));
        ((EditText) view.findViewById(R.id.etAddress)).setText("7 Lake View");
        view.findViewById(R.id.btnSave).performClick();
        // The sheet closes after the save reply, so the session and views are checked after that.
        TestSupport.waitFor(() -> !sheet.isAdded());
        assertEquals("kiran@example.com", session.getUserDetails().get("email"));
        assertEquals("7 Lake View", session.getUserDetails().get("address"));
        assertEquals("7 Lake View", text(profile, R.id.tvAddress));
        View card = fragment(profile, AccountFragment.class).getView();
        // The account card is refreshed too, not only the session.
        assertEquals("kiran@example.com", ((TextView) card.findViewById(R.id.tvEmail)).getText().toString());
    }

    @Test
    public void studentSheetShowsTheUpdatedStudent() throws Exception {
        TestSupport.signIn("919811100004");
        ProfileActivity profile = open();
        fragment(profile, AccountFragment.class).getView().findViewById(R.id.ivStudentEdit).performClick();
        AddUserBottomFragment sheet = fragment(profile, AddUserBottomFragment.class);
        ((EditText) sheet.getView().findViewById(R.id.etName)).setText("Nila");
        ((RadioGroup) sheet.getView().findViewById(R.id.radioGroup)).check(R.id.radio2);
        sheet.getView().findViewById(R.id.btnAdd).performClick();
        // The header is read once the sheet has closed after the save reply.
        TestSupport.waitFor(() -> !sheet.isAdded());
        assertEquals("Nila", text(profile, R.id.tvUserName));
        assertEquals("Female", text(profile, R.id.tvGender));
    }

    @Test
    public void unknownTokenOnTimelineLogsOut() throws Exception {
        TestSupport.signIn("919811100005");
        // Swaps in a token the server never issued, so the next request is refused.
        session.createLoginSession("0000", "0000", "919811100005");
        open();
        // The refusal clears the session and sends the user back to login.
        TestSupport.waitFor(() -> !session.isLoggedIn());
        assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    private static ProfileActivity open() {
        return Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static <T extends Fragment> T fragment(ProfileActivity activity, Class<T> type) {
        // Commits pending transactions so that a sheet just shown is already in the list. Unlike
        // LiveClassesTest, it does not wait.
        activity.getSupportFragmentManager().executePendingTransactions();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return type.cast(fragment);
        // Fails straight away if no fragment of that type has been added.
        throw new AssertionError(type.getSimpleName() + " not shown");
    }
}
