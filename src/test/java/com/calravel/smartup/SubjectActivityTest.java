/*
 * Checks SubjectActivity's expandable chapter rows and its failure path against BackendServer,
 * without signing in. The first test waits on the main looper for the chapters and taps a row's
 * header. It checks that the lessons container and the up and down arrows switch together. It then
 * reloads through getChapters and checks that a row that was open comes back closed. The offline
 * test builds the whole activity inside TestSupport.offline, so every request is refused.
 */
package com.calravel.smartup;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * SubjectActivity's chapter list: a tap on a chapter opens its lessons, a second tap closes them,
 * also after a reload; a subject that fails to load.
 */
@RunWith(RobolectricTestRunner.class)
public class SubjectActivityTest {

    @Before
    public void setUp() {
        TestSupport.init();
    }

    @Test
    public void tappingAChapterExpandsAndCollapsesIt() throws Exception {
        SubjectActivity activity = Robolectric.buildActivity(SubjectActivity.class,
                new Intent().putExtra("subject_id", "11")).setup().get();
        RecyclerView chapters = activity.findViewById(R.id.rvSubject);
        // Row 1 is the chapter under test, so at least two children must be laid out.
        TestSupport.waitFor(() -> chapters.getChildCount() > 1);
        View row = chapters.getChildAt(1);
        // The first child of expandable_layout holds the lessons, and its visibility is the row's
        // open or closed state.
        View lessons = ((ViewGroup) row.findViewById(R.id.expandable_layout)).getChildAt(0);
        assertEquals(View.GONE, lessons.getVisibility());

        row.findViewById(R.id.rlRoot).performClick();
        assertEquals(View.VISIBLE, lessons.getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivUp).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.ivDown).getVisibility());

        row.findViewById(R.id.rlRoot).performClick();
        assertEquals(View.GONE, lessons.getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.ivUp).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivDown).getVisibility());

        // Reloaded, as after a quiz, an open chapter's row shows its new chapter closed, and the
        // next tap opens it with the up arrow.
        row.findViewById(R.id.rlRoot).performClick();
        activity.getChapters();
        // The wait needs the contents shown again, row 1 bound, and its lessons hidden. Row 1 is
        // looked up again on each pass because the reload may bind a different view there.
        TestSupport.waitFor(() -> activity.findViewById(R.id.rlContents).getVisibility() == View.VISIBLE
                && chapters.getChildAt(1).findViewById(R.id.expandable_layout) != null
                && ((ViewGroup) chapters.getChildAt(1).findViewById(R.id.expandable_layout)).getChildAt(0)
                .getVisibility() == View.GONE);
        // May be a different view from row, so it is fetched again rather than reused.
        View reloaded = chapters.getChildAt(1);
        assertEquals(View.VISIBLE, reloaded.findViewById(R.id.ivDown).getVisibility());
        reloaded.findViewById(R.id.rlRoot).performClick();
        assertEquals(View.VISIBLE, ((ViewGroup) reloaded.findViewById(R.id.expandable_layout)).getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, reloaded.findViewById(R.id.ivUp).getVisibility());
    }

    @Test
    public void subjectThatFailsToLoadStopsLoadingAndSaysSo() throws Exception {
        TestSupport.offline(() -> {
            SubjectActivity activity = Robolectric.buildActivity(SubjectActivity.class,
                    new Intent().putExtra("subject_id", "11")).setup().get();
            // The shimmer hiding marks the end of the failed load; the toast is checked only after
            // that.
            TestSupport.waitFor(() -> activity.findViewById(R.id.shimmer_view_container).getVisibility() == View.GONE);
            assertEquals("Something went wrong, Please try again", ShadowToast.getTextOfLatestToast());
        });
    }
}
