/*
 * A RecyclerView that drops its adapter as soon as it leaves the window, so the adapter and the
 * item views it holds are no longer kept by this view while detached.
 */
package com.midalia.siska.ragekentrung;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views; with a null adapter the list
        // stays empty until an adapter is set on it again.
        swapAdapter(null, true);
    }
}
