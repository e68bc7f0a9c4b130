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

/**
 * SubjectActivity's chapter list: a tap on a chapter opens its lessons, a second tap closes them.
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
        TestSupport.waitFor(() -> chapters.getChildCount() > 1);
        View row = chapters.getChildAt(1);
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
    }
}
