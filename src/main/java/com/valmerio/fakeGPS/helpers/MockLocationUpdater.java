/*
 * Republishes a fixed Location through the GPS test provider every three seconds while this app
 * may supply mock locations. One shared instance holds the location, LocationManager and Context
 * set by start. start posts this Runnable to a Handler, run republishes the location and posts
 * itself again, and stop removes pending runs. When the mock-location check fails, run returns
 * without reposting, so updates end until start is called again.
 */
package com.valmerio.fakeGPS.helpers;

import android.app.AppOpsManager;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

public class MockLocationUpdater implements Runnable {

    private Location location;
    private LocationManager locationManager;
    private Context context;
    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static MockLocationUpdater instance;

    /**
     * Created on the first start call and bound to that thread's Looper; every run executes on
     * that thread.
     */
    Handler handler;

    private MockLocationUpdater(){

    }

    public static MockLocationUpdater getInstance(){
        if(instance == null){
            instance = new MockLocationUpdater();
        }
        return  instance;
    }

    public void start(Location location,Context context){
        this.location = location;
        this.locationManager =
                (LocationManager) context.getApplicationContext()
                        .getSystemService(Context.LOCATION_SERVICE);
        this.context = context;
        if(handler == null){
            handler = new Handler();
        }
        handler.post(this);

    }

    public void stop(){
        if(handler != null){
            // removeCallbacks drops every pending post of this Runnable, which ends the loop.
            handler.removeCallbacks(this);
        }
    }

    @Override
    public void run() {
        Log.v("handler","in from rr class");
        if (!isMockLocationEnabled()) {
            return;
        }

        // Each cycle stamps the location with the current wall-clock time; the elapsed-realtime
        // stamp exists only from API 17, hence the version check.
        location.setTime(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        }
        try {
            locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
        } catch (IllegalArgumentException e) {
            // Before Q, removing a test provider that was never added throws; nothing to remove.
        }
        // Re-adds the GPS test provider on each cycle after removing it. All seven capability
        // flags are false (network, satellite, cell, cost, altitude, speed, bearing), with low
        // power and fine accuracy.
        locationManager.addTestProvider(LocationManager.GPS_PROVIDER,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                Criteria.POWER_LOW, Criteria.ACCURACY_FINE);

        locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, location);
        // Schedules the next cycle 3000 ms later.
        handler.postDelayed(this,3*1000);
    }

    /**
     * From API 23 it asks app ops whether mock location is allowed for this package; earlier it
     * checks that the secure "mock_location" setting is not "0". An exception thrown before the
     * assignment returns false.
     */
    public boolean isMockLocationEnabled() {
        boolean isMockLocation = false;
        try {
            //if marshmallow
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AppOpsManager opsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                isMockLocation = (opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), "com.valmerio.fakeGPS")== AppOpsManager.MODE_ALLOWED);
            } else {
                isMockLocation = !Settings.Secure.getString(context.getContentResolver(), "mock_location").equals("0");
            }
        } catch (Exception e) {
            return isMockLocation;
        }

        return isMockLocation;
    }

}
