/*
 * Robolectric tests of the drawer's track list, each run against two freshly imported tracks.
 * setUp clears the stores through WaypointJobsTest.freshStores, then imports two GPX files written
 * by importGpx and keeps their ids in the two fields. The tests open the map, open the track list
 * from the drawer and wait for its adapter. They then check rows and fire contextual actions by
 * numeric id through WaypointJobsTest's helpers. Exports finish in the background, so each export
 * check polls the tracks directory until a file with the wanted extension exists and parses or
 * unzips completely.
 */
package com.miberen.mapapp;

import static com.miberen.mapapp.WaypointJobsTest.action;
import static com.miberen.mapapp.WaypointJobsTest.check;
import static com.miberen.mapapp.WaypointJobsTest.chooseFormat;
import static com.miberen.mapapp.WaypointJobsTest.drawer;
import static com.miberen.mapapp.WaypointJobsTest.fragment;
import static com.miberen.mapapp.WaypointJobsTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.miberen.mapapp.dialog.FolderSelectDialogFragment;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.NamedPlace;
import com.miberen.mapapp.model.RouteSummary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/** Job D2: the track list from the drawer with two imported tracks. */
@RunWith(RobolectricTestRunner.class)
public class TrackJobsTest {

    /**
     * Store ids of the two imported tracks, assigned anew by setUp before each test.
     */
    private long malecon, mirador;

    @Before
    public void setUp() throws Exception {
        // Starting from empty stores makes the list hold exactly these two tracks.
        WaypointJobsTest.freshStores();
        Context ctx = AppDriver.context();
        // Four points whose legs are about 573, 716 and 774 m as great-circle distances, about
        // 2.06 km in all; Mirador Sur's two legs of about 1.06 km each come to about 2.12 km.
        malecon = importGpx(ctx, "malecon.gpx", "Malecón", new double[][]{
                {18.4590, -69.9000}, {18.4610, -69.8950}, {18.4640, -69.8890}, {18.4680, -69.8830}});
        mirador = importGpx(ctx, "mirador.gpx", "Mirador Sur", new double[][]{
                {18.4450, -69.9500}, {18.4460, -69.9400}, {18.4470, -69.9300}});
    }

    /**
     * The list shows both tracks with length, date and distance; details show the figures; one is
     * renamed in the editor; both are put in a new folder, which is deleted with them.
     */
    @Test
    public void listDetailsEditMoveDelete() throws Exception {
        WaypointJobsTest.here();
        HispaniolaMapsActivity map = AppDriver.startToMap();
        TrackListFragmentActivity list = AppDriver.open(drawer(map, R.string.tracks));
        ListView lv = list.findViewById(android.R.id.list);
        // The list loads asynchronously; this waits up to 5 s for both rows.
        assertTrue(AppDriver.idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2, 5000));
        // Mirador Sur, imported second, is row 0, and Malecón is row 1.
        assertEquals("Mirador Sur", rowText(lv, 0, R.id.name));
        assertEquals("Malecón", rowText(lv, 1, R.id.name));
        String length = rowText(lv, 1, R.id.length);
        // The 2.06 km sum of Malecón's legs reads "2.06" or "2,06" depending on the locale's
        // decimal separator, which the character class allows.
        assertTrue(length, length.matches("Length 2[.,]\\d+ km"));
        // The alternation accepts either whole metres or one-digit kilometres with decimals, since
        // the distance from the current position may fall on either side of a kilometre.
        assertTrue(rowText(lv, 1, R.id.distance), rowText(lv, 1, R.id.distance).matches("Distance: \\d+ m|Distance: \\d[.,]\\d+ km"));
        // The time column must equal DateUtil's formatting of the stored timestamp, so the check
        // follows whatever format and locale the formatter uses.
        assertEquals(com.miberen.mapapp.util.DateUtil.formatDateTime(TrackManager.Companion.getInstance(list).getTrack(malecon).getTimestamp()), rowText(lv, 1, R.id.time));

        // details
        check(lv, malecon);
        // Action 2 on the checked row starts the details screen, which the next line opens.
        action(list, 2);
        Activity details = AppDriver.open(AppDriver.nextStarted(list));
        List<String> shown = AppDriver.texts(details.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Malecón"));
        // "4 points" matches the four trkpt elements written for Malecón.
        assertTrue(shown.toString(), shown.contains("4 points"));
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches("2[.,]\\d+ km")));
        // Ends the contextual selection so that the next check starts a new one.
        endActionMode(list);

        // edit name and activity
        check(lv, malecon);
        // Action 201 starts EditTrackActivity, as the next assertion verifies.
        action(list, 201);
        Intent edit = AppDriver.nextStarted(list);
        assertEquals(EditTrackActivity.class.getName(), edit.getComponent().getClassName());
        EditTrackActivity editor = AppDriver.open(edit);
        assertEquals("Malecón", ((EditText) editor.findViewById(R.id.wp_name)).getText().toString());
        ((EditText) editor.findViewById(R.id.wp_name)).setText("Malecón de noche");
        ((EditText) editor.findViewById(R.id.wp_activity)).setText("cycling");
        // Menu item 1609 in the editor writes the edits to the store, which the reads below
        // confirm.
        shadowOf(editor).clickMenuItem(1609);
        NamedPlace t = TrackManager.Companion.getInstance(list).getTrack(malecon);
        assertEquals("Malecón de noche", t.name);
        assertEquals("cycling", t.getActivity());

        // a new folder; the other track moves into it
        shadowOf(list).clickMenuItem(120);
        // Gives the folder-name dialog 50 ms to show before its field is filled.
        AppDriver.idle(50);
        ((EditText) AppDriver.dialog().findViewById(R.id.et_name)).setText("Santo Domingo");
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        // The new folder adds a third row next to the two tracks.
        assertTrue(AppDriver.idleUntil(() -> lv.getAdapter().getCount() == 3, 5000));
        // The query "itemType=1" returns folder rows; in a fresh store the new folder is the first
        // one.
        NamedPlace folder = TrackManager.Companion.getInstance(list).queryTracks("itemType=1", null, null).get(0);
        assertEquals("Santo Domingo", folder.name);
        // Both tracks are checked together so that a single move covers them.
        check(lv, mirador);
        check(lv, malecon);
        action(list, 202);
        // Action 202 shows FolderSelectDialogFragment; row 0 is chosen and Select confirms it, and
        // the parentId checks below show that row 0 was the new folder.
        FolderSelectDialogFragment picker = (FolderSelectDialogFragment) fragment(list, FolderSelectDialogFragment.class);
        ListView folders = picker.getView().findViewById(android.R.id.list);
        folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
        picker.getView().findViewById(R.id.bt_select).performClick();
        AppDriver.idle(200);
        assertEquals(folder.id, TrackManager.Companion.getInstance(list).getTrack(mirador).parentId);
        assertEquals(folder.id, TrackManager.Companion.getInstance(list).getTrack(malecon).parentId);
        // After the move, the top level shows only the folder.
        assertTrue(AppDriver.idleUntil(() -> lv.getAdapter().getCount() == 1, 5000));

        // delete the folder with both tracks in it
        check(lv, folder.id);
        // Action 200 asks for confirmation, and the prompt counts both the folder and the tracks
        // inside it.
        action(list, 200);
        assertEquals("Delete 1 folder (2 tracks)?", AppDriver.texts(AppDriver.dialog().getWindow().getDecorView()).get(0));
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        // Deleting the folder removes its tracks too: the store ends with no rows at all, and
        // Malecón's points are gone.
        assertTrue(AppDriver.idleUntil(() -> TrackManager.Companion.getInstance(list).queryTracks(null, null, null).isEmpty(), 5000));
        assertNull(TrackManager.Companion.getInstance(list).getTrackPoints(malecon));
        assertTrue(AppDriver.idleUntil(() -> lv.getAdapter().getCount() == 0, 5000));
    }

    /** A track exported as GPX and as KML (files written and readable), then turned into routes. */
    @Test
    public void exportGpxAndKml_convertToRouteAndReversedRoute() throws Exception {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        TrackListFragmentActivity list = AppDriver.open(drawer(map, R.string.tracks));
        ListView lv = list.findViewById(android.R.id.list);
        assertTrue(AppDriver.idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2, 5000));
        // Exports land in the app's tracks directory, where each format is found by its extension.
        File dir = AppUtils.INSTANCE.getTracksDir(list);

        check(lv, malecon);
        // Action 5 exports the checked track; chooseFormat picks the format in the prompt that
        // follows.
        action(list, 5);
        chooseFormat("GPX");
        // A file may exist before it is fully written, so the poll also waits until it parses.
        assertTrue(AppDriver.idleUntil(() -> files(dir, ".gpx").size() == 1 && readable(files(dir, ".gpx").get(0)), 5000));
        Document gpx = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(files(dir, ".gpx").get(0));
        org.w3c.dom.Element trk = (org.w3c.dom.Element) gpx.getElementsByTagName("trk").item(0);
        assertEquals("Malecón", trk.getElementsByTagName("name").item(0).getTextContent());
        assertEquals(4, gpx.getElementsByTagName("trkpt").getLength());
        // The writer may pad decimals, so trailing zeros are trimmed before comparing with the
        // 18.459 that importGpx wrote.
        assertEquals("18.459", trimZeros(gpx.getElementsByTagName("trkpt").item(0).getAttributes().getNamedItem("lat").getNodeValue()));

        // The track stays checked, so the same action exports it again in another format.
        action(list, 5);
        chooseFormat("KML");
        assertTrue(AppDriver.idleUntil(() -> files(dir, ".kml").size() == 1 && readable(files(dir, ".kml").get(0)), 5000));
        Document kml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(files(dir, ".kml").get(0));
        org.w3c.dom.NodeList coords = kml.getElementsByTagName("gx:coord"); // lon lat alt
        assertEquals(4, coords.getLength());
        // The fourth coord is Malecón's last point, written longitude first: -69.8830 then
        // 18.4680.
        String[] last = coords.item(3).getTextContent().trim().split(" ");
        assertEquals(-69.8830, Double.parseDouble(last[0]), 1e-6);
        assertEquals(18.4680, Double.parseDouble(last[1]), 1e-6);

        action(list, 5);
        chooseFormat("KMZ");
        // KMZ is checked as a zip holding doc.kml rather than parsed as XML.
        assertTrue(AppDriver.idleUntil(() -> files(dir, ".kmz").size() == 1 && zipped(files(dir, ".kmz").get(0)), 5000));

        // show on map: the map screen draws the track
        action(list, 1);
        // Action 1 starts the map with the checked ids in the trackIds extra, so one checked track
        // gives a one-element array.
        Intent show = AppDriver.nextStarted(list);
        assertEquals("[" + malecon + "]", java.util.Arrays.toString(show.getLongArrayExtra("trackIds")));
        HispaniolaMapsActivity shown = AppDriver.open(show);
        AppDriver.idle(200);
        // The tracks layer of the opened map must hold exactly that one id.
        com.miberen.mapapp.overlay.TrackListOverlay drawn = (com.miberen.mapapp.overlay.TrackListOverlay)
                MapHost.Companion.getOverlayManager(shown).getOverlay(OverlayManager.LayerTypes.IDX_TRACKS_OVERLAY);
        assertEquals("[" + malecon + "]", drawn.getTrackIdList().toString());

        // share as GPX: a send intent with the file
        action(list, 6);
        chooseFormat("GPX");
        // Sharing runs in the background; the started activity wraps the send intent in
        // EXTRA_INTENT, as a chooser intent does.
        assertTrue(AppDriver.idleUntil(() -> shadowOf(list).peekNextStartedActivity() != null, 5000));
        Intent send = AppDriver.nextStarted(list).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream extra is compared as a string, so any Uri form passes as long as it ends in
        // .gpx.
        assertTrue(String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM)).endsWith(".gpx"));

        // convert: the route list opens with the new route in it
        action(list, 11);
        // Action 11 converts the track and then opens the route list.
        assertTrue(AppDriver.idleUntil(() -> shadowOf(list).peekNextStartedActivity() != null, 5000));
        Intent routes = AppDriver.nextStarted(list);
        assertEquals(P2PRouteListFragmentActivity.class.getName(), routes.getComponent().getClassName());
        FragmentActivity routeList = AppDriver.open(routes);
        ListView rlv = routeList.findViewById(android.R.id.list);
        assertTrue(AppDriver.idleUntil(() -> rlv.getAdapter() != null && rlv.getAdapter().getCount() == 1, 5000));
        // The new route takes the track's name, quoted, after the word Track.
        assertTrue(AppDriver.texts(rlv.getAdapter().getView(0, null, rlv)).toString(),
                AppDriver.texts(rlv.getAdapter().getView(0, null, rlv)).contains("Track 'Malecón'"));

        // Action 12 adds a reversed route, so the store then holds two routes, the forward one and
        // the reverse.
        action(list, 12);
        assertTrue(AppDriver.idleUntil(() -> RouteStore.Companion.getInstance(list).queryRoutes(null, null, null, null).size() == 2, 5000));
        RouteStore rs = RouteStore.Companion.getInstance(list);
        long fwd = -1, back = -1;
        // Routes are found by name; an id left at -1 means that name was missing, which the next
        // assertion catches.
        for (RouteSummary r : rs.queryRoutes(null, null, null, null)) {
            if (r.name.equals("Track 'Malecón'")) fwd = r.id;
            if (r.name.equals("Track back 'Malecón'")) back = r.id;
        }
        assertTrue(fwd != -1 && back != -1);
        ArrayList<AGeoPoint> f = rs.getPoints(fwd), b = rs.getPoints(back);
        assertEquals(f.size(), b.size());
        assertEquals(18.4590, f.get(0).getLatitude(), 1e-6);
        assertEquals(18.4680, b.get(0).getLatitude(), 1e-6);
        // The reversed route starts where the forward route ends, at 18.4680, Malecón's last
        // point.
        assertEquals(f.get(f.size() - 1).getLatitude(), b.get(0).getLatitude(), 1e-9);
    }

    // -------------------------------------------------------------------------------------------

    /** Imports a one-track GPX file through the app's own importer under its name, as ImportActivity does; returns the track id. */
    static long importGpx(Context ctx, String file, String name, double[][] pts) throws Exception {
        // Builds a GPX 1.1 document with one trk and one trkseg; the name is appended unescaped,
        // so it must contain no XML markup characters.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\" creator=\"test\"><trk><name>")
                .append(name).append("</name><trkseg>");
        for (int i = 0; i < pts.length; i++) {
            // Each point gets elevation 10 + i and a time on the same day at minute i. The minute
            // is written after a single "0", so pts can have at most ten entries.
            sb.append("<trkpt lat=\"").append(pts[i][0]).append("\" lon=\"").append(pts[i][1]).append("\"><ele>")
                    .append(10 + i).append("</ele><time>2024-03-0").append(1).append("T10:0").append(i).append(":00Z</time></trkpt>");
        }
        sb.append("</trkseg></trk></gpx>");
        File f = new File(ctx.getCacheDir(), file);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The bytes are written as UTF-8 to match the XML declaration, which keeps accented
            // names such as Malecón intact.
            out.write(sb.toString().getBytes("UTF-8"));
        }
        // Imports through TrackManager in GPX format under the given name; a file with one trk
        // must yield exactly one id.
        long[] ids = TrackManager.Companion.getInstance(ctx).importTrack(ctx, ShareHelper.ExportFormat.GPX, Uri.fromFile(f), name, null, null);
        assertNotNull(ids);
        assertEquals(1, ids.length);
        return ids[0];
    }

    private static void endActionMode(FragmentActivity list) {
        // Finishes the list fragment's contextual mode if one is open; with none open, only the
        // short idle runs.
        android.support.v7.view.ActionMode mode = ((CheckableListFragment) fragment(list, CheckableListFragment.class)).getActionMode();
        if (mode != null) mode.finish();
        AppDriver.idle(50);
    }

    private static List<File> files(File dir, String ext) {
        List<File> out = new ArrayList<>();
        // listFiles returns null when the directory is missing or unreadable, and an empty list
        // results.
        File[] all = dir.listFiles();
        if (all != null) for (File f : all) if (f.getName().endsWith(ext)) out.add(f);
        return out;
    }

    /** The file is complete XML (the export task has finished writing it). */
    private static boolean readable(File f) {
        try {
            // Any parse error, a half-written file included, counts as not ready.
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The file is a complete zip holding the KML document. */
    private static boolean zipped(File f) {
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(f)) {
            // An unreadable or partial zip throws and counts as not ready; a complete one must
            // also hold doc.kml.
            return z.getEntry("doc.kml") != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static String trimZeros(String s) {
        // Only strings containing a point are trimmed: "18.4590" becomes "18.459" while "100"
        // keeps its zeros, and "18.0" would become "18.".
        return s.contains(".") ? s.replaceAll("0+$", "") : s;
    }

}
