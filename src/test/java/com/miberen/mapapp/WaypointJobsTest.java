/*
 * Robolectric tests that drive the map app through its screens to check that waypoints are created
 * from the map, listed, renamed, moved into folders, deleted, shown on the map, exported, shared,
 * detailed and picked for a route. Before each test, setUp clears the app's process-wide stores
 * and routes the tile hosts and the reverse-geocoding host to a local server that acts as proxy,
 * so a test can count the requests that reached it; tearDown closes that server. Tests put data
 * straight into the stores before starting the map, then use the static helpers at the bottom to
 * press, find and click views. Every helper idles the main looper after clicking, so posted work
 * has run before the next assertion, and fails with an AssertionError naming what it looked for.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.miberen.mapapp.dialog.FolderSelectDialogFragment;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.overlay.WayPointOverlay2;
import com.miberen.standin.NominatimStandIn;
import com.miberen.standin.Places;
import com.miberen.standin.StandInServer;
import com.miberen.standin.TileServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs C1-C4: waypoints created on the map, listed, edited, moved, deleted, exported, detailed. */
@RunWith(RobolectricTestRunner.class)
public class WaypointJobsTest {

    /** Where the device believes it is: near the Zona Colonial of Santo Domingo. */
    static final double HERE_LAT = 18.4735, HERE_LON = -69.8840;

    /**
     * Local server that receives the app's HTTP traffic; built in setUp, read by tests through
     * requests() to check which paths went out, and closed in tearDown.
     */
    private StandInServer internet;

    @Before
    public void setUp() throws Exception {
        // Runs before any store is requested, so the activities started below build their stores
        // afresh instead of reusing those of an earlier test.
        freshStores();
        internet = new StandInServer();
        // One handler serves all three tile hosts, so a tile request gives the same kind of answer
        // whichever host the app picks.
        TileServerStandIn tiles = new TileServerStandIn();
        for (String host : new String[]{"a.tile.openstreetmap.org", "b.tile.openstreetmap.org", "c.tile.openstreetmap.org"}) {
            internet.route(host, tiles);
        }
        // Reverse-geocoding requests go to a separate handler; the tests look for paths starting
        // with "/reverse" to tell whether a lookup was sent.
        internet.route("nominatim.openstreetmap.org", new NominatimStandIn());
        // Routes are registered first, then the server is made the proxy, so the app's requests to
        // these hosts reach the handlers above.
        internet.useAsProxy();
    }

    @After
    public void tearDown() throws Exception {
        // Closes the server so the next test's setUp can build and route a new one.
        internet.close();
    }

    /**
     * C1: a long press on the map, "Save as waypoint", a name and an icon: the waypoint is stored
     * and drawn where the finger was.
     */
    @Test
    public void longPressSavesAWaypointWithNameAndIcon() throws Exception {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        ScreenTileMapView mv = map.getMapView();
        // A point off the centre, 30 px right and 20 px up; on a 480 by 800 view that is (270,
        // 380), so the hit test below shows the mark is placed at the touch point and not at the
        // map centre.
        float x = mv.getWidth() / 2f + 30, y = mv.getHeight() / 2f - 20;
        longPress(mv, x, y);
        popupItem(map.getString(R.string.save_as_waypoint));

        // The dialog must already be showing after the popup click; a null here means the popup
        // entry opened nothing.
        Dialog d = AppDriver.dialog();
        assertNotNull("no waypoint dialog", d);
        assertEquals(map.getString(R.string.new_waypoint), ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
        ((EditText) d.findViewById(R.id.wp_name)).setText("  Casa de Colón ");
        ((EditText) d.findViewById(R.id.wp_desc)).setText("Alcázar");
        // The icon button flips the dialog to its icon grid (child 1); choosing an icon flips back
        // to the form (child 0), which both asserts check.
        d.findViewById(R.id.bt_icon).performClick();
        assertEquals(1, ((ViewFlipper) d.findViewById(R.id.viewflipper)).getDisplayedChild());
        GridView icons = d.findViewById(R.id.iconselect_gridview);
        // The grid's item id at position 3 is the value the waypoint is expected to store as its
        // icon id.
        long iconId = icons.getAdapter().getItemId(3);
        icons.performItemClick(icons.getAdapter().getView(3, null, icons), 3, iconId);
        assertEquals(0, ((ViewFlipper) d.findViewById(R.id.viewflipper)).getDisplayedChild());
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);

        // Same process-wide store the activity wrote to, so the saved waypoint can be read back
        // directly.
        LayerManager2 store = LayerManager2.Companion.getInstance(map);
        // itemType=0 selects waypoints; folders are queried later with itemType=1.
        List<WayPoint> all = store.queryWayPoints("itemType=0", new String[0], null, null);
        assertEquals(1, all.size());
        WayPoint wp = all.get(0);
        // The name was typed with spaces around it; the stored name is trimmed.
        assertEquals("Casa de Colón", wp.name);
        assertEquals("Alcázar", wp.getDescription());
        assertEquals(iconId, wp.getIconId());
        assertEquals("Waypoint Casa de Colón created", ShadowToast.getTextOfLatestToast());
        WayPointOverlay2 marks = (WayPointOverlay2) MapHost.Companion.getOverlayManager(map).getOverlay(OverlayManager.LayerTypes.IDX_WAYPOINTS_OVERLAY);
        // Hit test at the same screen coordinates as the long press; it only finds the mark if the
        // pixel-to-map conversion was right on save.
        WayPoint hit = marks.findAt(mv, x, y);
        assertNotNull("the new waypoint is not drawn where the map was pressed", hit);
        assertEquals(wp.id, hit.id);

        // a long press on the drawn waypoint edits it; Save waits for a change
        longPress(mv, x, y);
        // The second long press lands on the drawn mark, so the popup offers Edit for it instead
        // of saving a new point.
        popupItem(map.getString(R.string.edit));
        d = AppDriver.dialog();
        android.widget.Button save = ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
        // Save starts disabled because nothing in the form differs from the stored waypoint yet.
        assertFalse(save.isEnabled());
        ((EditText) d.findViewById(R.id.wp_desc)).setText("Alcázar de Colón");
        assertTrue(save.isEnabled());
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Alcázar de Colón", store.getWayPoint(wp.id).getDescription());
        // The edit updates the existing row in place, so the count stays at 1.
        assertEquals(1, store.countWayPoints());
        assertEquals("Changes saved", ShadowToast.getTextOfLatestToast());
    }

    /**
     * C1: "New waypoint" of the map menu names the point at the map centre after its road (reverse
     * geocoding); a name left empty is stored empty, as the dialog saves what it is given.
     */
    @Test
    public void newWaypointIsNamedFromItsAddress_emptyNameIsStoredEmpty() {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        ScreenTileMapView mv = map.getMapView();
        // The place the address handler reports for the map centre; the expected name and
        // description are built from it below.
        Places.Place near = Places.nearest(mv.getLatitude(), mv.getLongitude());
        shadowOf(map).clickMenuItem(407);
        // The dialog only appears once the address lookup has answered, so the test idles up to 10
        // s for it.
        assertTrue("no dialog after the address lookup", AppDriver.idleUntil(() -> AppDriver.dialog() != null, 10000));
        Dialog d = AppDriver.dialog();
        // The request list is the failure message, so a missing lookup shows what did go out.
        assertTrue(internet.requests().toString(), internet.requests().stream().anyMatch(r -> r.path.startsWith("/reverse")));
        EditText name = d.findViewById(R.id.wp_name);
        // The name is the road of the nearest place, "Calle " plus its name, and the description
        // is "Centro, " plus its province.
        assertEquals("Calle " + near.name, name.getText().toString());
        assertEquals("Centro, " + near.province, ((EditText) d.findViewById(R.id.wp_desc)).getText().toString());

        // Spaces only: after trimming this is an empty name, which is still saved.
        name.setText("   ");
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        List<WayPoint> all = LayerManager2.Companion.getInstance(map).queryWayPoints("itemType=0", new String[0], null, null);
        assertEquals(1, all.size());
        assertEquals("", all.get(0).name);
        // The point is stored at the map centre, to within 1e-6 degrees.
        assertEquals(mv.getLatitude(), all.get(0).getLatitude(), 1e-6);
    }

    /** The free version keeps at most 3 waypoints: both ways of saving one show the pro dialog instead. */
    @Test
    public void freeVersionStopsAtThreeWaypoints() throws Exception {
        LayerManager2 store = LayerManager2.Companion.getInstance(AppDriver.context());
        // Three waypoints are stored before the map starts, at latitudes 18.40, 18.41 and 18.42,
        // so the map opens with the free limit already reached.
        for (int i = 0; i < 3; i++) store.insertWayPoint(new WayPoint("p" + i, 18.4 + i / 100.0, -69.9, 0L), false);
        HispaniolaMapsActivity map = AppDriver.startToMap();

        ScreenTileMapView mv = map.getMapView();
        longPress(mv, mv.getWidth() / 2f, mv.getHeight() / 2f);
        popupItem(map.getString(R.string.save_as_waypoint));
        // The pro dialog is looked up among the activity's fragments, as it is a support
        // DialogFragment.
        Fragment pro = fragment(map, ProVersionDialog.class);
        assertNotNull("no pro dialog", pro);
        assertTrue(AppDriver.texts(((android.support.v4.app.DialogFragment) pro).getDialog().getWindow().getDecorView())
                .contains("The free version is restricted to 3 waypoints. Go pro to save more waypoints."));
        // The limit is checked before the editor is created, so no edit dialog fragment exists.
        assertNull(fragment(map, WaypointEditDialog.class));
        ((android.support.v4.app.DialogFragment) pro).dismiss();
        // Lets the dismissal finish so the fragment is gone before the second path is tried.
        AppDriver.idle(50);

        shadowOf(map).clickMenuItem(407);
        AppDriver.idle(300);
        assertNotNull(fragment(map, ProVersionDialog.class));
        assertNull(fragment(map, WaypointEditDialog.class));
        assertEquals(3, store.countWayPoints());
        // No reverse lookup was sent, so the limit stops the menu path before the address request
        // too.
        assertTrue(internet.requests().stream().noneMatch(r -> r.path.startsWith("/reverse")));
    }

    /**
     * C2: the list from the drawer shows the waypoints with their distance; one is renamed, put in
     * a new folder, another is deleted; sorting by name reorders them.
     */
    @Test
    public void listFromDrawer_renameMoveToNewFolderDelete() throws Exception {
        // Gives the device a last position so the list can show distances and the place name.
        here();
        LayerManager2 store = LayerManager2.Companion.getInstance(AppDriver.context());
        // About 49 m from here (0.0004 degrees north is about 44 m, 0.0002 degrees west about 21
        // m), which matches the "[45]\d m" pattern below.
        long fort = store.insertWayPoint(new WayPoint("Fortaleza", 18.4731, -69.8838, 0L), false);
        // About 2.9 km from here (about 1.06 km north and 2.75 km west), which matches the
        // "[23]... km" pattern below.
        long park = store.insertWayPoint(new WayPoint("Parque", 18.4830, -69.9100, 0L), false);
        HispaniolaMapsActivity map = AppDriver.startToMap();

        // The drawer click only yields the intent; AppDriver.open starts the list activity from
        // it.
        WaypointListFragmentActivity list = AppDriver.open(drawer(map, R.string.waypoints));
        ListView lv = list.findViewById(android.R.id.list);
        // The list fills in asynchronously, so the test idles up to 5 s until both rows are there.
        assertTrue(AppDriver.idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2, 5000));
        // newest first; each row tells its distance from here
        assertEquals("Parque", rowText(lv, 0, R.id.name));
        assertEquals("Fortaleza", rowText(lv, 1, R.id.name));
        // The row text is also the failure message, so a wrong unit or value shows in the report.
        assertTrue(rowText(lv, 1, R.id.dist), rowText(lv, 1, R.id.dist).matches("[45]\\d m"));
        assertTrue(rowText(lv, 0, R.id.dist), rowText(lv, 0, R.id.dist).matches("[23]([.,]\\d+)? km"));
        // the place of the device, told by the address stand-in
        assertTrue(AppDriver.idleUntil(() -> "Santo Domingo, República Dominicana".contentEquals(
                ((TextView) list.findViewById(R.id.tv_location)).getText()), 5000));

        shadowOf(list).clickMenuItem(132); // order by name
        // By name, "Fortaleza" sorts before "Parque", the reverse of the newest-first order.
        assertEquals("Fortaleza", rowText(lv, 0, R.id.name));

        // rename: Edit opens the waypoint editor
        check(lv, fort);
        // Checking a row opens the list's action mode; this action on the checked row starts the
        // editor.
        action(list, 201);
        Intent edit = AppDriver.nextStarted(list);
        assertEquals(EditWaypointActivity.class.getName(), edit.getComponent().getClassName());
        EditWaypointActivity editor = AppDriver.open(edit);
        ((EditText) editor.findViewById(R.id.wp_name)).setText("Fortaleza Ozama");
        editor.findViewById(R.id.bt_icon).performClick();
        AppDriver.idle(50);
        // In the editor the icon grid comes up in a separate dialog instead of a flipper page, so
        // it is searched for in the dialog's views.
        GridView icons = AppDriver.find(AppDriver.dialog().getWindow().getDecorView(), GridView.class);
        long iconId = icons.getAdapter().getItemId(5);
        icons.performItemClick(icons.getAdapter().getView(5, null, icons), 5, iconId);
        // This menu item saves the changes and finishes the editor, which the next asserts check.
        shadowOf(editor).clickMenuItem(1609);
        assertTrue(editor.isFinishing());
        assertEquals("Fortaleza Ozama", store.getWayPoint(fort).name);
        assertEquals(iconId, store.getWayPoint(fort).getIconId());

        // a new folder, and the waypoint moved into it
        shadowOf(list).clickMenuItem(120);
        // Gives the name dialog time to show before it is looked up.
        AppDriver.idle(50);
        Dialog nameDlg = AppDriver.dialog();
        ((EditText) nameDlg.findViewById(R.id.et_name)).setText("Zona Colonial");
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        // The new folder adds a third row next to the two waypoints.
        assertTrue(AppDriver.idleUntil(() -> lv.getAdapter().getCount() == 3, 5000));
        WayPoint folder = store.queryWayPoints("itemType=1", new String[0], null, null).get(0);
        assertEquals("Zona Colonial", folder.name);
        assertEquals("Zona Colonial", rowText(lv, 0, R.id.name)); // folders first

        check(lv, fort);
        action(list, 202);
        FolderSelectDialogFragment picker = (FolderSelectDialogFragment) fragment(list, FolderSelectDialogFragment.class);
        assertNotNull(picker);
        ListView folders = picker.getView().findViewById(android.R.id.list);
        // The folder picker's first row is the only folder, "Zona Colonial"; the item id 0 is
        // passed as the row id.
        folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
        picker.getView().findViewById(R.id.bt_select).performClick();
        AppDriver.idle(200);
        assertEquals(folder.id, store.getWayPoint(fort).parentId);
        // The moved waypoint leaves the top level, so the rows go from 3 to 2.
        assertTrue(AppDriver.idleUntil(() -> lv.getAdapter().getCount() == 2, 5000));

        // delete the other one, after the question
        check(lv, park);
        action(list, 200);
        // The first text in the dialog is the question, counting the checked items.
        assertEquals("Delete 1 waypoint?", AppDriver.texts(AppDriver.dialog().getWindow().getDecorView()).get(0));
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        // Deletion runs in the background, so the test waits until the store no longer returns the
        // waypoint.
        assertTrue(AppDriver.idleUntil(() -> store.getWayPoint(park) == null, 5000));
        assertTrue(AppDriver.idleUntil(() -> lv.getAdapter().getCount() == 1, 5000));
        // Folder and moved waypoint remain: three items minus the deleted one, showing that the
        // count includes folders.
        assertEquals(2, store.countWayPoints());

        // the folder opens on its icon and shows the moved waypoint
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.icon).performClick();
        // Inside the folder only the moved, renamed waypoint is listed.
        assertTrue(AppDriver.idleUntil(() -> lv.getAdapter().getCount() == 1 && "Fortaleza Ozama".equals(rowText(lv, 0, R.id.name)), 5000));

        // Back leaves the folder first; deleting the folder takes its waypoint with it
        list.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        // Back inside a folder returns to the top level and keeps the screen open.
        assertFalse(list.isFinishing());
        assertTrue(AppDriver.idleUntil(() -> "Zona Colonial".equals(rowText(lv, 0, R.id.name)), 5000));
        check(lv, folder.id);
        action(list, 200);
        // The question counts the folder and the one waypoint it holds.
        assertEquals("Delete 1 folder (1 waypoint)?", AppDriver.texts(AppDriver.dialog().getWindow().getDecorView()).get(0));
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        // Reaching 0 shows the folder's waypoint was deleted along with the folder.
        assertTrue(AppDriver.idleUntil(() -> store.countWayPoints() == 0, 5000));
    }

    /**
     * C2/C4: selected waypoints are shown on the map, exported to a KML file in the waypoints
     * folder and shared as GPX.
     */
    @Test
    public void listShowsOnMapExportsAndShares() throws Exception {
        LayerManager2 store = LayerManager2.Companion.getInstance(AppDriver.context());
        long a = store.insertWayPoint(new WayPoint("Faro a Colón", 18.4780, -69.8680, 0L), false);
        long b = store.insertWayPoint(new WayPoint("Catedral", 18.4727, -69.8840, 0L), false);
        HispaniolaMapsActivity map = AppDriver.startToMap();
        WaypointListFragmentActivity list = AppDriver.open(drawer(map, R.string.waypoints));
        ListView lv = list.findViewById(android.R.id.list);
        assertTrue(AppDriver.idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2, 5000));

        // Both waypoints are checked so the actions below apply to the pair.
        check(lv, a);
        check(lv, b);
        action(list, 1);
        Intent show = AppDriver.nextStarted(list);
        // The order of the ids in the extra isn't fixed, so the arrays are compared sorted.
        assertArrayEqualsUnordered(new long[]{a, b}, show.getLongArrayExtra("wps_ids"));
        HispaniolaMapsActivity shown = AppDriver.open(show);
        AppDriver.idle(200);
        WayPointOverlay2 marks = (WayPointOverlay2) MapHost.Companion.getOverlayManager(shown).getOverlay(OverlayManager.LayerTypes.IDX_WAYPOINTS_OVERLAY);
        // The map opened from the list draws exactly the two selected waypoints.
        assertEquals(2, marks.size());

        action(list, 5);
        chooseFormat("KML");
        File dir = AppUtils.INSTANCE.getWaypointsDir(list);
        // written once the task's result dialog shows
        assertTrue(AppDriver.idleUntil(() -> fragment(list, com.miberen.mapapp.dialog.ExportResultDialog.class) != null, 5000));
        // Takes the first file listed in the waypoints folder, expected to be the export just
        // written.
        File kml = dir.listFiles()[0];
        assertTrue(kml.getName(), kml.getName().endsWith(".kml"));
        String text = new String(java.nio.file.Files.readAllBytes(kml.toPath()), "UTF-8");
        // The file holds both names and the longitude written as -69.868, without the trailing
        // zero of -69.8680.
        assertTrue(text, text.contains("Faro a Colón") && text.contains("Catedral") && text.contains("-69.868"));

        action(list, 6);
        chooseFormat("GPX");
        // The share file is written in the background, so the test waits until an activity is
        // started.
        assertTrue(AppDriver.idleUntil(() -> shadowOf(list).peekNextStartedActivity() != null, 5000));
        Intent chooser = AppDriver.nextStarted(list);
        // The started intent is a chooser that carries the ACTION_SEND intent in EXTRA_INTENT; the
        // stream extra points at the shared file.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * C3: the details show name and coordinates; fetching the altitude from the app's web service
     * is refused before any request leaves (its HTTPS trust store can't be made), so nothing is
     * stored and the fetch button stays.
     */
    @Test
    public void detailsShowTheWaypoint_altitudeFetchIsRefused() throws Exception {
        LayerManager2 store = LayerManager2.Companion.getInstance(AppDriver.context());
        long id = store.insertWayPoint(new WayPoint("Pico Duarte", 19.0228, -70.9986, 0L), false);
        HispaniolaMapsActivity map = AppDriver.startToMap();
        WaypointListFragmentActivity list = AppDriver.open(drawer(map, R.string.waypoints));
        ListView lv = list.findViewById(android.R.id.list);
        assertTrue(AppDriver.idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1, 5000));
        check(lv, id);
        action(list, 2);
        WaypointDetailsActivity details = AppDriver.open(AppDriver.nextStarted(list));

        assertEquals("Pico Duarte", ((TextView) details.findViewById(R.id.tv_name)).getText().toString());
        String coords = ((TextView) details.findViewById(R.id.tv_coords_default)).getText().toString();
        // The expected text comes from the formatter chosen in the preferences, so the check holds
        // whatever coordinate format is set.
        assertEquals(CoordinateFormatFactory.formatFromPreferences(details).formatCoordsWithContext(details, 19.0228, -70.9986), coords);
        assertTrue(coords, coords.contains("19") && coords.contains("70"));
        ViewFlipper flipper = details.findViewById(R.id.viewflipper);
        // Child 1 of the flipper is shown because the waypoint has no altitude yet; it is still
        // shown after the failed fetch.
        assertEquals(1, flipper.getDisplayedChild());

        // Requests are counted before the click, so an unchanged count afterwards means none
        // reached the server.
        int before = internet.requests().size();
        details.findViewById(R.id.bt_fetch_altitude).performClick();
        // Gives the background fetch 1.5 s to fail and post its toast.
        AppDriver.idle(1500);
        assertEquals("a request left for the web service", before, internet.requests().size());
        // loading the bundled trust store fails (an IOException), which the app reports as a network error
        assertEquals("A network error occurred", ShadowToast.getTextOfLatestToast());
        assertFalse(store.getWayPoint(id).hasAltitude());
        assertEquals(1, flipper.getDisplayedChild());
    }

    /**
     * C2: the waypoint list as a picker: the route point list asks for waypoints, "Select"
     * returns the chosen ids ("wps_ids") and the route gains the waypoint.
     */
    @Test
    public void pickerReturnsTheChosenWaypointsToTheRoute() throws Exception {
        long cat = LayerManager2.Companion.getInstance(AppDriver.context()).insertWayPoint(new WayPoint("Catedral", 18.4727, -69.8840, 0L), false);
        ArrayList<com.miberen.mapapp.model.AGeoPoint> pts = new ArrayList<>();
        pts.add(new com.miberen.mapapp.model.AGeoPoint(18.4700, -69.8900));
        pts.add(new com.miberen.mapapp.model.AGeoPoint(18.4750, -69.8850));
        // A route named "Paseo" with two points, so the route list has one row to check.
        long route = RouteStore.Companion.getInstance(AppDriver.context()).insertRoute(new com.miberen.mapapp.model.RouteSummary("Paseo"), pts, null);
        HispaniolaMapsActivity map = AppDriver.startToMap();
        // the map's recent-waypoint picker lists it and leads to the full list
        shadowOf(map).clickMenuItem(304);
        // Gives the recent-waypoint dialog time to show.
        AppDriver.idle(50);
        ListView recent = AppDriver.find(AppDriver.dialog().getWindow().getDecorView(), ListView.class);
        // The adapter's item prints as the waypoint's name.
        assertEquals("Catedral", String.valueOf(recent.getAdapter().getItem(0)));
        // The neutral button leads from the short list to the full waypoint list.
        AppDriver.press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(WaypointListFragmentActivity.class.getName(), AppDriver.nextStarted(map).getComponent().getClassName());

        FragmentActivity routes = AppDriver.open(drawer(map, R.string.routes));
        ListView rlv = routes.findViewById(android.R.id.list);
        assertTrue(AppDriver.idleUntil(() -> rlv.getAdapter() != null && rlv.getAdapter().getCount() == 1, 5000));
        check(rlv, route);
        // On the route list this action opens the route's point list.
        action(routes, 3);
        Activity points = AppDriver.open(AppDriver.nextStarted(routes));
        shadowOf(points).clickMenuItem(0); // append waypoints
        // The point list starts the waypoint list for a result; ask holds that intent.
        org.robolectric.shadows.ShadowActivity.IntentForResult ask = shadowOf(points).getNextStartedActivityForResult();
        assertNotNull("the point list asked for nothing", ask);
        WaypointListFragmentActivity picker = AppDriver.open(ask.intent);
        // Opening the intent by hand leaves the picker without a caller, so the point list is set
        // as its calling activity, as a real start for a result would have.
        shadowOf(picker).setCallingActivity(points.getComponentName());
        ListView lv = picker.findViewById(android.R.id.list);
        assertTrue(AppDriver.idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1, 5000));
        check(lv, cat);
        // The same action id opens the point list on the route screen and selects on the picker;
        // ids belong to each list's own menu.
        action(picker, 3); // Select
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // Exactly one id, that of the checked waypoint, is returned.
        assertEquals("[" + cat + "]", java.util.Arrays.toString(result.getLongArrayExtra("wps_ids")));
        // The result is handed back to the point list by hand, so it can add the waypoint to the
        // route.
        shadowOf(points).receiveResult(ask.intent, Activity.RESULT_OK, result);
        AppDriver.idle(200);
        // The whole text list is the failure message, so a missing name shows what the screen does
        // show.
        assertTrue(AppDriver.texts(points.getWindow().getDecorView()).toString(),
                AppDriver.texts(points.getWindow().getDecorView()).contains("Catedral"));
    }

    // -------------------------------------------------------------------------------------------

    /** The app's stores are process-wide singletons; each test starts with new app files. */
    static void freshStores() throws Exception {
        // Each store's Companion holds its instance in the private "value" field of
        // SingletonHolder; setting it to null makes the next getInstance build a new store.
        Field value = SingletonHolder.class.getDeclaredField("value");
        value.setAccessible(true);
        for (Object holder : new Object[]{LayerManager2.Companion, TrackManager.Companion, RouteStore.Companion,
                LayerManager.Companion, ElevationProfileDb.Companion, FeatureStore.Companion,
                MiberenSearchManager.Companion, BulkDownloadDatabase.Companion}) {
            value.set(holder, null);
        }
        // Resets the app's other process-wide holder in the same way.
        MapAppSpecificsHolder.reset();
        // the share provider keeps the files folder of the first test that shared a file
        Field paths = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is a static map; clearing it makes the next share build its paths from the
        // current test's folders.
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
    }

    /** The device knows its last position (network provider). */
    static void here() {
        Context ctx = AppDriver.context();
        // Both location permissions are granted so the app may read the last position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled and given a last position 20 m accurate, stamped now so
        // it is not treated as old.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location loc = new Location(LocationManager.NETWORK_PROVIDER);
        loc.setLatitude(HERE_LAT);
        loc.setLongitude(HERE_LON);
        loc.setAccuracy(20f);
        loc.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, loc);
    }

    /** A finger held on the map view until the long press fires. */
    static void longPress(View v, float x, float y) {
        // One down time is used for both events so they form one gesture.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The clock is moved past the long-press and tap timeouts plus 50 ms while the finger is
        // down; with a 500 ms long-press and 100 ms tap timeout that is 650 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 50));
        // Lifting the finger ends the gesture; idling then runs what the long press posted, such
        // as showing the popup.
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the entry of the popup menu that is showing. */
    @SuppressWarnings("unchecked")
    static void popupItem(String title) throws Exception {
        // Gives the popup time to be attached as a window.
        AppDriver.idle(100);
        // Popup windows are not reachable through the activity, so the root views are read from
        // WindowManagerGlobal's private mViews list; it is copied so a click that changes the
        // windows can't disturb the loop.
        Class<?> wmg = Class.forName("android.view.WindowManagerGlobal");
        Object global = wmg.getMethod("getInstance").invoke(null);
        Field views = wmg.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = new ArrayList<>((List<View>) views.get(global));
        List<String> seen = new ArrayList<>();
        // Roots are searched from the last added, so the newest window, the popup, is tried first.
        for (int r = roots.size() - 1; r >= 0; r--) {
            ListView lv = AppDriver.find(roots.get(r), ListView.class);
            if (lv == null || lv.getAdapter() == null) continue;
            ListAdapter ad = lv.getAdapter();
            for (int i = 0; i < ad.getCount(); i++) {
                Object item = ad.getItem(i);
                // Menu-backed adapters hold MenuItems and are matched by title; other items by
                // their string value.
                String t = item instanceof MenuItem ? String.valueOf(((MenuItem) item).getTitle()) : String.valueOf(item);
                // Every title seen goes into the failure message.
                seen.add(t);
                if (title.equals(t)) {
                    lv.performItemClick(ad.getView(i, null, lv), i, ad.getItemId(i));
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no popup entry " + title + " in " + seen);
    }

    /** Clicks the drawer entry with this title and returns the intent of the screen it opens. */
    static Intent drawer(TileMapActivity map, int titleRes) {
        ListView nav = map.getNavigationDrawer().getView().findViewById(R.id.nav_list);
        String title = map.getString(titleRes);
        for (int i = 0; i < nav.getAdapter().getCount(); i++) {
            View row = nav.getAdapter().getView(i, null, nav);
            // A row matches when any of its texts equals the title.
            if (AppDriver.texts(row).contains(title)) {
                nav.performItemClick(row, i, nav.getItemIdAtPosition(i));
                AppDriver.idle(100);
                Intent next = AppDriver.nextStarted(map);
                if (next == null) throw new AssertionError("drawer entry " + title + " opened nothing");
                // the map goes to the background, as it does when another screen opens over it
                new android.app.Instrumentation().callActivityOnPause(map);
                // Returns the intent so the caller decides when to open the next screen.
                return next;
            }
        }
        throw new AssertionError("no drawer entry " + title);
    }

    /** Checks the list row of the item with this id, as a tap does. */
    static void check(ListView lv, long id) {
        ListAdapter ad = lv.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            // Rows are matched by item id, not position, so the helper works whatever the sort
            // order.
            if (ad.getItemId(i) == id) {
                lv.performItemClick(ad.getView(i, null, lv), i, id);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row for id " + id);
    }

    /** Runs an action of the list's action mode (the bar shown while rows are checked). */
    static void action(FragmentActivity list, int itemId) {
        // The action mode belongs to the first CheckableListFragment of the activity; it only
        // exists while some row is checked.
        CheckableListFragment f = (CheckableListFragment) fragment(list, CheckableListFragment.class);
        ActionMode mode = f.getActionMode();
        assertNotNull("no action mode", mode);
        MenuItem item = mode.getMenu().findItem(itemId);
        assertNotNull("no action " + itemId, item);
        // A disabled action fails the test instead of being run and doing nothing.
        assertTrue("action " + item.getTitle() + " is disabled", item.isEnabled());
        // Runs the item through the menu, so the action mode's callback handles it as for a tap.
        mode.getMenu().performIdentifierAction(itemId, 0);
        AppDriver.idle(100);
    }

    /** Picks the format in the format dialog and confirms. */
    static void chooseFormat(String label) {
        android.app.AlertDialog d = null;
        List<Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        // Shown dialogs are searched from the newest, taking the first that is showing and is an
        // AlertDialog with a list; the loop stops once one is found.
        for (int i = shown.size() - 1; i >= 0 && d == null; i--) {
            Dialog c = shown.get(i);
            if (c.isShowing() && c instanceof android.app.AlertDialog && ((android.app.AlertDialog) c).getListView() != null) {
                d = (android.app.AlertDialog) c;
            }
        }
        assertNotNull("no format dialog", d);
        ListView lv = d.getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // A prefix match lets a label such as "KML" find an entry with more text after it.
            if (String.valueOf(lv.getAdapter().getItem(i)).startsWith(label)) {
                // The row click selects the format and the positive button confirms it.
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no format " + label);
    }

    /**
     * Builds a fresh row view for the position and returns null when the view is hidden, so a test
     * can tell hidden text from empty text.
     */
    static String rowText(ListView lv, int pos, int viewId) {
        TextView tv = lv.getAdapter().getView(pos, null, lv).findViewById(viewId);
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
    }

    /**
     * Returns the first fragment of the given type among the support manager's fragments, or null
     * when none is attached.
     */
    static Fragment fragment(FragmentActivity a, Class<?> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        return null;
    }

    /**
     * Compares two id arrays ignoring order.
     */
    private static void assertArrayEqualsUnordered(long[] expected, long[] actual) {
        assertNotNull(actual);
        // Clones are sorted so the caller's arrays stay unchanged; {5, 3} and {3, 5} both become
        // "[3, 5]".
        long[] e = expected.clone(), a = actual.clone();
        java.util.Arrays.sort(e);
        java.util.Arrays.sort(a);
        // Comparing the printed forms puts both arrays in the failure message.
        assertEquals(java.util.Arrays.toString(e), java.util.Arrays.toString(a));
    }
}
