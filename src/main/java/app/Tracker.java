package app;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics tracker SplashAd starts: no analytics service exists here, so it
 * only writes the tracker's name to the log.
 */
public class Tracker {

    public Tracker(Context context, String name) {
        Log.i("Tracker", "tracking " + name);
    }
}
