/*
 * Drives VideoActivity under Robolectric the way a student reaches it. Each test builds
 * SubjectActivity for subject 11, takes the intent its featured-lesson tap would start, and builds
 * the player screen from that intent. The helpers below do four jobs: read the activity's
 * PlayerView player, wait until its current media item is a given lesson's HLS master playlist
 * under TestSupport.BASE, tap rows of the lesson list, and tap rows of the bottom sheet on screen.
 * Tests that need an account call TestSupport.signIn, or post to the API, before the activity is
 * built. That way the activity starts with that session and those plans already in place.
 */
package com.calravel.smartup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.smartup.helper.DatabaseHelper;
import com.calravel.smartup.helper.SessionManager;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The lesson player opened from SubjectActivity: streaming, switching lessons, favourites (seen
 * in BookmarkActivity and played in SingleVideoActivity, a premium one refused once the plan has
 * expired), the speed and quality sheets, the track dialog, and the recent entry and timeline post
 * after 15 s.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @Before
    public void setUp() {
        TestSupport.init();
    }

    /** Opens the featured lesson at this index of subject 11 (0 = free 1001, 1 = premium 1002). */
    private VideoActivity openLesson(int index) throws Exception {
        // setup() takes the activity through create, start and resume, so its player and lesson
        // list exist when this returns. The stream may still be loading, which is why tests that
        // read the media item call waitForStream first.
        return Robolectric.buildActivity(VideoActivity.class, lesson(index)).setup().get();
    }

    /** Taps the featured lesson at this index of subject 11; returns the start of its VideoActivity. */
    private static Intent lesson(int index) throws Exception {
        // The intent comes from the subject screen rather than being built here, so the extras
        // VideoActivity reads are whatever SubjectActivity puts in. A fresh SubjectActivity is
        // built on every call, after any sign-in the test has done.
        return DownloadTest.lesson(Robolectric.buildActivity(SubjectActivity.class,
                new Intent().putExtra("subject_id", "11")).setup().get(), index);
    }

    private static SimpleExoPlayer player(AppCompatActivity activity) {
        // The cast assumes the activity attaches a SimpleExoPlayer to R.id.playerView. A null
        // player passes the cast but makes the caller's next call throw.
        return (SimpleExoPlayer) ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    /** Waits until the player holds the stand-in's HLS address of this lesson. */
    private static void waitForStream(AppCompatActivity activity, String videoId) throws Exception {
        String url = TestSupport.BASE + "/media/hls/" + videoId + "/index.m3u8";
        // Both parts are checked each time the condition runs. The media item stays null until the
        // activity sets one. Comparing the whole URI tells a newly chosen lesson apart from the
        // previous one that is still loaded.
        TestSupport.waitFor(() -> player(activity).getCurrentMediaItem() != null
                && url.equals(player(activity).getCurrentMediaItem().playbackProperties.uri.toString()));
    }

    /**
     * getChildAt indexes the RecyclerView's laid-out children, not adapter positions. The index
     * therefore matches a lesson only while every row up to it is laid out and none has scrolled
     * off.
     */
    private static void tapLesson(VideoActivity activity, int index) {
        ((RecyclerView) activity.findViewById(R.id.rvTopic)).getChildAt(index)
                .findViewById(R.id.llItemView).performClick();
    }

    private static boolean visible(AppCompatActivity activity, int id) {
        // INVISIBLE and GONE both count as not visible here.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps the row with this text in the bottom sheet on screen; returns all row texts. */
    private static List<String> tapRow(AppCompatActivity activity, int list, String text) {
        // Flushes the fragment transaction that shows the sheet, so the sheet's dialog exists and
        // is the latest one before its rows are read.
        activity.getSupportFragmentManager().executePendingTransactions();
        // Only the most recent dialog is searched, so the sheet must be the last dialog opened.
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            texts.add(((TextView) rows.getChildAt(i)).getText().toString());
        // For a text that is not in the sheet, indexOf gives -1 and getChildAt(-1) gives null. A
        // missing row therefore fails here with a NullPointerException, not with an assertion
        // message.
        rows.getChildAt(texts.indexOf(text)).performClick();
        // Runs the main looper's queued work, so the click's effects (the new speed or track
        // choice and the sheet's dismissal) happen before the check below.
        shadowOf(Looper.getMainLooper()).idle();
        // Every row tap is expected to close its sheet.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Returning all row texts lets a caller check the order of the offered choices while still
        // tapping one of them.
        return texts;
    }

    @Test
    public void lessonFromSubjectStreamsAndLockedPremiumIsRefused() throws Exception {
        VideoActivity activity = openLesson(0);
        waitForStream(activity, "1001");
        assertEquals("Why fractions matter", ((TextView) activity.findViewById(R.id.tvVideoTitle)).getText());

        // Row 1 is the premium lesson 1002. With no account or plan the tap is refused by a toast,
        // and both the title and the loaded URI stay on 1001.
        tapLesson(activity, 1);
        assertEquals("Subscribe to access premium content", ShadowToast.getTextOfLatestToast());
        assertEquals("Why fractions matter", ((TextView) activity.findViewById(R.id.tvVideoTitle)).getText());
        // Matching "/1001/" finds lesson 1001's playlist path whatever the base address is.
        assertTrue(player(activity).getCurrentMediaItem().playbackProperties.uri.toString().contains("/1001/"));
    }

    @Test
    public void streamThatFailsIsTold() throws Exception {
        // The intent is taken before the offline block, so the subject screen is set up normally
        // and only the video screen runs without the network.
        Intent lesson = lesson(0);
        TestSupport.offline(() -> {
            VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, lesson).setup().get();
            // The progress bar going away marks the end of the stream request, here a failed one.
            // The toast is read only after that.
            TestSupport.waitFor(() -> !visible(activity, R.id.progressBar));
        });
        assertEquals("Something went wrong, Please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchingLessonsStreamsEachAndShowsItsHeart() throws Exception {
        String token = TestSupport.signIn("919811000011");
        // Takes free plan 101 for this account before the activity opens, which is what lets
        // premium lesson 1002 stream further down.
        TestSupport.post("/api/v1/subscription/free/", token, "sub_id", "101");
        VideoActivity activity = openLesson(0);
        // Tapping the empty heart marks lesson 1001 as a favourite and shows the filled heart,
        // rlFav, in its place.
        activity.findViewById(R.id.rlUnfav).performClick();
        assertTrue(visible(activity, R.id.rlFav));

        tapLesson(activity, 1);
        waitForStream(activity, "1002");
        // Lesson 1002 is not a favourite, so the empty heart returns. The heart follows the lesson
        // now playing, not the last click.
        assertTrue(visible(activity, R.id.rlUnfav));

        // Back to the free lesson, the favourite's heart comes back.
        tapLesson(activity, 0);
        waitForStream(activity, "1001");
        assertTrue(visible(activity, R.id.rlFav));
        // Checking both hearts also catches the case where both are shown at once.
        assertFalse(visible(activity, R.id.rlUnfav));
    }

    @Test
    public void favouriteIsListedAndPlaysInSingleVideoUntilRemoved() throws Exception {
        VideoActivity activity = openLesson(0);
        activity.findViewById(R.id.rlUnfav).performClick();
        assertEquals("Added to Favourites", ShadowToast.getTextOfLatestToast());

        // BookmarkActivity is built after the favourite was added. Its list is filled some time
        // after setup, hence the wait for exactly one row.
        BookmarkActivity bookmarks = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        RecyclerView list = bookmarks.findViewById(R.id.rvBookmark);
        TestSupport.waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.llItemView).performClick();
        // The bookmark row starts SingleVideoActivity rather than VideoActivity. Robolectric only
        // records the started intent, so the test builds that activity from the intent itself.
        Intent intent = shadowOf(bookmarks).getNextStartedActivity();
        assertEquals("1001", intent.getStringExtra("video_id"));

        SingleVideoActivity single = Robolectric.buildActivity(SingleVideoActivity.class, intent).setup().get();
        // A window with FLAG_SECURE set is kept out of screenshots and non-secure displays. The
        // mask is non-zero only if the single-video screen sets this flag.
        assertNotEquals(0, single.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        waitForStream(single, "1001");
        single.findViewById(R.id.tv_play_back_speed).performClick();
        // The speed sheet behaves the same in SingleVideoActivity: tapping 0.5x sets speed 0.5 on
        // that screen's own player.
        tapRow(single, R.id.llSpeeds, "0.5x");
        assertEquals(0.5f, player(single).getPlaybackParameters().speed, 0);

        // The favourite is removed from the VideoActivity that is still open. A freshly built
        // BookmarkActivity then has nothing to list and shows tvEmpty.
        activity.findViewById(R.id.rlFav).performClick();
        assertEquals("Removed from Favourites", ShadowToast.getTextOfLatestToast());
        bookmarks = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        assertTrue(visible(bookmarks, R.id.tvEmpty));
    }

    @Test
    public void premiumFavouriteIsRefusedOnceThePlanHasExpired() throws Exception {
        // The account signed in here is expected to hold a plan of the lesson's course that has
        // run out. Without that, the refusal checked below would not occur.
        TestSupport.signIn("919800000002");
        VideoActivity activity = openLesson(0);
        ((RecyclerView) activity.findViewById(R.id.rvTopic)).getChildAt(1).findViewById(R.id.ivUnfav).performClick();

        // The premium row 1002 was favourited straight from the lesson list without playing it.
        // Being a favourite does not depend on the plan; only playing the lesson is refused.
        BookmarkActivity bookmarks = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        RecyclerView list = bookmarks.findViewById(R.id.rvBookmark);
        TestSupport.waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.llItemView).performClick();
        SingleVideoActivity single = Robolectric.buildActivity(SingleVideoActivity.class,
                shadowOf(bookmarks).getNextStartedActivity()).setup().get();
        // The refusal arrives as a toast some time after the screen opens, so the test waits for
        // that exact text. Because of the refusal the player is never given a media item.
        TestSupport.waitFor(() -> "This lesson needs an active plan of its course".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(player(single).getCurrentMediaItem());
    }

    @Test
    public void speedAndQualitySheetsChangeThePlayer() throws Exception {
        VideoActivity activity = openLesson(0);
        waitForStream(activity, "1001");
        activity.findViewById(R.id.tv_play_back_speed).performClick();
        // tapRow returns the rows in display order: the five speeds with Normal in the middle, and
        // 1.5x is tapped.
        assertEquals(Arrays.asList("0.5x", "0.75x", "Normal", "1.25x", "1.5x"),
                tapRow(activity, R.id.llSpeeds, "1.5x"));
        assertEquals(1.5f, player(activity).getPlaybackParameters().speed, 0);
        // The speed label shows the bare number, 1.5, without the x that the row shows.
        assertEquals("1.5", ((TextView) activity.findViewById(R.id.tv_play_back_speed)).getText());

        // The quality sheet's rows depend on the stream's tracks, so the test waits until the
        // player has them before opening the sheet.
        TestSupport.waitForTracks(player(activity));
        activity.findViewById(R.id.ivQuality).performClick();
        // The sheet offers Auto, then one row per rendition height, lowest first.
        assertEquals(Arrays.asList("Auto", "360p", "720p"), tapRow(activity, R.id.llQualities, "360p"));
        DefaultTrackSelector selector = (DefaultTrackSelector) player(activity).getTrackSelector();
        TrackGroupArray groups = selector.getCurrentMappedTrackInfo().getTrackGroups(0);
        // Choosing 360p sets a selection override on renderer 0 that picks track 0 of its group,
        // the first and lowest rendition.
        assertEquals(0, selector.getParameters().getSelectionOverride(0, groups).tracks[0]);
        activity.findViewById(R.id.ivQuality).performClick();
        tapRow(activity, R.id.llQualities, "Auto");
        // Auto removes the override rather than pinning a track, so the selector is free to choose
        // again.
        assertFalse(selector.getParameters().hasSelectionOverride(0, groups));
    }

    @Test
    public void trackDialogListsBothRenditions() throws Exception {
        VideoActivity activity = openLesson(0);
        TestSupport.waitForTracks(player(activity));
        // btnQuality opens the track dialog, which is separate from the quality sheet behind
        // ivQuality.
        activity.findViewById(R.id.btnQuality).performClick();
        // Runs the main looper so the dialog is shown before its window is searched.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ArrayList<View> tracks = new ArrayList<>();
        for (String height : new String[]{"360", "720"})
            dialog.findViewsWithText(tracks, height, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(2, tracks.size());
    }

    @Test
    public void fullscreenTurnsToLandscapeUntilBackAndSupportOpensWhatsapp() throws Exception {
        VideoActivity activity = openLesson(0);
        ImageView icon = activity.findViewById(R.id.exo_fullscreen_icon);
        icon.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // getCreatedFromResId tells which drawable resource the icon now shows: the exit icon
        // while the screen is in fullscreen.
        assertEquals(R.drawable.ic_fullscreen_exit, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // The first back press only leaves fullscreen. The orientation returns to portrait, the
        // icon reverts, and the activity keeps running.
        activity.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(R.drawable.ic_fullscreen, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.rlSupport).performClick();
        // The whole data string of the started intent is compared, phone number included.
        assertEquals("https://api.whatsapp.com/send?phone=910000000000",
                shadowOf(activity).getNextStartedActivity().getDataString());
        activity.onBackPressed();
        // Out of fullscreen, back finishes the activity as usual.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recentAndTimelineArePostedAfterFifteenSeconds() throws Exception {
        String token = TestSupport.signIn("919811000014");
        // Recent entries are looked up by student and lesson, so the test reads the student id
        // that the session holds after sign-in.
        String studentId = new SessionManager(RuntimeEnvironment.getApplication()).getStudentId();
        DatabaseHelper databaseHelper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        openLesson(0);
        // idleFor moves the main looper's clock forward and runs whatever falls due. At 14 s no
        // recent entry is written yet, so the activity's delay is longer than 14 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertFalse(databaseHelper.isRecentExists(studentId, "1001"));

        // One more second, 15 s in all, brings the delayed work due: the recent entry exists right
        // after.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(databaseHelper.isRecentExists(studentId, "1001"));
        // The timeline post reaches the server some time after the looper runs it, so the server's
        // timeline is asked again until it holds the one entry.
        TestSupport.waitFor(() -> TestSupport.post("/api/v1/profile/timeline/", token)
                .getJSONArray("timeline").length() == 1);
        JSONArray timeline = TestSupport.post("/api/v1/profile/timeline/", token).getJSONArray("timeline");
        assertEquals("Why fractions matter", timeline.getJSONObject(0).getString("title"));
        assertEquals(0, timeline.getJSONObject(0).getInt("type"));
    }
}
