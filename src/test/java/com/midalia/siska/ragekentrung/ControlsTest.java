/*
 * Checks the app's view controls under Robolectric. DetachingRecyclerView drops its adapter when
 * taken out of its parent, ColumnGridLayoutManager picks its column count from the screen's
 * reference width and the view's width, and CustomCheckboxPreference lets its title span lines.
 * Screen size comes from each test's qualifiers. Idling the main looper lets the pending layout
 * pass run before widths and span counts are read.
 */
package com.midalia.siska.ragekentrung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * A fresh activity for each test instance, together with the recycled counter that the adapter
     * below increments.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private int recycled;

    @Test
    public void detachedGridDropsAdapterAndRecyclesViews() {
        RecyclerView grid = new DetachingRecyclerView(activity);
        grid.setLayoutManager(new LinearLayoutManager(activity));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int t) {
                return new RecyclerView.ViewHolder(new TextView(activity)) {};
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int i) {
                ((TextView) h.itemView).setText("Item " + i);
            }
            @Override public int getItemCount() { return 3; }
            @Override public void onViewRecycled(RecyclerView.ViewHolder h) { recycled++; }
        });
        activity.setContentView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        // All three items fit, so the layout binds three rows.
        assertEquals(3, grid.getChildCount());
        ((ViewGroup) grid.getParent()).removeView(grid);
        // Removing the grid from its parent is enough: the adapter is gone and every one of the
        // three bound rows went through onViewRecycled.
        assertNull(grid.getAdapter());
        assertEquals(0, grid.getChildCount());
        assertEquals(3, recycled);
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void largeLandscapeGridKeepsReferenceTileWidth() {
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 4);
        grid.setLayoutManager(layout);
        activity.setContentView(grid); // attached at width 0: recomputed on layout
        // Before any layout, the given count of 4 stands.
        assertEquals(4, layout.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        // Shorter side 720 px / 4 = 180 px target; in the 960 px view 4 spans give 240 (off by
        // 60), 5 give 192 (off by 12), 6 give 160 (off by 20): 5.
        assertEquals(720, ScreenHelper.getReferenceWidth(activity));
        assertEquals(960, grid.getWidth());
        assertEquals(5, layout.getSpanCount());
        // Attached again, it computes from the given count, not from the computed one.
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, layout.getSpanCount());
        // Attached to a laid-out view, it is computed at once.
        layout = new ColumnGridLayoutManager(activity, 4);
        grid.setLayoutManager(layout);
        assertEquals(5, layout.getSpanCount());
    }

    @Test
    @Config(qualifiers = "normal-land")
    public void normalScreenGridKeepsGivenSpans() {
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 4);
        grid.setLayoutManager(layout);
        activity.setContentView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(470, grid.getWidth()); // a large screen would take 6 (320 / 4 = 80 px)
        // On this normal screen the given count of 4 stays, even at a 470 px width.
        assertEquals(4, layout.getSpanCount());
    }

    @Test
    public void boundCheckboxTitleWraps() {
        TextView title = new TextView(activity);
        // The binder finds the title by android's title id, so a row holding only this single-line
        // view is enough.
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        FrameLayout row = new FrameLayout(activity);
        row.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title that wraps");
        // Binding must turn off single-line mode and allow more than one line.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertFalse(title.isSingleLine());
        assertTrue(title.getMaxLines() > 1);
    }
}
