package com.valmerio.fakeGPS.helpers.touch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns single taps on a RecyclerView row into ItemClickListener calls. Other gestures are left
 * to the list.
 */
public class ItemGestureListener implements RecyclerView.OnItemTouchListener {

    private final ItemClickListener listener;
    private final GestureDetector detector;

    public ItemGestureListener(Context context, ItemClickListener listener) {
        this.listener = listener;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
        // Without double-tap detection every tap counts, also a quick second one or one after a
        // swipe whose up event this detector never saw.
        detector.setOnDoubleTapListener(null);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        // Every event goes to the detector; it reports true only on the up of a tap.
        if (!detector.onTouchEvent(e)) {
            return false;
        }
        View row = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (row == null) {
            return false;
        }
        View hit = findDeepest(row, e.getX() - row.getX(), e.getY() - row.getY());
        listener.onItemClick(hit != null ? hit : row, recyclerView.getChildAdapterPosition(row));
        return true;
    }

    /**
     * Returns the deepest view with an id under (x, y), given in v's own coordinates. Only the
     * topmost visible child under the point is followed.
     */
    private static View findDeepest(View v, float x, float y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                float cx = x - child.getX();
                float cy = y - child.getY();
                if (child.getVisibility() == View.VISIBLE && cx >= 0 && cy >= 0
                        && cx < child.getWidth() && cy < child.getHeight()) {
                    View hit = findDeepest(child, cx, cy);
                    if (hit != null) {
                        return hit;
                    }
                    break;
                }
            }
        }
        return v.getId() != View.NO_ID ? v : null;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
