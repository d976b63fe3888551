package com.midalia.siska.ragekentrung;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that adjusts its span count to the width of the attached
 * {@link RecyclerView}, so that tiles keep a similar width on any screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * A weak reference, so a detached RecyclerView is not kept alive by its layout manager.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * The last count a caller passed to setSpanCount, the base for recomputation. Computed counts
     * go to the superclass alone, so re-attaching does not compute from an already computed count.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int grid_spans) {
        super(context, grid_spans);
    }

    /**
     * Returns grid_spans unchanged when no view is attached or the screen is not large. With width
     * 0 it defers to a layout listener.
     */
    protected final int computeSpanCount(int grid_spans) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        int columns = grid_spans;
        if (recyclerView == null) {
            return columns;
        }

        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return columns;
        }
        final Context context = recyclerView.getContext();
        if (ScreenHelper.isLargeScreen(context)) {
            final int recViewWidth = recyclerView.getWidth();
            // Example: reference width 1200 and grid_spans 4 give a 300 px target. In a 1600 px
            // view, 4 spans give 400 (off by 100), 5 give 320 (off by 20) and 6 give 266 (off by
            // 34), so the search stops and picks 5.
            final int referenceTileWidth = ScreenHelper.getReferenceWidth(context) / grid_spans;
            //Span counts from grid_spans up to grid_spans + 8 are tried
            int lower_deviation = Integer.MAX_VALUE;
            int best_span_count = grid_spans;
            for (int span_count = grid_spans; span_count < grid_spans + 9; span_count++) {
                //Pick the span count whose tile width comes closest to the reference tile width
                int current_tile_width = recViewWidth / span_count;
                int current_deviation = Math.abs(current_tile_width - referenceTileWidth);
                if (current_deviation < lower_deviation) {
                    lower_deviation = current_deviation;
                    best_span_count = span_count;
                } else if (current_deviation > lower_deviation) {
                    //deviation is increasing now; stop fetching
                    break;
                }
            }
            columns = best_span_count;
        } else {
            columns = grid_spans;
        }
        return columns;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int grid_spans) {
        super.setSpanCount(grid_spans);
        spanCount = grid_spans;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        //
        //Layout listener
        //

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            //Re-compute span count after "width" for the recycler view gets determined
            // The listener is removed first so it fires only once. Below API 16 only the older
            // method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

}
