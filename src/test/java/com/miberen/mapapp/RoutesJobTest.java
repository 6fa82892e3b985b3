package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.os.SystemClock;
import android.support.v7.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.RouteSummary;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.UnitFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoutesJobTest {

    /** The support action mode the map screen runs (the route editor's). */
    private static ActionMode actionMode(TileMapActivity map) throws Exception {
        Object delegate = map.getDelegate();
        Field f = delegate.getClass().getDeclaredField("mActionMode");
        f.setAccessible(true);
        return (ActionMode) f.get(delegate);
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void action(ActionMode mode, int id) {
        assertTrue("action " + id + " enabled", mode.getMenu().findItem(id).isEnabled());
        mode.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawRouteOnMapSaveAndSeeItInTheList() throws Exception {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        shadowOf(map).clickMenuItem(410); // new route
        ActionMode mode = actionMode(map);
        assertNotNull("route editor started", mode);
        View mv = map.getMapView();
        System.out.println("map size " + mv.getWidth() + "x" + mv.getHeight());
        float w = mv.getWidth(), h = mv.getHeight();
        tap(mv, w * 0.2f, h * 0.2f);
        tap(mv, w * 0.8f, h * 0.2f);
        tap(mv, w * 0.8f, h * 0.8f);
        tap(mv, w * 0.2f, h * 0.8f);
        action(mode, 1); // save
        RouteStore store = RouteStore.Companion.getInstance(map);
        ArrayList<RouteSummary> routes = store.queryRoutes(null, null, null, null);
        assertEquals(1, routes.size());
        ArrayList<AGeoPoint> pts = store.getPoints(routes.get(0).id);
        assertEquals(4, pts.size());

        P2PRouteListFragmentActivity list = openFromDrawer(map, R.string.routes);
        List<String> shown = listTexts(list);
        System.out.println("list shows " + shown);
        assertTrue(shown.contains(routes.get(0).name));
        String len = UnitFormatter.INSTANCE.formatDistance(routes.get(0).distance, new FormattedValue()).toString(map);
        assertTrue(shown.toString(), shown.contains(TextFormatter.formatAppString(map, R.string.length_0, len)));
    }

    /** Clicks the drawer entry with the given title and opens the screen it starts. */
    private static <T extends android.app.Activity> T openFromDrawer(TileMapActivity map, int titleRes) {
        NavigationDrawerFragment nav = null;
        for (Fragment f : map.getSupportFragmentManager().getFragments()) {
            if (f instanceof NavigationDrawerFragment) nav = (NavigationDrawerFragment) f;
        }
        assertNotNull("drawer", nav);
        ListView lv = nav.getView().findViewById(R.id.nav_list);
        String title = map.getString(titleRes);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (AppDriver.texts(row).contains(title)) {
                lv.performItemClick(row, i, lv.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = AppDriver.nextStarted(map);
                assertNotNull("drawer entry " + title + " opened a screen", next);
                return AppDriver.open(next);
            }
        }
        throw new AssertionError("no drawer entry " + title);
    }

    /** Waits for the list screen's rows and returns the texts they show. */
    private static List<String> listTexts(FragmentActivity act) {
        Fragment f = act.getSupportFragmentManager().findFragmentByTag("frg");
        ListView lv = f.getView().findViewById(android.R.id.list);
        AppDriver.idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0, 5000);
        List<String> out = new ArrayList<>();
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            out.addAll(AppDriver.texts(lv.getAdapter().getView(i, null, lv)));
        }
        return out;
    }
}
