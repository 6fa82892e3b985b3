/*
 * Robolectric tests that drive the app's screens to check the route jobs: drawing and editing a
 * route in the map's route editor, the route list's actions, the point list, routes calculated
 * through a local proxy server, following a route through the tracking service, and the outline
 * built along an instruction's segment. Each test starts from the map, reaches further screens
 * through the drawer, menus and action modes, and checks results in RouteStore and in the rows the
 * screens render. The static helpers at the bottom each idle the main looper after every input, so
 * posted work has run before the next assertion; several are package-visible for reuse by other
 * job tests.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.RouteInstruction;
import com.miberen.mapapp.model.RouteSummary;
import com.miberen.standin.RoutingStandIn;
import com.miberen.standin.StandInServer;
import com.miberen.standin.TileServerStandIn;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.UnitFormatter;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs E1-E3: routes drawn on the map, their list, details, point list and actions, a route to a map point, following one. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the legacy bitmap fills rects past its end
public class RoutesJobTest {

    @Before
    public void fresh() {
        // Runs before each test; the exact route counts asserted below, such as one route after
        // one save, assume no routes are left over from an earlier test.
        AppDriver.resetSingletons();
    }

    @Test
    public void drawRouteOnMapSaveAndSeeItInTheList() throws Exception {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        // The route editor is an AppCompat action mode with no public getter, so actionMode reads
        // it from the activity's delegate.
        shadowOf(map).clickMenuItem(410); // menu: new route
        ActionMode mode = actionMode(map);
        assertNotNull("route editor started", mode);
        View mv = map.getMapView();
        // Taps are placed as fractions of the map view's size, so they land inside the map
        // whatever size the view has.
        float w = mv.getWidth(), h = mv.getHeight();
        tap(mv, w * 0.2f, h * 0.2f);
        tap(mv, w * 0.8f, h * 0.2f);
        tap(mv, w * 0.8f, h * 0.8f);
        tap(mv, w * 0.2f, h * 0.8f);
        tap(mv, w * 0.5f, h * 0.5f);
        // Trace of the point count: five taps give 5, undo gives 4, redo gives 5, undo gives 4,
        // and the save stores those 4, as asserted below.
        action(mode, 5); // undo the fifth point
        action(mode, 6); // redo
        action(mode, 5); // undo it again
        action(mode, 1); // save
        RouteStore store = RouteStore.Companion.getInstance(map);
        // Called with four null arguments, as everywhere in these tests, to get the saved routes;
        // one save must give exactly one.
        ArrayList<RouteSummary> routes = store.queryRoutes(null, null, null, null);
        assertEquals(1, routes.size());
        assertEquals(4, store.getPoints(routes.get(0).id).size());

        // leaving the editor asks to save once more; saving again keeps one route
        mode.finish();
        // Finishing the mode posts a save prompt; idling first lets the dialog appear before its
        // positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        // The second save must update the route the editor already saved, not add a copy, so the
        // count stays 1.
        assertEquals(1, store.queryRoutes(null, null, null, null).size());

        P2PRouteListFragmentActivity list = openFromDrawer(map, R.string.routes);
        List<String> shown = listTexts(list);
        RouteSummary r = routes.get(0);
        assertTrue(shown.toString(), shown.contains(r.name));
        // The expected row text is built with the same formatter and the length_0 string, so the
        // check needs no hard-coded unit or number format.
        String len = UnitFormatter.INSTANCE.formatDistance(r.distance, new FormattedValue()).toString(map);
        assertTrue(shown.toString(), shown.contains(TextFormatter.formatAppString(map, R.string.length_0, len)));
        assertTrue(shown.toString(), shown.contains("4 points"));
    }

    @Test
    public void routeEditorMovesDeletesReversesAndClearsPointsWithUndo() throws Exception {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        shadowOf(map).clickMenuItem(410); // menu: new route
        ActionMode mode = actionMode(map);
        View mv = map.getMapView();
        float w = mv.getWidth(), h = mv.getHeight();
        tap(mv, w * 0.2f, h * 0.2f); // A
        tap(mv, w * 0.5f, h * 0.5f); // B
        tap(mv, w * 0.8f, h * 0.2f); // C
        // Action 2 is the delete of the selected point and must be disabled while no point is
        // selected.
        assertFalse("nothing selected", mode.getMenu().findItem(2).isEnabled());
        // Overlay 9 is cast to RouteOverlay; the copy, taken before any edit, keeps A, B and C as
        // first placed for the comparisons at the end.
        ArrayList<AGeoPoint> abc = new ArrayList<>(((RouteOverlay) map.getOverlayManager().getOverlay(9)).getRouteList());
        assertEquals(3, abc.size());

        // drag B down by its marker
        long t = SystemClock.uptimeMillis();
        // Press on B, move 300 ms later to 80% of the height, then lift: B's marker is dragged
        // down and, per the comment on delete below, stays selected.
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.5f, h * 0.5f, 0));
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, w * 0.5f, h * 0.8f, 0));
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, w * 0.5f, h * 0.8f, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // Trace: A,B,C reversed is C,B',A; delete removes the selected B' giving C,A; clear
        // empties it; undo brings back C,A; the save stores 2 points.
        action(mode, 3); // reverse: C, B', A
        action(mode, 2); // delete the selected (moved) point: C, A
        action(mode, 4); // clear
        action(mode, 5); // undo the clear
        action(mode, 1); // save
        RouteStore store = RouteStore.Companion.getInstance(map);
        ArrayList<AGeoPoint> pts = store.getPoints(store.queryRoutes(null, null, null, null).get(0).id);
        assertEquals(2, pts.size());
        // Longitudes tell the points apart, since C (80% of the width) and A (20%) were tapped at
        // the same height.
        assertEquals("C first", abc.get(2).getLongitude(), pts.get(0).getLongitude(), 1e-6);
        assertEquals("then A", abc.get(0).getLongitude(), pts.get(1).getLongitude(), 1e-6);
    }

    @Test
    public void routeEditorShowsTheLengthOfTheNewRouteAfterAClear() throws Exception {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        shadowOf(map).clickMenuItem(410); // menu: new route
        ActionMode mode = actionMode(map);
        View mv = map.getMapView();
        float w = mv.getWidth(), h = mv.getHeight();
        tap(mv, w * 0.2f, h * 0.2f);
        tap(mv, w * 0.8f, h * 0.2f);
        tap(mv, w * 0.8f, h * 0.8f);
        // After three points the clear leaves an empty route, and two new taps follow, so the
        // shown length must cover only the two new points.
        action(mode, 4); // clear
        tap(mv, w * 0.2f, h * 0.8f);
        tap(mv, w * 0.5f, h * 0.8f);
        ArrayList<AGeoPoint> pts = ((RouteOverlay) map.getOverlayManager().getOverlay(9)).getRouteList();
        assertEquals(2, pts.size());
        // The expected text uses the coarse distance format of GeoUtils.routeLength over the
        // overlay's current two points.
        String len = UnitFormatter.INSTANCE.formatDistanceCoarse(com.miberen.mapapp.util.GeoUtils.routeLength(pts), new FormattedValue()).toString(map);
        TextView shown = mode.getCustomView().findViewById(R.id.tv_route_dist);
        assertEquals(TextFormatter.formatAppString(map, R.string.length_0, len), shown.getText().toString());
    }

    @Test
    public void pointListReordersAppendsAWaypointReversesAndSaves() throws Exception {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        RouteStore store = RouteStore.Companion.getInstance(map);
        // points gives each point a label extra, which the point list shows and the store keeps,
        // as the final check reads it back.
        long id = store.insertRoute(new RouteSummary("Ridge"), points("A", "B", "C", "D"), null);
        // A waypoint named Camp is stored so the waypoint picker opened later has a row to select.
        LayerManager2.Companion.getInstance(map).insertWayPoint(new WayPoint("Camp", 47.5, 11.5, 0L), false);

        P2PRouteListFragmentActivity list = openFromDrawer(map, R.string.routes);
        ActionMode mode = selectRow(list, "Ridge");
        // Action 3 on the selected route starts the point list screen.
        action(mode, 3); // route points
        P2PRoutePointListActivity pl = AppDriver.open(AppDriver.nextStarted(list));
        ListView lv = pl.findViewById(android.R.id.list);
        assertEquals(4, lv.getAdapter().getCount());

        // drag the first row by its left edge down onto the third
        View row = lv.getChildAt(0);
        // The row height scales the drag: rowH / 2 is the middle of the first row, and x = 10
        // grabs it by its left edge.
        int rowH = row.getHeight();
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, rowH / 2f, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, rowH * 3.5f, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, rowH * 3.5f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The drag moves A from first place to third, giving B,C,A,D.
        assertEquals("B,C,A,D", labels(pl));

        // append the waypoint through the waypoint picker
        shadowOf(pl).clickMenuItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(pl).getNextStartedActivityForResult();
        assertNotNull("picker started", pick);
        ActivityController<WaypointListFragmentActivity> pc = Robolectric.buildActivity(WaypointListFragmentActivity.class, pick.intent);
        // The calling activity is set before setup, so the picker, once finished, has a result
        // meant for the point list.
        shadowOf(pc.get()).setCallingActivity(pl.getComponentName());
        WaypointListFragmentActivity picker = pc.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Action 3 in the picker selects Camp and finishes the picker with a result.
        action(selectRow(picker, "Camp"), 3); // select
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are handed to the point list by hand with
        // receiveResult, which appends Camp as the last point.
        shadowOf(pl).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("B,C,A,D,Camp", labels(pl));

        // Reverse then undo leaves B,C,A,D,Camp; the redo reapplies the reverse, giving
        // Camp,D,A,C,B.
        shadowOf(pl).clickMenuItem(4); // reverse
        shadowOf(pl).clickMenuItem(2); // undo
        assertEquals("B,C,A,D,Camp", labels(pl));
        shadowOf(pl).clickMenuItem(3); // redo
        assertEquals("Camp,D,A,C,B", labels(pl));

        pl.onBackPressed(); // asks: save or discard
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button of the back prompt saves, and the saved labels must match the
        // reversed order.
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(pl.isFinishing());
        StringBuilder saved = new StringBuilder();
        for (AGeoPoint p : store.getPoints(id)) saved.append(saved.length() > 0 ? "," : "").append((String) p.getExtra("label"));
        assertEquals("Camp,D,A,C,B", saved.toString());
    }

    @Test
    public void routeListRenamesCopiesReversedDeletesAndExports() throws Exception {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        RouteStore store = RouteStore.Companion.getInstance(map);
        long id = store.insertRoute(new RouteSummary("Lake walk"), points("A", "B", "C"), null);
        P2PRouteListFragmentActivity list = openFromDrawer(map, R.string.routes);

        // Action 201 opens the rename dialog with its name field; confirming stores the new name
        // under the same id.
        action(selectRow(list, "Lake walk"), 201); // edit
        Dialog d = AppDriver.dialog();
        ((EditText) d.findViewById(R.id.et_name)).setText("Lake loop");
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Lake loop", store.getRoute(id).name);

        action(selectRow(list, "Lake loop"), 8); // reverse (a reversed copy)
        // The reversed copy is made asynchronously, so the test polls for a second route for up to
        // 5 s.
        AppDriver.idleUntil(() -> store.queryRoutes(null, null, null, null).size() == 2, 5000);
        // Ordered by "_id", the original route, inserted first, comes before the copy, so index 1
        // is the copy.
        ArrayList<RouteSummary> routes = store.queryRoutes(null, null, "_id", null);
        assertEquals(2, routes.size());
        long copy = routes.get(1).id;
        // The copy begins at C while the original still begins at A, and both must have the same
        // distance.
        assertEquals("C", store.getPoints(copy).get(0).getExtra("label"));
        assertEquals("A", store.getPoints(id).get(0).getExtra("label"));

        assertEquals(store.getRoute(id).distance, store.getRoute(copy).distance, 1e-6);
        action(selectRow(list, store.getRoute(copy).name), 5); // export
        // Confirming the format dialog keeps the preselected GPX; the file is then awaited in the
        // routes directory, where exactly one must appear.
        AppDriver.press(DialogInterface.BUTTON_POSITIVE); // in the preselected format, GPX
        File dir = AppUtils.INSTANCE.getRoutesDir(map);
        AppDriver.idleUntil(() -> dir.listFiles() != null && dir.listFiles().length > 0, 5000);
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        String gpx = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(gpx, gpx.contains("<rte>") && gpx.contains("<rtept"));

        action(selectRow(list, "Lake loop"), 6); // share
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        // Sharing writes a file and then starts a chooser, so the test waits for the started
        // intent before reading it.
        assertTrue("shared", AppDriver.idleUntil(() -> shadowOf(list).peekNextStartedActivity() != null, 5000));
        Intent chooser = AppDriver.nextStarted(list);
        // The chooser wraps the send intent, whose stream is a content URI of the app's
        // SharedFilesProvider; the file is found in the shared directory by the URI's last
        // segment.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        android.net.Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(list.getPackageName() + ".SharedFilesProvider", stream.getAuthority());
        File sharedFile = new File(FileSharing.getSharedDir(list), stream.getLastPathSegment()); // the provider's shared/ path
        String shared = new String(Files.readAllBytes(sharedFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(shared, shared.contains("Lake loop") && shared.contains("<rtept"));

        action(selectRow(list, "Lake loop"), 1); // show on map
        Intent show = AppDriver.nextStarted(list);
        HispaniolaMapsActivity shown = AppDriver.open(show);
        AppDriver.idle(300);
        // The route's latitudes are 47.00, 47.01 and 47.02, so a map centred on the route's middle
        // shows (47.00 + 47.02) / 2 = 47.01.
        assertEquals(47.01, shown.getMapView().getLatitude(), 0.01);

        // Called for its wait: listOf idles until the list shows rows again after the map was
        // opened.
        listTexts(list);
        // Action 200 deletes the copy after a confirmation; the delete is awaited until only the
        // original id remains.
        action(selectRow(list, store.getRoute(copy).name), 200); // delete
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        AppDriver.idleUntil(() -> store.queryRoutes(null, null, null, null).size() == 1, 5000);
        assertEquals(id, store.queryRoutes(null, null, null, null).get(0).id);
    }

    @Test
    public void routeListCachesTheMapAlongARouteAndSynchronizesIt() throws Exception {
        // The task service must be bound before the cache download is started from the route list.
        LayersJobTest.bindTaskService();
        try (StandInServer server = new StandInServer().useAsProxy()) {
            // With the server used as proxy, tile requests for that host are answered locally by
            // TileServerStandIn.
            server.route("a.tile.openstreetmap.org", new TileServerStandIn());
            HispaniolaMapsActivity map = AppDriver.startToMap();
            LayersJobTest.unlockFeatures(map);
            LayerManager lm = LayerManager.Companion.getInstance(map);
            // The layer id is looked up by its label, the app's OSM layer name, and its tile cache
            // is set on the map before the route list is opened.
            long osm = lm.queryLayers("label=?", new String[]{map.getString(R.string.layer_name_osm)}).get(0).getId();
            map.setTileCache(lm.getTileCacheInfo(map, osm), false);
            map.setZoomLevel(12);
            ArrayList<AGeoPoint> pts = new ArrayList<>();
            pts.add(new AGeoPoint(18.47, -69.95));
            pts.add(new AGeoPoint(18.49, -69.90));
            long id = RouteStore.Companion.getInstance(map).insertRoute(new RouteSummary("Malecon"), pts, null);
            P2PRouteListFragmentActivity list = openFromDrawer(map, R.string.routes); // the map keeps its layer and zoom

            action(selectRow(list, "Malecon"), 9); // cache map
            // Action 9 first shows a note on the storage permission; the next dialog is the
            // cache-on-path dialog found among the list's fragments.
            AppDriver.press(DialogInterface.BUTTON_POSITIVE); // the note on the storage permission
            CacheOnPathDialogFragment path = (CacheOnPathDialogFragment) LayersJobTest.fragment(list, CacheOnPathDialogFragment.class);
            TextView info = path.getDialog().findViewById(R.id.tv_info);
            // The info text reports a tile count once it has been computed; only then is the
            // download started.
            assertTrue(CacheJobTest.runUntil(() -> info.getText().toString().contains(" tiles"), 5000));
            AppDriver.press(DialogInterface.BUTTON_POSITIVE); // start
            assertTrue("no cached map", CacheJobTest.runUntil(() -> CacheJobTest.rows(map).size() == 1, 30000));
            // Column 2 of the cached-map row holds the download's id, which leads to its
            // BulkDownloadDatabase entry.
            BulkDownloadDatabase.BulkDownloadInfo entry = BulkDownloadDatabase.getInstance(map).getDownloadById(Long.parseLong(CacheJobTest.rows(map).get(0).get(2)));
            assertEquals("route_min", entry.getType());
            // The entry is of type "route_min" and points back to this route's id.
            assertEquals(id, entry.getItemId());
            TileProvider tiles = map.getMapView().getTileCache();
            // Checks that the tile holding the route's first point at zoom 11 was written under
            // the app's root directory.
            assertTrue(new File(AppUtils.getAppRootDir(map), tiles.getTileFileName((int) CacheJobTest.tileX(-69.95, 11), (int) CacheJobTest.tileY(18.47, 11), 11)).exists());

            action(selectRow(list, "Malecon"), 16); // synchronize
            // Synchronizing without an account ends in the toast "Not signed in."; the test waits
            // for it for up to 5 s.
            AppDriver.idleUntil(() -> "Not signed in.".equals(ShadowToast.getTextOfLatestToast()), 5000);
            assertEquals("Not signed in.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void calculateARouteOnTheMapWithTheRoutingServiceAndOpenItsInstructions() throws Exception {
        try (StandInServer server = new StandInServer()) {
            // the stand-in answers for the host of the app's own (encoded) service URL, via the JVM proxy
            server.route(new URL(MapWebService.getServiceUrl()).getHost(), new RoutingStandIn()).useAsProxy();
            HispaniolaMapsActivity map = AppDriver.startToMap();
            RouteStore store = RouteStore.Companion.getInstance(map);
            // Each pass draws, saves and saves again on leaving; the route count must then equal
            // the pass number n.
            for (int n = 1; n <= 2; n++) { // two routes, each saved in the editor and once more on leaving it
                shadowOf(map).clickMenuItem(410); // menu: new route
                ActionMode mode = actionMode(map);
                assertTrue("routing panel", AppDriver.idleUntil(() -> map.findViewById(R.id.cb_calc_route) != null, 5000));
                ((CheckBox) map.findViewById(R.id.cb_calc_route)).performClick(); // calculate the route
                View mv = map.getMapView();
                // Drawing the map once into a bitmap makes the view lay out its screen, which the
                // file's NATIVE graphics mode allows.
                mv.draw(new Canvas(Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888))); // the screen shows the map
                // The request count is taken before the taps, so the wait below sees a new routing
                // request.
                int asked = server.requests().size();
                tap(mv, mv.getWidth() * 0.3f, mv.getHeight() * 0.3f);
                // The second tap moves with n: at 0.6 of the width for n = 1 and 0.7 for n = 2, so
                // the two routes differ.
                tap(mv, mv.getWidth() * (0.5f + 0.1f * n), mv.getHeight() * 0.7f);
                View progress = map.findViewById(R.id.pb_calc_route);
                // Done when a new request has been made and the progress bar is gone, within 10 s.
                assertTrue("route calculated", AppDriver.idleUntil(() -> server.requests().size() > asked && progress.getVisibility() == View.GONE, 10000));
                action(mode, 1); // save
                mode.finish();
                shadowOf(Looper.getMainLooper()).idle();
                AppDriver.press(DialogInterface.BUTTON_POSITIVE); // save the changes: the saved route is replaced
                assertEquals(n, store.queryRoutes(null, null, null, null).size());
            }
            ArrayList<RouteSummary> routes = store.queryRoutes(null, null, "_id", null);
            long id = routes.get(0).id;
            // The route keeps the two tapped points, while the calculated contour has more than
            // two.
            assertEquals(2, store.getPoints(id).size());
            assertTrue(store.getContour(id).size() > 2);
            ArrayList<RouteInstruction> ins = store.getInstructions(id);
            // The first and last instruction texts come from the routing server's answer.
            assertEquals("Head south", ins.get(0).getText());
            assertEquals("Arrive", ins.get(ins.size() - 1).getText());

            P2PRouteListFragmentActivity list = openFromDrawer(map, R.string.routes);
            List<String> shown = listTexts(list);
            // Each route's name appears exactly once, so the double save of each route added no
            // duplicate row.
            for (RouteSummary r : routes) assertEquals(shown.toString(), 1, java.util.Collections.frequency(shown, r.name));
            action(selectRow(list, routes.get(0).name), 2); // details
            P2PRouteDetailsFragmentActivity details = AppDriver.open(AppDriver.nextStarted(list));
            // Details item 2 opens the instructions, whose grid has one item per stored
            // instruction.
            shadowOf(details).clickMenuItem(2); // instructions
            RouteInstructionsListFragmentActivity instr = AppDriver.open(AppDriver.nextStarted(details));
            GridView grid = instr.findViewById(android.R.id.list);
            assertEquals(ins.size(), grid.getAdapter().getCount());
            // Row 1 is rendered with no recycled view and must show the second instruction's text.
            shown = AppDriver.texts(grid.getAdapter().getView(1, null, grid));
            assertTrue(shown.toString(), shown.contains(ins.get(1).getText()));
        }
    }

    @Test
    public void calculateARouteToAPointOfTheMapAndSaveIt() throws Exception {
        try (StandInServer server = new StandInServer()) {
            server.route(new URL(MapWebService.getServiceUrl()).getHost(), new RoutingStandIn()).useAsProxy();
            // Sets the device's position, which the calculation uses as the start.
            WaypointJobsTest.here(); // the start: the device's position
            HispaniolaMapsActivity map = AppDriver.startToMap();
            ScreenTileMapView mv = map.getMapView();
            // The target is converted from the same pixel that is long-pressed, so the saved
            // route's last point can be compared with it.
            AGeoPoint to = mv.pixelToGeo(mv.getWidth() * 0.7f, mv.getHeight() * 0.3f, new AGeoPoint());
            WaypointJobsTest.longPress(mv, mv.getWidth() * 0.7f, mv.getHeight() * 0.3f);
            WaypointJobsTest.popupItem(map.getString(R.string.calc_route_to_here));
            CalcRouteFragmentActivity calc = AppDriver.open(AppDriver.nextStarted(map));
            TextView info = calc.findViewById(R.id.tv_info);
            // The info text starts with "Length" once the route has been calculated; polled for up
            // to 10 s.
            assertTrue(info.getText().toString(), AppDriver.idleUntil(() -> info.getText().toString().startsWith("Length"), 10000));
            // Saving with menu item 1609 finishes the calculation screen and starts the route list
            // opened next.
            shadowOf(calc).clickMenuItem(1609); // save
            assertTrue(AppDriver.idleUntil(calc::isFinishing, 5000));

            P2PRouteListFragmentActivity list = AppDriver.open(AppDriver.nextStarted(calc));
            RouteStore store = RouteStore.Companion.getInstance(map);
            ArrayList<RouteSummary> routes = store.queryRoutes(null, null, null, null);
            assertEquals(1, routes.size());
            ArrayList<AGeoPoint> pts = store.getPoints(routes.get(0).id);
            // The route's last point must be the long-pressed target, to within 1e-6 degrees.
            assertEquals(to.getLatitude(), pts.get(pts.size() - 1).getLatitude(), 1e-6);
            assertEquals(to.getLongitude(), pts.get(pts.size() - 1).getLongitude(), 1e-6);
            String len = UnitFormatter.INSTANCE.formatDistance(routes.get(0).distance, new FormattedValue()).toString(map);
            assertTrue(listTexts(list).contains(TextFormatter.formatAppString(map, R.string.length_0, len)));
        }
    }

    @Test
    public void followARouteThroughTheTrackingServiceWhileLocationsComeIn() throws Exception {
        android.app.Application app = (android.app.Application) AppDriver.context();
        // Location permissions are granted and the GPS provider enabled before the service is
        // bound and the map started.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Bound before the map starts, so the map's bindService reaches this service.
        IBinder binder = bindTrackingService();

        HispaniolaMapsActivity map = AppDriver.startToMap();
        ArrayList<AGeoPoint> pts = new ArrayList<>();
        // Three points due north along longitude 11.0, 0.01 degrees of latitude apart.
        for (int i = 0; i < 3; i++) pts.add(new AGeoPoint(47.0 + i * 0.01, 11.0));
        long id = RouteStore.Companion.getInstance(map).insertRoute(new RouteSummary("Valley"), pts, null);

        // Menu item 302 opens a dialog listing routes; clicking row 0, which shows Valley, starts
        // following it.
        shadowOf(map).clickMenuItem(302); // navigation: follow a route
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = AppDriver.dialog();
        ListView lv = AppDriver.find(d.getWindow().getDecorView(), ListView.class);
        View row = lv.getAdapter().getView(0, null, lv);
        assertTrue(AppDriver.texts(row).contains("Valley"));
        lv.performItemClick(row, 0, lv.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idle();

        // asInterface turns the bound binder into the interface the state and target are read
        // through.
        ITrackingService svc = ITrackingService.TrackingServiceStub.asInterface(binder);
        // The test treats bit 32 or bit 256 being set as the service following the route.
        assertTrue("following the route", (svc.getState() & (32 | 256)) != 0);
        fix(lm, pts.get(0));
        // Two fixes are sent at the first point; after them the target, read by getLastPoint, must
        // be the second point.
        fix(lm, pts.get(0)); // at the first point: the next one is the target
        assertTrue("route state", (svc.getState() & 256) != 0);
        assertEquals(pts.get(1).getLatitude(), svc.getLastPoint().getLatitude(), 1e-9);
        fix(lm, pts.get(1)); // at point 2: the last point is the target
        assertEquals(pts.get(2).getLatitude(), svc.getLastPoint().getLatitude(), 1e-9);
        fix(lm, pts.get(2)); // at the last point: the route is finished
        // After a fix at the last point both bits are cleared, so the route is finished.
        assertEquals(0, svc.getState() & (32 | 256));
    }

    /** Has the screens' bindService reach a created TrackingService (Robolectric starts no service by itself). */
    static IBinder bindTrackingService() {
        android.app.Application app = (android.app.Application) AppDriver.context();
        // Creates the service through Robolectric and calls onBind for its binder.
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, TrackingService.class));
        // Registers the binder for the service's component name, so later bindService calls with
        // it are connected to this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class), binder);
        return binder;
    }

    /**
     * Each fix adds 60 000 ms to this value before using it, so successive fixes carry times one
     * minute apart.
     */
    private static long fixTime = 1_700_000_000_000L;

    private static void fix(LocationManager lm, AGeoPoint p) {
        // Five seconds of looper time pass before each fix, so fixes are also spaced on the device
        // clock.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // The fix is stamped with the current elapsed clock, 5 m accuracy and the next fix time.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        l.setLatitude(p.getLatitude());
        l.setLongitude(p.getLongitude());
        l.setAccuracy(5f);
        l.setTime(fixTime += 60_000L);
        shadowOf(lm).simulateLocation(l);
        // Idling lets the service's listeners handle the fix before the caller reads the state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void instructionOutlineRunsAlongsideEveryPointOfTheSegment() throws Exception {
        ArrayList<AGeoPoint> line = new ArrayList<>();
        // Six points at latitude 47.0 stepping 0.01 degrees east, so the segment from index 0 to 5
        // runs due east.
        for (int i = 0; i < 6; i++) line.add(new AGeoPoint(47.0, 11.0 + i * 0.01)); // due east
        GeoObject<?> outline = new RouteOutlineBuilder(AppDriver.context()).buildOutline(line, 0, 5);
        // GeoJSON coordinates are [longitude, latitude], so getDouble(1) below reads a latitude;
        // ring 0 is the outline's outer ring, with 12 coordinates.
        org.json.JSONArray ring = outline.toGeoJson().getJSONArray("coordinates").getJSONArray(0);
        assertEquals(12, ring.length());
        double offset = ring.getJSONArray(1).getDouble(1) - 47.0;
        // A latitude offset above 5e-5 degrees is about 5.6 m, since one degree of latitude is
        // about 111 km.
        assertTrue("7.5 m aside", Math.abs(offset) > 5e-5);
        // Coordinates 1 to 4 must share coordinate 1's offset to within 1e-6, so those outline
        // points lie on one side at one distance.
        for (int i = 1; i < 5; i++) { // the inner points, on one side
            assertEquals("point " + i, offset, ring.getJSONArray(i).getDouble(1) - 47.0, 1e-6);
        }
    }

    // ---------------------------------------------------------------------------------------

    private static ArrayList<AGeoPoint> points(String... labels) {
        ArrayList<AGeoPoint> pts = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            // Latitude rises 0.01 per point while longitude alternates between 11.0 and 11.01 by i
            // % 2: A, B, C give (47.00, 11.00), (47.01, 11.01), (47.02, 11.00).
            AGeoPoint p = new AGeoPoint(47.0 + i * 0.01, 11.0 + (i % 2) * 0.01);
            p.putExtra("label", labels[i]);
            pts.add(p);
        }
        return pts;
    }

    /** The labels the point list shows, in order. */
    private static String labels(P2PRoutePointListActivity pl) {
        ListView lv = pl.findViewById(android.R.id.list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Every row is rendered from the adapter with no recycled view, so rows off the screen
            // are read too.
            View row = lv.getAdapter().getView(i, null, lv);
            sb.append(i > 0 ? "," : "").append(((android.widget.TextView) row.findViewById(R.id.label)).getText());
        }
        return sb.toString();
    }

    /** The support action mode an activity runs (the map's route editor, a list's selection). */
    static ActionMode actionMode(AppCompatActivity a) throws Exception {
        Object delegate = a.getDelegate();
        // Reads the AppCompat delegate's private mActionMode field; it is null when no mode runs,
        // which selectRow relies on.
        Field f = delegate.getClass().getDeclaredField("mActionMode");
        f.setAccessible(true);
        return (ActionMode) f.get(delegate);
    }

    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up 50 ms apart at the same point make a tap; idling lets the view handle it
        // before the next input.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses an item of an action mode's menu, which must be enabled. */
    static void action(ActionMode mode, int id) {
        assertNotNull("action mode", mode);
        // Fails with the item's id if it is disabled, instead of silently doing nothing.
        assertTrue("action " + id + " enabled", mode.getMenu().findItem(id).isEnabled());
        mode.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the drawer entry with the given title and opens the screen it starts. */
    static <T extends Activity> T openFromDrawer(TileMapActivity map, int titleRes) {
        // When more than one NavigationDrawerFragment is present, the last one found is used.
        NavigationDrawerFragment nav = null;
        for (Fragment f : map.getSupportFragmentManager().getFragments()) {
            if (f instanceof NavigationDrawerFragment) nav = (NavigationDrawerFragment) f;
        }
        assertNotNull("drawer", nav);
        ListView lv = nav.getView().findViewById(R.id.nav_list);
        String title = map.getString(titleRes);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            // Rows are matched on any of their texts containing the title; the first match is
            // clicked.
            if (AppDriver.texts(row).contains(title)) {
                lv.performItemClick(row, i, lv.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = AppDriver.nextStarted(map);
                assertNotNull("drawer entry " + title + " opened a screen", next);
                // Pausing the map by hand puts it in the background before the next screen opens.
                InstrumentationRegistry.getInstrumentation().callActivityOnPause(map); // the map goes to the background
                return AppDriver.open(next);
            }
        }
        // Reached only when no row shows the title.
        throw new AssertionError("no drawer entry " + title);
    }

    /** The list of a list screen (BaseListFragment under the tag "frg"), once it has rows. */
    static ListView listOf(FragmentActivity act) {
        Fragment f = act.getSupportFragmentManager().findFragmentByTag("frg");
        ListView lv = f.getView().findViewById(android.R.id.list);
        // Waits up to 5 s for rows; the list is returned even if none appeared in time.
        AppDriver.idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0, 5000);
        return lv;
    }

    /** The texts of every row of a list screen. */
    static List<String> listTexts(FragmentActivity act) {
        ListView lv = listOf(act);
        List<String> out = new ArrayList<>();
        // The adapter is checked on each pass as well as the count.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            out.addAll(AppDriver.texts(lv.getAdapter().getView(i, null, lv)));
        }
        return out;
    }

    static ActionMode selectRow(AppCompatActivity act, String name) throws Exception {
        // Uses the first row showing the name.
        return selectRow(act, name, 0);
    }

    /** Checks the row showing the given name (the n-th such row), which starts the selection's action mode. */
    static ActionMode selectRow(AppCompatActivity act, String name, int nth) throws Exception {
        // A selection still open is finished first, so the mode returned below belongs to this
        // row's selection.
        ActionMode open = actionMode(act);
        if (open != null) { // done with the last selection
            open.finish();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView lv = listOf(act);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            // The post-decrement skips matches until the nth: nth = 0 takes the first match, nth =
            // 1 the second.
            if (AppDriver.texts(row).contains(name) && nth-- == 0) {
                lv.performItemClick(row, i, lv.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return actionMode(act);
            }
        }
        // The message lists every row text, which shows what the list held when the name was
        // missing.
        throw new AssertionError("no row " + name + " in " + listTexts(act));
    }
}
