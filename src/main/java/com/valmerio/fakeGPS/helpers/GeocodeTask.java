/*
 * Reverse-geocodes a location off the main thread, writes the first address into a SavedLocation,
 * and then updates MainActivity's map UI and, optionally, the service's notification.
 * doInBackground only fills the addresses field and returns "ok" or "error". onPostExecute runs on
 * the UI thread and reads that shared field instead of the returned status. The alreadySaved and
 * startMock flags are fixed at construction and decide whether the marker bounce and the
 * notification run.
 */
package com.valmerio.fakeGPS.helpers;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import com.valmerio.fakeGPS.MainActivity;
import com.valmerio.fakeGPS.MockGPSService;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocodeTask extends AsyncTask<Location, Void, String[]> {

    private Location location;
    private SavedLocation place;
    private MainActivity activity;
    private MockGPSService service;
    private boolean alreadySaved = false;
    private boolean startMock = false;
    /**
     * Written by doInBackground and read by onPostExecute; it stays null if getFromLocation threw.
     */
    private List<Address> addresses;

    public GeocodeTask(SavedLocation place, MainActivity activity,MockGPSService service, Location location,boolean alreadySaved, boolean startMock) {
        this.place = place;
        this.activity = activity;
        this.location = location;
        this.alreadySaved = alreadySaved;
        this.startMock = startMock;
        this.service = service;
    }

    @Override
    protected String[] doInBackground(Location... params) {
        // Geocodes the location given to the constructor, not the params passed to execute.
        try {
            Geocoder geocoder = new Geocoder(activity.getApplicationContext(), Locale.getDefault());
            addresses = geocoder.getFromLocation(location.getLatitude(),
                    location.getLongitude(), 4); //4: max results
        } catch (Exception ec) {
            // Any failure ends here, including geocoder I/O errors, and addresses is left null.
            return new String[]{"error"};
        }
        return new String[]{"ok"};
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String ... response) {
        try {

            // When addresses is null, isEmpty throws NullPointerException and the outer catch
            // marks the place unresolved.
            if (addresses.isEmpty()) {
                place.setResolved(false);
            }else{
                if (addresses.size() > 0) {
                    Address address = addresses.get(0);
                    place.setHouseNumber(address.getAddressLine(0));
                    place.setCity((address.getLocality()!= null ) ? address.getLocality() :"");
                    place.setCountry((address.getCountryName() != null) ? address.getCountryName() :"");
                    place.setPostalCode(address.getPostalCode());
                    place.setLatitude(location.getLatitude());
                    place.setLongitude(location.getLongitude());

                    ArrayList<String> addressFragments = new ArrayList<String>();

                    for (int i = 0; i < address.getMaxAddressLineIndex(); i++) {
                        addressFragments.add(address.getAddressLine(i));
                    }

                    place.setResolved(true);
                    activity.showBottomSheetInfo(new LatLng(location.getLatitude(),location.getLongitude()));

                    // Only a place that was not already saved gets the bounce animation on its
                    // marker.
                    if(!alreadySaved){
                        activity.animateMarkerBounce(place);
                    }
                    activity.showBottomSheetInfo(new LatLng(location.getLatitude(), location.getLongitude()));
                    activity.setSelectedMarker(place);
                    // The service's notification is refreshed with the place only when mocking was
                    // requested.
                    if(startMock){
                        service.showNotification(place);
                    }
                }
            }

        } catch (Exception e) {
            // An exception from a missing address list or from the UI calls leaves the place
            // marked unresolved.
            place.setResolved(false);
            e.printStackTrace();
        }
    }
}
