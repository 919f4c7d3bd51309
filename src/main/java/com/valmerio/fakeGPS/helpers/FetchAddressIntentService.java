/*
 * Reverse-geocodes one Location handed in through the starting Intent and reports the outcome to a
 * ResultReceiver carried in the same Intent. onHandleIntent reads the receiver first, then the
 * location, asks Geocoder for a single address, and sends either result code 0 with the address
 * lines joined by the line separator, or code 1 with an error message. The receiver field is set
 * for each intent and read by sendResultToReceiver, so that helper may only run after the field
 * has been assigned and checked.
 */
package com.valmerio.fakeGPS.helpers;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.valmerio.fakeGPS.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    /**
     * Reassigned from every incoming intent in onHandleIntent; sendResultToReceiver dereferences
     * it, so it must be non-null by then.
     */
    protected ResultReceiver receiver;

    public FetchAddressIntentService() {
        // IntentService uses this name for its worker thread.
        super("FetchAddressIS");
    }


    /**
     * Puts the message under the result-data key. Code 0 is sent on success and 1 on any failure
     * below.
     */
    private void sendResultToReceiver(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY", message);
        receiver.send(resultCode, bundle);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Get the ResultReceiver passed by the activity or fragment that started this service.
        receiver = intent.getParcelableExtra("com.google.android.gms.location.sample.locationaddress.RECEIVER");

        // Without a receiver no result can be delivered, so the intent is dropped after logging.
        if (receiver == null) {
            Log.wtf("FetchAddressIS", "No receiver received. There is nowhere to send the results.");
            return;
        }


        Location location = intent.getParcelableExtra("com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA");

        // If there is no location, return (and send an error message).
        if (location == null) {
            String errorMessage = getString(R.string.no_location_data_provided);
            Log.wtf("FetchAddressIS", errorMessage);
            sendResultToReceiver(1, errorMessage);
            return;
        }


        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        // Address found using the Geocoder.
        List<Address> addresses = null;

        // An empty string means no exception was caught: after the try, an empty message with no
        // addresses means the lookup ran but found nothing.
        String errorMessage = "";

        try {

            addresses = geocoder.getFromLocation(
                    location.getLatitude(),
                    location.getLongitude(),
                    // Get just a single address.
                    1);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            errorMessage = getString(R.string.service_not_available);
            Log.e("FetchAddressIS", errorMessage, ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values.
            errorMessage = getString(R.string.invalid_lat_long_used);
            Log.e("FetchAddressIS", errorMessage + ". " +
                    "Latitude = " + location.getLatitude() +
                    ", Longitude = " +
                    location.getLongitude(), illegalArgumentException);
        }


        // Handle case where no address was found.
        if (addresses == null || addresses.size() == 0) {
            // Keeps the more specific message from a caught exception; for example, an IOException
            // leaves service_not_available here and that is what gets sent.
            if (errorMessage.isEmpty()) {
                errorMessage = getString(R.string.no_address_found);
                Log.e("FetchAddressIS", errorMessage);
            }
            sendResultToReceiver(1, errorMessage);
        } else {
            // Only one result was requested, so index 0 is the sole address.
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<String>();

            // Fetch the address lines using getAddressLine,
            // join them, and send them to the receiver.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addressFragments.add(address.getAddressLine(i));
            }
            Log.i("FetchAddressIS", getString(R.string.address_found));
            // Each address line ends up on its own line of the message.
            sendResultToReceiver(0,
                    TextUtils.join(System.getProperty("line.separator"),
                            addressFragments));
        }
    }
}
