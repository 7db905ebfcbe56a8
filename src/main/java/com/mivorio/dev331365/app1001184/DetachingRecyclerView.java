package com.mivorio.dev331365.app1001184;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * DetachingRecyclerView is a RecyclerView subclass that drops its adapter when it is
 * detached from the window.
 */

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

    @Override
    public void onDetachedFromWindow() {
        // Passing null with removeAndRecycleExistingViews true removes and recycles the current
        // child views, so a detached list keeps no adapter or children; a reattached list needs
        // its adapter set again.
        super.onDetachedFromWindow();

        // force all views to be detached
        swapAdapter(null, true);
    }
}
