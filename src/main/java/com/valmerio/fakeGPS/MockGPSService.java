/*
 * Drives a mocked device position from a floating joystick overlay and from saved places. onCreate
 * starts a HandlerThread worker whose constructor registers GPS and network test providers.
 * Joystick moves and handleMarker compute or take a LatLng and queue it on that worker. The worker
 * builds a Location, pushes it to the network test provider, hands it to MockLocationUpdater and
 * reports the LatLng back on the main thread, where it is broadcast locally as "markerLatLng". The
 * worker's handler only exists once onCreate has run, so enqueue, showOverlay's joystick listener
 * and handleMarker depend on it.
 */
package com.valmerio.fakeGPS;

import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valmerio.fakeGPS.helpers.MockLocationUpdater;
import com.valmerio.fakeGPS.helpers.SavedLocation;
import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MockGPSService extends Service {
    /**
     * Static, so the window manager and overlay view outlive a single service instance;
     * hideOverlay and stopMocking remove overlayView through it.
     */
    private static WindowManager windowManager;
    /**
     * Provider name given to the GPS test provider and to every Location built in processLocation.
     */
    private static String gpsProvider = LocationManager.GPS_PROVIDER;
    private static View overlayView;

    private SavedLocation savedMarker;
    private OverlayCloseListener listener;
    private WindowManager.LayoutParams layoutParams;
    private Context appContext;
    private JoystickView joystickView;
    private SeekBar movementSeekBar = null;
    /**
     * Step length taken from the seek bar as progress / 10, so progress 5 gives 0.5;
     * computeDestination scales it by joystick strength.
     */
    private float movementStep;
    /**
     * Last Location built on the worker thread; attachLocation and the two updater runnables also
     * read it.
     */
    private Location currentLocation;
    /**
     * Runs networkLocationUpdater, which reposts itself; onDestroy and stopMocking remove those
     * callbacks only when it is non-null.
     */
    private Handler handler;
    private BroadcastReceiver receiver;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Position the joystick moves from; each move replaces it with the computed destination.
     */
    private LatLng currentLatLng;
    private LocationManager locationManager;
    // Binder given to clients
    IBinder binder = new LocalBinder();
    /**
     * Runs gpsLocationUpdater, which reschedules itself on this handler every second.
     */
    public Handler gpsHandler;


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        appContext = MockGPSService.this;
        // The Handler is created here on the main thread, so the callback that broadcasts
        // "markerLatLng" runs there and not on the worker.
        mockThread = new MockLocationThread(new Handler(), new LatLngCallback() {
            @Override
            public void onLatLng(LatLng latLng, int what) {
                Log.v(getClass().toString(), "LATLNG "+latLng);
                Intent intent = new Intent("markerLatLng");
                intent.putExtra("latlng", latLng);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            }
        }, getApplicationContext());
        mockThread.start();
        // createHandler calls getLooper, which waits until the thread has started, so start must
        // come first.
        mockThread.createHandler();

    }

    /**
     * Quits the worker's looper, removes the overlay, then unregisters the receiver;
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * and that is swallowed.
     */
    public void onDestroy() {
        // The worker thread and the overlay go with the service.
        mockThread.quit();
        if (overlayView != null) hideOverlay();

        try{
            unregisterReceiver(receiver);
            if(handler!=null)
                handler.removeCallbacksAndMessages(networkLocationUpdater);
        }catch (IllegalArgumentException e){

        }

    }

    @Override
    public void onStart(Intent intent, int startId) {
        Toast.makeText(this, "Service started by user.", Toast.LENGTH_LONG).show();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // NotificationReceiver sends this action with the chosen SavedLocation under the "MyClass"
        // extra.
        if(intent != null && "CHANGE_ACTION".equals(intent.getAction()))
        {
            savedMarker = (SavedLocation) intent.getSerializableExtra("MyClass");

            if(savedMarker!=null)
            {    LatLng latLng = new LatLng(savedMarker.getLatitude(), savedMarker.getLongitude());
               // handleMarker queues the place and refreshes the notification; setting
               // currentLatLng afterwards makes the next joystick move start from this place.
               handleMarker(savedMarker);
                setCurrentLatLng(latLng);


                Intent broadcast = new Intent("markerLatLng");
                intent.setAction("changeAction");
                broadcast.putExtra("latlng", currentLatLng);
                // Listeners of "markerLatLng" get the new position at once, without waiting for
                // the worker's own callback.
                LocalBroadcastManager.getInstance(MockGPSService.this).sendBroadcast(broadcast);
            }
        }
        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    /**
     * Clearing overlayView and joystickView makes hasOverlay and isJoystickShown report false
     * afterwards; calling this when the view was never added makes removeView throw.
     */
    public void hideOverlay() {

        if (windowManager != null) windowManager.removeView(overlayView);

        if (listener != null) listener.onClose();

        overlayView = null;
        joystickView = null;
    }

    public void showOverlay() {
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        overlayView = inflater.inflate(R.layout.joystickview, null);
        // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_SYSTEM_ALERT.
        int layoutType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        joystickView = overlayView.findViewById(R.id.joystickView);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Not focusable and not touch-modal, so key input and touches outside the overlay go on to
        // the apps below it.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.TRANSLUCENT);
        // With TOP|LEFT gravity, x and y are offsets from the screen's top-left corner, which the
        // drag code below changes directly.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        windowManager.addView(overlayView, layoutParams);


        ImageView imageOpen = overlayView.findViewById(R.id.imageOpen);
        if (imageOpen != null) imageOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MockGPSService.this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });

        ImageView imageClose = overlayView.findViewById(R.id.imageClose);
        if (imageClose != null) imageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOverlay();
            }
        });



        ImageView imageMove = overlayView.findViewById(R.id.imageMove);
        // Dragging moves the window by the finger's raw screen delta: down at raw (100, 200) with
        // the window at (10, 20), then a move to (130, 260), places it at (40, 80). A release
        // within 200 ms of the press counts as a click.
        imageMove.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownTime = SystemClock.elapsedRealtime();
                        startX = layoutParams.x;
                        startY = layoutParams.y;
                        startRawX = event.getRawX();
                        startRawY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        layoutParams.x = startX + (int)(event.getRawX() - startRawX);
                        layoutParams.y = startY + (int)(event.getRawY() - startRawY);
                        windowManager.updateViewLayout(overlayView, layoutParams);
                        return true;
                    case MotionEvent.ACTION_UP:
                        long pressDuration = SystemClock.elapsedRealtime() - touchDownTime;
                        if (pressDuration < 200) v.performClick();
                        return true;
                }
                return false;
            }
        });

        movementSeekBar = overlayView.findViewById(R.id.movementControl);
        if (movementSeekBar != null)
        {
            // Initial step from the bar's current position; a value of 0 here is raised to 0.1
            // later, in computeDestination.
            movementStep =  (float)movementSeekBar.getProgress()/10;
            movementSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                    // Progress 0 is treated as 1, so the step never drops below 0.1.
                    if(progress == 0)
                        progress=1;
                    movementStep = (float)progress/10;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

            });
        }
        // Directions 1 to 8 all take the same path: compute a destination from the joystick angle
        // and strength, store it as current and queue it. Direction 0 only clears the queue.
        joystickView.setOnMoveListener(new JoystickView.JoystickListener() {
            @Override
            public void onMove(int angle, int strength, int direction) {
                // Drops queued, unprocessed moves so the worker only handles the newest position
                // after its 200 ms wait.
                mockThread.handler.removeCallbacksAndMessages(null);
                switch (direction){
                    case 1:
                        LatLng latLngS = computeDestination(getCurrentLatLng(), angle, 1, strength, DistanceUnit.METER);
                        setCurrentLatLng(latLngS);
                        // "url" is only the label stored in pendingLatLngs and shown in log lines.
                        mockThread.enqueue("url", direction, latLngS);
                        break;
                    case 2:
                        LatLng latLngSE = computeDestination(getCurrentLatLng(), angle, 1, strength, DistanceUnit.METER);
                        setCurrentLatLng(latLngSE);
                        mockThread.enqueue("url", direction, latLngSE);
                        break;
                    case 3:
                        LatLng latLngSW = computeDestination(getCurrentLatLng(), angle, 1, strength, DistanceUnit.METER);
                        setCurrentLatLng(latLngSW);
                        mockThread.enqueue("url", direction, latLngSW);
                        break;
                    case 4:
                        LatLng latLngW = computeDestination(getCurrentLatLng(), angle, 1, strength, DistanceUnit.METER);
                        setCurrentLatLng(latLngW);
                        mockThread.enqueue("url", direction, latLngW);
                        break;
                    case 5:
                        LatLng latLngNE = computeDestination(getCurrentLatLng(), angle, 1, strength, DistanceUnit.METER);
                        setCurrentLatLng(latLngNE);
                        mockThread.enqueue("url", direction, latLngNE);
                        break;
                    case 6:
                        LatLng latLngN = computeDestination(getCurrentLatLng(), angle, 1, strength, DistanceUnit.METER);
                        setCurrentLatLng(latLngN);
                        mockThread.enqueue("url", direction, latLngN);
                        break;
                    case 7:
                        LatLng latLngNW = computeDestination(getCurrentLatLng(), angle, 1, strength, DistanceUnit.METER);
                        setCurrentLatLng(latLngNW);
                        mockThread.enqueue("url", direction, latLngNW);
                        break;
                    case 8:
                        LatLng latLngE = computeDestination(getCurrentLatLng(), angle, 1, strength, DistanceUnit.METER);
                        setCurrentLatLng(latLngE);
                        mockThread.enqueue("url", direction, latLngE);
                        break;
                    case 0:
                        mockThread.handler.removeCallbacksAndMessages(null);
                        break;
                }
            }
        }, 100);
    }

    public boolean hasOverlay() {return overlayView != null;}


    public LatLng getCurrentLatLng() {
        return currentLatLng;
    }


    /**
     * From Marshmallow on, reads the mock-location app op for this uid and the package
     * "com.valmerio.fakeGPS"; before that, reads the "mock_location" secure setting. Any exception
     * yields false.
     */
    public boolean isMockLocationEnabled() {
        boolean isMockLocation = false;
        try {
            //if marshmallow
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AppOpsManager opsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                isMockLocation = (opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), "com.valmerio.fakeGPS") == AppOpsManager.MODE_ALLOWED);
            } else {
                isMockLocation = !Settings.Secure.getString(getContentResolver(), "mock_location").equals("0");
            }
        } catch (Exception e) {
            return isMockLocation;
        }

        return isMockLocation;
    }

    /**
     * Ends the started service, takes down the foreground notification and MockLocationUpdater,
     * then removes the overlay as hideOverlay does, checking overlayView for null first.
     */
    public void stopMocking() {
        Toast.makeText(this, "Service stopped!", Toast.LENGTH_LONG).show();
        try{

            if(handler!=null)
            handler.removeCallbacksAndMessages(networkLocationUpdater);
        }catch (IllegalArgumentException e){
        }

        stopSelf();
        stopForeground(true);
        MockLocationUpdater.getInstance().stop();

        if (windowManager != null && overlayView != null) windowManager.removeView(overlayView);

        if (listener != null) listener.onClose();

        overlayView = null;
        joystickView = null;
    }

    public void setLocation(Location location) {
        // Only currentLatLng changes here; nothing is queued or pushed to the providers.
        setCurrentLatLng(new LatLng(location.getLatitude(), location.getLongitude()));


    }

    public void setCurrentLatLng(LatLng currentLatLng) {
        this.currentLatLng = currentLatLng;
    }


    /**
     * The first call builds the notification once, with channel, icon, text and the Change and
     * Reset actions, then posts it and makes the service foreground under id 112233. Later calls
     * reuse that builder and only swap title and text for the new place.
     */
    public void showNotification(SavedLocation savedLocation) {
        Log.v("Notification", "in");
        Intent notificationIntent = new Intent(this, MainActivity.class);
        Intent secondIntent = new Intent(this, MainActivity.class);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Request codes 55555, 12345 and 54321 keep the three PendingIntents to MainActivity apart
        // from each other.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                55555, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this);
            this.notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            this.notificationBuilder.setContentTitle(savedLocation.getLabel());
            this.notificationBuilder.setContentIntent(pendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.v("Notification", "ORED in");
                String CHANNEL_ID = "com.valmerio.fakegps-channel";
                // IMPORTANCE_LOW channel, so the ongoing notification shows without an alert.
                NotificationChannel chan = new NotificationChannel(CHANNEL_ID,"ComDiviFakeGPS", NotificationManager.IMPORTANCE_LOW);
                nm.createNotificationChannel(chan);

                chan.setSound(null,null);
                notificationBuilder.setChannelId(CHANNEL_ID);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setSmallIcon(R.mipmap.status_bar_icon);
                notificationBuilder.setColor(getResources().getColor(R.color.colorPrimary));
            } else {
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            }
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(savedLocation.getDisplayAddress()));

            Intent intentChange = new Intent(MockGPSService.this, MainActivity.class);
            intentChange.setAction("CHANGE_ACTION");
            intentChange.putExtra("MyClass", savedLocation);
            // FLAG_UPDATE_CURRENT overwrites the extras of a matching PendingIntent that already
            // exists.
            PendingIntent changeIntent = PendingIntent.getActivity(
                    this,12345, intentChange,PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.addAction(R.drawable.ic_change, "Change", changeIntent);
            Intent intentCancel = new Intent(MockGPSService.this, MainActivity.class);
            intentCancel.setAction("CANCEL_ACTION");
            PendingIntent cancelIntent = PendingIntent.getActivity(
                    this,54321, intentCancel,PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.addAction(R.drawable.ic_close, "Reset", cancelIntent);
            // Invoke the notification

            int notificationId = 112233;
            nm.notify(notificationId, notificationBuilder.build());
            startForeground(notificationId, notificationBuilder.build());
        } else {
            if (savedLocation != null) {
                secondIntent.setAction("CHANGE_ACTION");
                secondIntent.putExtra("MyClass", savedLocation);
                // Asking again with the same request code, target and action under
                // FLAG_UPDATE_CURRENT refreshes the extras of the PendingIntent already on the
                // Change action, so that action now carries this savedLocation.
                PendingIntent changeIntent = PendingIntent.getActivity(this,
                        12345, secondIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentTitle(savedLocation.getLabel());
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(savedLocation.getDisplayAddress()));

                // Invoke the notification

                int notificationId = 112233;
                nm.notify(notificationId, notificationBuilder.build());
                // Posting under the same id replaces the earlier notification instead of adding a
                // second one.
                startForeground(notificationId, notificationBuilder.build());
            }
        }
    }



    public class LocalBinder extends Binder {
        public MockGPSService getService() {
            // Return this instance so clients can call public methods
            return MockGPSService.this;
        }
    }

    public boolean isJoystickShown() {
        return (joystickView != null) && joystickView.isShown();
    }

    public void setListener(OverlayCloseListener listener) {this.listener = listener;}


    /**
     * Great-circle destination from start along a bearing in degrees (0 is north, 90 east in this
     * formula). The angular distance is movementStep × magnitude / 100 divided by
     * DistanceConverter's factor for the unit; with step 0.5 and strength 60 that is 0.3 before
     * the division. The distance parameter only feeds a logged value.
     */
    public LatLng computeDestination(LatLng start, double bearingSigned,
                                     double distance, int magnitude, DistanceUnit units) {

        double distanceRad;
        //Bearing in radians
        double brng = Math.toRadians(bearingSigned);
        //Latitude of start point in radians
        double lat1 = Math.toRadians(start.latitude);
        //Longitude of start point in radians
        double lng1 = Math.toRadians(start.longitude);
        // Writes the field too, so a zero step becomes 0.1 for later moves as well.
        if(movementStep == 0)
            movementStep = 0.1f;
        distance = distance + movementStep;
        distanceRad = (movementStep * magnitude / 100.0F)/DistanceConverter.getFactor(units);
        Log.v(MockGPSService.class.toString(), "is "+( magnitude * distance / 100.0));
        Log.v(MockGPSService.class.toString(), "distance is  "+ distance);
        Log.v(MockGPSService.class.toString(), "dR "+ distanceRad);
        // Latitude from the spherical law of cosines for a point at angular distance distanceRad.
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(distanceRad) +
                Math.cos(lat1) * Math.sin(distanceRad) * Math.cos(brng));
        // New longitude is not wrapped here; the LatLng constructor normalizes longitude into
        // [-180, 180) and clamps latitude.
        double lng2 = lng1 + Math.atan2(Math.sin(brng) * (Math.sin(distanceRad) * Math.cos(lat1)), Math.cos(distanceRad) - Math.sin(lat1) * Math.sin(lat2));

        //convert to degrees
        lat2 = Math.toDegrees(lat2);
        lng2 = Math.toDegrees(lng2);

        return new LatLng(lat2, lng2);
    }

    public interface LatLngCallback {
        void onLatLng(LatLng latLng, int what);
    }

    /**
     * Called by hideOverlay and stopMocking once the overlay has been removed.
     */
    public interface OverlayCloseListener {
        void onClose();
    }

    public MockLocationThread mockThread;

    /**
     * Worker thread that turns queued positions into test-provider locations; each message carries
     * the LatLng in obj and the joystick direction in what.
     */
    public class MockLocationThread extends HandlerThread {
        private final String tag = MockLocationThread.class.getSimpleName();
        // Filled on the main thread and emptied on the worker, so access is synchronized.
        private Map<LatLng, String> pendingLatLngs = Collections.synchronizedMap(new HashMap<LatLng, String>());
        private Handler callbackHandler;
        private LatLngCallback listener;
        public Handler handler;

        private Context context;
        LocationManager locationManager;

        /**
         * The constructor registers the test providers on the calling thread, before the worker
         * starts.
         */
        public MockLocationThread(Handler callbackHandler, LatLngCallback listener, Context context) {
            super(MockLocationThread.class.getSimpleName());
            this.callbackHandler = callbackHandler;
            this.listener = listener;
            this.context = context;

            prepareMockProvider();
        }

        private void prepareMockProvider() {
            // When mocking is not allowed it returns at once, leaving locationManager null.
            if (!isMockLocationEnabled()) return;
            Log.v(MockLocationThread.class.toString(), "prepareMOCK");
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // Drops any earlier test provider of that name so addTestProvider registers it fresh.
            // Before Q, removing one that was never added throws; there is nothing to drop then.
            try {
                locationManager.removeTestProvider(gpsProvider);
            } catch (IllegalArgumentException e) {
            }
            boolean requiresNetwork = false;
            boolean requiresSatellite = false;
            boolean requiresCell = false;
            boolean hasMonetaryCost = false;
            boolean supportsAltitude = false;
            boolean supportsSpeed = true;
            boolean supportsBearing = true;
            // Power and accuracy as MockLocationUpdater gives them: from API 31 on, addTestProvider
            // takes power 1..3 and accuracy 1..2 only.
            int powerRequirement = Criteria.POWER_LOW;
            int accuracy = Criteria.ACCURACY_FINE;
            // Advertises speed and bearing, fine accuracy and no altitude.
            locationManager.addTestProvider(gpsProvider, requiresNetwork, requiresSatellite, requiresCell, hasMonetaryCost,
                    supportsAltitude, supportsSpeed, supportsBearing, powerRequirement,
                    accuracy);
            // The provider must be enabled and marked available before location updates on it
            // reach apps.
            locationManager.setTestProviderEnabled(gpsProvider, true);
            locationManager.setTestProviderStatus(gpsProvider,
                    LocationProvider.AVAILABLE, null, System.currentTimeMillis());
            // processLocation reports a position only while the network provider is enabled, so a
            // network test provider is prepared beside the GPS one.
            try {
                locationManager.removeTestProvider(LocationManager.NETWORK_PROVIDER);
            } catch (IllegalArgumentException e) {
            }
            locationManager.addTestProvider(LocationManager.NETWORK_PROVIDER, requiresNetwork, requiresSatellite, requiresCell,
                    hasMonetaryCost, supportsAltitude, supportsSpeed, supportsBearing, powerRequirement, accuracy);
            locationManager.setTestProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        }



        /**
         * Adds the address to the end of the queue that is being processed.
         *
         * @param address The address to be added to the queue
         */
        public void enqueue(String address, int what, LatLng latLng) {
            // Keyed by LatLng value, so queuing an equal position twice keeps one entry, with the
            // last label.
            pendingLatLngs.put(latLng, address);
            Log.i(tag, address + " added to the queue");
            // Using a Handler, the address is posted at the end of this queue for processing in a
            // separate thread
            handler.obtainMessage(what, latLng).sendToTarget();
        }

        public void createHandler() {
            // The handler runs on the worker's looper. Each message first waits 200 ms, so bursts
            // of joystick moves, which clear earlier messages, settle on the newest one.
            handler = new Handler(getLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    LatLng latLng = (LatLng) message.obj;
                    Log.i(tag, String.format("Processing %s, %s", pendingLatLngs.get(latLng), message.what));

                        processLocation(latLng, message.what);

                    return true;
                }
            });
        }

        /**
         * Builds a Location with fixed accuracy 1 m, altitude 30, bearing 180 and speed 2, a time
         * 2 s ahead of now and the current elapsed-realtime clock. It hands the Location to
         * attachLocation and, when the network provider is enabled, pushes it there and reports
         * back.
         */
        private void processLocation(final LatLng latLng, final int what) {
            String address = pendingLatLngs.get(latLng);

            long timestamp = System.currentTimeMillis();

            try {
                currentLocation = new Location(gpsProvider);

                currentLocation.setLatitude(latLng.latitude);
                currentLocation.setLongitude(latLng.longitude);

                currentLocation.setTime(System.currentTimeMillis() + 2000);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    currentLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                }
                currentLocation.setAccuracy(1f);
                currentLocation.setAltitude(30);
                currentLocation.setBearing(180);
                // Runs on the worker thread; it stores the manager and Location on the service and
                // starts MockLocationUpdater with this Location.
                attachLocation(currentLocation, locationManager);

                currentLocation.setSpeed(2f);



                Bundle bundle = new Bundle();
                // Reports six satellites in the Location's extras.
                bundle.putInt("satellites", 6);
                currentLocation.setExtras(bundle);
                try {
                    // Calls Location.makeComplete by reflection when it exists; any failure is
                    // ignored.
                    Location.class.getMethod("makeComplete").invoke(currentLocation);
                } catch (Exception e) {
                }

                // Only while the network provider is enabled is the position pushed, its pending
                // entry removed and the callback posted; otherwise the entry stays and no
                // broadcast follows.
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.setTestProviderLocation(LocationManager.NETWORK_PROVIDER, currentLocation);
                    MockGPSService.this.locationManager = locationManager;
                    pendingLatLngs.remove(latLng);
                    // Reports the processed position on the caller's handler
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLatLng(latLng, what);
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Makes the place the mocked position, queued on mockThread as a joystick move is, and shows
     * it in the notification.
     */
    public void handleMarker(SavedLocation savedLocation) {
        LatLng latLng = new LatLng(savedLocation.getLatitude(), savedLocation.getLongitude());
        // Drops queued joystick moves so none of them is processed after the saved place; the
        // place is queued with direction 0.
        mockThread.handler.removeCallbacksAndMessages(null);
        mockThread.enqueue("marker", 0, latLng);
        showNotification(savedLocation);
    }

    /**
     * Shares the worker's manager and newest Location with the service, which the updater
     * runnables below then use.
     */
    public void attachLocation(Location location, LocationManager locationManager) {
        this.locationManager = locationManager;
        this.currentLocation = location;
        MockLocationUpdater.getInstance().start(currentLocation, MockGPSService.this);
    }

    private int networkIntervalMs = 5000;

    /**
     * Pushes currentLocation to the network test provider every networkIntervalMs (5000 ms) and
     * reschedules itself; a NullPointerException from a missing manager, handler or location ends
     * the loop silently.
     */
    Runnable networkLocationUpdater = new Runnable() {

        @Override
        public void run() {
            try {
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.setTestProviderLocation(LocationManager.NETWORK_PROVIDER, currentLocation);
                }
                handler.postDelayed(networkLocationUpdater, networkIntervalMs);
            }catch (NullPointerException e){

            }


        }
    };


    /**
     * Every second refreshes the time and elapsed-realtime clock of currentLocation and pushes it
     * to the GPS test provider; once mocking is no longer allowed it returns without rescheduling,
     * ending the loop.
     */
    private Runnable gpsLocationUpdater = new Runnable() {
        public void run() {
            Log.v("handler", "in from service");
            if (!isMockLocationEnabled()) {
                return;
            }

            currentLocation.setTime(System.currentTimeMillis());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                currentLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            }
            locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, currentLocation);
            gpsHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Window position and raw touch point captured on ACTION_DOWN, used to compute the drag
     * offset.
     */
    private int startX;
    private int startY;
    private float startRawX;
    private float startRawY;
    private long touchDownTime;
}
