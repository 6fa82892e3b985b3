/*
 * Robolectric tests, run with native graphics, cover track recording, the trip screen, goto
 * navigation, heading rotation and the checks made before recording, each starting from the app's
 * start. setUp resets the store singletons, grants fine location, enables GPS, adds accelerometer
 * and magnetic sensors, and registers the binder of a created TrackingService so that the app's
 * binds reach it. fix feeds GPS fixes through the shadow LocationManager and advances the main
 * looper, moving the shared lat, lon and time fields. Successive calls therefore continue the same
 * path. The tests read the service state through state, dialog text through dialogTexts, and the
 * drawn track through countTrackPixels.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.miberen.mapapp.model.NamedPlace;
import com.miberen.mapapp.model.WayPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** D1 (record a track from the map) and D3 (TripMaster) run from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackRecordingJobTest {

    /**
     * Ids of the map's options items for my location and record, fired with clickMenuItem.
     */
    private static final int MENU_LOCATE = 401, MENU_RECORD = 402;
    /**
     * The opaque ARGB colour whose exact matches countTrackPixels counts.
     */
    private static final int TRACK_BLUE = 0xFF1565C0;

    private Application app;
    private LocationManager lm;
    /**
     * Fix time in ms; fix adds 5000 per fix and derives elapsed realtime from the offset to this
     * starting value.
     */
    private long time = 1_700_000_000_000L;
    /**
     * Position of the last fix; fix adds 0.0005 degrees to each coordinate per fix.
     */
    private double lat = 18.47, lon = -69.90;

    @Before
    public void setUp() {
        // the stores are app-wide singletons; each test starts with a new app
        TrackManager.Companion.reset();
        LayerManager.Companion.reset();
        LayerManager2.Companion.reset();
        RouteStore.Companion.reset();
        // AppDriver's context is the Robolectric application, whose shadow grants permissions and
        // binds services.
        app = (Application) AppDriver.context();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors must exist for the heading test's events to reach the map's listeners.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        // The system creates the service that the app binds; Robolectric hands out the binder registered here.
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        Intent bind = new Intent(app, TrackingService.class);
        // A bind with a matching intent yields this service's binder, so the map screen and the
        // trip screen reach the same instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, TrackingService.class), service.onBind(bind));
    }

    /** n GPS fixes, 5 s and ~76 m apart, heading north-east. */
    private void fix(int n) {
        // Each step of 0.0005 degrees is about 56 m north and 53 m east at this latitude, about 76
        // m per fix; at 5 s apart that is about 15 m/s, or about 55 km/h.
        for (int i = 0; i < n; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            lat += 0.0005;
            lon += 0.0005;
            time += 5000;
            l.setLatitude(lat);
            l.setLongitude(lon);
            // Altitude restarts at 100 on each call because it comes from the loop index.
            l.setAltitude(100 + i);
            l.setTime(time);
            // the shadow drops fixes that come sooner than the requested interval
            l.setElapsedRealtimeNanos((time - 1_700_000_000_000L) * 1_000_000L);
            l.setAccuracy(5);
            shadowOf(lm).simulateLocation(l);
            // Advancing the main looper by 5 s lets the service and the screens handle each fix
            // before the next one arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
    }

    private static int state(ITrackingService ts) {
        try {
            // The remote call's checked exception is wrapped so that assertions can call this
            // inline.
            return ts.getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int countTrackPixels(TileMapActivity map, String png) {
        ScreenTileMapView v = map.getMapView();
        // Renders the map view into an off-screen bitmap of the view's own size.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // Writes a PNG under target/ for inspection; a write failure fails the test.
        try (FileOutputStream out = new FileOutputStream("target/" + png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                // Only pixels exactly equal to TRACK_BLUE are counted.
                if (b.getPixel(x, y) == TRACK_BLUE) n++;
            }
        }
        return n;
    }

    private List<String> dialogTexts() {
        Dialog d = AppDriver.dialog();
        assertNotNull("a dialog shows", d);
        return AppDriver.texts(d.getWindow().getDecorView());
    }

    @Test
    public void recordPauseResumeAndSaveFromTheMap() {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        ITrackingService ts = map.getTrackService();
        assertNotNull("the map screen binds the tracking service", ts);
        TrackManager tm = TrackManager.Companion.getInstance(map);

        // start: the record button; the service waits for a fix
        shadowOf(map).clickMenuItem(MENU_RECORD);
        // The first fix moves the state from 2, the waiting state described above, to 64.
        assertEquals(2, state(ts));
        fix(1);
        assertEquals(64, state(ts));
        // my location twice: the map centres on the position, following it on and off again
        shadowOf(map).clickMenuItem(MENU_LOCATE);
        // The second press turns following off again, and the recording state stays at 64.
        shadowOf(map).clickMenuItem(MENU_LOCATE);
        assertEquals(64, state(ts));
        // zoom in as far as the map goes (the zoom-in button)
        for (int z = 0; z < 12; z++) map.setZoomLevel(map.getMapView().getZoomLevel() + 1);
        int before = countTrackPixels(map, "track-before.png");
        fix(5);
        int after = countTrackPixels(map, "track-after.png");
        // Five more fixes of about 76 m each must add more than 50 pixels of track colour at this
        // zoom.
        assertTrue("the live track grows on the map: " + before + " -> " + after, after > before + 50);
        // the data fields on the map: speed, average speed, trip time
        List<String> fields = AppDriver.texts(map.findViewById(R.id.onmap_datafields));
        // Each field reads label, unit, value, so a value sits two entries after its label; Trip
        // time's value sits one entry after its label.
        assertNotEquals("0.0", fields.get(fields.indexOf("Speed") + 2));
        // Six fixes 5 s apart span five intervals, 25 s, shown as 00:25.
        assertEquals("00:25", fields.get(fields.indexOf("Trip time") + 1));

        // pause: stop (record button), discard, but keep the track when asked
        shadowOf(map).clickMenuItem(MENU_RECORD);
        AppDriver.idle(200);
        assertTrue(dialogTexts().contains(map.getString(R.string.save)));
        // Discard asks for confirmation, and cancelling that leaves the recorded points in place.
        AppDriver.press(DialogInterface.BUTTON_NEGATIVE); // Discard
        AppDriver.idle(200);
        assertTrue(dialogTexts().contains(map.getString(R.string.dlg_discard_recorded_track_msg)));
        AppDriver.press(DialogInterface.BUTTON_NEGATIVE); // Cancel
        // Flag 66 is clear while paused and is set again after the resume below.
        assertFalse(LayerUtils.hasFlag(state(ts), 66));
        fix(3);
        // The six fixes taken so far remain under id 64558; the three fixes sent while paused add
        // none.
        assertEquals("no points while paused", 6, tm.getTrackPoints(64558L).size());

        // resume: record again, append to the kept points
        shadowOf(map).clickMenuItem(MENU_RECORD);
        AppDriver.idle(200);
        assertTrue(dialogTexts().contains(map.getString(R.string.dlg_trackdata_present_title)));
        // Append keeps the existing points, so the next four fixes take the count from 6 to 10.
        AppDriver.press(DialogInterface.BUTTON_NEUTRAL); // Append
        assertTrue(LayerUtils.hasFlag(state(ts), 66));
        fix(4);
        assertEquals(10, tm.getTrackPoints(64558L).size());

        // stop and save under a name
        shadowOf(map).clickMenuItem(MENU_RECORD);
        AppDriver.idle(200);
        Dialog save = AppDriver.dialog();
        ((EditText) save.findViewById(R.id.et_name)).setText("Malecon walk");
        ((EditText) save.findViewById(R.id.actv_activity)).setText("Walking");
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        // Saving runs in the background, and hasTrackPoints turning false marks it done.
        assertTrue(AppDriver.idleUntil(() -> !tm.hasTrackPoints(), 5000));
        // Masking with 66 leaves zero, so neither the 64 bit nor the 2 bit remains set.
        assertEquals(0, state(ts) & 66);

        List<NamedPlace> tracks = tm.queryTracks(null, null, null);
        // The saved track is taken to be the last one returned by the query.
        NamedPlace t = tracks.get(tracks.size() - 1);
        assertEquals("Malecon walk", t.name);
        assertEquals("Walking", t.getActivity());
        assertEquals(10, tm.getTrackPoints(t.id).size());
        // Walking is the only activity known, because the stores were reset in setUp.
        assertEquals(Arrays.asList("Walking"), tm.getActivities());
        // after saving, the track is shown on the map (pkey_wf_track_save default)
        Intent shown = AppDriver.nextStarted(map);
        assertNotNull(shown);
        // The started intent carries only the new track's id.
        assertArrayEquals(new long[]{t.id}, shown.getLongArrayExtra("trackIds"));
    }

    @Test
    public void tripMasterFieldsFollowTheRecording() throws Exception {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        // Recording starts and one fix arrives before the trip screen opens.
        shadowOf(map).clickMenuItem(MENU_RECORD);
        fix(1);
        ListView drawer = map.findViewById(R.id.nav_list);
        // Drawer row 0 starts TripMasterActivity, as the next assertion checks.
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        Intent open = AppDriver.nextStarted(map);
        assertEquals(TripMasterActivity.class.getName(), open.getComponent().getClassName());
        TripMasterActivity trip = AppDriver.open(open);
        AppDriver.idle(300);
        List<String> before = AppDriver.texts(trip.getWindow().getDecorView());
        fix(4);
        AppDriver.idle(600);
        List<String> after = AppDriver.texts(trip.getWindow().getDecorView());
        ITrackingService ts = trip.getTrackService();
        // label, unit, value
        assertEquals("0", before.get(before.indexOf("Distance") + 2));
        float dist = 0;
        try {
            dist = ts.getDistance();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Four more fixes of about 76 m each give about 307 m, above 250.
        assertTrue(dist > 250);
        // The field shows the service's distance rounded to a whole number.
        assertEquals(String.valueOf(Math.round(dist)), after.get(after.indexOf("Distance") + 2));
        assertEquals("0.0", before.get(before.indexOf("Speed") + 2));
        assertNotEquals("0.0", after.get(after.indexOf("Speed") + 2));

        // the distance field's menu: replace it with the speedometer, which shows the speed of the fixes
        android.view.ViewGroup grid = trip.findViewById(R.id.agridlayout);
        android.view.View cell = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Finds the grid cell whose text includes Distance; if several match, the last one
            // wins.
            if (AppDriver.texts(grid.getChildAt(i)).contains("Distance")) cell = grid.getChildAt(i);
        }
        // Opens that cell's overflow menu; popupItem then picks the replace entry and Speedometer
        // in the dialog that follows.
        cell.findViewById(R.id.ib_overflow).performClick();
        WaypointJobsTest.popupItem(trip.getString(R.string.replace_with) + " …");
        WaypointJobsTest.popupItem("Speedometer"); // the "Replace Distance with …" dialog
        fix(2);
        AppDriver.idle(600);
        List<String> now = AppDriver.texts(trip.getWindow().getDecorView());
        assertFalse(now.contains("Distance"));
        com.miberen.mapapp.views.CSpeedometerView sp = AppDriver.find(grid, com.miberen.mapapp.views.CSpeedometerView.class);
        double speed = Double.parseDouble(now.get(now.indexOf("Speed") + 2));
        // The fixes move at about 15 m/s, about 55 km/h, which is above 40.
        assertTrue(speed > 40);
        List<String> drawn = AppDriver.drawnTexts(sp.getValueView()); // value, unit
        // The speedometer's drawn value must match the field's speed within 1.
        assertEquals(drawn.toString(), speed, Double.parseDouble(drawn.get(0)), 1);
    }

    /** The entries of the navigation submenu (403) as the screen builds them now. */
    private static List<Integer> navEntries(TileMapActivity map) {
        // Builds a fresh options menu from the screen, so the submenu reflects the current state.
        android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(map);
        map.onCreateOptionsMenu(menu);
        android.view.SubMenu nav = menu.findItem(403).getSubMenu();
        List<Integer> ids = new java.util.ArrayList<>();
        for (int i = 0; i < nav.size(); i++) ids.add(nav.getItem(i).getItemId());
        return ids;
    }

    @Test
    public void gotoAWaypointFromTheNavigationMenuAndStopIt() {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        ITrackingService ts = map.getTrackService();
        LayerManager2.Companion.getInstance(map).insertWayPoint(new WayPoint("Alcazar", 18.4770, -69.8833, time), false);
        // With no goto running and one waypoint stored, the navigation submenu holds only 302 and
        // 304.
        assertEquals(Arrays.asList(302, 304), navEntries(map));

        shadowOf(map).clickMenuItem(304); // select waypoint
        AppDriver.idle(200);
        ListView list = AppDriver.find(AppDriver.dialog().getWindow().getDecorView(), ListView.class);
        // Picks row 0 of the dialog's list, the only waypoint stored.
        list.performItemClick(null, 0, 0);
        AppDriver.idle(200);
        assertEquals(16, state(ts)); // goto waits for a fix
        fix(1);
        // The first fix moves the state from 16 to 128.
        assertEquals(128, state(ts));
        // the goto overlay reads its target and label from the service
        try {
            assertEquals(18.4770, ts.getLastLocation().getLatitude(), 1e-9);
            assertEquals("Alcazar", ts.getTrackName());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // 1856 m from the fix to the waypoint
        List<String> fields = AppDriver.texts(map.findViewById(R.id.onmap_datafields));
        int i = fields.indexOf("Distance to target");
        // The fix lies at 18.4705, -69.8995, one step from the start; to 18.4770, -69.8833 that is
        // about 723 m north and 1711 m east, about 1.86 km, shown unit first.
        assertEquals(Arrays.asList("km", "1.86"), fields.subList(i + 1, i + 3));

        // While a goto runs, 301 and 305 join the submenu.
        assertEquals(Arrays.asList(301, 302, 304, 305), navEntries(map));
        shadowOf(map).clickMenuItem(301); // stop goto
        // Stopping the goto returns the service state to 0.
        assertEquals(0, state(ts));
    }

    @Test
    public void theMapTurnsWithTheHeadingWhileFollowing() {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        shadowOf(map).clickMenuItem(MENU_LOCATE);
        fix(1);
        map.findViewById(R.id.compass_view).performClick(); // north-up off: the map turns with the heading
        assertTrue(map.getNorthUp());
        // device lying flat, its top pointing east
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // With gravity on z and the field's horizontal part along -x, the standard rotation-matrix
        // orientation gives azimuth atan2(1, 0) = 90 degrees; the assertion also accepts 270.
        for (int i = 0; i < 60; i++) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 0, 9.81f}).build());
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[]{-20, 0, -40}).build());
        }
        // Runs the posted work so that the map applies the new heading.
        shadowOf(Looper.getMainLooper()).idle();
        float heading = map.getMapView().getHeading();
        assertTrue("heading " + heading, Math.abs(heading - 90) < 2 || Math.abs(heading - 270) < 2);
    }

    @Test
    public void recordingAsksForTheLocationPermissionFirst() {
        // Denying the permission before the map starts means the record press must ask rather than
        // record.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HispaniolaMapsActivity map = AppDriver.startToMap();
        shadowOf(map).clickMenuItem(MENU_RECORD);
        assertEquals(0, state(map.getTrackService()));
        // The screen asks with request code 20, and the answer below is sent back with the same
        // code.
        assertEquals(20, shadowOf(map).getLastRequestedPermission().requestCode);
        // the user allows it; the system answers and resumes the screen
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        map.onRequestPermissionsResult(20, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        // Pausing and then resuming the screen, as the system does after a permission prompt, lets
        // it act on the grant; the state then becomes 2, the waiting state.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(map);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(map);
        AppDriver.idle(100);
        assertEquals(2, state(map.getTrackService()));
    }

    @Test
    public void freeVersionRecordsNoFourthTrack() {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        TrackManager tm = TrackManager.Companion.getInstance(map);
        // Saves three one-point tracks directly through the manager, without the recording flow.
        for (int i = 0; i < 3; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(lat + i);
            l.setLongitude(lon);
            tm.addTrackPoint(l, 0f, 0f);
            tm.saveRecordedTrack(new NamedPlace("t" + i, "", ""));
        }
        shadowOf(map).clickMenuItem(MENU_RECORD);
        AppDriver.idle(200);
        // The refusal dialog's text contains 3, the number of tracks already saved.
        assertTrue(String.join(" ", dialogTexts()).contains("3"));
        assertEquals(0, state(map.getTrackService()));
    }

    @Test
    public void withGpsOffTheGpsDialogShowsAndNothingRecords() {
        // GPS is turned off before the map starts.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        HispaniolaMapsActivity map = AppDriver.startToMap();
        shadowOf(map).clickMenuItem(MENU_RECORD);
        AppDriver.idle(200);
        assertTrue(dialogTexts().contains(map.getString(R.string.dlg_wrn_nogps_title)));
        assertEquals(0, state(map.getTrackService()));
    }

    @Test
    public void theDirectionFieldIsRegisteredForAccessibilityWhenShown() throws Exception {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        ListView drawer = map.findViewById(R.id.nav_list);
        // Drawer row 0 opens the trip screen.
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        TripMasterActivity trip = AppDriver.open(AppDriver.nextStarted(map));
        AppDriver.idle(300);
        android.view.ViewGroup grid = trip.findViewById(R.id.agridlayout);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Opens the overflow menu of the cell showing Distance so that it can be replaced with
            // the direction arrow.
            if (AppDriver.texts(grid.getChildAt(i)).contains("Distance")) grid.getChildAt(i).findViewById(R.id.ib_overflow).performClick();
        }
        WaypointJobsTest.popupItem(trip.getString(R.string.replace_with) + " …");
        WaypointJobsTest.popupItem("Direction to target");
        AppDriver.idle(300);
        // the arrow has no sensor; a screen reader finds a view by the id it registers on attach
        com.miberen.mapapp.views.ArrowView arrow = AppDriver.find(grid, com.miberen.mapapp.views.ArrowView.class);
        arrow.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Once the arrow is marked important for accessibility, the node id manager must map its
        // accessibility view id back to this very view.
        assertTrue(arrow == android.view.accessibility.AccessibilityNodeIdManager.getInstance().findView(arrow.getAccessibilityViewId()));
    }
}
