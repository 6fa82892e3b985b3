package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.standin.NominatimStandIn;
import com.miberen.standin.StandInServer;
import com.miberen.standin.TileServerStandIn;

import de.miberen.tilemapview.tcs.CustomTileCacheInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Job B5: caching maps offline (bounding box, along a track), the cached maps, the task service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CacheJobTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        LayersJobTest.freshSingletons();
        LayersJobTest.bindTaskService();
        server = new StandInServer().useAsProxy();
        server.route("a.tile.openstreetmap.org", new TileServerStandIn());
        server.route("nominatim.openstreetmap.org", new NominatimStandIn());
    }

    @After
    public void stopServer() throws Exception {
        runUntil(() -> false, 1500); // answers still under way (an area's name) land in this test
        server.close();
    }

    /**
     * From the drawer, a framed box over Santo Domingo is cached for zooms 10 to 12 and the dialog
     * closed at once: the estimate, the progress, the entry named by reverse geocoding once the name
     * comes, the tiles on disk; the same box again (all on disk) and a box overlapping it, each with
     * its entry; with the server gone the map draws the tiles.
     */
    @Test
    public void cacheBoxFromTheMap() throws Exception {
        HispaniolaMapsActivity map = osmMapAt(18.4861, -69.9312, 10);
        // the area's name comes late: Close is pressed before it
        server.route("nominatim.openstreetmap.org", r -> {
            Thread.sleep(500);
            return new NominatimStandIn().handle(r);
        });
        BulkDownloadFragment dlg = openBulkDownload(map);
        View v = cacheAndClose(dlg, 2);
        BBox box = BBox.parseBBox(dlg.getArguments().getString("bboxString"));
        long tiles = tiles(box, 10, 12);
        String estimate = ((TextView) v.findViewById(R.id.tilecount)).getText().toString();
        assertTrue(estimate, estimate.startsWith(tiles + " "));
        android.widget.ProgressBar progress = v.findViewById(R.id.progressbar);
        assertEquals(tiles, progress.getMax());
        assertTrue(progress.getProgress() > 0);
        assertFalse(dlg.isAdded());

        // the finished entry, named from the address of the box centre
        assertTrue(runUntil(() -> rows(map).size() == 1, 5000));
        List<String> row = rows(map).get(0);
        assertTrue(row.toString(), row.get(0).contains("Distrito Nacional"));
        assertEquals(String.valueOf(tiles), row.get(1));

        // every tile is on disk as the server sent it
        TileProvider osm = map.getMapView().getTileCache();
        File root = AppUtils.getAppRootDir(map);
        for (int z = 10; z <= 12; z++) {
            for (long x = tileX(box.getWest(), z); x <= tileX(box.getEast(), z); x++) {
                for (long y = tileY(box.getNorth(), z); y <= tileY(box.getSouth(), z); y++) {
                    File f = new File(root, osm.getTileFileName((int) x, (int) y, z));
                    assertEquals(f.getPath(), TileServerStandIn.rgb(z, (int) x, (int) y), ImageIO.read(f).getRGB(128, 128) & 0xFFFFFF);
                }
            }
        }

        // the same box again: every tile is on disk already
        View again = cacheAndClose(openBulkDownload(map), 2);
        assertEquals("Downloaded: 0, existing: " + tiles + ", failed: 0", ((TextView) again.findViewById(R.id.details2)).getText().toString());
        assertTrue(runUntil(() -> rows(map).size() == 2, 5000));
        // a box overlapping the cached one: some tiles are on disk, the others are downloaded
        map.getMapView().setMapCenter(new AGeoPoint(box.getSouth(), box.getEast()));
        String counts = ((TextView) cacheAndClose(openBulkDownload(map), 2).findViewById(R.id.details2)).getText().toString();
        assertTrue(counts, counts.matches("Downloaded: [1-9]\\d*, existing: [1-9]\\d*, failed: 0"));
        assertTrue(runUntil(() -> rows(map).size() == 3, 5000));

        // offline: the map draws the cached tile at its centre
        server.close();
        map.setTileCache(LayerManager.Companion.getInstance(map).getTileCacheInfo(map, osm.sourceId), false);
        map.setZoomLevel(11);
        ScreenTileMapView mv = map.getMapView();
        int px = mv.getWidth() / 2 + 20, py = mv.getHeight() / 2 + 20;
        AGeoPoint at = mv.pixelToGeo(px, py, new AGeoPoint());
        int want = TileServerStandIn.rgb(11, (int) tileX(at.getLongitude(), 11), (int) tileY(at.getLatitude(), 11));
        Bitmap frame = Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888);
        boolean drawn = AppDriver.idleUntil(() -> {
            mv.draw(new Canvas(frame));
            return near(frame.getPixel(px, py), want);
        }, 10000);
        if (!drawn) {
            try (FileOutputStream out = new FileOutputStream("target/cache-offline.png")) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        assertTrue("cached tile not drawn: " + Integer.toHexString(frame.getPixel(px, py)) + " want " + Integer.toHexString(want), drawn);
    }

    /**
     * Run in the background: the task service caches the box and its notification opens the cached
     * maps; the provider answers the row; the coverage opens; deleting the area removes row and tiles.
     */
    @Test
    public void cacheInBackgroundThenDeleteTheArea() throws Exception {
        HispaniolaMapsActivity map = osmMapAt(19.7934, -70.6884, 11);
        BulkDownloadFragment dlg = openBulkDownload(map);
        View v = dlg.getView();
        Button action = v.findViewById(R.id.bt_action);
        SeekBar zoom = v.findViewById(R.id.seekbar);
        zoom.setProgress(4);
        shadowOf(zoom).getOnSeekBarChangeListener().onProgressChanged(zoom, 4, true);
        action.performClick();
        assertEquals(map.getString(R.string.run_in_bg), action.getText().toString());
        action.performClick();
        AppDriver.idle(200);
        assertFalse(dlg.isAdded());

        NotificationManager nm = (NotificationManager) map.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("no result notification", AppDriver.idleUntil(() -> finished(nm) != null, 30000));
        Notification done = finished(nm);
        assertEquals(map.getString(R.string.op_finished_successfully), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        CachedMapsFragmentActivity cached = AppDriver.open(shadowOf(done.contentIntent).getSavedIntent());

        ListView list = cached.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        List<String> row = rows(map).get(0);
        long id = Long.parseLong(row.get(2));
        BulkDownloadDatabase.BulkDownloadInfo info = BulkDownloadDatabase.getInstance(map).getDownloadById(id);
        File first = new File(AppUtils.getAppRootDir(map), map.getMapView().getTileCache().getTileFileName(
                (int) tileX(info.getBbox().getWest(), 11), (int) tileY(info.getBbox().getNorth(), 11), 11));
        assertTrue(first.exists());

        // a tap shows the coverage of the area
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, id);
        Intent coverage = AppDriver.nextStarted(cached);
        assertEquals(CacheCoverageFragmentActivity.class.getName(), coverage.getComponent().getClassName());
        assertEquals(id, coverage.getLongExtra("_id", -1));
        AppDriver.open(coverage);

        // a long tap deletes it
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, id);
        AppDriver.idle(100);
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue("tiles not deleted", AppDriver.idleUntil(() -> !first.exists(), 10000));
        assertTrue(AppDriver.idleUntil(() -> rows(map).isEmpty(), 5000));
        assertTrue(AppDriver.idleUntil(() -> list.getAdapter().getCount() == 0, 5000));
    }

    /**
     * Off Wi-Fi the drawer warns first and goes on when asked to; the download stops when the
     * storage runs short, and when the network goes.
     */
    @Test
    public void downloadWarnsOffWifiAndStopsOnLowSpaceAndOnLostNetwork() throws Exception {
        HispaniolaMapsActivity map = osmMapAt(18.2342, -72.5347, 10);
        ConnectivityManager cm = (ConnectivityManager) map.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        LayersJobTest.drawer(map, R.string.cache_map);
        assertTrue(AppDriver.texts(AppDriver.dialog().getWindow().getDecorView()).contains(map.getString(R.string.dlg_bulkdownload_no_wifi_msg)));
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(map.getMapView().getMapOverlays().toString(), map.getMapView().getMapOverlays().stream()
                .anyMatch(o -> o instanceof com.miberen.mapapp.overlay.CropOverlay));
        AppDriver.storage(1);
        BulkDownloadFragment dlg = cacheFramed(map);
        View v = dlg.getView();
        v.findViewById(R.id.bt_action).performClick();
        assertTrue("no low-space warning", runUntil(() -> AppDriver.dialog() != null
                && AppDriver.texts(AppDriver.dialog().getWindow().getDecorView()).contains(map.getString(R.string.dlg_wrn_sdcard_space_msg)), 20000));
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        v.findViewById(R.id.bt_cancel).performClick();
        AppDriver.idle(100);

        AppDriver.storage(512);
        wifi();
        View v2 = openBulkDownload(map).getView();
        v2.findViewById(R.id.bt_action).performClick();
        map.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), runUntil(() -> map.getString(R.string.stopped_due_to_network_change).equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    /** The network goes while the box downloads, and the broadcast does not say "no connectivity": the download stops. */
    @Test
    public void downloadStopsWhenTheNetworkGoesWithoutTheNoConnectivityFlag() throws Exception {
        HispaniolaMapsActivity map = osmMapAt(18.2342, -72.5347, 10);
        View v = openBulkDownload(map).getView();
        v.findViewById(R.id.bt_action).performClick();
        shadowOf((ConnectivityManager) map.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        map.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), runUntil(() -> map.getString(R.string.stopped_due_to_network_change).equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    /** From the track list, the map along a saved track is cached by the task service. */
    @Test
    public void cacheAlongASavedTrack() throws Exception {
        HispaniolaMapsActivity map = osmMapAt(18.4861, -69.9312, 12);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(map); // keeps layer and zoom
        LayersJobTest.unlockFeatures(map);
        CustomTileCacheInfo from5 = new CustomTileCacheInfo(); // a layer from zoom 5 up, offered in the dialog too
        from5.configure(map, new CustomTileCacheInfo.CustomTCInitConfig("osm", "http://a.tile.openstreetmap.org/", null, "From 5", "from5", ".png", null, 5, 18, 256, true, false), null);
        LayerManager.Companion.getInstance(map).addTileServerLayer(map, from5, true, null, false);
        File gpx = new File(map.getCacheDir(), "walk.gpx");
        try (FileOutputStream out = new FileOutputStream(gpx)) {
            out.write(("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\"><trk><name>Walk</name><trkseg>"
                    + "<trkpt lat=\"18.4700\" lon=\"-69.9500\"/><trkpt lat=\"18.4900\" lon=\"-69.9000\"/>"
                    + "<trkpt lat=\"18.5200\" lon=\"-69.8700\"/></trkseg></trk></gpx>").getBytes("UTF-8"));
        }
        long[] ids = TrackManager.Companion.getInstance(map).importTrack(map, ShareHelper.ExportFormat.GPX, Uri.fromFile(gpx), null, null, null);
        assertEquals(1, ids.length);

        TrackListFragmentActivity tracks = AppDriver.open(LayersJobTest.drawer(map, R.string.tracks));
        ListView lv = tracks.findViewById(android.R.id.list);
        int pos = -1;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) if (lv.getAdapter().getItemId(i) == ids[0]) pos = i;
        assertTrue(pos >= 0);
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, ids[0]);
        // the selection's action mode: "Cache map"
        Fragment trackList = LayersJobTest.fragment(tracks, TrackListFragment.class);
        java.lang.reflect.Field modeField = CheckableListFragment.class.getDeclaredField("actionMode");
        modeField.setAccessible(true);
        android.support.v7.view.ActionMode mode = (android.support.v7.view.ActionMode) modeField.get(trackList);
        assertTrue(mode.getMenu().findItem(8).isEnabled());
        mode.getMenu().performIdentifierAction(8, 0);
        AppDriver.idle(200);
        // the note on the storage permission, then the dialog
        assertTrue(AppDriver.texts(AppDriver.dialog().getWindow().getDecorView()).contains(map.getString(R.string.note)));
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);

        CacheOnPathDialogFragment path = (CacheOnPathDialogFragment) LayersJobTest.fragment(tracks, CacheOnPathDialogFragment.class);
        assertNotNull(path);
        TextView info = path.getDialog().findViewById(R.id.tv_info);
        // the layer picked in the spinner gives the zoom range; the map's layer picked back
        Spinner spinner = path.getDialog().findViewById(R.id.spinner);
        TextView zooms = path.getDialog().findViewById(R.id.tv_zoom_stop);
        int osmPos = spinner.getSelectedItemPosition();
        spinner.setSelection(spinner.getCount() - 1); // the layer added above
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("5 - 12", zooms.getText().toString());
        spinner.setSelection(osmPos);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("0 - 12", zooms.getText().toString());
        assertTrue(runUntil(() -> info.getText().toString().contains(" tiles"), 5000));
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);

        assertTrue("no entry for the track", runUntil(() -> rows(map).size() == 1, 30000));
        BulkDownloadDatabase.BulkDownloadInfo entry = BulkDownloadDatabase.getInstance(map).getDownloadById(Long.parseLong(rows(map).get(0).get(2)));
        assertEquals("track_min", entry.getType());
        assertEquals(ids[0], entry.getItemId());
        assertEquals(12, entry.getToZoom());
        // the tile under the track's start is cached at the highest zoom
        TileProvider osm = map.getMapView().getTileCache();
        File start = new File(AppUtils.getAppRootDir(map), osm.getTileFileName((int) tileX(-69.95, 11), (int) tileY(18.47, 11), 11));
        assertTrue(start.getPath() + " " + java.util.Arrays.toString(start.getParentFile().getParentFile().list()) + entry.getFromZoom() + "-" + entry.getToZoom(), start.exists());
    }

    // -------------------------------------------------------------------------------------------

    /** Runs the main looper with its clock going (delayed messages too) until cond holds. */
    static boolean runUntil(java.util.function.BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (cond.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    private HispaniolaMapsActivity osmMapAt(double lat, double lon, int zoom) {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        wifi();
        LayerManager lm = LayerManager.Companion.getInstance(map);
        long osm = lm.queryLayers("label=?", new String[]{map.getString(R.string.layer_name_osm)}).get(0).getId();
        map.setTileCache(lm.getTileCacheInfo(map, osm), false);
        map.getMapView().setMapCenter(new AGeoPoint(lat, lon));
        map.setZoomLevel(zoom);
        // the map shows the OpenStreetMap tiles (its tile server is known once they come)
        assertTrue(LayersJobTest.drawUntil(map, () -> server.requests().stream().anyMatch(r -> r.host.equals("a.tile.openstreetmap.org"))));
        return map;
    }

    /** Caches the box of the dialog down to levels zooms below the map's: Download, then Close as soon as it shows; its view. */
    private static View cacheAndClose(BulkDownloadFragment dlg, int levels) throws InterruptedException {
        View v = dlg.getView();
        SeekBar zoom = v.findViewById(R.id.seekbar);
        zoom.setProgress(levels);
        shadowOf(zoom).getOnSeekBarChangeListener().onProgressChanged(zoom, levels, true);
        Button cancel = v.findViewById(R.id.bt_cancel);
        v.findViewById(R.id.bt_action).performClick();
        boolean finished = runUntil(() -> dlg.getString(R.string.close).contentEquals(cancel.getText()), 30000);
        assertTrue("download did not finish: " + ((TextView) v.findViewById(R.id.details2)).getText(), finished);
        cancel.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return v;
    }

    /** Drawer "Cache map": the frame shows on the map, the toolbar's "Cache map" opens the download. */
    private static BulkDownloadFragment openBulkDownload(HispaniolaMapsActivity map) {
        assertEquals(null, LayersJobTest.drawer(map, R.string.cache_map));
        return cacheFramed(map);
    }

    /** The toolbar's "Cache map" for the frame shown on the map (drawn once, as the screen does). */
    private static BulkDownloadFragment cacheFramed(HispaniolaMapsActivity map) {
        ScreenTileMapView mv = map.getMapView();
        mv.draw(new Canvas(Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(map).clickMenuItem(413);
        AppDriver.idle(200);
        BulkDownloadFragment dlg = (BulkDownloadFragment) LayersJobTest.fragment(map, BulkDownloadFragment.class);
        assertNotNull(dlg);
        return dlg;
    }

    private static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) AppDriver.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The rows the provider answers: name, files_overall, _id. */
    static List<List<String>> rows(Context ctx) {
        List<List<String>> out = new ArrayList<>();
        try (Cursor c = ctx.getContentResolver().query(BulkDownloadProvider.Companion.resolveUri(ctx),
                new String[]{"name", "files_overall", "_id"}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < 3; i++) row.add(c.getString(i));
                out.add(row);
            }
        }
        return out;
    }

    private static Notification finished(NotificationManager nm) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (!n.extras.containsKey(Notification.EXTRA_PROGRESS_MAX) || n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 0) {
                if (n.contentIntent != null && (n.flags & Notification.FLAG_ONGOING_EVENT) == 0) return n;
            }
        }
        return null;
    }

    /** Same colour, give or take the rounding of decoding and drawing. */
    private static boolean near(int argb, int rgb) {
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((argb >> shift) & 0xFF) - ((rgb >> shift) & 0xFF)) > 3) return false;
        }
        return true;
    }

    static long tileX(double lon, int z) {
        return (long) Math.floor((lon + 180) / 360 * (1 << z));
    }

    static long tileY(double lat, int z) {
        double r = Math.toRadians(lat);
        return (long) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << z));
    }

    private static long tiles(BBox b, int z0, int z1) {
        long n = 0;
        for (int z = z0; z <= z1; z++) {
            n += (tileX(b.getEast(), z) - tileX(b.getWest(), z) + 1) * (tileY(b.getSouth(), z) - tileY(b.getNorth(), z) + 1);
        }
        return n;
    }
}
