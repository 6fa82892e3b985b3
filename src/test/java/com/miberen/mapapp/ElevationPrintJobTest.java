/*
 * Robolectric tests drive the map app through its elevation-profile, map snapshot and print
 * features, and check what reaches the database, the share chooser and the print framework. The
 * nested PrintSpooler shadow replaces PrintManager.print for every test in the class, so print
 * requests land in its static jobs list; the tests that read that list clear it first. A @Before
 * step empties FileProvider's static root cache, so share URIs are built against the current
 * test's app. Helpers at the end import a generated GPX track, insert a profile row and its
 * samples straight into ElevationProfileDb, and read a list fragment's private action mode by
 * reflection.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.ListView;

import com.miberen.standin.ElevationStandIn;
import com.miberen.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Jobs H3 (elevation profiles over the app's web service) and H4 (map snapshot and print). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ElevationPrintJobTest.PrintSpooler.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElevationPrintJobTest {

    /** Stands in for the system print service: keeps the jobs the app hands to it. */
    @Implements(PrintManager.class)
    public static class PrintSpooler {
        /**
         * Each entry is {job name, adapter} in that order, and the tests read index 0 and 1. Being
         * static, the list outlives a test, so a test that inspects it calls clear() before
         * acting.
         */
        static final List<Object[]> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // Keeping the adapter lets a test call onLayout and onWrite itself, in the way the
            // framework would.
            jobs.add(new Object[]{name, adapter});
            // No PrintJob object exists here, so the app's print call receives null.
            return null;
        }
    }

    /** FileProvider keeps the shared-files root of the first test's app in a static cache. */
    @Before
    public void forgetSharedRoots() throws Exception {
        // sCache is a private static field of the support FileProvider, so it is reached by
        // reflection and cleared in place. Without this, a URI built in a later test would resolve
        // against the first test's directories, and the EXTRA_STREAM comparisons would not match.
        Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * The elevation service's host is routed through the local StandInServer, used as a proxy, so
     * any request the app sent would be recorded by server.requests().
     */
    @Test
    public void trackProfileFetchIsRefusedByTheServiceTrustStore() throws Exception {
        try (StandInServer server = new StandInServer()) {
            // the service's stand-in waits at the host the app's own URL names
            server.route(new URL(MapWebService.getElevationUrl()).getHost(), new ElevationStandIn()).useAsProxy();
            // The map activity comes first because importTrack needs a live Activity for
            // TrackManager and its cache dir.
            HispaniolaMapsActivity map = AppDriver.startToMap();
            long trackId = importTrack(map);
            FragmentActivity tracks = (FragmentActivity) SettingsJobTest.openFromDrawer(map, R.string.tracks);
            ListView lv = tracks.findViewById(android.R.id.list);
            // Clicking row 0 with its adapter id selects the imported track, which is expected to
            // start the list fragment's action mode.
            lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, lv.getAdapter().getItemId(0));
            // Runs queued main-looper work so the action mode exists before it is read by
            // reflection.
            AppDriver.idle(100);
            ActionMode mode = actionMode(tracks);
            assertNotNull("selecting the track opens its actions", mode);
            // The test asserts that menu item 17 carries the elevation profile title before it
            // triggers that item.
            assertEquals(tracks.getString(R.string.elevation_profile), mode.getMenu().findItem(17).getTitle().toString());
            // Clearing old toasts makes the wait below detect only a toast raised by this request.
            ShadowToast.reset();
            mode.getMenu().performIdentifierAction(17, 0);
            // The fetch is asynchronous, so the test waits up to 10 s for its toast.
            assertTrue(AppDriver.idleUntil(() -> ShadowToast.getLatestToast() != null, 10000));
            // the HTTPS call is refused by the bundled trust store before any request leaves
            assertTrue(server.requests().isEmpty());
            // A result of -1 from getProfileId means no profile row exists for this track and
            // segment 0, so the refused fetch stored nothing.
            assertEquals(-1L, ElevationProfileDb.Companion.getInstance(tracks).getProfileId(trackId, 0));
            // No fragment is registered under the "dialog" tag, so the profile dialog was not
            // opened.
            assertTrue(tracks.getSupportFragmentManager().findFragmentByTag("dialog") == null);
        }
    }

    @Test
    public void storedProfileIsShownWithoutRequestAndExportedAsCsv() throws Exception {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        long trackId = importTrack(map);
        FragmentActivity tracks = (FragmentActivity) SettingsJobTest.openFromDrawer(map, R.string.tracks);
        ElevationProfileDb db = ElevationProfileDb.Companion.getInstance(tracks);
        // clearAll empties the stored profiles so only the one inserted below can match.
        db.clearAll();
        // The samples 210, 250, 230 and 270 m at 0 to 1200 m give, through storeProfile, length
        // 1200, min 210, max 270, gain 40+40=80 and loss 20, which are the figures the dialog must
        // show.
        long pid = storeProfile(db, trackId, new double[]{210, 250, 230, 270}, new double[]{0, 400, 800, 1200});

        // a stored profile is delivered at once, as on a second open
        long[] delivered = {-2};
        // The callback writes into a one-element array because a lambda can capture only
        // effectively final locals. The value -2 means "not called", so the next assertion also
        // proves that a stored profile is delivered before fetchProfile returns.
        db.fetchProfile(tracks, trackId, 0, r -> delivered[0] = r.getProfileIdValue());
        assertEquals(pid, delivered[0]);

        ElevationProfileDialog dlg = new ElevationProfileDialog();
        Bundle args = new Bundle();
        // elevId tells the dialog which profile row to load.
        args.putLong("elevId", pid);
        dlg.setArguments(args);
        DialogUtils.INSTANCE.showDialogTransaction(tracks.getSupportFragmentManager(), dlg, true, "dialog");
        // Waits until the dialog's view exists and holds more than three texts, so the assertions
        // below see the loaded figures.
        assertTrue(AppDriver.idleUntil(() -> dlg.getView() != null && AppDriver.texts(dlg.getView()).size() > 3, 5000));
        List<String> shown = AppDriver.texts(dlg.getView());
        // 1200 m is shown as 1.2 km, min and max as "210 m / 270 m", and the arrow line carries
        // gain 80 and loss 20 from the numbers above.
        assertTrue(shown.toString(), shown.contains("1.2 km"));
        assertTrue(shown.toString(), shown.contains("210 m / 270 m"));
        assertTrue(shown.toString(), shown.contains("\u219780 m \u219820 m"));
        // The chart draws only two texts: its start distance and the total length.
        List<String> chart = AppDriver.drawnTexts(dlg.getView().findViewById(R.id.elevView));
        assertEquals(List.of("0 m", "1.2 km"), chart);

        // Export is expected to write the CSV into the shared dir and start a chooser that wraps
        // an ACTION_SEND intent.
        dlg.getView().findViewById(R.id.bt_export_csv).performClick();
        Intent chooser = AppDriver.nextStarted(tracks);
        assertNotNull(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File csv = new File(FileSharing.getSharedDir(tracks), "elevation_profile.csv");
        // The stream must be the provider URI of that file, which depends on the cache cleared in
        // forgetSharedRoots.
        assertEquals(FileSharing.getShareUri(tracks, csv), send.getParcelableExtra(Intent.EXTRA_STREAM));
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals("Distance;Altitude", lines.get(0));
        assertEquals("400.0;250.0", lines.get(2));
        assertEquals(5, lines.size());
    }

    @Test
    public void anUpdateThatDropsTheStoredProfilesDropsTheirSamplesToo() throws Exception {
        // an install whose profile database is at version 8 and holds one profile
        File f = AppDriver.context().getDatabasePath("elevations.db");
        assertTrue(f.getParentFile().isDirectory() || f.getParentFile().mkdirs());
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(f, null);
        // Builds the version-8 schema by hand: a profile table and a sample table linked through
        // ep_id.
        old.execSQL("CREATE TABLE elevation_profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,itemID INTEGER NOT NULL,itemType INTEGER NOT NULL,segment INTEGER DEFAULT 0,length DOUBLE NOT NULL,mintAlt DOUBLE NOT NULL,maxtAlt DOUBLE NOT NULL,gain DOUBLE NOT NULL,loss DOUBLE NOT NULL);");
        old.execSQL("CREATE TABLE elevation_alts_and_dists (ep_id INTEGER NOT NULL,alts DOUBLE NOT NULL,dists DOUBLE NOT NULL);");
        // Profile _id 1 belongs to item 7, and its two samples are keyed to ep_id 1.
        old.execSQL("INSERT INTO elevation_profiles VALUES (1, 7, 1, 0, 500, 900, 950, 50, 0)");
        old.execSQL("INSERT INTO elevation_alts_and_dists VALUES (1, 900, 0), (1, 950, 500)");
        // Marking the file as version 8 makes ElevationProfileDb meet an older version when it
        // next opens the file.
        old.setVersion(8);
        old.close();
        // Dropping the cached singletons makes getInstance below open the file anew instead of
        // reusing an already open database.
        AppDriver.resetSingletons();

        // after the update the track's profile is stored anew and shows its own samples only
        ElevationProfileDb db = ElevationProfileDb.Companion.getInstance(AppDriver.context());
        // The new profile for item 7 may get _id 1 again, and any old samples left under ep_id 1
        // would then be joined to it.
        long pid = storeProfile(db, 7, new double[]{210, 250, 230, 270}, new double[]{0, 400, 800, 1200});
        // Only the four new samples may appear; if the new row reuses _id 1, the two leftover
        // samples would raise the count to six.
        assertEquals(4, db.loadProfile(pid).getPoints().size());
    }

    @Test
    public void sharedSnapshotIsAPngOfTheMapAndTheMapKeepsItsOverlays() throws Exception {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        View mv = map.findViewById(R.id.mapview);
        // The overlay count is taken before the snapshot so the test can check that rendering left
        // the map's overlays in place.
        int overlays = map.getMapView().getMapOverlays().size();
        assertTrue(overlays > 0);
        // The test expects menu item 412 to write map.png into the shared dir and then show a
        // dialog holding a choice list.
        shadowOf(map).clickMenuItem(412);
        File png = new File(FileSharing.getSharedDir(map), "map.png");
        // the written PNG is offered to view or share
        assertTrue(AppDriver.idleUntil(() -> AppDriver.dialog() != null && AppDriver.dialog().findViewById(R.id.listview) != null, 10000));
        // The PNG must decode, and its pixel size must equal the map view's size.
        byte[] bytes = Files.readAllBytes(png.toPath());
        Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(mv.getWidth(), b.getWidth());
        assertEquals(mv.getHeight(), b.getHeight());
        assertEquals(overlays, map.getMapView().getMapOverlays().size());
        // The map still has text to draw after the snapshot was taken.
        assertTrue(SettingsJobTest.mapTexts(map).size() > 0);
        // "Share" hands the PNG to other apps
        ListView choice = AppDriver.dialog().findViewById(R.id.listview);
        // Position 1 of the choice list must be "Share"; the click passes that position as both
        // position and id.
        assertEquals(map.getString(R.string.share), choice.getAdapter().getItem(1));
        choice.performItemClick(null, 1, 1);
        AppDriver.idle(100);
        Intent chooser = AppDriver.nextStarted(map);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(FileSharing.getShareUri(map, png), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void printHandsTheMapToThePrintFrameworkStillDrawable() throws Exception {
        // Clears any jobs left in the static list by earlier tests.
        PrintSpooler.jobs.clear();
        HispaniolaMapsActivity map = AppDriver.startToMap();
        View mv = map.findViewById(R.id.mapview);
        // The test expects menu item 411 to hand one job to PrintSpooler.
        shadowOf(map).clickMenuItem(411);
        assertTrue(AppDriver.idleUntil(() -> !PrintSpooler.jobs.isEmpty(), 5000));
        // The extra idle lets work queued after print() run, so a bitmap recycled after submission
        // would show up in the check below.
        AppDriver.idle(200);
        assertEquals(map.getString(R.string.app_name), PrintSpooler.jobs.get(0)[0]);
        Object adapter = PrintSpooler.jobs.get(0)[1];
        // The bitmap is read from the app's adapter through its private field mBitmap, so renaming
        // that field breaks this test.
        Field f = adapter.getClass().getDeclaredField("mBitmap");
        f.setAccessible(true);
        Bitmap printed = (Bitmap) f.get(adapter);
        // the print framework renders the page later, from this bitmap
        assertFalse(printed.isRecycled());
        // Equal width to the map view shows that the whole view was drawn.
        assertEquals(mv.getWidth(), printed.getWidth());
        assertEquals(map.getMapView().getMapOverlays().size() > 0, true);
    }

    @Test
    public void helpPdfIsPrintedThroughThePrintDialogActivity() throws Exception {
        PrintSpooler.jobs.clear();
        HispaniolaMapsActivity map = AppDriver.startToMap();
        Activity help = SettingsJobTest.openFromDrawer(map, R.string.Help);
        // Waits until the help WebView has loaded a URL, so the help screen is ready before its
        // menu is used.
        assertTrue(AppDriver.idleUntil(() -> shadowOf((android.webkit.WebView) help.findViewById(R.id.webview)).getLastLoadedUrl() != null, 5000));
        // The test expects menu item 5 on the help screen to start PrintDialogActivity with a PDF
        // type.
        shadowOf(help).clickMenuItem(5);
        Intent print = AppDriver.nextStarted(help);
        assertEquals(PrintDialogActivity.class.getName(), print.getComponent().getClassName());
        assertEquals("application/pdf", print.getType());
        // Opening that activity must submit exactly one job to PrintSpooler.
        Activity dialog = AppDriver.open(print);
        assertEquals(1, PrintSpooler.jobs.size());
        PrintDocumentAdapter adapter = (PrintDocumentAdapter) PrintSpooler.jobs.get(0)[1];

        // the print framework lays the document out and has it written to its file
        boolean[] laidOut = {false};
        // The test calls onLayout as a first layout with A4 media and null old attributes; the
        // flag turns true only if the layout reports document content.
        adapter.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build(),
                new android.os.CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(android.print.PrintDocumentInfo info, boolean changed) {
                        laidOut[0] = info.getContentType() == android.print.PrintDocumentInfo.CONTENT_TYPE_DOCUMENT;
                    }
                }, null);
        assertTrue(laidOut[0]);
        // The page output goes to a file in the dialog's cache dir, which the test opens for
        // writing as the framework's target.
        File out = new File(dialog.getCacheDir(), "spooled.pdf");
        android.os.ParcelFileDescriptor pfd = android.os.ParcelFileDescriptor.open(out,
                android.os.ParcelFileDescriptor.MODE_WRITE_ONLY | android.os.ParcelFileDescriptor.MODE_CREATE);
        boolean[] written = {false};
        // Writing all pages must copy the help PDF byte for byte, and the comparison below checks
        // this.
        adapter.onWrite(new android.print.PageRange[]{android.print.PageRange.ALL_PAGES}, pfd, new android.os.CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(android.print.PageRange[] pages) {
                        written[0] = true;
                    }
                });
        assertTrue(written[0]);
        byte[] pdf = Files.readAllBytes(new File(AppUtils.getAppRootDir(map), "help/help.pdf").toPath());
        assertTrue(java.util.Arrays.equals(pdf, Files.readAllBytes(out.toPath())));
        // onFinish is expected to close the print dialog activity.
        adapter.onFinish();
        assertTrue(dialog.isFinishing());
    }

    // ----------------------------------------------------------------------------------------

    /** Imports a GPX track the way the app's import does. */
    static long importTrack(Activity act) throws Exception {
        // Builds a GPX with 20 points, with lat and lon rising by 0.001, elevation by 1 m and time
        // by one minute per point. Locale.ROOT keeps the decimal separator a dot whatever the
        // default locale is.
        File gpx = new File(act.getCacheDir(), "hike.gpx");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>Hike</name><trkseg>");
        for (int i = 0; i < 20; i++) {
            sb.append(String.format(Locale.ROOT, "<trkpt lat=\"%.5f\" lon=\"%.5f\"><ele>%d</ele><time>2024-05-01T10:%02d:00Z</time></trkpt>",
                    18.50 + i * 0.001, -70.00 + i * 0.001, 100 + i, i));
        }
        sb.append("</trkseg></trk></gpx>");
        try (FileWriter w = new FileWriter(gpx)) {
            w.write(sb.toString());
        }
        // Imports through TrackManager with no name, and the first returned id is taken as the
        // single track.
        long[] ids = TrackManager.Companion.getInstance(act).importTrack(act, ShareHelper.ExportFormat.GPX, Uri.fromFile(gpx), null, null, null);
        assertNotNull(ids);
        return ids[0];
    }

    /** Stores a profile the way the fetch task stores the service's answer. */
    private static long storeProfile(ElevationProfileDb db, long trackId, double[] alts, double[] dists) {
        // min starts at Double.MAX_VALUE and max at -Double.MAX_VALUE so the first sample sets
        // both. Double.MIN_VALUE would be the smallest positive double, not the lowest value.
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, gain = 0, loss = 0;
        for (int i = 0; i < alts.length; i++) {
            min = Math.min(min, alts[i]);
            max = Math.max(max, alts[i]);
            // Gain and loss sum the rises and falls between neighbouring samples, and an equal
            // pair adds 0 to loss. For 210, 250, 230, 270 this gives gain 40+40=80 and loss 20.
            if (i > 0) {
                if (alts[i] > alts[i - 1]) gain += alts[i] - alts[i - 1];
                else loss += alts[i - 1] - alts[i];
            }
        }
        ContentValues v = new ContentValues();
        // Length is the last distance, so dists must be cumulative, non-empty and as long as alts.
        v.put("length", dists[dists.length - 1]);
        v.put("mintAlt", min);
        v.put("maxtAlt", max);
        v.put("gain", gain);
        v.put("loss", loss);
        v.put("itemType", 1);
        v.put("itemID", trackId);
        v.put("segment", 0);
        // The profile row is inserted first because its row id becomes the ep_id that links every
        // sample.
        long pid = db.getDb().insert("elevation_profiles", "_id", v);
        for (int i = 0; i < alts.length; i++) {
            ContentValues s = new ContentValues();
            s.put("ep_id", pid);
            s.put("alts", alts[i]);
            s.put("dists", dists[i]);
            db.getDb().insert("elevation_alts_and_dists", "ep_id", s);
        }
        return pid;
    }

    /**
     * Returns the action mode of the first attached CheckableListFragment, read from its private
     * actionMode field, or null when no such fragment is attached.
     */
    static ActionMode actionMode(FragmentActivity act) throws Exception {
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            if (f instanceof CheckableListFragment) {
                Field fl = CheckableListFragment.class.getDeclaredField("actionMode");
                fl.setAccessible(true);
                return (ActionMode) fl.get(f);
            }
        }
        return null;
    }

    @Test
    public void notifyOnlySnapshotHandsItsPngOutThroughTheFileProvider() throws Exception {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        // The PNG is placed among the shared files so the provider can serve it.
        File png = FileSharing.getSharedFile(map, "print.png");
        // With true as the last argument, the test expects the task to finish by posting
        // notification 123.
        new com.miberen.mapapp.export.MapPrintTask(map, map.getMapView(0), png, true).execute();
        android.app.NotificationManager nm = (android.app.NotificationManager) map.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertTrue(AppDriver.idleUntil(() -> shadowOf(nm).getNotification(123) != null, 5000));
        // other apps get the image only as the provider's content URI (a file URI crashes on Android 7+)
        assertEquals(FileSharing.getShareUri(map, png), shadowOf(shadowOf(nm).getNotification(123).contentIntent).getSavedIntent().getData());
    }
}
