/*
 * Drives SubActivity and its fragments against BackendServer over real HTTP. Most tests sign in a
 * fresh phone number, so the subscriptions one test creates on the server do not change another
 * test's plans. The helpers work together: plans() builds the screen and waits for both plan rows,
 * open() puts SubFragment into R.id.fragmentLayout and waits for its details, and enterKey()
 * drives the mentor key sheet. row() waits until RecyclerView has bound a position. Server
 * settings such as PaymentGateway's answer and stored mentor keys are shared by the whole JVM.
 */
package com.calravel.smartup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.smartup.fragment.MentorKeyFragment;
import com.calravel.smartup.fragment.SubFragment;
import com.calravel.smartup.fragment.SubscriptionFragment;
import com.calravel.smartup.helper.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.PaymentGateway;

/**
 * SubActivity against the backend stand-in: the plan list, a plan's details, free, paid and
 * mentor-key activation, and what SubjectActivity and SubscriptionFragment then show; failed and
 * left requests.
 */
@RunWith(RobolectricTestRunner.class)
public class SubActivityTest {

    /**
     * Built on the application context, so it reads the session that the screens under test write.
     * Tests use it to check what was stored after a screen finishes.
     */
    private final SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        TestSupport.init();
    }

    @Test
    public void listsPlansAndOpensOneWithItsTotal() throws Exception {
        SubActivity activity = plans("919800000101");
        RecyclerView rvSub = activity.findViewById(R.id.rvSub);
        // The plan row shows a zero price as "Free" and other prices in whole rupees, while
        // SubFragment shows the price as a decimal: ₹500 in the row, ₹500.0 in the details.
        assertEquals("Free", text(row(rvSub, 0), R.id.tvPrice));
        assertEquals("₹500", text(row(rvSub, 1), R.id.tvPrice));

        open(activity, 1);
        assertEquals("Premium 1 Year", text(activity, R.id.tvTitle));
        assertEquals("₹500.0", text(activity, R.id.tvPrice));
        // Worked numbers: 18% of 500.0 is 90.0, and the grand total is 500.0 + 90.0 = 590.0.
        assertEquals("GST 18.0%", text(activity, R.id.tvTaxTitle));
        assertEquals("₹90.0", text(activity, R.id.tvTax));
        assertEquals("₹590.0", text(activity, R.id.tvGrandTotal));

        activity.findViewById(R.id.ivBack).performClick();
        // The back tap only schedules the pop. Executing pending transactions makes the fragment's
        // removal visible before the assertion.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout));
    }

    @Test
    public void freePlanUnlocksPremiumLessons() throws Exception {
        TestSupport.signIn("919800000001");
        // The home screen is built and then only stopped, not destroyed. It is restarted at the
        // end to check that it reflects the new subscription.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView homeFeatured = home.get().findViewById(R.id.rvFeatured);
        // Both featured rows must be bound before stopping, so that homeFeatured still has a child
        // at index 1 to tap later.
        TestSupport.waitFor(() -> homeFeatured.getChildCount() == 2);
        home.pause().stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubjectActivity.class)
                .putExtra("subject_id", "11").putExtra("subject_title", "Mathematics");
        ActivityController<SubjectActivity> subject = Robolectric.buildActivity(SubjectActivity.class, intent).setup();
        View shimmer = subject.get().findViewById(R.id.shimmer_view_container);
        // The shimmer hides once the subject's content has loaded. Pausing then mimics SubActivity
        // being opened on top of it.
        TestSupport.waitFor(() -> shimmer.getVisibility() == View.GONE);
        subject.pause();

        SubActivity activity = Robolectric.buildActivity(SubActivity.class).setup().get();
        waitForRows(activity);
        open(activity, 0);
        activity.findViewById(R.id.btnProceed).performClick();
        // A successful free activation finishes SubActivity, so isFinishing is the signal that the
        // server accepted it.
        TestSupport.waitFor(activity::isFinishing);
        assertEquals("Premium successfully activated", ShadowToast.getTextOfLatestToast());

        // SubjectActivity rechecks the course on resume, shows play on the premium lesson 1002 and
        // opens it; the home, shown again, opens it too.
        subject.resume();
        RecyclerView featured = subject.get().findViewById(R.id.rvFeatured);
        // The lock is waited on rather than asserted because the recheck on resume is an
        // asynchronous request.
        TestSupport.waitFor(() -> row(featured, 1).findViewById(R.id.ivLock).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, row(featured, 1).findViewById(R.id.ivPlay).getVisibility());
        row(featured, 1).findViewById(R.id.llHolder).performClick();
        assertEquals(VideoActivity.class.getName(),
                shadowOf(subject.get()).getNextStartedActivity().getComponent().getClassName());

        subject.pause().stop();
        home.restart().start().resume();
        // The tap is repeated on each pass because the home list refreshes asynchronously after
        // restart. The wait ends only on the pass where a tap starts VideoActivity.
        TestSupport.waitFor(() -> {
            homeFeatured.getChildAt(1).performClick();
            return shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName()
                    .equals(VideoActivity.class.getName());
        });
    }

    @Test
    public void paidPlanNeedsAPaidAnswer() throws Exception {
        SubActivity activity = plans("919800000102");
        open(activity, 1);
        activity.findViewById(R.id.rbPay).performClick();
        activity.findViewById(R.id.btnProceed).performClick();
        // With PaymentGateway's unpaid answer the payment is refused, the error toast is shown and
        // the screen stays open.
        TestSupport.waitFor(() -> "Payment failed, Please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());

        // The gateway setting is global to the JVM, so the finally block puts back the unpaid
        // answer even if the wait times out. The same SubFragment is reused for the second try.
        PaymentGateway.setAnswerPaid(true);
        try {
            activity.findViewById(R.id.btnProceed).performClick();
            TestSupport.waitFor(activity::isFinishing);
        } finally {
            PaymentGateway.setAnswerPaid(false);
        }
        assertEquals("Premium successfully activated", ShadowToast.getTextOfLatestToast());
        // A paid activation also sets the session's reload flag.
        assertTrue(session.getReload());
    }

    @Test
    public void mentorKeyRefusedUntilInTheStore() throws Exception {
        SubActivity activity = plans("919800000103");
        open(activity, 1);
        enterKey(activity, "KEY-103");
        // The first try is refused because the server does not store the key yet. The sheet stays
        // and SubActivity does not finish.
        TestSupport.waitFor(() -> "Invalid mentor key".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());

        // Keys added here stay in the server for the rest of the JVM, which is why each test uses
        // a key of its own.
        BackendServer.addMentorKey("KEY-103");
        enterKey(activity, "KEY-103");
        TestSupport.waitFor(activity::isFinishing);
        assertEquals("Premium successfully activated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyMentorKeyRefused() throws Exception {
        SubActivity activity = plans("919800000104");
        open(activity, 1);
        MentorKeyFragment sheet = enterKey(activity, "  ");
        // Asserted with no wait, so a blank key is refused on the spot. The sheet stays added so
        // the user can correct the key.
        assertEquals("Please complete the form", ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isAdded());
    }

    @Test
    public void mySubscriptionsShowDaysLeft() throws Exception {
        String token = TestSupport.signIn("919800000105");
        // The subscription is made directly over HTTP, skipping the plan screens. The fragment is
        // then hosted in a bare FragmentActivity.
        TestSupport.post("/api/v1/subscription/free/", token, "sub_id", "101");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new SubscriptionFragment()).commitNow();
        RecyclerView rvSub = host.findViewById(R.id.rvSub);
        // A free subscription started just now reports 30 days left.
        assertEquals("Free Trial - 30 Days Left", text(row(rvSub, 0), R.id.tvDetails));
        assertEquals("VIII CBSE Free Premium", text(row(rvSub, 0), R.id.tvTitle));
    }

    @Test
    public void expiredSubscriptionKeepsPremiumLocked() throws Exception {
        TestSupport.signIn("919800000002");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubjectActivity.class)
                .putExtra("subject_id", "11");
        SubjectActivity subject = Robolectric.buildActivity(SubjectActivity.class, intent).setup().get();
        row(subject.findViewById(R.id.rvFeatured), 1).findViewById(R.id.llHolder).performClick();
        // Tapping a premium lesson on this account is expected to be refused with a toast and to
        // lead to SubActivity instead.
        assertEquals("Subscribe to access premium content", ShadowToast.getTextOfLatestToast());
        assertEquals(SubActivity.class.getName(),
                shadowOf(subject).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedDetailsAndActivationAreToldAndTheActivationCanBeTriedAgain() throws Exception {
        SubActivity activity = plans("919800000107");
        TestSupport.offline(() -> {
            // Offline, the tap still opens SubFragment, but its details request fails. The
            // progress bar then hides and the error toast appears.
            row(activity.findViewById(R.id.rvSub), 0).performClick();
            activity.getSupportFragmentManager().executePendingTransactions();
            View progress = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout)
                    .getView().findViewById(R.id.progressBar);
            TestSupport.waitFor(() -> progress.getVisibility() == View.GONE);
        });
        assertEquals("Something went wrong, Please try again", ShadowToast.getTextOfLatestToast());
        // Pops the failed fragment so that open() can add a fresh one online.
        activity.onBackPressed();

        open(activity, 0);
        // Clears the earlier toast so that the next assertion cannot pass on the old message.
        ShadowToast.reset();
        TestSupport.offline(() -> {
            activity.findViewById(R.id.btnProceed).performClick();
            // Right after the tap the content is hidden while activation runs. A failure shows it
            // again, and the final online tap proves the activation can then be retried.
            assertEquals(View.GONE, activity.findViewById(R.id.llContent).getVisibility());
            TestSupport.waitFor(() -> activity.findViewById(R.id.llContent).getVisibility() == View.VISIBLE);
        });
        assertEquals("Something went wrong, Please try again", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btnProceed).performClick();
        TestSupport.waitFor(activity::isFinishing);
    }

    @Test
    public void goingBackBeforeTheDetailsOrTheActivationArriveIsSafe() throws Exception {
        SubActivity activity = plans("919800000108");
        // Back is pressed before the details reply arrives; later the same happens to the
        // activation reply.
        row(activity.findViewById(R.id.rvSub), 1).performClick();
        activity.onBackPressed();
        open(activity, 0);
        activity.findViewById(R.id.btnProceed).performClick();
        activity.onBackPressed();
        // Both replies reach fragments that have gone.
        long end = System.currentTimeMillis() + 1500;
        // About 1.5 seconds of wall time with the looper idling lets both replies arrive. The test
        // holds if nothing throws, no fragment is shown and the screen stays open.
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unknownTokenLogsOut() throws Exception {
        // A token the server does not know: the screen is expected to clear the session and start
        // LoginActivity.
        session.createLoginSession("0badc0de", "0badc0de", "919800000106");
        SubActivity activity = Robolectric.buildActivity(SubActivity.class).setup().get();
        TestSupport.waitFor(() -> !session.isLoggedIn());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Signs in a new user on course 1 and shows the plans. */
    private SubActivity plans(String phone) throws Exception {
        TestSupport.signIn(phone);
        // Course "1" makes SubActivity list that course's plans, and the tests expect exactly two
        // of them.
        session.setKeyDefaultCourse("1");
        SubActivity activity = Robolectric.buildActivity(SubActivity.class).setup().get();
        waitForRows(activity);
        return activity;
    }

    private static void waitForRows(SubActivity activity) throws Exception {
        RecyclerView rvSub = activity.findViewById(R.id.rvSub);
        // Any other count waits until the ten-second timeout fails the test.
        TestSupport.waitFor(() -> rvSub.getAdapter().getItemCount() == 2);
    }

    /** Taps the plan and waits for SubFragment to show it. */
    private static void open(SubActivity activity, int position) throws Exception {
        row(activity.findViewById(R.id.rvSub), position).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout) instanceof SubFragment);
        View content = activity.findViewById(R.id.llContent);
        // llContent becomes visible only after the details reply, so this waits for that request.
        TestSupport.waitFor(() -> content.getVisibility() == View.VISIBLE);
    }

    /** Chooses the mentor key, proceeds, and verifies the key in the sheet. */
    private static MentorKeyFragment enterKey(SubActivity activity, String key) {
        activity.findViewById(R.id.rbKey).performClick();
        activity.findViewById(R.id.btnProceed).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        MentorKeyFragment sheet = null;
        // The sheet sits in no container, so the manager's fragment list is scanned. If more than
        // one sheet is added, the last one in the list is used.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof MentorKeyFragment && fragment.isAdded())
                sheet = (MentorKeyFragment) fragment;
        ((EditText) sheet.getView().findViewById(R.id.etKey)).setText(key);
        sheet.getView().findViewById(R.id.btnVerify).performClick();
        return sheet;
    }

    /** The row at the position, once the list has laid it out. */
    private static View row(RecyclerView list, int position) throws Exception {
        // findViewHolderForAdapterPosition returns null until the row is bound and laid out, so
        // this wait covers both the data arriving and the layout.
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(SubActivity activity, int id) {
        // Looking inside the fragment's view keeps an id such as tvPrice, which the plan rows also
        // use, from matching a list row instead.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
        return text(fragment.getView(), id);
    }
}
