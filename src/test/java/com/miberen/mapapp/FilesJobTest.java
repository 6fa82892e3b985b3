/*
 * Robolectric tests cover importing, exporting, backing up and restoring the app's data, using
 * GPX, KML and TCX documents held in string constants and written to the Download folder of
 * external storage. Analysis tests run the app's SAX parsers over those files into an
 * AnalyzeDataCollector and check its counts. Import tests go through LayerManager2, TrackManager
 * and RouteStore. Export tests drive a list's action mode and format dialog, then parse the new
 * file back with the same parsers. Every test starts with the singletons reset, and several
 * helpers come from RoutesJobTest.
 */
package com.miberen.mapapp;

import static com.miberen.mapapp.RoutesJobTest.action;
import static com.miberen.mapapp.RoutesJobTest.openFromDrawer;
import static com.miberen.mapapp.RoutesJobTest.selectRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Button;
import android.widget.ListView;

import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.xml.AnalyzeDataCollector;
import com.miberen.mapapp.xml.GpxImporter;
import com.miberen.mapapp.xml.KmlHandlerFactory;
import com.miberen.mapapp.xml.KmzParser;
import com.miberen.mapapp.xml.SaxImporter;
import com.miberen.mapapp.xml.TcxParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.SAXException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/** Jobs F1-F3: import (analysis and the pro gate), export from the lists, backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class FilesJobTest {

    /**
     * Holds three waypoints, two tracks (three timed points with elevation and speed, then two)
     * and a three-point route. The analysis counts the route as a third track, which gives 3+2+3=8
     * points and 2 segments.
     */
    static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
            + " <wpt lat=\"47.10\" lon=\"11.10\"><ele>900</ele><name>Hut</name></wpt>\n"
            + " <wpt lat=\"47.11\" lon=\"11.12\"><ele>1200</ele><name>Peak</name></wpt>\n"
            + " <wpt lat=\"47.12\" lon=\"11.14\"><ele>700</ele><name>Lake</name></wpt>\n"
            + " <trk><name>Morning</name><trkseg>\n"
            + "  <trkpt lat=\"47.100\" lon=\"11.100\"><ele>900</ele><time>2020-05-01T08:00:00Z</time><speed>1.5</speed></trkpt>\n"
            + "  <trkpt lat=\"47.101\" lon=\"11.101\"><ele>910</ele><time>2020-05-01T08:01:00Z</time><speed>1.6</speed></trkpt>\n"
            + "  <trkpt lat=\"47.102\" lon=\"11.102\"><ele>920</ele><time>2020-05-01T08:02:00Z</time><speed>1.7</speed></trkpt>\n"
            + " </trkseg></trk>\n"
            + " <trk><name>Evening</name><trkseg>\n"
            + "  <trkpt lat=\"47.110\" lon=\"11.120\"><ele>1200</ele><time>2020-05-01T18:00:00Z</time><speed>1.1</speed></trkpt>\n"
            + "  <trkpt lat=\"47.111\" lon=\"11.121\"><ele>1190</ele><time>2020-05-01T18:01:00Z</time><speed>1.2</speed></trkpt>\n"
            + " </trkseg></trk>\n"
            + " <rte><name>Over the pass</name>\n"
            + "  <rtept lat=\"47.10\" lon=\"11.10\"/><rtept lat=\"47.11\" lon=\"11.12\"/><rtept lat=\"47.12\" lon=\"11.14\"/>\n"
            + " </rte>\n"
            + "</gpx>\n";

    /**
     * A point placemark plus a gx:Track with three times and three coordinates, so the analysis
     * sees one waypoint and one track of three points, with time and elevation.
     */
    static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\"><Document><name>Ride</name>\n"
            + " <Placemark><name>Start</name><Point><coordinates>11.0,47.0,500</coordinates></Point></Placemark>\n"
            + " <Placemark><name>Ride</name><gx:Track>\n"
            + "  <when>2020-05-02T10:00:00Z</when><when>2020-05-02T10:00:10Z</when><when>2020-05-02T10:00:20Z</when>\n"
            + "  <gx:coord>11.0 47.0 500</gx:coord><gx:coord>11.001 47.001 505</gx:coord><gx:coord>11.002 47.002 510</gx:coord>\n"
            + " </gx:Track></Placemark>\n"
            + "</Document></kml>\n";

    /**
     * One lap of one activity with four positioned trackpoints that carry altitude.
     */
    static final String TCX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\"><Activities>\n"
            + " <Activity Sport=\"Running\"><Id>2020-05-03T07:00:00Z</Id><Lap StartTime=\"2020-05-03T07:00:00Z\"><Track>\n"
            + "  <Trackpoint><Time>2020-05-03T07:00:00Z</Time><Position><LatitudeDegrees>47.2</LatitudeDegrees><LongitudeDegrees>11.2</LongitudeDegrees></Position><AltitudeMeters>600</AltitudeMeters></Trackpoint>\n"
            + "  <Trackpoint><Time>2020-05-03T07:00:30Z</Time><Position><LatitudeDegrees>47.201</LatitudeDegrees><LongitudeDegrees>11.201</LongitudeDegrees></Position><AltitudeMeters>605</AltitudeMeters></Trackpoint>\n"
            + "  <Trackpoint><Time>2020-05-03T07:01:00Z</Time><Position><LatitudeDegrees>47.202</LatitudeDegrees><LongitudeDegrees>11.202</LongitudeDegrees></Position><AltitudeMeters>610</AltitudeMeters></Trackpoint>\n"
            + "  <Trackpoint><Time>2020-05-03T07:01:30Z</Time><Position><LatitudeDegrees>47.203</LatitudeDegrees><LongitudeDegrees>11.203</LongitudeDegrees></Position><AltitudeMeters>615</AltitudeMeters></Trackpoint>\n"
            + " </Track></Lap></Activity>\n"
            + "</Activities></TrainingCenterDatabase>\n";

    @Before
    public void fresh() {
        // Each test gets fresh manager instances instead of ones left by an earlier test.
        AppDriver.resetSingletons();
    }

    @Test
    public void importFromTheTrackListIsAProFeature() {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        TrackListFragmentActivity tracks = openFromDrawer(map, R.string.tracks);
        while (shadowOf(tracks).getNextStartedActivity() != null) ; // what was started before
        shadowOf(tracks).clickMenuItem(100); // import
        // Runs the work posted by the menu handler so any dialog it opens exists before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("the free version says so", AppDriver.dialog());
        assertNull("no file picker", shadowOf(tracks).getNextStartedActivity());
    }

    @Test
    public void importAnalysisCountsGpxKmlKmzAndTcxAndRejectsWhatIsNotXml() throws Exception {
        AppDriver.startToMap();
        android.content.Context ctx = AppDriver.context();

        AnalyzeDataCollector gpx = analyze(new GpxImporter(), file("trip.gpx", GPX));
        assertEquals(3, gpx.getWaypointCount());
        assertEquals(3, gpx.getTrackCount()); // two tracks and the route
        assertEquals(2, gpx.getSegmentCount());
        assertEquals(8, gpx.getPointCount());
        assertTrue(gpx.hasWaypointElevation());
        assertEquals(3, gpx.getDataType());

        AnalyzeDataCollector kml = analyze(new KmlHandlerFactory(), file("ride.kml", KML));
        assertEquals(1, kml.getWaypointCount());
        assertEquals(1, kml.getTrackCount());
        assertEquals(3, kml.getPointCount());
        assertTrue("gx:Track times", kml.hasTime());
        assertTrue(kml.hasElevation());

        // The KMZ wraps the same KML as doc.kml, so it must give the same counts.
        AnalyzeDataCollector kmz = analyze(new KmzParser(), kmz("ride.kmz", KML));
        assertEquals(1, kmz.getTrackCount());
        assertEquals(3, kmz.getPointCount());
        assertEquals(1, kmz.getWaypointCount());

        AnalyzeDataCollector tcx = analyze(new TcxParser(), file("run.tcx", TCX));
        assertEquals(4, tcx.getPointCount());
        assertEquals(1, tcx.getTrackCount());

        // Format detection must recognise each of the four files written above from its file URI.
        for (String n : new String[]{"trip.gpx", "ride.kml", "ride.kmz", "run.tcx"}) {
            assertNotNull(n, ShareHelper.INSTANCE.getFormatFromUri(ctx, Uri.fromFile(new File(dir(), n))));
        }
        // Plain text under a .gpx name must make the parser throw a SAXException that carries a
        // message.
        try {
            analyze(new GpxImporter(), file("notes.gpx", "just some notes, not XML"));
            fail("not XML");
        } catch (SAXException e) {
            assertNotNull("the message ImportActivity shows", e.getLocalizedMessage());
        }
    }

    @Test
    public void importedGpxFillsTheWaypointTrackAndRouteStores() throws Exception {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        Uri trip = Uri.fromFile(file("trip.gpx", GPX));
        // what ImportTaskFragment runs for waypoints, tracks and a route
        long[] wps = LayerManager2.Companion.getInstance(map).importFromUri(map, ShareHelper.ExportFormat.GPX, trip, null, null, null);
        // All three waypoints are imported.
        assertEquals(3, wps.length);
        long[] trks = TrackManager.Companion.getInstance(map).importTrack(map, ShareHelper.ExportFormat.GPX, trip, "trip", null, null);
        assertEquals("two tracks and the route", 3, trks.length);
        // Keeps the header and the Morning track only, then closes the root element, dropping the
        // waypoints, Evening and the route.
        String single = GPX.substring(0, GPX.indexOf(" <wpt")) + GPX.substring(GPX.indexOf(" <trk>"), GPX.indexOf(" <trk><name>Evening")) + "</gpx>";
        // RouteStore imports the single-track file as one route of its three points.
        long[] rte = RouteStore.Companion.getInstance(map).importRoute(map, ShareHelper.ExportFormat.GPX, Uri.fromFile(file("morning.gpx", single)), "Morning", null, null);
        assertEquals(1, rte.length);
        assertEquals(3, RouteStore.Companion.getInstance(map).getPoints(rte[0]).size());
    }

    @Test
    public void aSingleTrackImportedWithoutANameKeepsItsOwnName() throws Exception {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        String single = GPX.substring(0, GPX.indexOf(" <wpt")) + GPX.substring(GPX.indexOf(" <trk>"), GPX.indexOf(" <trk><name>Evening")) + "</gpx>";
        // With a null name argument, the track must keep the name given in the file.
        long[] trks = TrackManager.Companion.getInstance(map).importTrack(map, ShareHelper.ExportFormat.GPX, Uri.fromFile(file("morning.gpx", single)), null, null, null);
        assertEquals(1, trks.length);
        assertEquals("Morning", TrackManager.Companion.getInstance(map).getTrack(trks[0]).name);
    }

    @Test
    public void aGpxTrackAfterOneWithoutTimesKeepsItsOwnFlags() throws Exception {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        // An untimed two-point track comes before Evening, and Evening is then checked for its own
        // visibility flag, which must not carry over from the first track.
        String two = GPX.substring(0, GPX.indexOf(" <wpt")) + " <trk><name>Untimed</name><trkseg><trkpt lat=\"47.0\" lon=\"11.0\"/><trkpt lat=\"47.01\" lon=\"11.0\"/></trkseg></trk>\n"
                + GPX.substring(GPX.indexOf(" <trk><name>Evening"), GPX.indexOf(" <rte>")) + "</gpx>";
        long[] trks = TrackManager.Companion.getInstance(map).importTrack(map, ShareHelper.ExportFormat.GPX, Uri.fromFile(file("two.gpx", two)), null, null, null);
        assertEquals(2, trks.length);
        assertTrue("Evening has times", TrackManager.Companion.getInstance(map).getTrack(trks[1]).isVisible());
    }

    @Test
    public void aTcxTrackpointWithoutPositionIsLeftOut() throws Exception {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        // Inserts a trackpoint with a time but no Position ahead of the first one. The import must
        // skip it, leaving four points that start at 47.2.
        String paused = TCX.replace("<Track>\n", "<Track>\n  <Trackpoint><Time>2020-05-03T06:59:30Z</Time></Trackpoint>\n");
        long[] trks = TrackManager.Companion.getInstance(map).importTrack(map, ShareHelper.ExportFormat.TCX, Uri.fromFile(file("paused.tcx", paused)), null, null, null);
        List<com.miberen.mapapp.model.GeoFix> pts = TrackManager.Companion.getInstance(map).getTrackPoints(trks[0]);
        assertEquals(4, pts.size());
        assertEquals(47.2, pts.get(0).getLatitude(), 1e-9);
    }

    @Test
    public void exportTracksAndWaypointsFromTheirListsAndReadThemBack() throws Exception {
        // The tracking service is bound as RoutesJobTest does before its list tests.
        RoutesJobTest.bindTrackingService();
        HispaniolaMapsActivity map = AppDriver.startToMap();
        Uri trip = Uri.fromFile(file("trip.gpx", GPX));
        Uri morning = Uri.fromFile(file("morning.gpx", GPX.substring(0, GPX.indexOf(" <wpt")) + GPX.substring(GPX.indexOf(" <trk>"), GPX.indexOf(" <trk><name>Evening")) + "</gpx>"));
        TrackManager.Companion.getInstance(map).importTrack(map, ShareHelper.ExportFormat.GPX, morning, "Morning", null, null);
        LayerManager2.Companion.getInstance(map).importFromUri(map, ShareHelper.ExportFormat.GPX, trip, null, null, null);

        // a track as GPX 1.0
        TrackListFragmentActivity tracks = openFromDrawer(map, R.string.tracks);
        File tracksDir = AppUtils.INSTANCE.getTracksDir(map);
        // The test takes format index 0 in the track export dialog as GPX 1.0, and the next lines
        // check that version.
        File gpx = export(tracks, selectRow(tracks, "Morning"), 0, tracksDir);
        org.w3c.dom.Element root = xml(gpx);
        assertEquals("1.0", root.getAttribute("version"));
        assertEquals("http://www.topografix.com/GPX/1/0", root.getNamespaceURI());
        // The file is read back with GpxImporter(true) and must yield one track of three points
        // named Morning, with time, elevation and speed kept.
        AnalyzeDataCollector back = analyze(new GpxImporter(true), gpx);
        assertEquals(1, back.getTrackCount());
        assertEquals(3, back.getPointCount());
        assertEquals("Morning", back.getRouteName());
        assertTrue(back.hasTime() && back.hasElevation() && back.hasSpeed());

        // the same track as KMZ
        File kmzFile = export(tracks, selectRow(tracks, "Morning"), 2, tracksDir);
        AnalyzeDataCollector kmzBack = analyze(new KmzParser(), kmzFile);
        assertEquals(1, kmzBack.getTrackCount());
        assertEquals(3, kmzBack.getPointCount());
        assertTrue(kmzBack.hasTime());

        // waypoints, from the waypoint list the map's waypoint picker opens, as GPX 1.1 and KML
        shadowOf(map).clickMenuItem(304);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) AppDriver.dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WaypointListFragmentActivity wl = AppDriver.open(AppDriver.nextStarted(map));
        File wpDir = AppUtils.INSTANCE.getWaypointsDir(map);
        ListView wlv = RoutesJobTest.listOf(wl); // the import put both waypoints in a folder: open it
        wlv.getAdapter().getView(0, null, wlv).findViewById(R.id.icon).performClick();
        // Waits for Peak to appear once the folder is open.
        assertTrue(RoutesJobTest.listTexts(wl).toString(), AppDriver.idleUntil(() -> RoutesJobTest.listTexts(wl).contains("Peak"), 5000));
        File wpGpx = export(wl, selectRow(wl, "Peak"), 0, wpDir);
        assertEquals("1.1", xml(wpGpx).getAttribute("version"));
        String gpxText = new String(java.nio.file.Files.readAllBytes(wpGpx.toPath()), "UTF-8");
        String wpt = gpxText.substring(gpxText.indexOf("<wpt"));
        assertTrue(wpt, wpt.contains("<ele>") && wpt.indexOf("<ele>") < wpt.indexOf("<name>")); // GPX 1.1's order
        AnalyzeDataCollector wpBack = analyze(new GpxImporter(), wpGpx);
        assertEquals(1, wpBack.getWaypointCount());
        assertEquals("Peak", wpBack.getWayPointName());
        assertTrue(wpBack.hasWaypointElevation());
        // Format index 1 in the waypoint dialog gives KML; xml() throws unless the file is well
        // formed.
        File wpKml = export(wl, selectRow(wl, "Lake"), 1, wpDir);
        xml(wpKml);
        AnalyzeDataCollector kmlBack = analyze(new KmlHandlerFactory(), wpKml);
        assertEquals(1, kmlBack.getWaypointCount());
        assertEquals("Lake", kmlBack.getWayPointName());
    }

    @Test
    public void backupZipsMetaAndTheDatabasesAndRestoreIsAProFeature() throws Exception {
        RoutesJobTest.bindTrackingService();
        HispaniolaMapsActivity map = AppDriver.startToMap();
        LayerManager2 wps = LayerManager2.Companion.getInstance(map);
        // One waypoint and one three-point route, so both meta counts below must be 1.
        long wp = wps.insertWayPoint(new WayPoint("Camp", 47.5, 11.5, 0L), false);
        ArrayList<com.miberen.mapapp.model.AGeoPoint> pts = new ArrayList<>();
        for (int i = 0; i < 3; i++) pts.add(new com.miberen.mapapp.model.AGeoPoint(47.0 + i * 0.01, 11.0));
        RouteStore.Companion.getInstance(map).insertRoute(new com.miberen.mapapp.model.RouteSummary("Ridge"), pts, null);

        PreferenceFragment prefs = openOptions(map);
        BackupActivity backup = AppDriver.open(intentOf(prefs, "pref_backup"));
        Button bt = backup.findViewById(R.id.bt_backup);
        // The backup button is enabled only after the counts are loaded.
        assertTrue("counts loaded", AppDriver.idleUntil(bt::isEnabled, 5000));
        bt.performClick();
        // The file name is the package with dots turned into dashes plus ".atlbackup". A toast
        // naming its path marks the backup as done.
        File zip = new File(AppUtils.INSTANCE.getBackupDir(map), map.getPackageName().replace('.', '-') + ".atlbackup");
        assertTrue("backup written", AppDriver.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains(zip.getAbsolutePath()), 10000));
        List<String> entries = new ArrayList<>();
        JSONObject meta = null;
        // Entries are read in order, and meta.inf is parsed as UTF-8 JSON while its entry is
        // current.
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.add(e.getName());
                if (e.getName().equals("meta.inf")) meta = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            }
        }
        // The order is checked too: meta.inf first, then the two databases.
        assertEquals("[meta.inf, waypoints.db, routes.db]", entries.toString());
        assertEquals(1, meta.getInt("count_waypoints"));
        assertEquals(1, meta.getInt("count_routes"));
        assertEquals(map.getPackageName(), meta.getString("package"));

        // The waypoint is deleted first, so a restore that ran would bring it back, and a count
        // that stays 0 shows the restore was refused.
        wps.deleteWayPoints(new long[]{wp});
        RestoreActivity restore = AppDriver.open(intentOf(prefs, "pref_restore"));
        assertTrue("refused in the free version", restore.isFinishing());
        assertEquals(map.getString(R.string.dlg_pro_version_feature_title), ShadowToast.getTextOfLatestToast());
        assertEquals(0, wps.countWayPoints());
    }

    // ---------------------------------------------------------------------------------------

    /** Exports the selection of a list in the format at the given index of the format dialog; returns the new file. */
    private static File export(android.support.v7.app.AppCompatActivity list, android.support.v7.view.ActionMode mode, int formatIdx, File dir) {
        // Files present before the export are recorded so the new one can be found by difference.
        // A missing dir makes listFiles return null, which counts as empty.
        List<File> before = dir.listFiles() == null ? new ArrayList<>() : java.util.Arrays.asList(dir.listFiles());
        int n = before.size();
        // Action 5 of the list's action mode is expected to open the format dialog.
        action(mode, 5); // export
        AlertDialog d = (AlertDialog) AppDriver.dialog();
        ListView formats = d.getListView();
        // Picks the format row by position, using it as both position and id, before confirming.
        formats.performItemClick(formats.getAdapter().getView(formatIdx, null, formats), formatIdx, formatIdx);
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        // The export counts as finished once a dialog holding a tv_path view is shown.
        assertTrue("export done", AppDriver.idleUntil(() -> AppDriver.dialog() != null && AppDriver.dialog().findViewById(R.id.tv_path) != null, 5000));
        assertTrue("file exported", dir.listFiles() != null && dir.listFiles().length > n);
        File newest = null;
        // The last file not present before is returned; after a single export there is one such
        // file.
        for (File f : dir.listFiles()) {
            if (!before.contains(f)) newest = f;
        }
        // The result dialog is dismissed so that dialog() finds the next export's dialog.
        if (AppDriver.dialog() != null) AppDriver.dialog().dismiss(); // the export result
        return newest;
    }

    /**
     * Opens the options screen from the drawer. It finds the fragment by the tag "pref_frag" and
     * otherwise takes the last attached PreferenceFragment.
     */
    private static PreferenceFragment openOptions(TileMapActivity map) {
        android.app.Activity opts = openFromDrawer(map, R.string.preferences);
        PreferenceFragment f = (PreferenceFragment) opts.getFragmentManager().findFragmentByTag("pref_frag");
        if (f == null) {
            for (android.app.Fragment x : opts.getFragmentManager().getFragments()) {
                if (x instanceof PreferenceFragment) f = (PreferenceFragment) x;
            }
        }
        assertNotNull("preferences", f);
        return f;
    }

    /**
     * Returns the intent attached to a preference, and fails the test if the key is absent.
     */
    private static Intent intentOf(PreferenceFragment f, String key) {
        Preference p = f.findPreference(key);
        assertNotNull(key, p);
        return p.getIntent();
    }

    static File dir() {
        File d = new File(Environment.getExternalStorageDirectory(), "Download");
        // The result of mkdirs is ignored because the folder may already exist.
        d.mkdirs();
        return d;
    }

    static File file(String name, String text) throws Exception {
        File f = new File(dir(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Writes a zip holding one entry, doc.kml, with the given KML.
     */
    static File kmz(String name, String kml) throws Exception {
        File f = new File(dir(), name);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry("doc.kml"));
            z.write(kml.getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        return f;
    }

    /** Runs a parser of the app over a file as the import analysis does. */
    static AnalyzeDataCollector analyze(SaxImporter parser, File f) throws Exception {
        AnalyzeDataCollector c = new AnalyzeDataCollector();
        parser.parseUri(AppDriver.context(), c, Uri.fromFile(f), null);
        return c;
    }

    /** Parses a file as XML (it must be well formed) and returns its root element. */
    static org.w3c.dom.Element xml(File f) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness makes getNamespaceURI on the root return the document's namespace
        // instead of null.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(f).getDocumentElement();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads until read returns -1; on a ZipInputStream that is the end of the current entry,
        // so only meta.inf is read.
        for (int r; (r = in.read(buf)) > 0; ) b.write(buf, 0, r);
        return b.toByteArray();
    }
}
