/*
 * Robolectric tests that drive the app from its start activity to the map activity and check the
 * map screen: tiles fetched through a proxied server and drawn, tiles written to and read back
 * from the disk cache, zoom and scale bar, the drawer's items, the long-press popup, touch
 * panning, toolbar titles and the compass. Each test first calls startToMap, which launches the
 * start activity, accepts its dialog if one shows and builds the map activity from the intent the
 * start activity fired. Tiles load only while the view is drawn, so the helpers render views into
 * bitmaps and poll a pixel near the centre. The server field is shared between the tile test and
 * tearDown.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.miberen.mapapp.overlay.ScaleBarOverlay;
import com.miberen.standin.StandInServer;
import com.miberen.standin.TileServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The map screen (jobs A2-A4) from the app's start: tiles from the tile servers and the disk cache,
 * zoom and scale, the navigation drawer, the map popup, compass and banner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenJobTest {

    /**
     * Set only by the tile test; tearDown closes it if it is still open, and the test nulls it
     * after closing it itself so tearDown does not close it again.
     */
    private StandInServer server;

    @After
    public void tearDown() throws Exception {
        if (server != null) server.close();
    }

    @Test
    public void mapShowsTilesFromTheServerZoomsAndShowsThemFromTheCacheOffline() throws Exception {
        // Requests for both tile hosts go to this server, and the test expects every tile it
        // serves to have the colour TileServerStandIn.rgb(z, x, y), so the colour at the map
        // centre tells which tile was drawn.
        server = new StandInServer().route("a.tile.openstreetmap.org", new TileServerStandIn())
                .route("tile.opentopomap.org", new TileServerStandIn()).useAsProxy();
        ActivityController<HispaniolaMapsActivity> c = startToMap();
        HispaniolaMapsActivity map = c.get();
        ScreenTileMapView mv = map.getMapView();

        // OpenTopoMap's tiles come over HTTPS
        chooseMap(map, map.getString(R.string.layer_name_opentopo));
        // Taken after the layer switch, from the view's zoom and centre at that moment.
        int[] topo = centreTile(mv);
        awaitCentreColour(mv, TileServerStandIn.rgb(topo[0], topo[1], topo[2]));
        // Shows that the tile came from the server and not from a disk cache.
        assertTrue(server.requests().stream().anyMatch(r -> r.host.equals("tile.opentopomap.org")));

        chooseMap(map, "OpenStreetMap");
        // Choosing this map must select the AtlOSMMapnikTileCacheInfo cache.
        assertTrue(mv.getTileCache() instanceof AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo);
        int[] t5 = centreTile(mv);
        awaitCentreColour(mv, TileServerStandIn.rgb(t5[0], t5[1], t5[2]));
        // Once drawn, the downloaded tile must also be stored as tilecache/OsmMapnik/z/x/y.png
        // under the app's root directory.
        File png = new File(AppUtils.getAppRootDir(map), "tilecache/OsmMapnik/" + t5[0] + "/" + t5[1] + "/" + t5[2] + ".png");
        assertTrue(png + " written", png.isFile());
        byte[] bytes = java.nio.file.Files.readAllBytes(png.toPath());
        Bitmap stored = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Decoding succeeds and gives a full 256-pixel tile, not an empty or partial file.
        assertEquals(256, stored.getWidth());
        // Kept to compare with the label after zooming in.
        String scale5 = scaleText(map);

        // zoom in: the next level's tiles and a shorter scale bar
        map.findViewById(R.id.zoomIn).performClick();
        // One click on zoom-in raises the zoom level by exactly one, and the zoom label shows the
        // new level.
        assertEquals(t5[0] + 1, mv.getZoomLevel());
        assertEquals(String.valueOf(t5[0] + 1), ((TextView) map.findViewById(R.id.zoomLevel)).getText().toString());
        int[] t6 = centreTile(mv);
        awaitCentreColour(mv, TileServerStandIn.rgb(t6[0], t6[1], t6[2]));
        // The request log must contain the z/x/y.png path of the new centre tile, so that tile was
        // fetched and not scaled up from the old one.
        assertTrue(server.requests().toString(), server.requests().toString().contains(t6[0] + "/" + t6[1] + "/" + t6[2] + ".png"));
        // The scale bar's label text must change with the zoom level.
        assertFalse(scale5 + " vs " + scaleText(map), scale5.equals(scaleText(map)));

        // offline: the server is gone, the app is started again and draws the stored tiles
        c.pause().stop().destroy();
        server.close();
        server = null;
        HispaniolaMapsActivity again = startToMap().get();
        assertTrue(again.getMapView().getTileCache() instanceof AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo);
        // The restarted map keeps the layer and zoom of the last run, and with no server the
        // centre colour can only come from the stored png.
        assertEquals(t6[0], again.getMapView().getZoomLevel());
        awaitCentreColour(again.getMapView(), TileServerStandIn.rgb(t6[0], t6[1], t6[2]));
    }

    @Test
    public void defaultLayerDrawsTheTilesOfItsDiskCache() throws Exception {
        HispaniolaMapsActivity map = startToMap().get();
        ScreenTileMapView mv = map.getMapView();
        assertTrue(mv.getTileCache() instanceof HispaniolaTopoTileCacheInfo);
        int[] t = centreTile(mv);
        // the layer's tiles as a download or a cache pack leaves them: tilecache/<folder>/z/x/y.jpg
        File tile = new File(AppUtils.getAppRootDir(map), "tilecache/AtlTopoHisp/" + t[0] + "/" + t[1] + "/" + t[2] + ".jpg");
        assertTrue(tile.getParentFile().isDirectory() || tile.getParentFile().mkdirs());
        Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        // The 0xFF000000 makes the colour fully opaque.
        b.eraseColor(0xFF000000 | TileServerStandIn.rgb(t[0], t[1], t[2]));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(tile)) {
            // JPEG is lossy; close later allows each channel to differ by up to 6, which leaves
            // room for the compression error.
            assertTrue(b.compress(Bitmap.CompressFormat.JPEG, 95, out));
        }
        awaitCentreColour(mv, TileServerStandIn.rgb(t[0], t[1], t[2]));
    }

    @Test
    public void drawerListsItsItemsAndEachOpensItsScreen() {
        HispaniolaMapsActivity map = startToMap().get();
        // Insertion order matches the drawer's order, so keySet can be compared to the list
        // directly. A value is either an activity class name, a URI for an intent without a
        // component, or one of the markers dialog:, fragment:, frame and finish.
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("Tripmaster", TripMasterActivity.class.getName());
        expected.put("Waypoints", WaypointListFragmentActivity.class.getName());
        expected.put("Tracks", TrackListFragmentActivity.class.getName());
        expected.put("Routes", P2PRouteListFragmentActivity.class.getName());
        expected.put("Choose map", "dialog:" + MapLayerToggleTabsDialogFragment.class.getName());
        expected.put("Cache map", "frame");
        expected.put("Manage layers", ManageLayersListFragmentActivity.class.getName());
        expected.put("Shapes", ShapeGridViewFragmentActivity.class.getName());
        expected.put("Preferences", V11OptionsActivity.class.getName());
        expected.put("Go pro", "market://details?id=com.example.hispaniola");
        expected.put("Help", HelpActivity.class.getName());
        expected.put("Tutorial", "fragment:" + TutorialFragment.class.getName());
        expected.put("What's new", com.miberen.mapapp.whatsnew.WhatsNewFragmentActivity.class.getName());
        expected.put("Quit", "finish");

        ListView list = map.findViewById(R.id.nav_list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows the adapter reports as disabled are not items; clickDrawerItem skips them the
            // same way.
            if (list.getAdapter().isEnabled(i)) labels.add(label(list, i));
        }
        // Both the set of items and their order must match.
        assertEquals(new ArrayList<>(expected.keySet()), labels);

        // Removed first so it cannot sit over the drawer; the tutorial item shows it again and its
        // branch removes it.
        dismissTutorial(map);
        for (String item : expected.keySet()) {
            clickDrawerItem(map, item);
            String exp = expected.get(item);
            if (exp.equals("frame")) { // off Wi-Fi (the default here) it warns first: continue anyway
                // Accepts the warning that taking the cache frame off Wi-Fi shows.
                AppDriver.press(DialogInterface.BUTTON_POSITIVE);
                frames(map, 30);
            }
            DrawerLayout drawer = map.findViewById(R.id.drawer_layout);
            // Every item must close the drawer, whatever it opens.
            assertFalse(item, drawer.isDrawerOpen(GravityCompat.START));
            if (exp.startsWith("dialog:")) {
                android.support.v4.app.Fragment f = map.getSupportFragmentManager().findFragmentByTag("layerToggle");
                assertNotNull(item, f);
                // substring(7) strips the seven-character dialog: prefix.
                assertEquals(item, exp.substring(7), f.getClass().getName());
                ((android.support.v4.app.DialogFragment) f).dismiss();
            } else if (exp.startsWith("fragment:")) {
                android.support.v4.app.Fragment f = map.getSupportFragmentManager().findFragmentByTag("tutorial");
                assertNotNull(item, f);
                // Removed again so it does not cover the items clicked after it.
                dismissTutorial(map);
            } else if (exp.equals("frame")) { // the frame of the area to cache shows on the map
                assertTrue(item, map.getMapView().getMapOverlays().stream()
                        .anyMatch(o -> o instanceof com.miberen.mapapp.overlay.CropOverlay));
            } else if (exp.equals("finish")) {
                // Quit is the map's last key, so no item is clicked on the finishing activity.
                assertTrue(item, map.isFinishing());
            } else {
                Intent next = AppDriver.nextStarted(map);
                assertNotNull(item, next);
                // The Go pro intent has no component, so its data URI is compared instead of a
                // class name.
                assertEquals(item, exp, next.getComponent() != null ? next.getComponent().getClassName() : String.valueOf(next.getData()));
            }
            AppDriver.idle(50);
        }
    }

    @Test
    public void longPressOpensThePopupWhoseSaveItemOpensTheWaypointDialog() {
        HispaniolaMapsActivity map = startToMap().get();
        dismissTutorial(map);
        ScreenTileMapView mv = map.getMapView();
        // The geo point is read from the same pixel the long press uses, before the press, for
        // comparison with the waypoint later.
        float x = mv.getWidth() / 2f + 30, y = mv.getHeight() / 2f + 40;
        AGeoPointHolder at = new AGeoPointHolder(mv.pixelToGeo(x, y, new com.miberen.mapapp.model.AGeoPoint()));
        longPress(map, x, y);
        ListView popup = popupList(map);
        assertNotNull("no popup after a long press", popup);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < popup.getCount(); i++) items.add(popup.getAdapter().getItem(i).toString());
        // The popup lists exactly these items, in this order.
        assertEquals(List.of("Save as waypoint", "Share", "Calculate a route to here", "Search here", "Close"), items);

        // Position 0 is Save as waypoint.
        popup.performItemClick(null, 0, 0);
        AppDriver.idle(100);
        android.support.v4.app.Fragment f = map.getSupportFragmentManager().getFragments().stream()
                .filter(g -> g instanceof WaypointEditDialog).findFirst().orElse(null);
        assertNotNull("the waypoint dialog opens", f);
        // The dialog gets the waypoint as the parcelable argument wp_parc; its position must match
        // the pressed pixel to within 1e-6 degrees.
        com.miberen.mapapp.model.WayPoint wp = f.getArguments().getParcelable("wp_parc");
        assertEquals(at.lat, wp.getLatitude(), 1e-6);
        assertEquals(at.lon, wp.getLongitude(), 1e-6);
    }

    @Test
    public void oneFingerStillPansTheMapAfterACancelledPinch() {
        HispaniolaMapsActivity map = startToMap().get();
        ScreenTileMapView mv = map.getMapView();
        float x = mv.getWidth() / 2f, y = mv.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        mv.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, x - 60, y));
        // The second finger's index, 1, goes into the action's pointer-index bits; the fingers
        // start 120 pixels apart.
        mv.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 60, y, x + 60, y));
        mv.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, x - 70, y, x + 70, y));
        // The pinch spreads to 140 pixels apart and is then cancelled, not ended with ACTION_UP.
        mv.dispatchTouchEvent(touch(t, MotionEvent.ACTION_CANCEL, x - 70, y, x + 70, y));
        // Longitude after the cancelled pinch, as the baseline for the one-finger drag of 80
        // pixels east.
        double lon = mv.getLongitude();
        t = SystemClock.uptimeMillis();
        mv.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, x, y));
        mv.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, x + 80, y));
        mv.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, x + 80, y));
        assertTrue("dragged east, the map shows what lies west", mv.getLongitude() < lon);
    }

    @Test
    public void toolbarActionsShowTheirTitlesBesideTheirImages() {
        HispaniolaMapsActivity map = startToMap().get();
        List<String> shown = AppDriver.texts(map.findViewById(R.id.toolbar));
        // Only presence is checked; order and other texts in the toolbar do not matter.
        assertTrue(shown.toString(), shown.containsAll(List.of("My location", "Record track", "Navigation")));
    }

    @Test
    public void compassTurnsTheMapNorthUp() { // the banner slot: FreeVersionTest
        HispaniolaMapsActivity map = startToMap().get();
        ScreenTileMapView mv = map.getMapView();
        // Turning the map by 40 degrees gives a heading of 360 - 40 = 320.
        mv.rotateTo(40f, false);
        assertEquals(320f, mv.getHeading(), 0.01f); // the map turned by 40 degrees
        // Clicking the compass must bring the heading back to 0.
        map.getCompassView().performClick();
        assertEquals(0f, mv.getHeading(), 0.01f);
    }

    // ---------------------------------------------------------------------------------------

    private static final class AGeoPointHolder {
        /**
         * Keeps the two coordinates as doubles so they can be compared with the waypoint's after
         * the press.
         */
        final double lat;
        final double lon;

        AGeoPointHolder(com.miberen.mapapp.model.AGeoPoint p) {
            lat = p.getLatitude();
            lon = p.getLongitude();
        }
    }

    /** The start as AppDriver.startToMap runs it, keeping the map's controller. */
    private static ActivityController<HispaniolaMapsActivity> startToMap() {
        AppDriver.storage(512);
        ActivityController<MapAppStartActivity> start = AppDriver.launch();
        // idleUntil also returns true when the start activity finishes without a dialog, so the
        // dialog is checked again before pressing its positive button.
        if (AppDriver.idleUntil(() -> AppDriver.dialog() != null || start.get().isFinishing(), 5000) && AppDriver.dialog() != null) {
            AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        }
        // The start activity must finish within 10 seconds, after which the intent it started is
        // read.
        assertTrue(AppDriver.idleUntil(() -> start.get().isFinishing(), 10000));
        Intent next = AppDriver.nextStarted(start.get());
        assertEquals(HispaniolaMapsActivity.class.getName(), next.getComponent().getClassName());
        // setup runs the activity through create, start and resume and makes it visible, so its
        // views are laid out before the tests measure them.
        ActivityController<HispaniolaMapsActivity> c = Robolectric.buildActivity(HispaniolaMapsActivity.class, next).setup();
        AppDriver.idle(100);
        return c;
    }

    /** Draws frames (the drawers and the popup settle only while drawn). */
    private static void frames(Activity a, int n) {
        // The bitmap is sized from the decor view, so the window must already be laid out.
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < n; i++) {
            // Each frame moves the main looper on 16 ms and then draws; 30 frames advance about
            // 480 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new Canvas(b));
        }
    }

    /**
     * Used both to make the map load tiles and to read its pixels.
     */
    private static Bitmap draw(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** z, x, y of the tile under the map centre. */
    private static int[] centreTile(ScreenTileMapView mv) {
        int z = mv.getZoomLevel();
        // n = 2^z tiles per axis; the x and y formulas are the standard Web Mercator tile
        // numbering. At z = 1, latitude 0, longitude 0: x = floor(180 / 360 * 2) = 1 and y =
        // floor((1 - ln(0 + 1) / pi) / 2 * 2) = 1, giving {1, 1, 1}.
        double n = 1 << z;
        double lat = Math.toRadians(mv.getLatitude());
        int x = (int) Math.floor((mv.getLongitude() + 180) / 360 * n);
        int y = (int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n);
        return new int[]{z, x, y};
    }

    /** Draws the map (tiles load while it is drawn) until the pixel beside the crosshair has the colour. */
    private static void awaitCentreColour(ScreenTileMapView mv, int rgb) {
        // A one-element array, so the lambda can store the last pixel for the failure message.
        int[] last = new int[1];
        boolean ok = AppDriver.idleUntil(() -> {
            // Read 12 pixels right of and below the centre, beside the crosshair; the mask drops
            // alpha so only RGB is compared.
            last[0] = draw(mv).getPixel(mv.getWidth() / 2 + 12, mv.getHeight() / 2 + 12) & 0xFFFFFF;
            return close(last[0], rgb);
        }, 10000);
        assertTrue("centre shows #" + Integer.toHexString(last[0]) + ", tile colour #" + Integer.toHexString(rgb), ok);
    }

    private static boolean close(int a, int b) {
        // s = 0, 8 and 16 pick the blue, green and red bytes; any channel differing by more than 6
        // fails. For example, red bytes of 16 and 21 differ by 5 and pass.
        for (int s = 0; s <= 16; s += 8) {
            if (Math.abs(((a >> s) & 0xFF) - ((b >> s) & 0xFF)) > 6) return false;
        }
        return true;
    }

    private static String scaleText(TileMapActivity map) throws Exception {
        ScaleBarOverlay sb = (ScaleBarOverlay) map.getOverlayManager().getOverlay(OverlayManager.LayerTypes.IDX_SCALE_OVERLAY);
        // Drawn first so the overlay has worked out its label for the current zoom.
        draw(map.getMapView());
        // labelText is private and read by reflection; renaming it makes this throw
        // NoSuchFieldException.
        Field f = ScaleBarOverlay.class.getDeclaredField("labelText");
        f.setAccessible(true);
        return (String) f.get(sb);
    }

    private static String label(ListView list, int i) {
        // The label is the first text found in a row view the adapter builds fresh.
        return AppDriver.texts(list.getAdapter().getView(i, null, list)).get(0);
    }

    private static void clickDrawerItem(TileMapActivity map, String label) {
        DrawerLayout drawer = map.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        // The drawer opens only while frames are drawn, so it is drawn before checking that it is
        // open.
        frames(map, 30);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ListView list = map.findViewById(R.id.nav_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getAdapter().isEnabled(i) && label.equals(label(list, i))) {
                // The click goes through the list with a freshly built row, its position and its
                // adapter id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                frames(map, 30);
                return;
            }
        }
        // Reached only when no enabled row has this label.
        throw new AssertionError("no drawer item " + label);
    }

    private static void dismissTutorial(TileMapActivity map) {
        android.support.v4.app.Fragment tut = map.getSupportFragmentManager().findFragmentByTag("tutorial");
        // commitNow removes it at once; when no tutorial is shown nothing happens.
        if (tut != null) map.getSupportFragmentManager().beginTransaction().remove(tut).commitNow();
    }

    /** Picks a map in the chooser the drawer's "Choose map" opens. */
    static void chooseMap(TileMapActivity map, String name) {
        dismissTutorial(map);
        clickDrawerItem(map, "Choose map");
        Dialog d = AppDriver.dialog();
        assertNotNull("the map chooser", d);
        // The maps are rows of an ExpandableListView in the dialog; getCount counts only the rows
        // currently visible.
        android.widget.ExpandableListView list = AppDriver.find(d.getWindow().getDecorView(), android.widget.ExpandableListView.class);
        assertNotNull(list);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppDriver.texts(row).contains(name)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                AppDriver.idle(100);
                // The dialog is closed here after the pick.
                d.dismiss();
                AppDriver.idle(50);
                return;
            }
        }
        throw new AssertionError("no map " + name + " in " + AppDriver.texts(list));
    }

    private static void longPress(Activity a, float x, float y) {
        ScreenTileMapView mv = ((TileMapActivity) a).getMapView();
        long t = SystemClock.uptimeMillis();
        // The finger stays down while 1500 ms of main-looper time pass, so the view's long-press
        // timeout fires before ACTION_UP arrives.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        mv.dispatchTouchEvent(down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        MotionEvent up = MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        mv.dispatchTouchEvent(up);
        // A few frames let the popup window appear.
        frames(a, 5);
    }

    /** A touch event with one finger (ids 0, 1, ...) per x, y pair. */
    private static MotionEvent touch(long downTime, int action, float... xy) {
        // Integer division, so a trailing unpaired value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1f;
        }
        // The event time is now, the down time is the one given; meta state, button state, device,
        // edge flags, source and flags are all 0 and both precisions are 1.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    /** The list of the popup menu that shows in its own window, or null. */
    private static ListView popupList(Activity a) {
        ShadowWindowManagerImpl wm = Shadow.extract(a.getWindowManager());
        // The popup shows in its own window, so every window the window manager holds is scanned
        // for one whose decor class name contains PopupDecorView.
        for (View w : wm.getViews()) {
            if (w.getClass().getName().contains("PopupDecorView")) {
                ListView lv = AppDriver.find(w, ListView.class);
                if (lv != null) return lv;
            }
        }
        return null;
    }
}
