/*
 * Drives MainActivity's live-classes screen through its UI. Each test registers and signs in a new
 * user on one course, opens the drawer entry at index 2, and then reads the tab lists once the
 * replies have filled them. The helpers build on one another. fragment polls the fragment manager
 * until a fragment of the wanted type has a view, and list then waits until that fragment's rvLive
 * has items. row scrolls a position into place and waits for its view holder, and text reads a
 * TextView inside it. Assertions cover topic and button texts, the intents a join click starts,
 * and the llNoLive placeholder of empty tabs.
 */
package com.calravel.smartup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.smartup.fragment.LiveStreamedFragment;
import com.calravel.smartup.fragment.LiveTodayFragment;
import com.calravel.smartup.fragment.LiveUpcomingFragment;
import com.calravel.smartup.helper.SessionManager;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The live classes of the default course in MainActivity's Today, Upcoming and Streamed tabs, and
 * what their join button does. The seed's "later today" class is in Upcoming after 23:00, so the
 * tests accept it in either tab.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveClassesTest {

    /**
     * Used with String.matches, so the whole text must fit: two digits, dash, two digits, dash,
     * four digits, a space, then hh:mm:ss, a space, and AM or PM.
     */
    private static final String DATE = "\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d [AP]M";

    @Before
    public void setUp() {
        TestSupport.init();
    }

    @Test
    public void tabsShowTheCourseClassesAndJoinOpensYoutube() throws Exception {
        // Each test uses a phone number no other test in this class registers.
        MainActivity activity = live("919770000301", "1");
        // Once the live entry is chosen, the home scroll view is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.svHome).getVisibility());
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals("Streamed", tabs.getTabAt(2).getText());

        // The Today and Upcoming titles are pooled because the later-today class can be in either
        // tab. The tests then count and search the pooled list instead of asserting per tab.
        RecyclerView today = list(activity, LiveTodayFragment.class);
        List<String> titles = titles(today);
        // Row 0 of Today is expected to be the class running now.
        View liveNow = row(today, 0);
        assertEquals("Rational numbers doubt clearing", text(liveNow, R.id.tvTopic));
        assertEquals("Live Now", text(liveNow, R.id.btnJoin));
        // A class that is live has no countdown label.
        assertEquals(View.GONE, liveNow.findViewById(R.id.tvStartsIn).getVisibility());
        // The click starts a view intent with the vnd.youtube URI of the stream.
        // getNextStartedActivity returns that intent as Robolectric recorded it, without launching
        // anything.
        liveNow.findViewById(R.id.btnJoin).performClick();
        assertEquals("vnd.youtube:lv8Rq2mXk3A", shadowOf(activity).getNextStartedActivity().getDataString());

        // Selecting the tab gives the Upcoming fragment its view, and list then polls until its
        // adapter has rows.
        tabs.getTabAt(1).select();
        RecyclerView upcoming = list(activity, LiveUpcomingFragment.class);
        titles.addAll(titles(upcoming));
        // Reads the last position, so the row under test stays the same however many rows come
        // before it.
        View later = row(upcoming, upcoming.getAdapter().getItemCount() - 1);
        assertEquals("Linear equations practice", text(later, R.id.tvTopic));
        // An upcoming row shows "Starts on" with the date on btnUpcoming, and it hides the join
        // button.
        assertEquals("Starts on", text(later, R.id.tvStartsIn));
        assertTrue(text(later, R.id.btnUpcoming).matches(DATE));
        assertEquals(View.GONE, later.findViewById(R.id.btnJoin).getVisibility());
        // Two in Today and one in Upcoming, or one and two, both give 3.
        assertEquals(3, titles.size());
        assertTrue(titles.contains("Crop production revision"));

        // Without a YouTube app the replay opens the watch page in a browser.
        tabs.getTabAt(2).select();
        // Streamed holds exactly one replay.
        RecyclerView streamed = list(activity, LiveStreamedFragment.class);
        View replay = row(streamed, 0);
        assertEquals(1, streamed.getAdapter().getItemCount());
        assertEquals("Square roots made easy", text(replay, R.id.tvTopic));
        assertEquals("Streamed on", text(replay, R.id.tvStartsIn));
        // On a replay row the date is written on btnJoin itself, not on a separate label.
        assertTrue(text(replay, R.id.btnJoin).matches(DATE));
        // With activity checking on, starting an intent that no registered activity resolves
        // throws. The vnd.youtube intent therefore fails here, and the code has to fall back.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // A made-up browser activity is registered for ACTION_VIEW with the DEFAULT category and
        // the http scheme. The http watch URL then resolves while the vnd.youtube URI still does
        // not.
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        replay.findViewById(R.id.btnJoin).performClick();
        // The started intent carries the http watch URL, which shows the fallback path ran.
        assertEquals("http://www.youtube.com/watch?v=sq5Tn7pWc2B",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void liveClassWithoutStreamAsksToWait() throws Exception {
        // On course 3 the class running now has no stream yet, so the join click shows a toast
        // instead of starting an activity.
        MainActivity activity = live("919770000302", "3");
        View liveNow = row(list(activity, LiveTodayFragment.class), 0);
        assertEquals("Live Now", text(liveNow, R.id.btnJoin));
        liveNow.findViewById(R.id.btnJoin).performClick();
        assertEquals("Live is not yet started, Please wait for a while", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyTabsSayThereIsNoClass() throws Exception {
        MainActivity activity = live("919770000303", "4");
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // fragment only waits for the view to exist. The placeholder appears only after the reply
        // arrives, so it needs its own wait.
        View noLive = fragment(activity, LiveTodayFragment.class).getView().findViewById(R.id.llNoLive);
        TestSupport.waitFor(() -> noLive.getVisibility() == View.VISIBLE);
        // The Upcoming tab is not selected first; list waits until that fragment has a view and a
        // filled list.
        assertEquals("Real numbers introduction", text(row(list(activity, LiveUpcomingFragment.class), 0), R.id.tvTopic));

        tabs.getTabAt(2).select();
        View noStreamed = fragment(activity, LiveStreamedFragment.class).getView().findViewById(R.id.llNoLive);
        TestSupport.waitFor(() -> noStreamed.getVisibility() == View.VISIBLE);
        // On an empty tab the list itself is hidden, not just left empty.
        assertEquals(View.GONE, fragment(activity, LiveStreamedFragment.class).getView()
                .findViewById(R.id.rvLive).getVisibility());
    }

    @Test
    public void upcomingClassMissingAFieldLeavesTheTabSayingThereIsNoClass() throws Exception {
        // Course 2's only upcoming class has no details.
        MainActivity activity = live("919770000305", "2");
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Waiting for the placeholder instead of a row shows that the incomplete record is not
        // listed and that the tab still shows its empty state.
        View noLive = fragment(activity, LiveUpcomingFragment.class).getView().findViewById(R.id.llNoLive);
        TestSupport.waitFor(() -> noLive.getVisibility() == View.VISIBLE);
    }

    @Test
    public void liveClassesAfterAClassChangeListTheNewClass() throws Exception {
        // The user starts on course 1, which has a streamed class, so an empty Streamed tab later
        // can only come from a new fetch.
        MainActivity activity = live("919770000304", "1");
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        tabs.getTabAt(2).select();
        // Waits until course 1's replay is listed before the course changes.
        list(activity, LiveStreamedFragment.class);
        activity.onBackPressed();
        // The course is changed in the session before the drawer entry is chosen again, so the
        // reloaded fragments must read course 4.
        new SessionManager(activity).setKeyDefaultCourse("4");
        ((ListView) activity.findViewById(R.id.lvDrawer)).performItemClick(null, 2, 2);

        View noStreamed = fragment(activity, LiveStreamedFragment.class).getView().findViewById(R.id.llNoLive);
        // Course 4 has no streamed class, so the placeholder replaces course 1's replay.
        TestSupport.waitFor(() -> noStreamed.getVisibility() == View.VISIBLE);
        tabs.getTabAt(0).select();
        View noLive = fragment(activity, LiveTodayFragment.class).getView().findViewById(R.id.llNoLive);
        TestSupport.waitFor(() -> noLive.getVisibility() == View.VISIBLE);
        RecyclerView upcoming = list(activity, LiveUpcomingFragment.class);
        // The text is polled because the row can still hold course 1's data until course 4's reply
        // arrives.
        TestSupport.waitFor(() -> text(row(upcoming, 0), R.id.tvTopic).equals("Real numbers introduction"));
    }

    /** MainActivity for a new user on this course, showing the Live Classes drawer entry. */
    private static MainActivity live(String phone, String course) throws Exception {
        // Profile fields go in name and value pairs. An address is given so that the profile form
        // does not take over the home screen.
        LoginActivityTest.register(phone, "primary_course", course, "address", "1 Main Road");
        TestSupport.signIn(phone);
        // setup runs the activity through create, start, resume and visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) activity.findViewById(R.id.lvDrawer)).performItemClick(null, 2, 2);
        // Runs the main looper's pending work so that the fragment change started by the drawer
        // click is committed before llLive is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llLive).getVisibility());
        return activity;
    }

    private static Fragment fragment(MainActivity activity, Class<? extends Fragment> type) throws Exception {
        // A one-element array, because the lambda can only capture effectively final locals.
        Fragment[] found = new Fragment[1];
        TestSupport.waitFor(() -> {
            // A fragment that is added but has no view yet does not count. If several match, the
            // last one in the list is kept.
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
                if (type.isInstance(fragment) && fragment.getView() != null)
                    found[0] = fragment;
            return found[0] != null;
        });
        return found[0];
    }

    /** The tab's list, once the reply has filled it. */
    private static RecyclerView list(MainActivity activity, Class<? extends Fragment> type) throws Exception {
        RecyclerView rvLive = fragment(activity, type).getView().findViewById(R.id.rvLive);
        // The adapter starts empty and is filled when the reply arrives, so a count above zero
        // marks the end of loading.
        TestSupport.waitFor(() -> rvLive.getAdapter().getItemCount() > 0);
        return rvLive;
    }

    private static View row(RecyclerView list, int position) throws Exception {
        // A view holder exists only for a position that has been laid out. Scrolling brings it
        // into layout, and the wait covers the layout pass that follows.
        list.scrollToPosition(position);
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> titles(RecyclerView list) throws Exception {
        List<String> titles = new ArrayList<>();
        // Each row is scrolled into view in turn, so rows beyond the first screen are included.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(text(row(list, i), R.id.tvTopic));
        return titles;
    }

    private static String text(View parent, int id) {
        // Buttons are TextViews, so this also reads labels such as btnJoin.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
