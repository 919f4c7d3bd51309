package com.valmerio.fakeGPS.helpers.touch;

import android.view.View;

/**
 * Receives taps found by ItemGestureListener. The view is the deepest view with an id under the
 * finger, or the row itself when none has one.
 */
public interface ItemClickListener {
    void onItemClick(View view, int position);
}
