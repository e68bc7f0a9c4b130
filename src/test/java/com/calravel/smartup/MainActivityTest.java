/*
 * Covers MainActivity's start-up routing, its home lists, the drawer entries, and the session
 * ending. home registers a user on course 1, signs in, builds the activity and waits until the
 * three subject rows are laid out. The tests then click rows, banner pages and drawer entries and
 * read the intent Robolectric recorded, or check which fragment is shown. The session field shares
 * the application's SessionManager data, so the tests can change the course, the token or the
 * reload flag and check what the activity did.
 */
package com.calravel.smartup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.smartup.fragment.BoardFragment;
import com.calravel.smartup.fragment.CompleteProfileFragment;
import com.calravel.smartup.fragment.LiveTodayFragment;
import com.calravel.smartup.fragment.ProfileCompleteFragment;
import com.calravel.smartup.fragment.SubscriptionFragment;
import com.calravel.smartup.helper.SessionManager;
import com.calravel.smartup.model.Topic;
import com.smarteist.autoimageslider.SliderView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * MainActivity against the backend stand-in: where the launcher leads, the home of the default
 * course, the drawer, and the end of the session.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Opened on the application context, so it reads and writes the same stored session the
     * activities use.
     */
    private SessionManager session;

    @Before
    public void setUp() {
        TestSupport.init();
        session = new SessionManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void launcherSendsToLoginWithoutSessionAndToSyllabusWithoutCourse() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no session the launcher goes to login and finishes itself.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        LoginActivityTest.register("919770000201", "address", "1 Main Road");
        TestSupport.signIn("919770000201");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SyllabusActivity.class.getName(), next.getComponent().getClassName());
        // A user with an address but no course goes to the syllabus with source 1.
        assertEquals(1, next.getIntExtra("source", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeListsTheCourseSubjectsAndOpensOne() throws Exception {
        MainActivity activity = home("919770000202");
        RecyclerView rvSubjects = activity.findViewById(R.id.rvSubjects);
        assertEquals("Mathematics", title(rvSubjects, 0));
        assertEquals("Science", title(rvSubjects, 1));
        assertEquals("English", title(rvSubjects, 2));

        rvSubjects.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The intent carries the subject record's id, title, header path and colour.
        assertEquals(SubjectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("12", next.getStringExtra("subject_id"));
        assertEquals("Science", next.getStringExtra("subject_title"));
        assertEquals("/media/images/header2.png", next.getStringExtra("subject_header"));
        assertEquals("2E7D32", next.getStringExtra("primary_color"));

        // Both banner pages are laid out, in order; the second opens its subject, Science.
        SliderView sliderView = activity.findViewById(R.id.sliderView);
        TestSupport.waitFor(() -> sliderView.getChildCount() == 2);
        sliderView.getChildAt(1).performClick();
        // The second page opens the same subject, 12, as the Science row.
        assertEquals("12", shadowOf(activity).getNextStartedActivity().getStringExtra("subject_id"));
    }

    @Test
    public void featuredLessonOpensVideoAndPremiumOneAsksForPlan() throws Exception {
        MainActivity activity = home("919770000203");
        RecyclerView rvFeatured = activity.findViewById(R.id.rvFeatured);
        // Waits for both featured rows to be laid out, since getChildAt only sees laid-out views.
        TestSupport.waitFor(() -> rvFeatured.getChildCount() == 2);

        rvFeatured.getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<Topic> topics = (ArrayList<Topic>) next.getBundleExtra("bundle").getSerializable("topics");
        assertEquals("1001", topics.get(0).getVideo_id());
        assertEquals("Maths", topics.get(0).getTag());
        assertEquals(0, next.getIntExtra("position", -1));
        assertEquals("3F51B5", next.getStringExtra("primary_color"));
        assertEquals("E8EAF6", next.getStringExtra("secondary_color"));
        // The extra defaults to true if it is absent, so false must have been sent.
        assertFalse(next.getBooleanExtra("subscription", true));

        rvFeatured.getChildAt(1).performClick();
        // The premium lesson leads to the plans screen with a toast instead of the video.
        assertEquals(SubActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Subscribe to access premium content", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() throws Exception {
        MainActivity activity = home("919770000204");
        ListView lvDrawer = activity.findViewById(R.id.lvDrawer);
        // Listed in drawer order, index 0 to 9. Index 10 logs out and is tested separately.
        Class<?>[] screens = {ProfileActivity.class, SyllabusActivity.class, LiveTodayFragment.class,
                SubscriptionFragment.class, SubActivity.class, BookmarkActivity.class, DownloadsActivity.class,
                ExamTestActivity.class, CompleteProfileFragment.class, BoardFragment.class};
        for (int i = 0; i < screens.length; i++) {
            lvDrawer.performItemClick(null, i, i);
            // Runs the posted work so that a fragment change or activity start from the click has
            // taken effect.
            shadowOf(Looper.getMainLooper()).idle();
            if (Fragment.class.isAssignableFrom(screens[i])) {
                boolean shown = false;
                for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
                    shown |= screens[i].isInstance(fragment) && fragment.getView().isShown();
                assertTrue(screens[i].getSimpleName(), shown);
            } else {
                Intent next = shadowOf(activity).getNextStartedActivity();
                assertEquals(screens[i].getName(), next.getComponent().getClassName());
                if (screens[i] == SyllabusActivity.class)
                    assertEquals(2, next.getIntExtra("source", 0));
            }
        }

        // SubscriptionFragment's menu icon starts opening the drawer (the slide itself runs while drawing).
        lvDrawer.performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        // A one-element array, so that the anonymous listener can write the last state it saw.
        int[] drawerState = {DrawerLayout.STATE_IDLE};
        ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawerState[0] = newState;
            }
        });
        activity.findViewById(R.id.fragmentLayout).findViewById(R.id.navIcon).performClick();
        // STATE_SETTLING means the drawer was told to open, even though the slide never completes
        // here.
        assertEquals(DrawerLayout.STATE_SETTLING, drawerState[0]);
    }

    @Test
    public void logoutReturnsToLoginWithTheSessionCleared() throws Exception {
        MainActivity activity = home("919770000205");
        ((ListView) activity.findViewById(R.id.lvDrawer)).performItemClick(null, 10, 10);
        // Index 10 is the logout entry.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(session.isLoggedIn());
        // A logout leaves the token as an empty string.
        assertEquals("", session.getDrfToken());
    }

    @Test
    public void unknownTokenOnHomeLogsOut() throws Exception {
        LoginActivityTest.register("919770000206", "primary_course", "1", "address", "1 Main Road");
        TestSupport.signIn("919770000206");
        // The stored token is swapped for one the server never issued, so the first home request
        // is refused.
        session.createLoginSession("0123456789abcdef", "", "919770000206");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The session is cleared only after the refused reply, hence the wait.
        TestSupport.waitFor(() -> !session.isLoggedIn());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reloadAfterCourseChangeFetchesTheNewHome() throws Exception {
        LoginActivityTest.register("919770000207", "primary_course", "1", "address", "1 Main Road");
        TestSupport.signIn("919770000207");
        // The controller is kept so that the same activity can be taken through a stop and
        // restart.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView rvSubjects = controller.get().findViewById(R.id.rvSubjects);
        TestSupport.waitFor(() -> rvSubjects.getAdapter().getItemCount() == 3);

        session.setKeyDefaultCourse("4");
        // The reload flag, not the course change alone, tells MainActivity to fetch the home again
        // when it comes back.
        session.setReload(true);
        // Course 1 lists 3 subjects and course 4 lists 2, so a count of 2 proves the new course
        // was fetched.
        controller.pause().stop().restart().start().resume();
        TestSupport.waitFor(() -> rvSubjects.getAdapter().getItemCount() == 2);
        // The flag is cleared once it is used, so a later resume does not fetch again.
        assertFalse(session.getReload());
    }

    @Test
    public void profileFormShowsUntilTheAddressIsSent() throws Exception {
        // Registered without an address, so the profile form fills profileLayout.
        LoginActivityTest.register("919770000208", "primary_course", "1");
        TestSupport.signIn("919770000208");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.profileLayout);
        assertTrue(fragment instanceof ProfileCompleteFragment);

        ((EditText) fragment.getView().findViewById(R.id.etAddress)).setText("3 Main Road");
        fragment.getView().findViewById(R.id.btnSubmit).performClick();
        // The form removes itself once the address is accepted.
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.profileLayout) == null);

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new MainActivity does not show the form again once the address is stored.
        assertNull(again.getSupportFragmentManager().findFragmentById(R.id.profileLayout));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("3 Main Road", ((TextView) profile.findViewById(R.id.tvAddress)).getText().toString());
    }

    /** MainActivity for a new user on course 1 with an address, once its subjects are listed. */
    private static MainActivity home(String phone) throws Exception {
        LoginActivityTest.register(phone, "primary_course", "1", "address", "1 Main Road");
        TestSupport.signIn(phone);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rvSubjects = activity.findViewById(R.id.rvSubjects);
        // Counts laid-out children, not adapter items, so that title can find view holders for
        // positions 0 to 2.
        TestSupport.waitFor(() -> rvSubjects.getChildCount() == 3);
        return activity;
    }

    private static String title(RecyclerView recyclerView, int position) {
        // Only valid for a position already laid out.
        View row = recyclerView.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.tvTitle)).getText().toString();
    }
}
