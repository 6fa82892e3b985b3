/*
 * Each binder call changes a mode field and then calls updateLocationRequests. That method starts,
 * switches or stops the location updates and the orientation sensor, and it ends in updateState.
 * Each fix goes through onLocationChanged: updateValues derives speed, bearing, climb and the trip
 * totals against the previous fix, then the point is recorded, the route tracker is advanced and
 * the callbacks are told. updateState turns the mode fields and hasFix into the flag word. Only
 * when that word changes does it refresh the foreground notification and broadcast the old and new
 * flags, and the getters read what these paths leave behind.
 */
package com.miberen.mapapp;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.Orientation;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.OrientationSensor;

import java.util.ArrayList;

/**
 * The service behind ITrackingService: it takes locations from the LocationManager while one of
 * its modes is on, records the track into tracks.db (track id 64558, see TrackManager), follows a
 * goto point or a route, keeps the trip values the data fields show and tells registered
 * callbacks about new locations, state changes and reached route points.
 *
 * The contract's names are not what its callers use them for (RecordingHelper, TrackRecordActivity,
 * MapPopup, RouteSelectDialogFragment): getStateFlags() and getState() give the state flags below;
 * stopTracking()/resumeTracking() start or resume recording, pauseTracking() stops it;
 * startTracking() switches following the position on or off; addWaypoint() starts a goto to the
 * point, startSegment() ends it; hasFixSince(id) starts following the route with that id,
 * finishTrack() ends it; getLastPoint() is the point navigated to. getLastLocation() and
 * getTrackName() are the goto target and its label (OverlayManager), getFirstLocation() the last fix.
 */
public class TrackingService extends Service implements LocationListener {

    // State flags, tested with LayerUtils.hasFlag (any bit).
    /** A mode needs locations but no location provider is enabled. */
    static final int FLAG_NO_PROVIDER = 1;
    /**
     * Each mode has a waiting bit, used before the first fix of an update session, and an active
     * bit once a fix has arrived; following also splits by whether the requested provider is GPS.
     */
    static final int FLAG_RECORD_WAITING = 2;
    static final int FLAG_LOCATE_WAITING_GPS = 4;
    static final int FLAG_LOCATE_WAITING = 8;
    static final int FLAG_GOTO_WAITING = 16;
    static final int FLAG_ROUTE_WAITING = 32;
    static final int FLAG_RECORDING = 64;
    static final int FLAG_GOTO = 128;
    static final int FLAG_ROUTE = 256;
    static final int FLAG_FOLLOW_NETWORK = 512;
    static final int FLAG_FOLLOW_GPS = 1024;

    private static final int NOTIFICATION_ID = 64558;
    private static final String CHANNEL_ID = "tracking";

    /**
     * Callers register through addListener, and RemoteCallbackList drops callbacks whose process
     * has died.
     */
    private final RemoteCallbackList<TrackingServiceCallback> callbacks = new RemoteCallbackList<>();
    private final ServiceBinder binder = new ServiceBinder();

    private LocationManager locationManager;
    /** The heading, sent to the callbacks while locations are requested. */
    private OrientationSensor orientationSensor;
    /**
     * Only heading changes are forwarded; accuracy level changes are ignored.
     */
    private final OrientationSensor.OrientationListener orientationListener = new OrientationSensor.OrientationListener() {
        @Override
        public void onOrientationChanged(float degrees, int accuracy) {
            notifyOrientationChanged(new Orientation(degrees, accuracy));
        }

        @Override
        public void onAccuracyLevelChanged(int level) {
        }
    };
    /** The provider locations are requested from, null while none is requested. */
    private String provider;
    /**
     * Minimum time between fixes in ms, passed to requestLocationUpdates together with a minimum
     * distance of 0.
     */
    private int minInterval = 1000;
    /**
     * The last computed state, which updateState compares against to decide whether anything
     * changed.
     */
    private int flags;

    // modes
    private boolean recording;
    private boolean following;
    private AGeoPoint gotoTarget;
    private RouteTracker routeTracker;

    /** A location arrived since the updates were (re)started. */
    private boolean hasFix;
    private Location lastLocation;
    /** The previous fix of the running update session, null after the updates stop. */
    private Location prevFix;
    /**
     * Fix times of the points recorded since recording was last started through setRecording, read
     * by index through the binder.
     */
    private final ArrayList<Long> pointTimes = new ArrayList<>();

    // trip values, cleared by reset()
    private long startTime;
    /**
     * Sum in ms of the positive gaps between consecutive fixes of one update session.
     */
    private long tripTime;
    /**
     * Metres between consecutive fixes of a session, summed whether or not recording is on.
     */
    private float distance;
    // statistics, cleared by clearStats()
    private float maxSpeed;
    /**
     * NaN until a fix with an altitude arrives.
     */
    private float minAltitude = Float.NaN;
    private float maxAltitude = Float.NaN;
    private float totalAscent;
    private float totalDescent;
    /**
     * Holds the smallest accuracy reported so far, and 0 until a fix has one.
     */
    private float maxAccuracy;
    // values of the last fix
    private float speed;
    private float bearing;
    private float climb;
    private float slope;

    /**
     * Stored in the order min latitude, max latitude, min longitude, max longitude.
     */
    private double[] boundingBox;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        orientationSensor = new OrientationSensor(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Location updates and the sensor listener are removed before kill unregisters every
        // callback.
        stopLocationUpdates();
        callbacks.kill();
        super.onDestroy();
    }

    // ---- location input ------------------------------

    private boolean hasLocationPermission() {
        // Only fine location is checked; without it no updates are requested and provider stays
        // null.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests locations while a mode is on (GPS, else the network provider) and stops them
     * when none is, then recomputes the state. With neither provider enabled the request goes to
     * GPS anyway, so that onProviderEnabled tells when it is switched on.
     */
    private void updateLocationRequests() {
        // Any one mode is enough to keep the updates running.
        boolean needed = recording || following || gotoTarget != null || routeTracker != null;
        if (!needed) {
            stopLocationUpdates();
        } else {
            String wanted = LocationManager.GPS_PROVIDER;
            // GPS is kept unless it is off and the network provider is on, so with both off GPS is
            // still requested.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                wanted = LocationManager.NETWORK_PROVIDER;
            }
            // An unchanged provider keeps the running request, so repeated calls do not reset the
            // fix state.
            if (!wanted.equals(provider)) {
                // Switching provider clears hasFix and prevFix, so the modes show waiting again
                // and the gap between the two providers' fixes adds no distance.
                stopLocationUpdates();
                if (hasLocationPermission()) {
                    try {
                        locationManager.requestLocationUpdates(wanted, minInterval, 0f, this);
                        // provider is set only when the request succeeds. It stays null without
                        // permission or after a SecurityException, and computeFlags then reports
                        // FLAG_NO_PROVIDER.
                        provider = wanted;
                        orientationSensor.startListening(orientationListener);
                    } catch (SecurityException e) {
                        AppLog.logException(e);
                    }
                }
            }
        }
        // Runs in every branch, so a mode change reaches the flags even when the request itself is
        // unchanged.
        updateState();
    }

    private void stopLocationUpdates() {
        if (provider != null) {
            locationManager.removeUpdates(this);
            orientationSensor.stopListening(orientationListener);
            provider = null;
        }
        // These are cleared even with no active request, which ends the current update session.
        hasFix = false;
        prevFix = null;
    }

    @Override
    public void onLocationChanged(Location loc) {
        if (loc == null) {
            return;
        }
        hasFix = true;
        // A startTime of 0 means unset, so the first fix after creation sets it, and so does the
        // first fix after a resetTrip that had no fix.
        if (startTime == 0) {
            startTime = loc.getTime();
        }
        // updateValues needs the previous fix, so prevFix is replaced only afterwards.
        updateValues(loc);
        lastLocation = loc;
        prevFix = loc;

        if (recording) {
            // The point carries the speed and bearing that updateValues has just derived.
            TrackManager.Companion.getInstance(this).addTrackPoint(loc, speed, bearing);
            pointTimes.add(loc.getTime());
        }

        // When updateLocation reports a change, a finished route drops the tracker and may stop
        // the updates; otherwise the callbacks get the new current route point.
        if (routeTracker != null && routeTracker.updateLocation(loc)) {
            if (routeTracker.isFinished()) {
                routeTracker = null;
                updateLocationRequests();
            } else {
                notifyPositionChanged(routeTracker.getCurrentPoint());
            }
        }

        // On the first fix of a session this turns the waiting bits into active ones; unchanged
        // flags broadcast nothing.
        updateState();
        // Callbacks get the fix after the state, with the altitude truncated to whole metres, so
        // 312.8 becomes 312.
        notifyLocationChanged(loc);
    }

    private void updateValues(Location loc) {
        // A fix without speed starts at 0 and may be replaced below by a speed derived from the
        // previous fix, while the bearing keeps its last value instead.
        speed = loc.hasSpeed() ? loc.getSpeed() : 0f;
        if (loc.hasBearing()) {
            bearing = loc.getBearing();
        }
        // Keeps the smallest accuracy, with 0 standing for not set.
        if (loc.hasAccuracy() && (maxAccuracy == 0f || loc.getAccuracy() < maxAccuracy)) {
            maxAccuracy = loc.getAccuracy();
        }
        if (prevFix != null) {
            float dist = prevFix.distanceTo(loc);
            // Location times are in ms, so dist * 1000 / dt is m/s: 50 m in 10000 ms gives 5 m/s.
            long dt = loc.getTime() - prevFix.getTime();
            distance += dist;
            // Fixes with equal or backward times still add distance, but they add no time and no
            // derived speed.
            if (dt > 0) {
                tripTime += dt;
                if (!loc.hasSpeed()) {
                    speed = dist * 1000f / dt;
                }
            }
            // A fix at the same place keeps the previous bearing.
            if (!loc.hasBearing() && dist > 0f) {
                bearing = prevFix.bearingTo(loc);
            }
            if (loc.hasAltitude() && prevFix.hasAltitude()) {
                float dAlt = (float) (loc.getAltitude() - prevFix.getAltitude());
                // A change of 0 falls into the else branch and adds nothing to the descent.
                if (dAlt > 0) {
                    totalAscent += dAlt;
                } else {
                    totalDescent -= dAlt;
                }
                // Climb is in m/s and slope in percent: rising 2 m over 40 m in 8000 ms gives 0.25
                // m/s and 5.
                climb = dt > 0 ? dAlt * 1000f / dt : 0f;
                slope = dist > 0f ? dAlt * 100f / dist : 0f;
            }
        }
        // maxSpeed also takes speeds derived from positions.
        if (speed > maxSpeed) {
            maxSpeed = speed;
        }
        if (loc.hasAltitude()) {
            float alt = (float) loc.getAltitude();
            // NaN marks the range as empty, so the first altitude sets both ends.
            if (Float.isNaN(minAltitude) || alt < minAltitude) {
                minAltitude = alt;
            }
            if (Float.isNaN(maxAltitude) || alt > maxAltitude) {
                maxAltitude = alt;
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Enabling or disabling a provider can change the wanted provider and the FLAG_NO_PROVIDER
        // bit.
        updateLocationRequests();
    }

    @Override
    public void onProviderDisabled(String provider) {
        updateLocationRequests();
    }

    // ---- state ------------------------------

    private int computeFlags() {
        // Recording and following on GPS before any fix give 2 | 4 = 6. If GPS is also switched
        // off, FLAG_NO_PROVIDER raises this to 7.
        int f = 0;
        if (recording) {
            f |= hasFix ? FLAG_RECORDING : FLAG_RECORD_WAITING;
        }
        if (gotoTarget != null) {
            f |= hasFix ? FLAG_GOTO : FLAG_GOTO_WAITING;
        }
        if (routeTracker != null) {
            f |= hasFix ? FLAG_ROUTE : FLAG_ROUTE_WAITING;
        }
        if (following) {
            // The GPS or network bit follows the provider currently requested, not the provider of
            // the last fix.
            boolean gps = LocationManager.GPS_PROVIDER.equals(provider);
            if (hasFix) {
                f |= gps ? FLAG_FOLLOW_GPS : FLAG_FOLLOW_NETWORK;
            } else {
                f |= gps ? FLAG_LOCATE_WAITING_GPS : FLAG_LOCATE_WAITING;
            }
        }
        // Checked only when some mode is on, so an idle service reports 0.
        if (f != 0 && (provider == null || !locationManager.isProviderEnabled(provider))) {
            f |= FLAG_NO_PROVIDER;
        }
        return f;
    }

    private void updateState() {
        int newFlags = computeFlags();
        // Unchanged flags cause neither a notification update nor a broadcast.
        if (newFlags == flags) {
            return;
        }
        int oldFlags = flags;
        flags = newFlags;
        // The notification is updated before the callbacks hear about the change.
        updateNotification();

        // beginBroadcast and finishBroadcast must be paired. A RemoteException from one callback
        // is logged and the rest are still called, and each notify method below follows the same
        // pattern.
        int n = callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                callbacks.getBroadcastItem(i).onStatusChanged(oldFlags, newFlags);
            } catch (RemoteException e) {
                AppLog.logException(e);
            }
        }
        callbacks.finishBroadcast();
    }

    private void notifyLocationChanged(Location loc) {
        int n = callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                callbacks.getBroadcastItem(i).onLocationChanged(loc, recording, speed, (int) loc.getAltitude());
            } catch (RemoteException e) {
                AppLog.logException(e);
            }
        }
        callbacks.finishBroadcast();
    }

    private void notifyOrientationChanged(Orientation o) {
        int n = callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                callbacks.getBroadcastItem(i).onOrientationChanged(o);
            } catch (RemoteException e) {
                AppLog.logException(e);
            }
        }
        callbacks.finishBroadcast();
    }

    private void notifyPositionChanged(AGeoPoint point) {
        int n = callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                callbacks.getBroadcastItem(i).onPositionChanged(point);
            } catch (RemoteException e) {
                AppLog.logException(e);
            }
        }
        callbacks.finishBroadcast();
    }

    /**
     * In the foreground with a notification while any mode is on, a plain background service
     * otherwise.
     */
    private void updateNotification() {
        // With no mode on, the service leaves the foreground and removes its notification.
        if (flags == 0) {
            stopForeground(true);
            return;
        }
        // Channels exist only from Android O on, and low importance plays no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // The recording icon is used when either recording bit is set and the locate icon
        // otherwise; the text describes the current flags.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(LayerUtils.hasFlag(flags, FLAG_RECORD_WAITING | FLAG_RECORDING)
                        ? R.drawable.jk_tb_track_record_active_vector : R.drawable.jk_tb_locate_me_active_vector)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(RecordingHelper.INSTANCE.describeBlockingOperations(this, flags))
                .setOngoing(true);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // FLAG_IMMUTABLE exists from API 23 on, so it is added only there.
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, piFlags));
        }
        Notification notification = builder.build();
        // This runs again on each state change and replaces the notification under the same id.
        startForeground(NOTIFICATION_ID, notification);
    }

    // ---- modes ------------------------------

    private void setRecording(boolean on) {
        recording = on;
        if (on) {
            // Only starting through setRecording clears the recorded point times; resumeTracking
            // sets recording directly and keeps them.
            pointTimes.clear();
        }
        updateLocationRequests();
    }

    private boolean startGoto(double lat, double lon, String name) {
        AGeoPoint target = new AGeoPoint(lat, lon);
        if (name != null) {
            // The name is kept as the "label" extra that getTrackName returns.
            target.putExtra("label", name);
        }
        gotoTarget = target;
        updateLocationRequests();
        return true;
    }

    private boolean startRoute(long routeId) {
        ArrayList<AGeoPoint> points = RouteStore.Companion.getInstance(this).getPoints(routeId);
        // An unknown or empty route returns false and leaves all modes unchanged.
        if (points == null || points.isEmpty()) {
            return false;
        }
        routeTracker = new RouteTracker(points);
        // The last known fix lets the tracker place itself before the next fix arrives.
        if (lastLocation != null) {
            routeTracker.updateLocation(lastLocation);
        }
        updateLocationRequests();
        return true;
    }

    private void resetTrip() {
        // Without a fix startTime becomes 0, so the next fix sets it; the statistics are left
        // untouched.
        startTime = lastLocation != null ? lastLocation.getTime() : 0L;
        tripTime = 0L;
        distance = 0f;
    }

    private void clearStatistics() {
        maxSpeed = 0f;
        minAltitude = Float.NaN;
        maxAltitude = Float.NaN;
        totalAscent = 0f;
        totalDescent = 0f;
        maxAccuracy = 0f;
    }

    /** The point navigated to: the goto point, else the route point ahead. */
    private AGeoPoint currentTarget() {
        // A goto point takes precedence over a running route.
        if (gotoTarget != null) {
            return gotoTarget;
        }
        return routeTracker != null ? routeTracker.getCurrentPoint() : null;
    }

    private final class ServiceBinder extends ITrackingService.TrackingServiceStub {

        @Override
        public int getState() {
            // Both state getters return the same flag word.
            return flags;
        }

        @Override
        public int getStateFlags() {
            return flags;
        }

        @Override
        public void startTracking() {
            // Each call flips following, so two calls restore the previous state.
            following = !following;
            updateLocationRequests();
        }

        @Override
        public void stopTracking() {
            setRecording(true);
        }

        @Override
        public void resumeTracking() {
            recording = true;
            updateLocationRequests();
        }

        @Override
        public void pauseTracking() {
            setRecording(false);
        }

        @Override
        public void startTrack(String name) {
            // The name argument is not used.
            setRecording(true);
        }

        @Override
        public String getTrackName() {
            return gotoTarget != null ? gotoTarget.getExtra("label") : null;
        }

        @Override
        public void startSegment() {
            // Ends the goto, and the updates stop too if no other mode is on.
            gotoTarget = null;
            updateLocationRequests();
        }

        @Override
        public void finishTrack() {
            routeTracker = null;
            updateLocationRequests();
        }

        @Override
        public boolean addWaypoint(double lat, double lon, String name, long time) {
            return startGoto(lat, lon, name);
        }

        @Override
        public boolean hasFixSince(long routeId) {
            return startRoute(routeId);
        }

        @Override
        public AGeoPoint getLastPoint() {
            return currentTarget();
        }

        @Override
        public void reset() {
            resetTrip();
        }

        @Override
        public void clearStats() {
            clearStatistics();
        }

        @Override
        public void setMinInterval(int interval) {
            minInterval = interval;
            // With no active request the new interval is only kept for the next one. Otherwise
            // stopping first clears provider, so updateLocationRequests requests again, and hasFix
            // and prevFix are cleared as well.
            if (provider != null) {
                // request again with the new interval
                stopLocationUpdates();
                updateLocationRequests();
            }
        }

        @Override
        public void setBoundingBox(double minLat, double maxLat, double minLon, double maxLon) {
            boundingBox = new double[]{minLat, maxLat, minLon, maxLon};
        }

        @Override
        public void addListener(TrackingServiceCallback cb) {
            if (cb != null) {
                // Null listeners are ignored.
                callbacks.register(cb);
            }
        }

        @Override
        public void removeListener(TrackingServiceCallback cb) {
            if (cb != null) {
                callbacks.unregister(cb);
            }
        }

        @Override
        public String getStatusMessage() {
            return RecordingHelper.INSTANCE.describeBlockingOperations(TrackingService.this, flags);
        }

        @Override
        public Location getFirstLocation() {
            return lastLocation;
        }

        @Override
        public Location getLastLocation() {
            if (gotoTarget == null) {
                return null;
            }
            // Each call builds a new Location with provider "goto" and only latitude and longitude
            // set.
            Location target = new Location("goto");
            target.setLatitude(gotoTarget.getLatitude());
            target.setLongitude(gotoTarget.getLongitude());
            return target;
        }

        @Override
        public long getLastFixTime() {
            return lastLocation != null ? lastLocation.getTime() : 0L;
        }

        @Override
        public long getStartTime() {
            return startTime;
        }

        @Override
        public long getEndTime() {
            // The end time is the last fix time, or 0 before any fix.
            return getLastFixTime();
        }

        @Override
        public long getElapsedTime() {
            return tripTime;
        }

        @Override
        public int getPointCount() {
            return pointTimes.size();
        }

        @Override
        public long getPointTime(int index) {
            // The index must be below getPointCount, or ArrayList throws
            // IndexOutOfBoundsException.
            return pointTimes.get(index);
        }

        @Override
        public float getDistance() {
            return distance;
        }

        @Override
        public float getSpeed() {
            return speed;
        }

        @Override
        public float getSpeedKmh() {
            // m/s times 3.6 gives km/h, so 5 m/s is 18 km/h.
            return speed * 3.6f;
        }

        @Override
        public float getMaxSpeed() {
            return maxSpeed;
        }

        @Override
        public float getAverageSpeed() {
            // Distance over trip time: 1500 m in 300000 ms gives 5 m/s, and the result is 0 while
            // no time has accumulated.
            return tripTime > 0 ? distance * 1000f / tripTime : 0f;
        }

        @Override
        public float getAltitude() {
            return lastLocation != null ? (float) lastLocation.getAltitude() : 0f;
        }

        @Override
        public float getMinAltitude() {
            return minAltitude;
        }

        @Override
        public float getMaxAltitude() {
            return maxAltitude;
        }

        @Override
        public float getTotalAscent() {
            return totalAscent;
        }

        @Override
        public float getTotalDescent() {
            return totalDescent;
        }

        @Override
        public float getClimb() {
            return climb;
        }

        @Override
        public float getSlope() {
            return slope;
        }

        @Override
        public float getBearing() {
            return bearing;
        }

        @Override
        public float getAccuracy() {
            return lastLocation != null ? lastLocation.getAccuracy() : 0f;
        }

        @Override
        public float getMaxAccuracy() {
            return maxAccuracy;
        }

        @Override
        public float getHdop() {
            // Missing extras give 0, and so does a missing key, because Bundle.getFloat returns 0
            // for an absent key.
            return lastLocation != null && lastLocation.getExtras() != null ? lastLocation.getExtras().getFloat("hdop") : 0f;
        }

        @Override
        public float getVdop() {
            return lastLocation != null && lastLocation.getExtras() != null ? lastLocation.getExtras().getFloat("vdop") : 0f;
        }

        @Override
        public int getSatelliteCount() {
            return lastLocation != null && lastLocation.getExtras() != null ? lastLocation.getExtras().getInt("satellites") : 0;
        }
    }
}
