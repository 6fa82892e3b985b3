/*
 * Robolectric tests of the app's free edition drive the real screens through the shared AppDriver
 * helper. Each test starts the map or another screen and acts through drawer entries, menus,
 * dialogs or buttons. It then checks the next started intent, toasts, view texts, stored tracks or
 * sync rows. The setup resets the process-wide track and sync stores so one test's tracks and sync
 * rows are not seen by the next. Tracks are written straight through TrackManager by recordedTrack
 * before any screen opens, and the upload tests reach Synchronize through syncFromTrackList, which
 * relies on the drawer helper and the action-menu search.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.support.v7.widget.ActionMenuView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;
import com.miberen.mapapp.model.NamedPlace;
import com.miberen.standin.StandInServer;
import com.miberen.standin.SyncStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The free version: ad slot, pro limits and the store, the licence-failure screen, sync upload of a track. */
@RunWith(RobolectricTestRunner.class)
public class FreeVersionTest {

    /**
     * Every path to buying is expected to open this same store page as the data of the started
     * intent.
     */
    private static final String STORE_PAGE = "market://details?id=com.example.hispaniola";

    @Before
    public void forgetStores() throws Exception {
        // the stores are process-wide singletons; each test starts with new app files
        TrackManager.Companion.reset();
        // SyncDatabase keeps its single instance in a private static field; clearing it by
        // reflection, after TrackManager's own reset, leaves no database object from an earlier
        // test.
        java.lang.reflect.Field sync = SyncDatabase.class.getDeclaredField("instance");
        sync.setAccessible(true);
        sync.set(null, null);
    }

    @Test
    public void mapShowsItsBannerAndDrawerGoProOpensTheStore() {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        // The ad view is looked up by type anywhere in the decor tree, not by id.
        AdView ad = AppDriver.find(map.getWindow().getDecorView(), AdView.class);
        assertNotNull("the map's ad slot was not filled in", ad);
        // the ads stand-in's placeholder ad shows at the bottom of the map screen
        assertEquals(View.VISIBLE, ad.getVisibility());
        // A positive height shows the slot was laid out, and the next check proves the map frame
        // stops at or above the ad's top edge instead of running under it.
        assertTrue(ad.getHeight() > 0);
        assertTrue("the map ends above the ad", map.findViewById(R.id.framelayout_map).getBottom() <= ad.getTop());

        // The drawer helper clicks the row whose texts include an equal "Go pro" entry and idles
        // 100 ms, so the store intent is already started when it is read.
        drawer(map, "Go pro");
        Intent store = AppDriver.nextStarted(map);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE_PAGE, store.getDataString());
    }

    @Test
    public void fourthRecordingHitsTheLimitAndGoProOpensTheStore() {
        // Three saved tracks fill the free quota, so the record action below is the fourth and
        // must be refused.
        for (int i = 0; i < 3; i++) recordedTrack("Track " + i);
        // The binder is registered before the map starts so the map's bindService can connect;
        // idleUntil then waits up to 5 s for the service to arrive.
        bindTrackingService();
        HispaniolaMapsActivity map = AppDriver.startToMap();
        AppDriver.idleUntil(() -> map.getTrackService() != null, 5000);

        shadowOf(map).clickMenuItem(402); // record
        AppDriver.idleUntil(() -> AppDriver.dialog() != null, 5000);
        // All texts of the dialog's window are joined into one string so a single contains check
        // finds the message wherever it sits.
        String texts = AppDriver.texts(AppDriver.dialog().getWindow().getDecorView()).toString();
        assertTrue(texts, texts.contains("The free version is restricted to 3 tracks."));
        AppDriver.press(DialogInterface.BUTTON_POSITIVE); // Go pro
        Intent store = AppDriver.nextStarted(map);
        assertEquals(STORE_PAGE, store.getDataString());
        // The count stays at three: the refused recording saved no fourth track.
        assertEquals(3, TrackManager.Companion.getInstance(map).countTracks());
    }

    @Test
    public void licenceFailureScreenRetryIsRefusedAndBuyOpensTheStore() {
        // The licence-failure screen is built and brought through its lifecycle on its own,
        // without the map.
        LCFActivity lcf = Robolectric.buildActivity(LCFActivity.class).setup().get();
        Button retry = lcf.findViewById(R.id.bt_retry);
        retry.performClick();
        // A 100 ms idle lets any work the Retry click posted run before the status text is read.
        AppDriver.idle(100);
        assertTrue(AppDriver.texts(lcf.findViewById(R.id.tv_status)).contains("The licence check failed"));
        // After the refused retry the button keeps its label and stays enabled and the screen
        // stays open, so the user can try again or buy.
        assertEquals("Retry", retry.getText().toString());
        assertTrue(retry.isEnabled());
        assertFalse(lcf.isFinishing());

        lcf.findViewById(R.id.bt_buy).performClick();
        assertEquals(STORE_PAGE, AppDriver.nextStarted(lcf).getDataString());
    }

    @Test
    public void trackUploadWithoutSignInSaysNotSignedIn() {
        // One saved track with its local id; this test stores no session token, so the upload has
        // nothing to sign in with.
        long id = recordedTrack("Walk");
        Activity list = syncFromTrackList();
        AppDriver.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals("Not signed in.", ShadowToast.getTextOfLatestToast());
        // Even without sign-in a non-empty track.json is written to the app's root directory.
        assertTrue(new File(AppUtils.getAppRootDir(list), "track.json").length() > 0);
        // sourceId stays -1 here, while a successful upload sets it to the server's id (1 in the
        // next test).
        assertEquals(-1, TrackManager.Companion.getInstance(list).getTrack(id).sourceId);
    }

    @Test
    public void trackUploadSendsThePointsAndStoresTheGlobalId() throws Exception {
        long id = recordedTrack("Walk");
        // nothing in the app signs in: the test leaves the session token a sign-in would store
        AppDriver.context().getSharedPreferences("sync", Context.MODE_PRIVATE).edit().putString("sesstok", "t0k3n").commit();
        // SyncStandIn keeps the body of each item posted to it, in order, in its items list.
        SyncStandIn sync = new SyncStandIn();
        // The server routes the host sync.example to the sync handler and, used as proxy, receives
        // the app's requests; try-with-resources closes it once the checks end.
        try (StandInServer server = new StandInServer().route("sync.example", sync).useAsProxy()) {
            Activity list = syncFromTrackList();
            // The track list shows the server's reply as text; waiting up to 10 s for it means the
            // whole upload round trip has finished.
            AppDriver.idleUntil(() -> AppDriver.texts(list.getWindow().getDecorView()).contains("Item created with global id 1"), 10000);
            assertEquals(1, sync.items.size());
            // The session token stored above ends the path of the item-create request.
            assertTrue(server.requests().get(0).path.endsWith("/itemCreate/t0k3n"));
            JSONObject item = new JSONObject(sync.items.get(0));
            assertEquals("track", item.getString("type"));
            // inst_local_id carries the track's local id, tying the server item to the device row.
            assertEquals(id, item.getLong("inst_local_id"));
            JSONArray latlons = item.getJSONObject("data").getJSONObject("geopoints").getJSONArray("latlons");
            assertEquals(3, latlons.length());
            // The third point is the one recordedTrack made at i = 2: 18.45 + 0.02 = 18.47 and
            // -69.9 - 0.02 = -69.92, stored latitude first.
            assertEquals(18.47, latlons.getJSONArray(2).getDouble(0), 1e-9);
            assertEquals(-69.92, latlons.getJSONArray(2).getDouble(1), 1e-9);
            // After the reply the track's sourceId holds global id 1, and exactly one sync row
            // links that id to the local track.
            assertEquals(1, TrackManager.Companion.getInstance(list).getTrack(id).sourceId);
            assertEquals(1, android.database.DatabaseUtils.queryNumEntries(SyncDatabase.getInstance(list).database, "sync",
                    "item_type=2 AND global_sync_id=1 AND local_item_id=?", new String[]{String.valueOf(id)}));
        }
    }

    /** Opens the track list from the map's drawer, selects the first track and chooses Synchronize. */
    private static Activity syncFromTrackList() {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        drawer(map, "Tracks");
        // The drawer's Tracks entry starts the list activity; open builds that activity from the
        // started intent.
        Activity act = AppDriver.open(AppDriver.nextStarted(map));
        ListView list = act.findViewById(android.R.id.list);
        // Rows may arrive after the activity opens; waiting for a first row keeps the click from
        // hitting an empty list.
        AppDriver.idleUntil(() -> list.getCount() > 0, 5000);
        // performItemClick gets a newly built row view for position 0 together with that position
        // and its adapter id.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        AppDriver.idle(100);
        // The menu holding item 16 is searched through the whole decor tree, since it may sit in
        // the toolbar or in the action mode bar.
        ActionMenuView menu = actionMenuWith(act.getWindow().getDecorView(), 16);
        assertNotNull("no action mode menu with Synchronize", menu);
        // performIdentifierAction returns true only when the item was handled, so the assert
        // proves the choice ran.
        assertTrue(menu.getMenu().performIdentifierAction(16, 0)); // Synchronize
        return act;
    }

    /** Stores a track of three points the way the recorder does, and returns its id. */
    private static long recordedTrack(String name) {
        TrackManager tracks = TrackManager.Companion.getInstance(AppDriver.context());
        // Three points one minute apart, each step 0.01° north and 0.01° west: 18.45/-69.90,
        // 18.46/-69.91, 18.47/-69.92.
        for (int i = 0; i < 3; i++) {
            Location l = new Location("gps");
            l.setLatitude(18.45 + i * 0.01);
            l.setLongitude(-69.9 - i * 0.01);
            l.setTime(1_700_000_000_000L + i * 60_000L);
            tracks.addTrackPoint(l, 1f, 90f);
        }
        // The points added above are saved as one track under the given name; the returned local
        // id is what the upload checks compare against.
        return tracks.saveRecordedTrack(new NamedPlace(name, "walking", ""));
    }

    /** Lets the map's bindService reach a created TrackingService, as the system does. */
    private static void bindTrackingService() {
        Context ctx = AppDriver.context();
        // A real TrackingService is created so its onBind yields the binder the map will receive.
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        Intent intent = new Intent(ctx, TrackingService.class);
        // The shadow application hands this binder to later bindService calls for the component,
        // so this must run before the map starts.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(ctx, TrackingService.class), service.onBind(intent));
    }

    /** Clicks the map drawer's entry with the given title. */
    private static void drawer(TileMapActivity map, String title) {
        // The drawer's ListView is found by type inside the navigation drawer's view.
        ListView list = AppDriver.find(map.getNavigationDrawer().getView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built from the adapter instead of read from the ListView's children, so
            // entries not laid out on screen are checked too.
            View row = list.getAdapter().getView(i, null, list);
            if (AppDriver.texts(row).contains(title)) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                AppDriver.idle(100);
                return;
            }
        }
        // Reaching the end without a match fails the test and names the missing entry.
        throw new AssertionError("no drawer entry " + title);
    }

    /** The action menu (toolbar or action mode) that holds the item. */
    private static ActionMenuView actionMenuWith(View v, int itemId) {
        // Depth-first: a view is returned as soon as it is an ActionMenuView whose menu has the
        // item; otherwise its children are searched in order and the first hit wins.
        if (v instanceof ActionMenuView && ((ActionMenuView) v).getMenu().findItem(itemId) != null) return (ActionMenuView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ActionMenuView found = actionMenuWith(g.getChildAt(i), itemId);
                if (found != null) return found;
            }
        }
        // null when no menu in this subtree holds the item.
        return null;
    }
}
