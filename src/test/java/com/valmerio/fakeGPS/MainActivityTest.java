/*
 * Robolectric tests of MainActivity's main screen, run with a shadowed geocoder and a bound
 * MockGPSService. setUp resets the fixtures, binds the service and gives the shadow location
 * manager a last GPS position at Fixtures.LAT and Fixtures.LNG. Each test then calls start, which
 * builds the activity, answers its permission request and idles so that the work posted by the
 * answer runs. The tests check what reaches the screen, the service, LocationStore, notifications
 * and toasts. FetchAddressIntentService is also run directly, with a ResultReceiver the test
 * builds itself.
 */
package com.valmerio.fakeGPS;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;

import com.valmerio.fakeGPS.helpers.FetchAddressIntentService;
import com.valmerio.fakeGPS.helpers.LocationStore;
import com.valmerio.fakeGPS.helpers.SavedLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.splash.SplashAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Fixtures.FakeGeocoder.class)
public class MainActivityTest {
    private MockGPSService service;

    @Before
    public void setUp() {
        Fixtures.reset();
        service = Fixtures.bindService();
        // Set before any activity starts, so that a granted permission finds a device location to
        // select.
        shadowOf(Fixtures.locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, Fixtures.location(Fixtures.LAT, Fixtures.LNG));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Starts the main screen and answers the permission request with the given result. */
    private static MainActivity start(int permissionResult) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Answers exactly the permissions the activity asked for. Granting them in the shadow
        // application is needed as well, because onRequestPermissionsResult alone does not change
        // what later permission checks return.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (permissionResult == PackageManager.PERMISSION_GRANTED) shadowOf(Fixtures.app()).grantPermissions(asked);
        activity.onRequestPermissionsResult(1, asked, new int[]{permissionResult});
        // Runs the callbacks that the permission answer posted.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void mainScreenShowsSplashAsksPermissionAndTakesTheDeviceLocation() {
        MainActivity activity = start(PackageManager.PERMISSION_GRANTED);
        assertTrue(shadowOf(SplashAd.splashDialog).hasBeenDismissed());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(Fixtures.startedServices(MockGPSService.class).isEmpty());
        assertEquals(1, shadowOf(Fixtures.app()).getBoundServiceConnections().size());

        // Label and address come from the fake geocoder for the device location, and the same
        // position has reached the bound service.
        assertEquals("Champ de Mars ", text(activity, R.id.placeLabel));
        assertEquals("Paris, France", text(activity, R.id.placeAddress));
        assertEquals(Fixtures.LAT, service.getCurrentLatLng().latitude, 0);

        // The address line comes from FetchAddressIntentService through its ResultReceiver.
        Intent fetch = Fixtures.startedServices(FetchAddressIntentService.class).get(0);
        // Idling the main looper does not run an IntentService, so the recorded start intent is
        // handled here by hand. The following idle delivers the result to addressLine; note that
        // this text has no trailing space, unlike placeLabel.
        Robolectric.buildIntentService(FetchAddressIntentService.class, fetch).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Champ de Mars", text(activity, R.id.addressLine));
    }

    @Test
    public void searchSelectsTheFirstMatchAndReportsNoMatch() {
        // byName answers the forward search; overriding fromLocation at index 0 makes the reverse
        // lookup of the chosen point give the same street.
        Fixtures.FakeGeocoder.byName.put("Louvre", Fixtures.address(48.8606, 2.3376, "Rue de Rivoli", "Paris"));
        Fixtures.FakeGeocoder.fromLocation.set(0, Fixtures.address(48.8606, 2.3376, "Rue de Rivoli", "Paris"));
        // A denied permission leaves no device location to compete with the search result.
        MainActivity activity = start(PackageManager.PERMISSION_DENIED);
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();

        // Passing true submits the query, which runs the search.
        search.setQuery("Louvre", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Rue de Rivoli ", text(activity, R.id.placeLabel));
        assertEquals("48.860600, 2.337600", text(activity, R.id.coordinates));

        search.setQuery("Atlantis", true);
        // No looper idle comes before this check, so the toast for an unknown name has already
        // been shown when setQuery returns.
        assertEquals(activity.getString(R.string.no_address_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startMocksTheSelectedPlaceAndStopsAgain() {
        // Allows overlays, so that starting can open the service's joystick window.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = start(PackageManager.PERMISSION_GRANTED);
        View startButton = activity.findViewById(R.id.startButton);
        startButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Starting stores the selected place at the front of History; the latest service start
        // carries CHANGE_ACTION with an equal place under "MyClass".
        List<SavedLocation> history = new LocationStore().load(activity, "History");
        assertEquals(Fixtures.LAT, history.get(0).getLatitude(), 0);
        List<Intent> changes = Fixtures.startedServices(MockGPSService.class);
        Intent change = changes.get(changes.size() - 1);
        assertEquals("CHANGE_ACTION", change.getAction());
        assertEquals(history.get(0), change.getSerializableExtra("MyClass"));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 112233, and its title shows the place label.
        Notification shown = shadowOf(notifications).getNotification(112233);
        assertEquals("Champ de Mars ", shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(service.hasOverlay());

        // A joystick move reaches the screen as the service's "markerLatLng" broadcast.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("markerLatLng").putExtra("latlng", new LatLng(48.8585, 2.2945)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("48.858500, 2.294500", text(activity, R.id.coordinates));

        // A second click stops mocking and removes the overlay.
        startButton.performClick();
        assertFalse(service.hasOverlay());
    }

    @Test
    public void refusedPermissionLeavesNoPlace() {
        MainActivity activity = start(PackageManager.PERMISSION_DENIED);
        assertEquals(View.GONE, activity.findViewById(R.id.bottomSheet).getVisibility());
        // With the permission refused, nothing is selected and the service receives no position.
        assertNull(service.getCurrentLatLng());
    }

    @Test
    public void secondSaveOfAPlaceIsRefused() {
        MainActivity activity = start(PackageManager.PERMISSION_GRANTED);
        activity.findViewById(R.id.saveButton).performClick();
        // The first save adds the place without any toast.
        assertNull(ShadowToast.getLatestToast());
        activity.findViewById(R.id.saveButton).performClick();
        assertEquals(activity.getString(R.string.already_favorite), ShadowToast.getTextOfLatestToast());
        assertEquals(1, new LocationStore().load(activity, "Favorite").size());
    }

    @Test
    public void failedLookupLeavesThePlaceUnresolved() {
        // Makes every geocoder lookup fail for this test.
        Fixtures.FakeGeocoder.fail = true;
        MainActivity activity = start(PackageManager.PERMISSION_GRANTED);
        SavedLocation place = Fixtures.place(1, 2, "x");
        // Marked resolved beforehand so the test can show that the failed lookup sets the flag
        // back to false.
        place.setResolved(true);
        activity.onItemSelected(place);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(place.isResolved());
        assertEquals(View.GONE, activity.findViewById(R.id.bottomSheet).getVisibility());
    }

    @Test
    public void fetchAddressReportsMissingLocationMissingAddressAndBadCoordinates() {
        final int[] code = {-1};
        final String[] message = {null};
        // The one-element arrays are mutable cells the anonymous receiver can write to. With a
        // null handler, ResultReceiver calls onReceiveResult directly on the sending thread, so
        // handleIntent has delivered the result by the time it returns.
        android.os.ResultReceiver receiver = new android.os.ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, android.os.Bundle data) {
                code[0] = resultCode;
                message[0] = data.getString("com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY");
            }
        };
        Intent intent = new Intent().putExtra("com.google.android.gms.location.sample.locationaddress.RECEIVER", receiver);
        Robolectric.buildIntentService(FetchAddressIntentService.class, intent).create().handleIntent();
        // Without a location extra the service answers result code 1 and the no-location message.
        assertEquals(1, code[0]);
        assertEquals(Fixtures.app().getString(R.string.no_location_data_provided), message[0]);

        // With no reverse-lookup answers, the point 0,0 gives no address; the intent is reused and
        // its extra overwritten.
        Fixtures.FakeGeocoder.fromLocation.clear();
        intent.putExtra("com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA", Fixtures.location(0, 0));
        Robolectric.buildIntentService(FetchAddressIntentService.class, intent).create().handleIntent();
        assertEquals(1, code[0]);
        assertEquals(Fixtures.app().getString(R.string.no_address_found), message[0]);

        // Latitude 95 is outside -90 to 90 and gives the invalid-coordinates message.
        intent.putExtra("com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA", Fixtures.location(95, 0));
        Robolectric.buildIntentService(FetchAddressIntentService.class, intent).create().handleIntent();
        assertEquals(Fixtures.app().getString(R.string.invalid_lat_long_used), message[0]);
    }
}
