package com.valmerio.fakeGPS.helpers.touch;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The parts of a RecyclerView that SwipeDismissTouchListener uses.
 */
public class RecyclerViewTarget {

    private final RecyclerView recyclerView;

    public RecyclerViewTarget(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public Context getContext() {
        return recyclerView.getContext();
    }

    public int getChildCount() {
        return recyclerView.getChildCount();
    }

    public View getChildAt(int index) {
        return recyclerView.getChildAt(index);
    }

    public int getChildAdapterPosition(View child) {
        return recyclerView.getChildAdapterPosition(child);
    }

    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        recyclerView.requestDisallowInterceptTouchEvent(disallow);
    }

    public void postDelayed(Runnable action, long delayMillis) {
        recyclerView.postDelayed(action, delayMillis);
    }

    public void removeCallbacks(Runnable action) {
        recyclerView.removeCallbacks(action);
    }
}
