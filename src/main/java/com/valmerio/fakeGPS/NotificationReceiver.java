/*
 * Passes notification button presses on to the service: a CHANGE_ACTION intent's SavedLocation is
 * forwarded to MockGPSService as a CHANGE_ACTION start command, while CANCEL_ACTION is only
 * logged.
 */
package com.valmerio.fakeGPS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valmerio.fakeGPS.helpers.SavedLocation;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.v("TAG", action);
        Log.v("shuffTest", context.toString());

            if ("CHANGE_ACTION".equals(action)) {
                Log.v("shuffTest", "Pressed CHANGE_ACTION");
                SavedLocation savedLocation = (SavedLocation) intent.getSerializableExtra("MyClass");

                Intent serviceIntent = new Intent(context, MockGPSService.class);
                serviceIntent.putExtra("MyClass",savedLocation);
                serviceIntent.setAction("CHANGE_ACTION");
                // startService delivers this to onStartCommand, which queues the saved place as
                // the new mocked position.
                context.startService(serviceIntent);

                Log.v("TAG", "Pressed CHANGE_ACTION"+savedLocation.toString());

            } else if ("CANCEL_ACTION".equals(action)) {
                Log.v("shuffTest", "Pressed CANCEL_ACTION");
            }


    }



}
