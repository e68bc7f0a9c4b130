/*
 * Drives SyllabusActivity's class, board and stream panels against BackendServer. Each test signs
 * in a fresh number, builds the activity with a "source" extra, and waits until the course list
 * has arrived. The sign of arrival is the XII class label turning gold. tap() then reads every row
 * of a board or stream list, clicks one by its text, and returns the texts so the tests can check
 * which choices were offered. After the last needed choice the course is saved and the screen
 * finishes. The checks read the saved course from the session.
 */
package com.calravel.smartup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.smartup.helper.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SyllabusActivity against the backend stand-in: class, board and stream from the course list,
 * the course saved for the session, where it then leads, back stepping through the panels, and
 * classes where a course has no board or no stream.
 */
@RunWith(RobolectricTestRunner.class)
public class SyllabusActivityTest {

    private final SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        TestSupport.init();
    }

    @Test
    public void classBoardAndStreamSaveTheCourseAndOpenMain() throws Exception {
        TestSupport.signIn("919770000401");
        ActivityController<SyllabusActivity> controller = Robolectric.buildActivity(SyllabusActivity.class,
                new Intent().putExtra("source", 1)).create();
        SyllabusActivity activity = controller.get();
        // Before the course list arrives every class is unavailable.
        activity.findViewById(R.id.rlviii).performClick();
        assertEquals("This course is currently unavailable", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.llBoard).getVisibility());

        // The rest of the lifecycle lets the course list load. Classes with courses turn gold, and
        // XII is the one watched as the marker.
        controller.start().resume().visible();
        int gold = ContextCompat.getColor(activity, R.color.gold_text);
        TestSupport.waitFor(() -> ((TextView) activity.findViewById(R.id.xii)).getCurrentTextColor() == gold);
        activity.findViewById(R.id.rlxi).performClick();
        // The returned list holds all the board rows offered for XI, read before the tap.
        assertEquals(Arrays.asList("CBSE"), tap(activity, R.id.rvBoard, "CBSE"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llStream).getVisibility());
        assertEquals(Arrays.asList("Science", "Commerce"), tap(activity, R.id.rvStream, "Commerce"));

        // Choosing the stream completes the choice: the course is saved, the toast confirms it,
        // and the session holds its id and title.
        TestSupport.waitFor(() -> "Syllabus Updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("6", session.getKeyDefaultCourse());
        assertEquals("XI CBSE Commerce", session.getKeyDefaultCourseTitle());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // With source 1 the screen opens MainActivity with CLEAR_TOP and finishes itself.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backStepsThroughThePanelsAndABoardWithoutStreamsSavesAndReloads() throws Exception {
        TestSupport.signIn("919770000402");
        // With source 2 the saved choice sets the reload flag and finishes the screen, as checked
        // below.
        SyllabusActivity activity = open(2);
        activity.findViewById(R.id.rlxi).performClick();
        tap(activity, R.id.rvBoard, "CBSE");
        // Each back press steps back one panel, stream to board and board to class; from the class
        // panel back finishes the screen.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llBoard).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llStream).getVisibility());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llClass).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llBoard).getVisibility());

        activity.findViewById(R.id.rlviii).performClick();
        // Kerala under VIII has no streams, so choosing it saves the course right away.
        assertEquals(Arrays.asList("CBSE", "Kerala"), tap(activity, R.id.rvBoard, "Kerala"));
        TestSupport.waitFor(activity::isFinishing);
        assertEquals("2", session.getKeyDefaultCourse());
        assertEquals("VIII Kerala", session.getKeyDefaultCourseTitle());
        assertTrue(session.getReload());

        // From the class panel, back leaves.
        activity = open(2);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCourseWithoutBoardOrStreamInTheClassIsPassedOver() throws Exception {
        TestSupport.signIn("919770000404");
        // IX also has a course without a board.
        SyllabusActivity activity = open(2);
        // IX also has a course with no board; it gives no board row, so only CBSE is offered.
        activity.findViewById(R.id.rlix).performClick();
        assertEquals(Arrays.asList("CBSE"), tap(activity, R.id.rvBoard, "CBSE"));
        TestSupport.waitFor(activity::isFinishing);
        assertEquals("IX CBSE", session.getKeyDefaultCourseTitle());

        // XII CBSE also has a course without a stream.
        SyllabusActivity again = open(2);
        again.findViewById(R.id.rlxii).performClick();
        tap(again, R.id.rvBoard, "CBSE");
        // The XII CBSE course with no stream gives no stream row, so only Science is offered.
        assertEquals(Arrays.asList("Science"), tap(again, R.id.rvStream, "Science"));
        TestSupport.waitFor(again::isFinishing);
        assertEquals("XII CBSE Science", session.getKeyDefaultCourseTitle());
    }

    @Test
    public void unknownTokenLogsOutAndKeepsNoCourse() throws Exception {
        // A token the server does not know: the save is refused, the session is logged out and
        // LoginActivity is started.
        session.createLoginSession("0badc0de", "0badc0de", "919770000403");
        SyllabusActivity activity = open(1);
        activity.findViewById(R.id.rlx).performClick();
        tap(activity, R.id.rvBoard, "CBSE");
        TestSupport.waitFor(() -> !session.isLoggedIn());
        // No course was saved; the test expects the course key to read "null".
        assertEquals("null", session.getKeyDefaultCourse());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** SyllabusActivity from this source, once the course list has arrived. */
    private static SyllabusActivity open(int source) throws Exception {
        SyllabusActivity activity = Robolectric.buildActivity(SyllabusActivity.class,
                new Intent().putExtra("source", source)).setup().get();
        int gold = ContextCompat.getColor(activity, R.color.gold_text);
        // Waits for XII to turn gold, the sign that the course list has arrived and the classes
        // are enabled.
        TestSupport.waitFor(() -> ((TextView) activity.findViewById(R.id.xii)).getCurrentTextColor() == gold);
        return activity;
    }

    /** Taps the row with this text in the list, once laid out; returns all row texts. */
    private static List<String> tap(SyllabusActivity activity, int list, String text) throws Exception {
        RecyclerView recyclerView = activity.findViewById(list);
        // Waits until the list is shown and every adapter item has a child, so the texts cover the
        // whole list. A list too long to lay out fully would never meet this.
        TestSupport.waitFor(() -> recyclerView.isShown()
                && recyclerView.getChildCount() == recyclerView.getAdapter().getItemCount());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recyclerView.getChildCount(); i++)
            texts.add(((TextView) recyclerView.getChildAt(i).findViewById(R.id.title)).getText().toString());
        // The text must be among the rows. Otherwise indexOf gives -1, and there is no child at
        // that index to click.
        recyclerView.getChildAt(texts.indexOf(text)).findViewById(R.id.rl).performClick();
        return texts;
    }
}
