package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.search.SearchResult;
import com.miberen.standin.GeocoderStandIn;
import com.miberen.standin.GoogleGeocodeStandIn;
import com.miberen.standin.NominatimStandIn;
import com.miberen.standin.StandInServer;
import com.miberen.standin.WikipediaGeoSearchStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Job G1: search from the map screen, the grouped results, show on map, save as waypoint. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderStandIn.class)
public class SearchJobTest {

    private static final double SD_LAT = 18.4861, SD_LON = -69.9312;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        freshSingletons();
        server = new StandInServer();
        server.route("nominatim.openstreetmap.org", new NominatimStandIn());
        server.route("maps.google.com", new GoogleGeocodeStandIn());
        server.route("en.wikipedia.org", new WikipediaGeoSearchStandIn());
        server.useAsProxy();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** A place name from the map: results grouped and sorted by distance, history and suggestions, the pro-only city search stays off. */
    @Test
    public void searchFromTheMapGroupsResultsKeepsHistoryAndSuggests() {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        LayerManager2.Companion.getInstance(map).insertWayPoint(new WayPoint("Santo Domingo Colonial", 18.4735, -69.8840, 1L), true);
        map.getMapView().setMapCenter(new AGeoPoint(19.0228, -70.9986)); // the user looks at Pico Duarte

        Activity results = search(map, "Santo Domingo");
        SearchResultAdapter ad = adapter(results);
        // nearest group first: Wikipedia's article near the map, then the place, then the waypoint
        assertEquals("[Point of interest, Place name, Waypoints]", groups(results, ad).toString());
        assertEquals("Pico Duarte", ad.getResult(0, 0).getName());
        SearchResult place = ad.getResult(1, 0);
        assertTrue(place.getName(), place.getName().startsWith("Santo Domingo"));
        assertEquals(SD_LAT, place.getLatitude(), 1e-4);
        assertEquals(SD_LON, place.getLongitude(), 1e-4);
        assertEquals("Santo Domingo Colonial", ad.getResult(2, 0).getName());
        assertTrue(ad.getResult(1, 0).getAccuracy() > 120000 && ad.getResult(1, 0).getAccuracy() < 135000);

        // the term went into search.db, and the search box offers it again
        AutoCompleteTextView box = openSearchBox(map);
        CursorAdapter suggestions = (CursorAdapter) box.getAdapter();
        suggestions.getFilter().filter("san");
        AppDriver.idleUntil(() -> suggestions.getCount() > 0, 5000);
        assertEquals("Santo Domingo", suggestions.convertToString((Cursor) suggestions.getItem(0)).toString());
        AppDriver.dialog().dismiss();

        // cities.db knows San Pedro de Macorís, the geocoders don't: the free version searches no cities
        Activity none = search(map, "San Pedro");
        for (String g : groups(none, adapter(none))) assertFalse(g, g.startsWith("Place"));

        // the same term in other letters keeps its one history row as first written
        search(map, "SANTO DOMINGO");
        List<String> terms = new ArrayList<>();
        try (Cursor c = MiberenSearchManager.Companion.getInstance(map).querySuggestions("")) {
            while (c.moveToNext()) terms.add(c.getString(c.getColumnIndex("term")));
        }
        assertEquals("[Santo Domingo, San Pedro]", terms.toString());
    }

    /** Coordinates as lat/lon and as UTM find the point; an empty term starts no search. */
    @Test
    public void coordinatesAndEmptyTerm() {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        for (String term : new String[]{"18.4861, -69.9312", "19Q 401691 2044220"}) {
            Activity results = search(map, term);
            SearchResultAdapter ad = adapter(results);
            List<String> groups = groups(results, ad);
            int g = groups.indexOf("Coordinates");
            assertTrue(term + " " + groups, g >= 0);
            SearchResult r = ad.getResult(g, 0);
            assertEquals(term, SD_LAT, r.getLatitude(), 2e-5);
            assertEquals(term, SD_LON, r.getLongitude(), 2e-5);
        }

        int requests = server.requests().size();
        AutoCompleteTextView box = openSearchBox(map);
        box.setText("  ");
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        AppDriver.idle(1000);
        assertNull(AppDriver.nextStarted(map));
        assertEquals(requests, server.requests().size());
    }

    /** UTM with decimal commas, as the UTM pattern accepts it, finds the point too. */
    @Test
    public void utmWithDecimalCommas() {
        Activity results = search(AppDriver.startToMap(), "19Q 401690,88 2044220,44");
        SearchResultAdapter ad = adapter(results);
        int g = groups(results, ad).indexOf("Coordinates");
        assertTrue(groups(results, ad).toString(), g >= 0);
        assertEquals(SD_LAT, ad.getResult(g, 0).getLatitude(), 2e-5);
        assertEquals(SD_LON, ad.getResult(g, 0).getLongitude(), 2e-5);
    }

    /** A checked result goes onto the map; the star saves a result as waypoint until the free limit. */
    @Test
    public void showOnMapAndSaveAsWaypoint() throws Exception {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        LayerManager2 wps = LayerManager2.Companion.getInstance(map);
        AppCompatActivity results = (AppCompatActivity) search(map, "Santo Domingo");
        ExpandableListView lv = results.findViewById(android.R.id.list);
        SearchResultAdapter ad = adapter(results);
        int g = groups(results, ad).indexOf("Place name");

        // check the result, then "Show on map" in the action mode
        lv.performItemClick(null, lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, 0)), 0);
        ActionMode mode = actionMode(results);
        assertEquals("1", mode.getTitle().toString());
        click(mode.getMenu(), results.getString(R.string.show_on_map));
        Intent show = AppDriver.nextStarted(results);
        HispaniolaMapsActivity shown = AppDriver.open(show);
        AppDriver.idleUntil(() -> Math.abs(shown.getMapView().getLatitude() - SD_LAT) < 1e-6, 5000);
        assertEquals(SD_LAT, shown.getMapView().getLatitude(), 1e-6);
        assertEquals(SD_LON, shown.getMapView().getLongitude(), 1e-6);

        // the star stores it as a waypoint
        View row = ad.getChildView(g, 0, true, null, lv);
        View star = row.findViewById(R.id.bt_favorite);
        star.performClick();
        assertEquals(1, wps.countWayPoints());
        WayPoint saved = wps.queryWayPoints("1=1", new String[0], null, null).get(0);
        assertTrue(saved.getName().startsWith("Santo Domingo"));
        assertEquals(SD_LAT, saved.getLatitude(), 1e-4);
        assertFalse(star.isEnabled());

        // with the free version's 3 waypoints, the star only explains the limit
        wps.insertWayPoint(new WayPoint("a", 18.0, -70.0, 1L), true);
        wps.insertWayPoint(new WayPoint("b", 18.1, -70.0, 1L), true);
        Activity coords = search(map, "18.4, -70.1");
        SearchResultAdapter cad = adapter(coords);
        ExpandableListView clv = coords.findViewById(android.R.id.list);
        cad.getChildView(0, 0, true, null, clv).findViewById(R.id.bt_favorite).performClick();
        AppDriver.idle(300);
        Dialog limit = AppDriver.dialog();
        assertNotNull(limit);
        String message = AppDriver.texts(limit.getWindow().getDecorView()).toString();
        assertTrue(message, message.contains("restricted to 3 waypoints"));
        assertEquals(3, wps.countWayPoints());
    }

    // ------------------------------------------------------------------------------------------

    private static AutoCompleteTextView openSearchBox(Activity map) {
        MenuBuilder m = new MenuBuilder(map);
        map.onCreateOptionsMenu(m);
        map.onOptionsItemSelected(item(m, map.getString(R.string.search)));
        AppDriver.idle(100);
        return AppDriver.find(AppDriver.dialog().getWindow().getDecorView(), AutoCompleteTextView.class);
    }

    /** Types the term into the map's search box and opens the results screen it starts. */
    private static Activity search(Activity map, String term) {
        openSearchBox(map).setText(term);
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        Intent[] next = new Intent[1];
        AppDriver.idleUntil(() -> (next[0] = AppDriver.nextStarted(map)) != null, 20000);
        assertNotNull("no results screen for " + term, next[0]);
        Activity a = AppDriver.open(next[0]);
        AppDriver.idle(300);
        return a;
    }

    private static SearchResultAdapter adapter(Activity results) {
        ExpandableListView lv = results.findViewById(android.R.id.list);
        return (SearchResultAdapter) lv.getExpandableListAdapter();
    }

    /** The group titles as the list shows them. */
    private static List<String> groups(Activity results, SearchResultAdapter ad) {
        List<String> out = new ArrayList<>();
        ViewGroup parent = results.findViewById(android.R.id.list);
        for (int i = 0; i < ad.getGroupCount(); i++) {
            out.add(AppDriver.texts(ad.getGroupView(i, true, null, parent)).get(0));
        }
        return out;
    }

    private static MenuItem item(Menu m, String title) {
        for (int i = 0; i < m.size(); i++) if (title.contentEquals(m.getItem(i).getTitle())) return m.getItem(i);
        throw new AssertionError("no menu item " + title);
    }

    private static void click(Menu m, String title) {
        ((MenuBuilder) m).performItemAction(item(m, title), 0);
        AppDriver.idle(200);
    }

    /** The support action mode the activity shows. */
    private static ActionMode actionMode(AppCompatActivity a) throws Exception {
        Object d = a.getDelegate();
        for (Class<?> c = d.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("mActionMode");
                f.setAccessible(true);
                return (ActionMode) f.get(d);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new AssertionError("no action mode");
    }

    /** Singletons outlive a test in this JVM, their databases don't. */
    private static void freshSingletons() throws Exception {
        Field value = SingletonHolder.class.getDeclaredField("value");
        value.setAccessible(true);
        for (Object holder : new Object[]{MiberenSearchManager.Companion, LayerManager2.Companion, LayerManager.Companion}) {
            value.set(holder, null);
        }
    }
}
