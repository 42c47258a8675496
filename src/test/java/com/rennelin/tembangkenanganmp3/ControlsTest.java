/*
 * Robolectric tests that check how ColumnGridLayoutManager turns the RecyclerView's pixel width
 * into a span count, and that binding a CustomCheckboxPreference lets its title wrap. The mdpi
 * qualifier makes one dp equal one pixel, so widths can be set directly in pixels. Each grid test
 * attaches the manager and reads getSpanCount, either after the view is laid out or before it.
 */
package com.rennelin.tembangkenanganmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Target grid width is 600dp (600px at mdpi). With 2 requested spans the desired column width is
 * 300px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mdpi")
public class ControlsTest {

    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so setContentView and
        // layout passes behave as they would on screen.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void gridPicksSpanCountWhenWidthIsKnownAtAttach() {
        RecyclerView recycler = new RecyclerView(activity);
        activity.setContentView(recycler, new ViewGroup.LayoutParams(1000, 400));
        // Idling the main looper runs the pending layout pass, so the width is already 1000 when
        // the manager is attached.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, recycler.getWidth());

        // 2 is the requested span count, and the desired column width is the 600px target divided
        // by it, giving 300px.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(layoutManager);

        // 2 spans: 500 (diff 200), 3 spans: 333 (diff 33), 4 spans: 250 (diff 50, grows) -> 3
        assertEquals(3, layoutManager.getSpanCount());

        // Narrower and attached again: still measured against the requested 2 spans, so 300 -> 2
        recycler.getLayoutParams().width = 600;
        recycler.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        // Detaching and reattaching repeats the attach-time calculation against the new 600px
        // width: 600 / 2 = 300, an exact match, so 2 spans.
        recycler.setLayoutManager(null);
        recycler.setLayoutManager(layoutManager);
        assertEquals(2, layoutManager.getSpanCount());
    }

    @Test
    public void gridRecomputesSpanCountAfterFirstLayout() {
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(layoutManager);
        // The manager is attached before any layout, so the width is still 0 and the requested 2
        // spans are kept until layout runs.
        activity.setContentView(recycler, new ViewGroup.LayoutParams(1500, 400));
        assertEquals(2, layoutManager.getSpanCount());

        // This layout pass sets the width to 1500, which is what triggers the recomputation.
        shadowOf(Looper.getMainLooper()).idle();

        // 2: 750 (diff 450), 3: 500 (200), 4: 375 (75), 5: 300 (0), 6: 250 (50, grows) -> 5
        assertEquals(5, layoutManager.getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleIsNotSingleLine() {
        // The support library's preference layout declares the title single-line
        View view = LayoutInflater.from(activity)
                .inflate(android.support.v7.preference.R.layout.preference, null);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A checkbox title long enough to need more than one line");

        // createInstanceForTests wraps the inflated view so that onBindViewHolder can find the
        // title by android.R.id.title.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        TextView title = (TextView) view.findViewById(android.R.id.title);
        assertTrue(title.getMaxLines() > 1);
    }
}
