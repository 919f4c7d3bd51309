/*
 * Tests MockGPSService on its own: the service is created by Robolectric without being bound, and
 * the geocoder and location providers are shadowed. A local receiver records every LatLng the
 * service sends in its "markerLatLng" broadcast, so that tests can compare it with
 * getCurrentLatLng and with the GPS provider's last known location. Intents are handed straight to
 * onStartCommand, and Fixtures.drain is called after each step whose effect is then checked.
 */
package com.valmerio.fakeGPS;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.valmerio.fakeGPS.helpers.SavedLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Fixtures.FakeGeocoder.class, Fixtures.TestProviders.class})
public class MockGPSServiceTest {
    private MockGPSService service;
    // Grows through a test; tests read its last entry as the latest position sent.
    private final List<LatLng> broadcast = new ArrayList<>();

    @Before
    public void setUp() {
        Fixtures.reset();
        service = Robolectric.buildService(MockGPSService.class).create().get();
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add((LatLng) intent.getSerializableExtra("latlng"));
            }
        }, new IntentFilter("markerLatLng"));
    }

    private static Intent change(SavedLocation place) {
        return new Intent("CHANGE_ACTION").putExtra("MyClass", place);
    }

    private static Location gpsFix() {
        return Fixtures.locationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    @Test
    public void changeActionMocksThePlaceAndShowsItInTheNotification() {
        // Called directly with flags 0 and startId 1, so no startService call takes part.
        service.onStartCommand(change(Fixtures.place(Fixtures.LAT, Fixtures.LNG, "Champ de Mars")), 0, 1);
        Fixtures.drain(service);

        assertEquals(Fixtures.LAT, gpsFix().getLatitude(), 0);
        assertEquals(Fixtures.LNG, gpsFix().getLongitude(), 0);
        assertTrue(broadcast.contains(new LatLng(Fixtures.LAT, Fixtures.LNG)));
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(112233);
        assertEquals("Champ de Mars ", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Paris, France", shown.extras.getString(Notification.EXTRA_BIG_TEXT));
    }

    @Test
    public void joystickMovesThePositionAlongTheBearing() {
        service.onStartCommand(change(Fixtures.place(Fixtures.LAT, Fixtures.LNG, "Champ de Mars")), 0, 1);
        Fixtures.drain(service);
        final List<Boolean> closed = new ArrayList<>();
        service.setListener(new MockGPSService.OverlayCloseListener() {
            @Override
            public void onClose() {
                closed.add(true);
            }
        });
        service.showOverlay();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windowManager.getViews();
        View overlay = views.get(views.size() - 1);
        JoystickView joystick = overlay.findViewById(R.id.joystickView);
        // Computed with the inputs the joystick is expected to produce (bearing 0, strength 1), so
        // the test checks how the touch is mapped rather than the distance math.
        LatLng expected = service.computeDestination(new LatLng(Fixtures.LAT, Fixtures.LNG), 0, 1, 100, DistanceUnit.METER);

        // A finger at the pad's top edge: north, full strength, held until the move is handled.
        long down = SystemClock.uptimeMillis();
        // x at the pad's horizontal centre and y at 0 give straight up, which means north.
        joystick.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, joystick.getWidth() / 2f, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Fixtures.drain(service);
        assertTrue(expected.latitude > Fixtures.LAT);
        assertEquals(expected, service.getCurrentLatLng());
        assertEquals(expected, broadcast.get(broadcast.size() - 1));
        // Service state, last broadcast and GPS provider all hold the same computed position.
        assertEquals(expected.latitude, gpsFix().getLatitude(), 0);

        // Released: direction 0 moves nothing.
        joystick.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, joystick.getWidth() / 2f, 0, 0));
        Fixtures.drain(service);
        assertEquals(expected, service.getCurrentLatLng());

        // The drag handle moves the window with the finger; imageOpen opens the main screen.
        View handle = overlay.findViewById(R.id.imageMove);
        handle.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 300, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 130, 280, 0));
        // The window's x and y follow the finger's change from a starting offset of 0: 130 - 100 =
        // 30 and 280 - 300 = -20.
        WindowManager.LayoutParams position = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(30, position.x);
        assertEquals(-20, position.y);
        overlay.findViewById(R.id.imageOpen).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(Fixtures.app()).getNextStartedActivity().getComponent().getClassName());

        overlay.findViewById(R.id.imageClose).performClick();
        assertFalse(service.hasOverlay());
        // Closing removes the overlay and calls the listener once.
        assertEquals(1, closed.size());

        // Stopping after the overlay was closed has no overlay left to remove.
        service.stopMocking();
        // stopMocking calls onClose again, so the listener has now been called twice.
        assertEquals(2, closed.size());
    }

    @Test
    public void notificationChangeReachesTheServiceThroughTheReceiverAndResetIsOnlyLogged() {
        SavedLocation place = Fixtures.place(Fixtures.LAT, Fixtures.LNG, "Champ de Mars");
        // Binds the service that the activity will connect to when it starts.
        Fixtures.bindService();
        // The activity is started with the intent a notification action would send; it forwards
        // the place to the service as a CHANGE_ACTION start.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Fixtures.app(), MainActivity.class).setAction("CHANGE_ACTION").putExtra("MyClass", place)).setup();
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> started = Fixtures.startedServices(MockGPSService.class);
        Intent forwarded = started.get(started.size() - 1);
        assertEquals("CHANGE_ACTION", forwarded.getAction());
        assertEquals(place, forwarded.getSerializableExtra("MyClass"));

        main.newIntent(new Intent(Fixtures.app(), MainActivity.class).setAction("CANCEL_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        // CANCEL_ACTION, delivered through newIntent, starts no further service.
        assertEquals(started.size(), Fixtures.startedServices(MockGPSService.class).size());
    }

    @Test
    public void computeDestinationMovesEastAtLeastATenthOfAUnit() {
        // movementStep is 0 before the overlay's seek bar is read, so the step is raised to 0.1.
        LatLng east = service.computeDestination(new LatLng(0, 0), 90, 1, 100, DistanceUnit.KILOMETER);
        assertEquals(0, east.latitude, 1e-9);
        // Heading east on the equator leaves the latitude at 0; 0.1 km over a radius of 6371.009
        // km is about 1.5696e-5 rad, about 0.000899 degrees of longitude.
        assertEquals(Math.toDegrees(0.1 / 6371.009), east.longitude, 1e-9);
    }

    @Test
    public void distanceUnitsConvertThroughKilometres() {
        // The receiver is the unit of the given value and the argument is the target: 1609.344
        // metres gives 1 mile, and a same-unit call returns the value unchanged.
        assertEquals(1.0, DistanceUnit.METER.convert(DistanceUnit.MILE, 1609.344), 1e-6);
        assertEquals(5.0, DistanceUnit.ROD.convert(DistanceUnit.ROD, 5.0), 0);
        // getFactor is the radius 6371.009 km expressed in the unit, such as 6371009 for metres.
        assertEquals(6371009, DistanceConverter.getFactor(DistanceUnit.METER), 1e-6);
        assertEquals(6371.009 * 0.6213712, DistanceConverter.getFactor(DistanceUnit.MILE), 1e-9);
        assertEquals(6371.009, DistanceConverter.getFactor(DistanceUnit.KILOMETER), 0);
        assertEquals(6371.009 * 0.5399568, DistanceConverter.getFactor(DistanceUnit.NAUTICAL_MILE), 1e-9);
        assertEquals(6371.009 * 198.8387815, DistanceConverter.getFactor(DistanceUnit.ROD), 1e-6);
    }
}
