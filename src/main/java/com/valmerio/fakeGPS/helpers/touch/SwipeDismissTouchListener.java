package com.valmerio.fakeGPS.helpers.touch;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe-to-dismiss for the rows of a list. Each row is a ViewGroup whose last child is the front
 * layer that slides, and whose first child is the undo layer shown behind it after a swipe.
 * A swiped row stays pending until the undo timeout, archive() or a scroll commits it through
 * Callback.onSwiped; undo() brings it back instead.
 */
public class SwipeDismissTouchListener<T extends RecyclerViewTarget> implements View.OnTouchListener {

    public interface Callback<T> {
        boolean canSwipe(int position);

        void onSwiped(T view, int position);

        void onSwipeEnded(T view, int position);
    }

    private final T target;
    private final Callback<T> callback;
    private final int touchSlop;
    private final Runnable commit = this::archive;
    private long undoTimeout;

    private float downX;
    private float downY;
    private View row;
    private boolean swiping;

    private View pendingRow;
    private int pendingPosition;

    public SwipeDismissTouchListener(T target, Callback<T> callback) {
        this.target = target;
        this.callback = callback;
        touchSlop = ViewConfiguration.get(target.getContext()).getScaledTouchSlop();
    }

    public void setUndoTimeout(long ms) {
        undoTimeout = ms;
    }

    /**
     * Commits the pending row, if any: its views are reset and onSwiped is called once.
     */
    public void archive() {
        target.removeCallbacks(commit);
        if (pendingRow != null) {
            View swiped = pendingRow;
            pendingRow = null;
            reset(swiped);
            callback.onSwiped(target, pendingPosition);
        }
    }

    /**
     * Brings the pending row back unchanged, without calling the callback.
     */
    public void undo() {
        target.removeCallbacks(commit);
        if (pendingRow != null) {
            reset(pendingRow);
            pendingRow = null;
        }
    }

    /**
     * Commits the pending row as soon as the list scrolls.
     */
    public RecyclerView.OnScrollListener getScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    archive();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy != 0) {
                    archive();
                }
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                row = null;
                swiping = false;
                downX = e.getX();
                downY = e.getY();
                Rect rect = new Rect();
                for (int i = 0; i < target.getChildCount(); i++) {
                    View child = target.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains((int) downX, (int) downY)) {
                        // The pending row is not swiped again; taps on its undo layer still pass.
                        if (child != pendingRow && callback.canSwipe(target.getChildAdapterPosition(child))) {
                            row = child;
                        }
                        break;
                    }
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (row == null) {
                    return false;
                }
                float dx = e.getX() - downX;
                if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(e.getY() - downY)) {
                    swiping = true;
                    archive();
                    target.requestDisallowInterceptTouchEvent(true);
                }
                if (swiping) {
                    front(row).setTranslationX(dx);
                }
                return swiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean handled = swiping;
                if (swiping) {
                    float moved = e.getX() - downX;
                    int width = row.getWidth();
                    if (e.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(moved) > width / 2f) {
                        front(row).setTranslationX(Math.signum(moved) * width);
                        undoLayer(row).setVisibility(View.VISIBLE);
                        pendingRow = row;
                        pendingPosition = target.getChildAdapterPosition(row);
                        callback.onSwipeEnded(target, pendingPosition);
                        target.postDelayed(commit, undoTimeout);
                    } else {
                        front(row).setTranslationX(0);
                    }
                }
                row = null;
                swiping = false;
                return handled;
            default:
                return false;
        }
    }

    private static View front(View row) {
        ViewGroup group = (ViewGroup) row;
        return group.getChildAt(group.getChildCount() - 1);
    }

    private static View undoLayer(View row) {
        return ((ViewGroup) row).getChildAt(0);
    }

    private static void reset(View row) {
        front(row).setTranslationX(0);
        undoLayer(row).setVisibility(View.GONE);
    }
}
