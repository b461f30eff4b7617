/*
 * Extends RecyclerView so that it releases its adapter and item views whenever it leaves its
 * window; the constructors only forward to RecyclerView.
 */
package com.mivorio.dev712412.app997895;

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

    // Drop the adapter on detach so its views are released
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views as the adapter is cleared.
        swapAdapter(null, true);
    }
}
