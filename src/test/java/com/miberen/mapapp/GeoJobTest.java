/*
 * Robolectric tests, drawn with native graphics, exercise the map screen's measuring tool, the
 * shapes list, coordinate display and grid overlay. Results are checked against geodesic values
 * computed here with proj4j's WGS84 Geodesic and against fixed projected coordinates. Each test
 * starts the map at a chosen centre and zoom through mapAt, then acts through helpers: menu picks
 * options-menu entries, action picks action-mode entries found by reflection, and tap and drag
 * send touch events at the pixels of geographic points. draw renders the map view to a bitmap
 * while collecting the texts drawn inside it. Preferences written before an action choose the
 * coordinate format, reference system and grid type.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.miberen.mapapp.model.AGeoPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.proj4j.geodesic.Geodesic;
import org.locationtech.proj4j.geodesic.GeodesicMask;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Jobs H1 (measure, shapes) and H2 (grids, coordinate formats), from the map screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeoJobTest {

    /**
     * The centre most tests start from; the UTM, MGRS and DMS strings in the format test are this
     * point's expected forms.
     */
    private static final double SD_LAT = 18.4861, SD_LON = -69.9312;

    @Before
    public void fresh() throws Exception {
        // The three stores keep their instance in the value field of SingletonHolder; nulling it
        // on each companion before every test keeps any test from reusing another's store objects.
        Field value = SingletonHolder.class.getDeclaredField("value");
        value.setAccessible(true);
        for (Object holder : new Object[]{FeatureStore.Companion, LayerManager2.Companion, LayerManager.Companion}) {
            value.set(holder, null);
        }
    }

    /** H1: a three-point path, drag, undo and redo, saved as shape; the shapes list shows, draws and deletes it. */
    @Test
    public void measurePathSaveItAndUseTheShapesList() throws Exception {
        HispaniolaMapsActivity map = mapAt(SD_LAT, SD_LON);
        // Measure is chosen from the options menu; each following tap adds the tapped point to the
        // path.
        menu(map, R.string.measure);
        double[][] path = {{18.47, -69.95}, {18.49, -69.94}, {18.48, -69.92}};
        for (double[] p : path) tap(map, p[0], p[1]);
        TextView length = map.findViewById(R.id.tv_length);
        // The shown length must match the WGS84 geodesic sum of the two segments within 6 m;
        // metres turns the shown text into metres.
        assertEquals(geodesicLength(path, false), metres(length.getText()), 6);

        // the last point dragged to a new place (the drag moves by whole pixels, 19 m here)
        double[][] moved = {path[0], path[1], {18.46, -69.91}};
        drag(map, path[2], moved[2]);
        // The looser 30 m tolerance covers the whole-pixel drag offset.
        assertEquals(geodesicLength(moved, false), metres(length.getText()), 30);
        action(map, R.string.undo);
        assertEquals(geodesicLength(path, false), metres(length.getText()), 6);
        // A second undo removes the third point itself, leaving one segment; the redo that follows
        // restores it.
        action(map, R.string.undo);
        assertEquals(geodesicLength(new double[][]{path[0], path[1]}, false), metres(length.getText()), 6);
        action(map, R.string.redo);
        assertEquals(geodesicLength(path, false), metres(length.getText()), 6);

        // saved, the shapes list opens with it
        action(map, R.string.save);
        // Save starts the shapes list; open builds it from the started intent and the idle gives
        // it time to load.
        AppCompatActivity shapes = AppDriver.open(AppDriver.nextStarted(map));
        AppDriver.idle(1000);
        List<String> shown = AppDriver.texts(shapes.findViewById(R.id.gridview));
        assertTrue(shown.toString(), shown.contains("Measure") && shown.contains("Path"));

        // checked, "Show on map" draws it on the map
        GridView grid = shapes.findViewById(R.id.gridview);
        // Clicking the first grid cell checks the saved shape, which the following actions then
        // work on.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        action(shapes, R.string.show_on_map);
        // Show on map starts a new map activity, centred on the shape.
        HispaniolaMapsActivity shownOn = AppDriver.open(AppDriver.nextStarted(shapes));
        AppDriver.idle(500);
        ScreenTileMapView mv = shownOn.getMapView();
        assertEquals(18.48, mv.getLatitude(), 1e-3); // the middle of the shape
        Bitmap b = draw(mv, null);
        PointF a = mv.geoToPixel(new AGeoPoint(path[0][0], path[0][1]), new PointF());
        PointF c = mv.geoToPixel(new AGeoPoint(path[1][0], path[1][1]), new PointF());
        // The sampled pixel lies a quarter of the way along the first segment: a = (100, 200) and
        // c = (140, 160) would give (110, 190).
        int onLine = b.getPixel((int) (a.x + (c.x - a.x) / 4), (int) (a.y + (c.y - a.y) / 4));
        // OR-ing in full alpha compares only the colour with the white background draw paints, so
        // any visible line pixel passes.
        assertNotEquals(Integer.toHexString(onLine), Color.WHITE, onLine | 0xff000000);

        // still checked in the list: deleted
        action(shapes, R.string.delete);
        // Deletion may finish after the action returns, so the store is polled for up to 5 s until
        // it holds no shape.
        AppDriver.idleUntil(() -> FeatureStore.getInstance(map).queryShapes(null, null, null, null).isEmpty(), 5000);
        assertTrue(FeatureStore.getInstance(map).queryShapes(null, null, null, null).isEmpty());
    }

    /** H1: a four-point area, its area and perimeter, saved as a polygon shape. */
    @Test
    public void measureAreaAndSaveIt() throws Exception {
        HispaniolaMapsActivity map = mapAt(SD_LAT, SD_LON);
        menu(map, R.string.measure);
        // The area button switches the tool so the four taps form a closed ring.
        map.findViewById(R.id.bt_type_area).performClick();
        double[][] ring = {{18.47, -69.95}, {18.49, -69.95}, {18.49, -69.92}, {18.47, -69.92}};
        for (double[] p : ring) tap(map, p[0], p[1]);
        String area = ((TextView) map.findViewById(R.id.tv_area)).getText().toString();
        assertTrue(area, area.endsWith(" km\u00b2"));
        // The text has the form "<number> km²"; its first token is compared with the geodesic area
        // divided by 1e6 (m² to km²) within 0.006 km².
        assertEquals(geodesicArea(ring) / 1e6, Double.parseDouble(area.split(" ")[0]), 0.006);
        String perimeter = ((TextView) map.findViewById(R.id.tv_perimeter)).getText().toString();
        // The perimeter text has a label before ": "; the value starts two characters after the
        // colon, and the closed length includes the edge from the last point back to the first.
        assertEquals(geodesicLength(ring, true), metres(perimeter.substring(perimeter.indexOf(':') + 2)), 6);

        action(map, R.string.save);
        // The first stored shape is taken as the one just saved.
        ShapeInfo saved = FeatureStore.getInstance(map).queryShapes(null, null, null, null).get(0);
        FeatureCollection fc = FeatureStore.getInstance(map).loadFeatureCollection(map, saved.id);
        // The bounds' centre is the midpoint of the ring's extremes: (18.47 + 18.49) / 2 = 18.48
        // and (-69.95 + -69.92) / 2 = -69.935.
        assertEquals(18.48, fc.getBounds().getCenter(null).getLatitude(), 1e-6);
        assertEquals(-69.935, fc.getBounds().getCenter(null).getLongitude(), 1e-6);
    }

    /** H2: the map centre in the chosen coordinate format (New waypoint shows it) and the EPSG systems the app lists. */
    @Test
    public void coordinateFormatsAndProjections() {
        HispaniolaMapsActivity map = mapAt(SD_LAT, SD_LON);
        String[][] formats = {
                {"pref_def_coords_utm", "19Q 401691 2044220"}, // GeographicLib: 19N 401690.88 2044220.44
                {"pref_def_coords_mgrs", "19QDA0169044220"},
                {"pref_def_coords_latlon.dms", "18\u00b029'09.96\"N 69\u00b055'52.32\"W"},
        };
        // Each format is shown with WGS84 lat/lon as reference, read from the New waypoint dialog.
        for (String[] f : formats) assertEquals(f[1], centreAs(map, f[0], "epsg:4326"));
        map.getMapView().setMapCenter(new AGeoPoint(18.99995, -69.9999999)); // just below whole degrees
        // Rounding must carry into the degrees: 0.99995° is 3599.82 s, shown as 59'59.82", while
        // 0.9999999° is 3599.99964 s, which rounds to 60.00 s and so becomes 70°00'00.00".
        assertEquals("18\u00b059'59.82\"N 70\u00b000'00.00\"W", centreAs(map, "pref_def_coords_latlon.dms", "epsg:4326"));
        map.getMapView().setMapCenter(new AGeoPoint(51.5007, -0.1246));
        // With the British National Grid as reference only the start of the text is compared, so
        // anything after the easting and northing is ignored.
        assertTrue(centreAs(map, "pref_def_coords_latlon", "epsg:27700").startsWith("530269.9 179640.72")); // cs2cs
        map.getMapView().setMapCenter(new AGeoPoint(-41.2865, 174.7762));
        // The NZTM format gives the same easting and northing as code 2193 in the table below,
        // though the reference stays lat/lon.
        assertEquals("1748735.55 5427916.48", centreAs(map, "pref_def_coords_nztm", "epsg:4326"));

        // projected systems: values from PROJ's cs2cs; every one transforms back
        EpsgProjections ep = EpsgProjections.getInstance();
        double[][] checks = { // code, lat, lon, x, y (x, y NaN: round trip only)
                {3857, SD_LAT, SD_LON, -7784705.57, 2094524.95}, {27700, 51.5007, -0.1246, 530269.90, 179640.72},
                {2193, -41.2865, 174.7762, 1748735.55, 5427916.48}, {3347, 45.4215, -75.6972, 7471241.79, 1190644.01},
                {2263, 40.7128, -74.006, 982586.63, 198968.82}, {4647, 50.1109, 8.6821, 32477269.51, 5551009.57},
                {3006, 59.3293, 18.0686, 674571.87, 6580743.01}, {32118, 40.7128, -74.006, 299493.01, 60645.82},
                {3348, 45.4215, -75.6972, 7471241.79, 1190644.01}, {100000, 39, -96, 0, -104324.68},
                {4326, SD_LAT, SD_LON, SD_LON, SD_LAT}, {4269, 39, -96, -96, 39}, {4283, -33.87, 151.2, 151.2, -33.87},
                {4267, 39, -96, Double.NaN, Double.NaN}};
        // For the geographic codes 4326, 4269 and 4283 the expected x, y are simply the input lon,
        // lat.
        for (double[] c : checks) {
            int code = (int) c[0];
            double[] xy = new double[2], back = new double[2];
            // The forward call takes longitude before latitude and fills xy with x then y; the
            // 0.01 tolerance is in the projection's own units.
            ep.transformPoint(code, c[2], c[1], xy, false, true);
            // Rows with NaN expected values skip the fixed-value check and test only the round
            // trip.
            if (!Double.isNaN(c[3])) {
                assertEquals("x " + code, c[3], xy[0], 0.01);
                assertEquals("y " + code, c[4], xy[1], 0.01);
            }
            // The same call with the fifth argument true maps x, y back to lon, lat, which must
            // match the input within 1e-7°.
            ep.transformPoint(code, xy[0], xy[1], back, true, true);
            assertEquals("lon " + code, c[2], back[0], 1e-7);
            assertEquals("lat " + code, c[1], back[1], 1e-7);
        }
    }

    /** H2: the grids from the preferences draw their lines and labels on the map. */
    @Test
    public void gridsFromPreferences() {
        HispaniolaMapsActivity map = mapAt(SD_LAT, SD_LON);
        ScreenTileMapView mv = map.getMapView();
        // For UTM and MGRS the zone label 19Q and the round thousands next to the centre's 401691
        // E and 2044220 N must all be drawn.
        for (String type : new String[]{"utm", "mgrs"}) {
            List<String> labels = gridLabels(map, type);
            assertTrue(type + " " + labels, labels.contains("19Q") && labels.contains("2044000") && labels.contains("402000"));
        }
        List<String> labels = gridLabels(map, "latlon");
        // Lat/lon labels carry two decimals and a degree sign; 18.48° and -69.94° lie close to the
        // centre 18.4861, -69.9312.
        assertTrue(labels.toString(), labels.contains("18.48\u00b0") && labels.contains("-69.94\u00b0"));

        // switched off, nothing of the grid is drawn
        PreferenceManager.getDefaultSharedPreferences(map).edit().putBoolean("cb_gridoverlay_enabled", false).commit();
        List<String> none = new ArrayList<>();
        // With the grid switched off, the 18.48° label seen earlier must no longer be drawn.
        draw(mv, none);
        assertFalse(none.toString(), none.contains("18.48\u00b0"));
    }

    // ------------------------------------------------------------------------------------------

    private static HispaniolaMapsActivity mapAt(double lat, double lon) {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        map.getMapView().setMapCenter(new AGeoPoint(lat, lon));
        // Every test runs at zoom 13, so pixel-based offsets such as the drag's 19 m hold at this
        // scale; the idle lets the view settle after centre and zoom change.
        map.setZoomLevel(13);
        AppDriver.idle(300);
        return map;
    }

    /** The grid labels drawn inside the map after the preference switched the grid on. */
    private static List<String> gridLabels(HispaniolaMapsActivity map, String type) {
        // Switches the grid on with the given type ("utm", "mgrs" or "latlon" here) and idles 200
        // ms before drawing.
        PreferenceManager.getDefaultSharedPreferences(map).edit()
                .putBoolean("cb_gridoverlay_enabled", true).putString("list_gridoverlay_type", type).commit();
        AppDriver.idle(200);
        List<String> labels = new ArrayList<>();
        draw(map.getMapView(), labels);
        return labels;
    }

    /** The coordinates of the map centre as the "New waypoint" dialog shows them. */
    private static String centreAs(HispaniolaMapsActivity map, String format, String ref) {
        // Format and reference are written before the dialog opens, so it shows the centre with
        // them.
        PreferenceManager.getDefaultSharedPreferences(map).edit()
                .putString("pref_def_coord_format", format).putString("pref_def_coord_ref", ref).commit();
        menu(map, R.string.new_waypoint);
        TextView coords = AppDriver.dialog().findViewById(R.id.tv_coords);
        String text = coords.getText().toString();
        // The dialog is dismissed and idled away so the next format starts with no dialog open.
        AppDriver.dialog().dismiss();
        AppDriver.idle(100);
        return text;
    }

    private static double metres(CharSequence shown) {
        String[] s = shown.toString().split(" ");
        // The shown value is "<number> <unit>"; km values are scaled: "1.25 km" gives 1250, "850
        // m" gives 850.
        return Double.parseDouble(s[0]) * ("km".equals(s[1]) ? 1000 : 1);
    }

    private static double geodesicLength(double[][] pts, boolean closed) {
        double len = 0;
        // With closed set the loop runs one step more and i % length wraps to the first point: for
        // four points, i = 4 adds the edge from point 3 back to point 0.
        for (int i = 1; i < pts.length + (closed ? 1 : 0); i++) {
            double[] a = pts[i - 1], b = pts[i % pts.length];
            // Inverse solves the geodesic between two lat/lon points; s12 is its length in metres.
            len += Geodesic.WGS84.Inverse(a[0], a[1], b[0], b[1]).s12;
        }
        return len;
    }

    private static double geodesicArea(double[][] ring) {
        double s = 0;
        for (int i = 0; i < ring.length; i++) {
            double[] a = ring[i], b = ring[(i + 1) % ring.length];
            // With the AREA mask Inverse also gives S12, the area between the edge and the
            // equator; summed around the closed ring it gives the ring's area, whose sign follows
            // the ring's direction, hence the abs.
            s += Geodesic.WGS84.Inverse(a[0], a[1], b[0], b[1], GeodesicMask.AREA).S12;
        }
        return Math.abs(s);
    }

    private static void menu(Activity a, int title) {
        // A fresh MenuBuilder is filled by the activity's own onCreateOptionsMenu, and the item
        // matched by its resource title goes to onOptionsItemSelected as a real tap would.
        MenuBuilder m = new MenuBuilder(a);
        a.onCreateOptionsMenu(m);
        a.onOptionsItemSelected(item(m, a.getString(title)));
        AppDriver.idle(200);
    }

    private static MenuItem item(Menu m, String title) {
        // Titles are CharSequences, so contentEquals compares their text; the first item with an
        // equal title wins.
        for (int i = 0; i < m.size(); i++) if (title.contentEquals(m.getItem(i).getTitle())) return m.getItem(i);
        throw new AssertionError("no menu item " + title);
    }

    /** Clicks an item of the action mode the activity shows. */
    private static void action(AppCompatActivity a, int title) throws Exception {
        // The action mode is held in the AppCompat delegate's private mActionMode field; the loop
        // walks up the delegate's class chain until a class declares it.
        Object d = a.getDelegate();
        ActionMode mode = null;
        for (Class<?> c = d.getClass(); c != null && mode == null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("mActionMode");
                f.setAccessible(true);
                mode = (ActionMode) f.get(d);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        ((MenuBuilder) mode.getMenu()).performItemAction(item(mode.getMenu(), a.getString(title)), 0);
        // The 300 ms idle lets the item's work, such as starting an activity, run before the
        // checks.
        AppDriver.idle(300);
    }

    private static void tap(HispaniolaMapsActivity map, double lat, double lon) {
        PointF p = map.getMapView().geoToPixel(new AGeoPoint(lat, lon), new PointF());
        // Down and up 50 ms apart at the same pixel make a tap, not a drag.
        long t = SystemClock.uptimeMillis();
        touch(map, t, MotionEvent.ACTION_DOWN, p);
        touch(map, t + 50, MotionEvent.ACTION_UP, p);
    }

    private static void drag(HispaniolaMapsActivity map, double[] from, double[] to) {
        PointF a = map.getMapView().geoToPixel(new AGeoPoint(from[0], from[1]), new PointF());
        PointF b = map.getMapView().geoToPixel(new AGeoPoint(to[0], to[1]), new PointF());
        long t = SystemClock.uptimeMillis();
        touch(map, t, MotionEvent.ACTION_DOWN, a);
        // The drag passes through the midpoint with two moves 100 ms apart before release, so the
        // view sees a move and not a jump.
        touch(map, t + 100, MotionEvent.ACTION_MOVE, new PointF((a.x + b.x) / 2, (a.y + b.y) / 2));
        touch(map, t + 200, MotionEvent.ACTION_MOVE, b);
        touch(map, t + 300, MotionEvent.ACTION_UP, b);
    }

    private static void touch(HispaniolaMapsActivity map, long time, int action, PointF p) {
        // Each event is built in view coordinates with no meta state, dispatched straight to the
        // map view, recycled, then followed by a 50 ms idle.
        MotionEvent e = MotionEvent.obtain(time, time, action, p.x, p.y, 0);
        map.getMapView().dispatchTouchEvent(e);
        e.recycle();
        AppDriver.idle(50);
    }

    /** Draws the map view; texts (if given) receives the texts drawn inside the view. */
    private static Bitmap draw(View v, List<String> texts) {
        // The bitmap takes the view's laid-out size, so the view must already be measured.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // The canvas's current matrix maps the text anchor to bitmap pixels, so labels
                // drawn under translation or rotation are judged where they land; only anchors
                // inside the view's bounds are recorded.
                Matrix m = new Matrix();
                getMatrix(m);
                float[] pt = {x, y};
                m.mapPoints(pt);
                if (texts != null && pt[0] >= 0 && pt[0] <= v.getWidth() && pt[1] >= 0 && pt[1] <= v.getHeight()) texts.add(text);
                super.drawText(text, x, y, paint);
            }
        };
        // A white background lets the measure test tell a drawn line from empty map.
        c.drawColor(Color.WHITE);
        v.draw(c);
        return b;
    }
}
