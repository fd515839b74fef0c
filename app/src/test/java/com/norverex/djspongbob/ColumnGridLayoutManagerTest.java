/*
 * Checks with Robolectric that ColumnGridLayoutManager, given 3 columns, ends up with 5 when laid
 * out 2000 px wide under a large 1200 dp configuration, and keeps 3 under the default
 * configuration. Both tests share one helper that builds an activity, puts a RecyclerView with the
 * manager in its window and lets layout run before reading the count.
 */
package com.norverex.djspongbob;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** A grid 2000 px wide in an activity's window, once laid out. */
    private int spanCountAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(2000, ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling the main looper runs the pending measure and layout, so the span count is read
        // after layout and not before it.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void onALargeScreenTheSpanCountFollowsTheWidth() {
        // columns of 1200 / 3 = 400 px fit 2000 px five times
        assertEquals(5, spanCountAfterLayout());
    }

    @Test
    public void elsewhereItKeepsTheGivenCount() {
        // No qualifiers are set here, so the default configuration applies and the count passed to
        // the constructor stands.
        assertEquals(3, spanCountAfterLayout());
    }
}
