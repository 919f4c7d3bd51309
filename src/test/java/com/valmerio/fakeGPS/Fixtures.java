package com.valmerio.fakeGPS;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.valmerio.fakeGPS.helpers.MockLocationUpdater;
import com.valmerio.fakeGPS.helpers.SavedLocation;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the geocoder's answers, the bound service and the Eiffel Tower. */
public class Fixtures {
    static final double LAT = 48.8584, LNG = 2.2945;

    /** Every Geocoder the app creates answers from these fields (Robolectric's keeps them per instance). */
    @Implements(Geocoder.class)
    public static class FakeGeocoder {
        static List<Address> fromLocation = new ArrayList<>();
        static final Map<String, Address> byName = new HashMap<>();
        static boolean fail;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) throws IOException {
            if (fail) throw new IOException("no geocoder service");
            if (Math.abs(latitude) > 90) throw new IllegalArgumentException("latitude out of range");
            return fromLocation;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return byName.containsKey(name) ? Collections.singletonList(byName.get(name)) : Collections.<Address>emptyList();
        }
    }

    /** The device's test providers: enabling one enables the provider, a test location becomes its fix. */
    @Implements(LocationManager.class)
    public static class TestProviders extends ShadowLocationManager {
        @Implementation
        protected void setTestProviderEnabled(String provider, boolean enabled) {
            setProviderEnabled(provider, enabled);
        }

        @Implementation
        protected void setTestProviderLocation(String provider, Location location) {
            simulateLocation(provider, location);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears shared state, runs AsyncTasks in place and answers the Eiffel Tower's address. */
    static void reset() {
        FakeGeocoder.fromLocation = new ArrayList<>(Collections.singletonList(address(LAT, LNG, "Champ de Mars", "Paris")));
        FakeGeocoder.byName.clear();
        FakeGeocoder.fail = false;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ReflectionHelpers.setStaticField(MockLocationUpdater.class, "instance", null);
    }

    static Address address(double latitude, double longitude, String line, String city) {
        Address address = new Address(Locale.US);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setAddressLine(0, line);
        address.setLocality(city);
        address.setCountryName("France");
        return address;
    }

    static SavedLocation place(double latitude, double longitude, String line) {
        SavedLocation place = new SavedLocation();
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        place.setHouseNumber(line);
        place.setCity("Paris");
        place.setCountry("France");
        return place;
    }

    static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** Creates MockGPSService and makes it the one MainActivity's bindService connects to. */
    static MockGPSService bindService() {
        MockGPSService service = Robolectric.buildService(MockGPSService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MockGPSService.class), service.onBind(null));
        return service;
    }

    /** Lets the service's worker thread handle what is queued, then the main thread its callbacks. */
    static void drain(MockGPSService service) {
        shadowOf(service.mockThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The service intents started for the given class, oldest first. */
    static List<Intent> startedServices(Class<?> service) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(service.getName())) found.add(intent);
        }
        return found;
    }
}
