/*
 * Robolectric tests that reach the settings through the map screen's drawer, change preferences
 * with the same list clicks a user makes, and check the effect on the map, the track list, the
 * stored preferences or the restart intent. openSettings goes through openFromDrawer, which finds
 * a drawer row by its text and opens the activity it starts; clickPref and clickPrefTitled both
 * end in clickListed, which clicks a row of the fragment's list and idles the main looper so any
 * dialog is showing on return; choose builds on clickPref to pick an entry in the list dialog.
 * Process-wide state such as the unit system and the default locale is restored in finally blocks.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.miberen.mapapp.overlay.TrackListOverlay;
import com.miberen.mapapp.ui.ColorPaletteView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.List;
import java.util.Locale;

/** Job I1: the settings, opened from the drawer of the map screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    @Test
    public void imperialUnitsChangeTheScaleBarAndTheTrackDistance() throws Exception {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        // The imported track gives the track list the row that trackRowTexts reads later.
        ElevationPrintJobTest.importTrack(map);
        // mapTexts puts the scale bar label first, so element 0 carries the unit of the current
        // system.
        assertTrue(mapTexts(map).toString(), mapTexts(map).get(0).endsWith(" km"));
        String metric = trackRowTexts(map).toString();
        assertTrue(metric, metric.contains(" km"));

        PreferenceFragment f = openSettings(map);
        choose(f, "cb_units_list", "Imperial");
        assertEquals("Imperial", f.findPreference("cb_units_list").getSummary().toString());

        try {
            assertTrue(mapTexts(map).toString(), mapTexts(map).get(0).endsWith(" mi"));
            String imperial = trackRowTexts(map).toString();
            assertTrue(imperial, imperial.contains(" mi") && !imperial.contains(" km"));
        } finally {
            // The unit system lives in a singleton, not in this test's preferences, so it is put
            // back to 1 whether or not the asserts pass; otherwise later tests in this JVM would
            // start with it changed.
            com.miberen.mapapp.util.UnitFormatter.INSTANCE.setUnitSystem(1); // a process-wide setting
        }
    }

    @Test
    public void utmFormatShowsTheMapCentreInUtmAndTheReferenceConflictAsks() {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        String degrees = centreCoordinates(map);
        // Degrees with optional spaces around the degree sign and then a hemisphere letter, e.g.
        // "19.0228° N, ...".
        assertTrue(degrees, degrees.matches("[0-9.]+ ?\u00b0 ?[NS].*"));
        PreferenceFragment f = openSettings(map);
        choose(f, "pref_def_coord_format", "UTM");
        // Zone of one or two digits, band letter C to X, easting and northing, e.g. "19Q 401691
        // 2044220".
        assertTrue(centreCoordinates(map), centreCoordinates(map).matches("\\d{1,2}[C-X] \\d+ \\d+"));

        // a projected reference needs a degree format: the app asks before setting both
        choose(f, "pref_def_coord_ref", "NAD 27");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(map);
        // While the question is open the reference keeps its old value; only the positive answer
        // below stores both the new reference and the degree format.
        assertEquals("epsg:4326", prefs.getString("pref_def_coord_ref", null));
        List<String> asked = AppDriver.texts(AppDriver.dialog().getWindow().getDecorView());
        assertTrue(asked.toString(), asked.contains("This also sets Coordinate format to Decimal degrees."));
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("epsg:4267", prefs.getString("pref_def_coord_ref", null));
        assertEquals("pref_def_coords_latlon", prefs.getString("pref_def_coord_format", null));
        assertEquals("Decimal degrees", f.findPreference("pref_def_coord_format").getSummary().toString());
    }

    @Test
    public void trackColourChangeShowsOnTheMap() throws Exception {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        long trackId = ElevationPrintJobTest.importTrack(map);
        PreferenceFragment f = openSettings(map);
        clickPrefTitled(f, "Colors and styles");
        Activity styles = AppDriver.open(AppDriver.nextStarted(f.getActivity()));
        PreferenceFragment sf = (PreferenceFragment) styles.getFragmentManager().findFragmentByTag("pref_frag");
        clickPref(sf, "pref_track_style");
        // Advances the clock 100 ms so that delayed posts run and the dialog's palette is laid out
        // (width above 0) before it is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        Dialog d = AppDriver.dialog();
        ColorPaletteView palette = d.findViewById(R.id.color_palette_view);
        assertTrue(palette.getWidth() > 0);
        int before = palette.getSelectedColor();
        // Taps at 10, 30, 50, 70 and 90 % of the width, 30 % down, stopping at the first tap that
        // changes the selection; this covers the case where the first spot is already the selected
        // colour.
        for (float x = 0.1f; x < 1 && palette.getSelectedColor() == before; x += 0.2f) {
            tap(palette, palette.getWidth() * x, palette.getHeight() * 0.3f);
        }
        int picked = palette.getSelectedColor();
        assertTrue(picked != before);
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        // getInt falls back to 0 when nothing was saved, so a pick that was never stored fails
        // here.
        assertEquals(picked, PreferenceManager.getDefaultSharedPreferences(map).getInt(StyleSettings.Companion.getTrackColorKey(), 0));

        // the track shown on the map is drawn in the new colour
        TrackManager.Companion.showTracksOnMap(map, new long[]{trackId}, true);
        // showTracksOnMap starts a new map activity rather than changing this one, so the started
        // intent is opened.
        TileMapActivity shown = AppDriver.open(AppDriver.nextStarted(map));
        AppDriver.idle(300);
        TrackListOverlay tracks = (TrackListOverlay) shown.getOverlayManager().getOverlay(OverlayManager.LayerTypes.IDX_TRACKS_OVERLAY);
        assertTrue(tracks.getTrackIdList().contains(trackId));
        assertEquals(picked, tracks.getTrackColor(trackId));
    }

    @Test
    public void cacheRootChangeRestartsTheAppOnTheNewFolder() {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        File oldRoot = AppUtils.getAppRootDir(map);
        shadowOf(map.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File newRoot = new File(Environment.getExternalStorageDirectory(), "miberen");
        // mkdirs returns false for a folder that already exists, so this needs a fresh external
        // storage.
        assertTrue(newRoot.mkdirs());

        PreferenceFragment f = openSettings(map);
        assertEquals(oldRoot.getAbsolutePath(), f.findPreference("tileCacheRoot").getSummary().toString());
        clickPref(f, "tileCacheRoot");
        // The roots are looked up in the background; rootList returns null until the dialog
        // exists, and the wait lasts until its list holds exactly two entries.
        AppDriver.idleUntil(() -> rootList() != null && rootList().getAdapter() != null && rootList().getAdapter().getCount() == 2, 5000);
        ListView roots = rootList();
        int pick = -1;
        // Matches a row by the full path among its texts; if several matched, the last one would
        // be used.
        for (int i = 0; i < roots.getAdapter().getCount(); i++) {
            if (AppDriver.texts(roots.getAdapter().getView(i, null, roots)).contains(newRoot.getAbsolutePath())) pick = i;
        }
        assertTrue("the new folder is offered", pick >= 0);
        roots.performItemClick(roots.getAdapter().getView(pick, null, roots), pick, pick);
        AppDriver.idle(100);
        // The pick opens a confirmation dialog that names the chosen path.
        assertTrue(AppDriver.texts(AppDriver.dialog().getWindow().getDecorView()).toString().contains(newRoot.getAbsolutePath()));
        AppDriver.press(DialogInterface.BUTTON_POSITIVE); // set
        assertEquals(newRoot.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(map).getString("sdcard.cache.root", null));
        assertEquals(newRoot.getAbsolutePath(), AppUtils.getAppRootDir(map).getAbsolutePath());

        // The second positive press answers the restart question that follows the set.
        AppDriver.press(DialogInterface.BUTTON_POSITIVE); // restart now
        Intent restart = AppDriver.nextStarted(f.getActivity());
        assertEquals(MapAppStartActivity.class.getName(), restart.getComponent().getClassName());
        // The restart must clear the task and the old process must be killed, so nothing of the
        // old root stays in memory.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(f.getActivity().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void languageChangeRestartsTheAppInThatLanguage() {
        // Opening the restarted app changes the JVM default locale, which outlives this test
        // unless restored.
        Locale saved = Locale.getDefault();
        try {
            HispaniolaMapsActivity map = AppDriver.startToMap();
            PreferenceFragment f = openSettings(map);
            choose(f, "cb_custom_locale", "Deutsch");
            // The restart question's first text is the app's restart message.
            assertEquals(map.getString(R.string.dlg_restart_msg), AppDriver.texts(AppDriver.dialog().getWindow().getDecorView()).get(0));
            AppDriver.press(DialogInterface.BUTTON_POSITIVE);
            Intent restart = AppDriver.nextStarted(f.getActivity());
            assertEquals(MapAppStartActivity.class.getName(), restart.getComponent().getClassName());
            AppDriver.open(restart);
            assertEquals("de", Locale.getDefault().getLanguage());
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void everySettingsScreenOpensWithItsPreferencesAndTheirDialogs() {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        PreferenceFragment f = openSettings(map);
        String[] screens = {"Map", "Map markers", "Grid overlays", "Colors and styles", "Locate me", "Data fields"};
        // For each sub-screen, every enabled DialogPreference row is clicked and must open a
        // dialog; other rows, including categories and plain preferences, are skipped.
        for (String title : screens) {
            clickPrefTitled(f, title);
            Intent next = AppDriver.nextStarted(f.getActivity());
            assertNotNull(title, next);
            Activity sub = AppDriver.open(next);
            PreferenceFragment sf = (PreferenceFragment) sub.getFragmentManager().findFragmentByTag("pref_frag");
            ListView lv = sf.getView().findViewById(android.R.id.list);
            assertTrue(title, lv.getAdapter().getCount() > 0);
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                Object p = lv.getAdapter().getItem(i);
                if (!(p instanceof android.preference.DialogPreference) || !((Preference) p).isEnabled()) continue;
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                Dialog d = AppDriver.dialog();
                assertNotNull(title + ": " + ((Preference) p).getTitle(), d);
                // Dismissing and idling before the next row keeps AppDriver.dialog from returning
                // this dialog again.
                d.dismiss();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Closes the sub-screen; the next title is clicked in the main settings fragment f.
            sub.finish();
        }
    }

    // ----------------------------------------------------------------------------------------

    /** Opens Preferences from the drawer: the settings screen's preference fragment. */
    static PreferenceFragment openSettings(TileMapActivity map) {
        Activity opts = openFromDrawer(map, R.string.preferences);
        assertTrue(opts instanceof V11OptionsActivity);
        // The settings screen holds its preferences in a fragment tagged "pref_frag", the same tag
        // the sub-screens use.
        return (PreferenceFragment) opts.getFragmentManager().findFragmentByTag("pref_frag");
    }

    static Activity openFromDrawer(TileMapActivity map, int titleRes) {
        ListView list = map.findViewById(R.id.nav_list);
        String title = map.getString(titleRes);
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Rows are built fresh from the adapter and matched by their texts; the first row
            // whose texts contain the title is clicked.
            View v = a.getView(i, null, list);
            if (AppDriver.texts(v).contains(title)) {
                list.performItemClick(v, i, a.getItemId(i));
                // The click starts its activity after a short idle; an item that starts nothing
                // fails here instead of later with a null intent.
                AppDriver.idle(200);
                Intent next = AppDriver.nextStarted(map);
                if (next == null) throw new AssertionError("drawer item " + title + " started nothing");
                return AppDriver.open(next);
            }
        }
        throw new AssertionError("no drawer item " + title);
    }

    static void clickPref(PreferenceFragment f, String key) {
        Preference p = f.findPreference(key);
        if (p == null) throw new AssertionError("no preference " + key);
        // Matches by identity against the adapter's items, so the row is the one for exactly this
        // Preference object.
        clickListed(f, o -> o == p, key);
    }

    static void clickPrefTitled(PreferenceFragment f, String title) {
        // Category rows are excluded so that a heading with the same title is never clicked in
        // place of the preference.
        clickListed(f, o -> o instanceof Preference && !(o instanceof android.preference.PreferenceCategory)
                && title.contentEquals(((Preference) o).getTitle()), title);
    }

    private static void clickListed(PreferenceFragment f, java.util.function.Predicate<Object> which, String what) {
        ListView lv = f.getView().findViewById(android.R.id.list);
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (which.test(a.getItem(i))) {
                lv.performItemClick(a.getView(i, null, lv), i, a.getItemId(i));
                // Idling the main looper lets the click's dialog show or its intent be recorded
                // before the caller looks for it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("preference not listed: " + what);
    }

    /** Opens a list preference and picks the entry with the given text. */
    static void choose(PreferenceFragment f, String key, String entry) {
        clickPref(f, key);
        // A list preference shows a framework AlertDialog; its entries are compared by their text
        // form.
        android.app.AlertDialog d = (android.app.AlertDialog) AppDriver.dialog();
        ListView lv = d.getListView();
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (entry.contentEquals(String.valueOf(a.getItem(i)))) {
                lv.performItemClick(a.getView(i, null, lv), i, a.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " in " + key);
    }

    /** The texts the map view draws (the scale bar label first). */
    static List<String> mapTexts(TileMapActivity map) {
        // Texts drawn onto a canvas by the map view, not texts of child views.
        return AppDriver.drawnTexts(map.findViewById(R.id.mapview));
    }

    /** The coordinates the "add waypoint" dialog shows for the map centre; the dialog is closed again. */
    private static String centreCoordinates(TileMapActivity map) {
        shadowOf(map).clickMenuItem(407);
        // the dialog opens once the address lookup for the new waypoint's name has answered (or failed)
        AppDriver.idleUntil(() -> AppDriver.dialog() != null, 10000);
        Dialog d = AppDriver.dialog();
        // Read before dismissing; after the dismiss the looper is idled so a later dialog check
        // does not find this one.
        String coords = ((android.widget.TextView) d.findViewById(R.id.tv_coords)).getText().toString();
        d.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return coords;
    }

    /** The texts of the first row of the track list, opened from the drawer and closed again. */
    private static List<String> trackRowTexts(TileMapActivity map) {
        Activity tracks = openFromDrawer(map, R.string.tracks);
        ListView lv = tracks.findViewById(android.R.id.list);
        // The track list fills in the background; up to 3 s are allowed for a first row, and the
        // activity is finished so the map is on top again.
        AppDriver.idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0, 3000);
        List<String> texts = AppDriver.texts(lv.getAdapter().getView(0, null, lv));
        tracks.finish();
        return texts;
    }

    private static ListView rootList() {
        Dialog d = AppDriver.dialog();
        // Null when no dialog is showing, so the wait in the root test can poll before the dialog
        // appears.
        return d == null ? null : AppDriver.find(d.getWindow().getDecorView(), ListView.class);
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, with no meta state: a plain tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling runs the work the tap posts, so the palette's selection is updated before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void colorsAndStylesOpensWithAColourStoredUnderTheStyleKey() {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        // An int colour is stored under the style preference's own key; the styles screen must
        // still open and list the preference.
        PreferenceManager.getDefaultSharedPreferences(map).edit().putInt("pref_track_style", 0xff00ff00).commit();
        PreferenceFragment f = openSettings(map);
        clickPrefTitled(f, "Colors and styles");
        Activity styles = AppDriver.open(AppDriver.nextStarted(f.getActivity()));
        PreferenceFragment sf = (PreferenceFragment) styles.getFragmentManager().findFragmentByTag("pref_frag");
        assertNotNull(sf.findPreference("pref_track_style"));

        // a new row view for the style shows its swatch too
        View row = sf.findPreference("pref_track_style").getView(null, (ListView) sf.getView().findViewById(android.R.id.list));
        // The row's widget frame must hold the swatch as its first child.
        assertTrue(((android.view.ViewGroup) row.findViewById(android.R.id.widget_frame)).getChildAt(0) instanceof android.widget.ImageView);
        // the style dialog's preview, detached and attached again, shows a live bitmap
        clickPref(sf, "pref_track_style");
        android.widget.ImageView preview = AppDriver.dialog().findViewById(R.id.iv_preview);
        android.view.ViewGroup parent = (android.view.ViewGroup) preview.getParent();
        int at = parent.indexOfChild(preview);
        // Removing the preview and adding it back at the same index detaches and attaches it
        // again; its bitmap must still be usable afterwards.
        parent.removeView(preview);
        parent.addView(preview, at);
        assertFalse(((android.graphics.drawable.BitmapDrawable) preview.getDrawable()).getBitmap().isRecycled());
    }
}
