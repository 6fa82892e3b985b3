/*
 * Robolectric tests that drive the app's information screens, starting from the map screen. They
 * cover the system check and its report, the help index, the tutorial hints, the legend, licence
 * and contact screens reached from the settings, and the what's-new list fed by a NewsFeedStandIn.
 * Each test opens screens through AppDriver and SettingsJobTest helpers and idles the main looper
 * while background work finishes. It then asserts on adapter views, started intents, WebView
 * shadows and toasts. The two system check tests share openSystemCheck and checkItems at the end.
 * The what's-new tests route "news-feed.example" on a StandInServer used as the proxy and close it
 * with try-with-resources.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import com.miberen.mapapp.ui.TutorialView;
import com.miberen.mapapp.whatsnew.MessageStore;
import com.miberen.mapapp.whatsnew.ViewFullMessageFragmentActivity;
import com.miberen.mapapp.whatsnew.WhatsNewFragmentActivity;
import com.miberen.standin.NewsFeedStandIn;
import com.miberen.standin.SntpStandIn;
import com.miberen.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Jobs I2 and I3: system check, help, legend, licences, contact, tutorial, what's new. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensJobTest {

    @Test
    public void systemCheckWithTheTimeServerUp() throws Exception {
        // The SntpStandIn listens on the app's NTP port with a 90 000 ms offset and stays open for
        // the whole block, so the time check can succeed.
        try (SntpStandIn ntp = new SntpStandIn(NtpClient.NTP_PORT, 90_000)) {
            Activity check = openSystemCheck();
            List<List<String>> items = checkItems(check);
            // The list's own text is the failure message, so a wrong count prints every item that
            // was read.
            assertEquals(items.toString(), 5, items.size());
            assertEquals(List.of("Network", "Successful"), items.get(0));
            assertEquals("System time", items.get(1).get(0));
            // Pulls the signed millisecond difference out of a text such as "(Δ -90012ms)".
            Matcher delta = Pattern.compile("\\(\u0394 (-?\\d+)ms\\)").matcher(items.get(1).get(1));
            assertTrue(items.get(1).toString(), delta.find());
            // the device clock is 90 s behind the stand-in's
            assertTrue(Math.abs(Long.parseLong(delta.group(1)) + 90_000) < 2_000);
            // Proves the time came from a real query to the SntpStandIn rather than from some
            // default.
            assertTrue(ntp.answered() > 0);
            // the app's own service is reached only over HTTPS with its bundled trust store, which refuses
            assertEquals(check.getString(R.string.miberen_server_connection) + " : " + check.getString(R.string.failed) + "!", items.get(2).get(0));
            // Item 3 pairs the cache root preference key with the absolute path of the app's root
            // folder.
            assertEquals(List.of(check.getString(R.string.prefs_key_sd_cache_root), AppUtils.getAppRootDir(check).getAbsolutePath()), items.get(3));

            // the Markdown report
            shadowOf(check).clickMenuItem(2);
            // The report is shown in a dialog, so the looper idles before the dialog's view tree
            // is read.
            AppDriver.idle(100);
            // All texts of the dialog joined by newlines, so each assert can look for one heading
            // line.
            String report = String.join("\n", AppDriver.texts(AppDriver.dialog().getWindow().getDecorView()));
            assertTrue(report, report.contains("# System check Report"));
            assertTrue(report, report.contains("## System Time : true"));
            assertTrue(report, report.contains("## Examplemapsweb connection : false"));
        }
    }

    @Test
    public void systemCheckWithTheTimeServerDownOpensTheSettingsOfFailedItems() {
        // No SntpStandIn is open in this test, so the time check fails and its item shows the
        // failed text as its first entry.
        Activity check = openSystemCheck();
        List<List<String>> items = checkItems(check);
        assertEquals("System time : " + check.getString(R.string.failed) + "!", items.get(1).get(0));
        GridView grid = check.findViewById(android.R.id.list);
        // Item 1 is the failed time check; clicking it must start the system date settings.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertEquals(Settings.ACTION_DATE_SETTINGS, AppDriver.nextStarted(check).getAction());
        // a passed item does nothing
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // nextStarted gives null when nothing was started, so a passed item must open nothing.
        assertNull(AppDriver.nextStarted(check));
        // location: the permission is asked for
        grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
        // Item 4 is the location check; its click asks for a permission instead of starting an
        // activity.
        assertNotNull(shadowOf(check).getLastRequestedPermission());

        // the SD card speed test screen for the storage folder
        shadowOf(check).clickMenuItem(3);
        // The menu item starts a separate activity, which is created here and must list the
        // storage folder path among its texts.
        Activity speed = AppDriver.open(AppDriver.nextStarted(check));
        assertTrue(AppDriver.texts(speed.getWindow().getDecorView()).contains(AppUtils.getAppRootDir(check).getAbsolutePath()));
    }

    @Test
    public void helpOpensAPageFromItsIndex() {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        Activity help = SettingsJobTest.openFromDrawer(map, R.string.Help);
        WebView web = help.findViewById(R.id.webview);
        // The help page loads asynchronously, so up to 5 s are allowed before the first URL shows.
        assertTrue(AppDriver.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 5000));
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("/help/help.html"));
        ExpandableListView index = help.findViewById(R.id.index_list);
        List<String> entries = new ArrayList<>();
        // Each group view of the index adds its texts, giving the eight topic titles in order.
        for (int i = 0; i < index.getAdapter().getCount(); i++) entries.addAll(AppDriver.texts(index.getAdapter().getView(i, null, index)));
        assertEquals(List.of("The map", "Choose a map", "My location", "Waypoints", "Tracks", "Routes", "Search", "Settings"), entries);
        shadowOf(help).clickMenuItem(1);
        // Group 1, "Choose a map", must load help.html with the anchor map_choose.
        index.performItemClick(index.getAdapter().getView(1, null, index), 1, 0);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/help/help.html#map_choose"));
    }

    @Test
    public void tutorialRunsThroughItsHints() {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        ListView drawer = map.findViewById(R.id.nav_list);
        // The tutorial entry is found by its text, not by a fixed position in the drawer.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View v = drawer.getAdapter().getView(i, null, drawer);
            if (AppDriver.texts(v).contains(map.getString(R.string.tutorial))) drawer.performItemClick(v, i, i);
        }
        AppDriver.idle(100);
        Fragment tut = map.getSupportFragmentManager().findFragmentByTag("tutorial");
        assertNotNull(tut);
        // Opening the tutorial stores its current version under "pres.tut.version"; 0 is only the
        // default for a missing key.
        assertEquals(TutorialFragment.Companion.getVersion(), PreferenceManager.getDefaultSharedPreferences(map).getInt("pres.tut.version", 0));
        TutorialView view = tut.getView().findViewById(R.id.tut_view);
        String first = String.join(" ", AppDriver.drawnTexts(view));
        // Only the first ten characters of the start hint are compared against the drawn text.
        assertTrue(first, first.startsWith(map.getString(R.string.hint_map_start).substring(0, 10)));
        int taps = 0;
        // Taps until the tutorial fragment is removed, capped at 20 taps so a tutorial that never
        // closes fails instead of looping forever.
        while (map.getSupportFragmentManager().findFragmentByTag("tutorial") != null && taps < 20) {
            long t = SystemClock.uptimeMillis();
            // One ACTION_UP at (10, 10) with uptime-based event times advances the tutorial by one
            // step.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
            AppDriver.idle(50);
            taps++;
            if (map.getSupportFragmentManager().findFragmentByTag("tutorial") != null) {
                // While the tutorial is still shown, each hint must draw some text.
                assertTrue(String.join(" ", AppDriver.drawnTexts(view)).length() > 0);
            }
        }
        assertNull("the last tap closes the tutorial", map.getSupportFragmentManager().findFragmentByTag("tutorial"));
        // More than two taps shows that several hints were stepped through before the tutorial
        // closed.
        assertTrue(taps > 2);
    }

    @Test
    public void legendLicencesAndContactFromTheSettings() {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        PreferenceFragment f = SettingsJobTest.openSettings(map);
        Activity settings = f.getActivity();

        SettingsJobTest.clickPrefTitled(f, "Map legend");
        Activity legend = AppDriver.open(AppDriver.nextStarted(settings));
        WebView lw = legend.findViewById(R.id.webview);
        assertTrue(AppDriver.idleUntil(() -> shadowOf(lw).getLastLoadedUrl() != null, 5000));
        // The legend page is loaded from legend/legend.html under the cache dir, and its image
        // must exist there with a non-zero length.
        assertTrue(shadowOf(lw).getLastLoadedUrl().endsWith(new File(legend.getCacheDir(), "legend/legend.html").getAbsolutePath()));
        assertTrue(new File(legend.getCacheDir(), "legend/topo50-legend.png").length() > 0);

        SettingsJobTest.clickPrefTitled(f, "Software licences");
        FragmentActivity licences = AppDriver.open(AppDriver.nextStarted(settings));
        // The licence screen hosts its WebView in its first support fragment, not in the activity
        // layout.
        WebView sw = licences.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.webview);
        assertTrue(AppDriver.idleUntil(() -> shadowOf(sw).getLastLoadedUrl() != null, 5000));
        assertTrue(shadowOf(sw).getLastLoadedUrl().endsWith("/software_licenses.html"));

        SettingsJobTest.clickPrefTitled(f, "Contact");
        // The contact screen only forwards: it starts an ACTION_SENDTO intent with a mailto URI
        // and finishes at once.
        Activity contact = AppDriver.open(AppDriver.nextStarted(settings));
        Intent mail = AppDriver.nextStarted(contact);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(contact.isFinishing());
    }

    @Test
    public void whatsNewSyncsFromTheFeedAndMarksTheOpenedMessageRead() throws Exception {
        try (StandInServer server = new StandInServer()) {
            // Three posts are fed, two of them with id 2 in different languages; the list below
            // expects only two rows.
            server.route("news-feed.example", new NewsFeedStandIn()
                    .post(1, 1700000000000L, "en", "Offline maps", "Maps can now be *saved* for offline use.")
                    .post(2, 1710000000000L, "en", "Grids", "UTM and **MGRS** grids on the map.")
                    .post(2, 1710000000000L, "de", "Gitter", "UTM- und **MGRS**-Gitter auf der Karte.")).useAsProxy();
            HispaniolaMapsActivity map = AppDriver.startToMap();
            FragmentActivity wn = (FragmentActivity) SettingsJobTest.openFromDrawer(map, R.string.whats_new);
            assertTrue(wn instanceof WhatsNewFragmentActivity);
            ListView lv = wn.findViewById(android.R.id.list);
            AppDriver.idle(200);
            // Opening the screen fetches nothing; the list stays empty until the sync menu item is
            // clicked.
            assertEquals(0, lv.getAdapter().getCount());

            shadowOf(wn).clickMenuItem(1);
            assertTrue(AppDriver.idleUntil(() -> lv.getAdapter().getCount() == 2, 5000));
            // The first request asks from sid 1, as nothing has been stored yet.
            assertEquals("1", server.requests().get(0).param("sid"));
            // Row 0 is the newer post "Grids", so rows run newest first, and the Markdown bold
            // markers are gone from the list text.
            assertEquals(List.of("09.03.2024", "Grids", "UTM and MGRS grids on the map."), AppDriver.texts(lv.getAdapter().getView(0, null, lv)).subList(0, 3));
            // Both stored messages start unread, and row 1 ("Offline maps") shows the unread icon.
            assertEquals(2, MessageStore.getInstance(wn).getUnreadCount());
            assertEquals(View.VISIBLE, lv.getAdapter().getView(1, null, lv).findViewById(R.id.iv_unread).getVisibility());

            lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
            Intent open = AppDriver.nextStarted(wn);
            assertEquals(ViewFullMessageFragmentActivity.class.getName(), open.getComponent().getClassName());
            FragmentActivity full = AppDriver.open(open);
            View msg = full.getSupportFragmentManager().getFragments().get(0).getView();
            assertTrue(AppDriver.texts(msg).contains("Offline maps"));
            // The body reaches the WebView through loadDataWithBaseURL, and the Markdown "*saved*"
            // must come out as <em>saved</em>.
            String html = shadowOf((WebView) msg.findViewById(R.id.wv_body)).getLastLoadDataWithBaseURL().data;
            assertTrue(html, html.contains("<em>saved</em>"));
            // Opening the message lowers the unread count from 2 to 1.
            assertEquals(1, MessageStore.getInstance(wn).getUnreadCount());

            // back to the list: the opened message shows as read
            full.finish();
            wn.finish();
            wn = (FragmentActivity) SettingsJobTest.openFromDrawer(map, R.string.whats_new);
            ListView lv2 = wn.findViewById(android.R.id.list);
            // The reopened list is refilled asynchronously, so the wait also allows a null adapter
            // at first.
            assertTrue(AppDriver.idleUntil(() -> lv2.getAdapter() != null && lv2.getAdapter().getCount() == 2, 5000));
            assertEquals(View.INVISIBLE, lv2.getAdapter().getView(1, null, lv2).findViewById(R.id.iv_unread).getVisibility());
            assertEquals(View.VISIBLE, lv2.getAdapter().getView(0, null, lv2).findViewById(R.id.iv_unread).getVisibility());

            // a second sync asks only for newer messages
            ShadowToast.reset();
            shadowOf(wn).clickMenuItem(1);
            assertTrue(AppDriver.idleUntil(() -> ShadowToast.getLatestToast() != null, 5000));
            // After the feed gave ids up to 2, the second request carries sid 3, and with no newer
            // posts a toast says so.
            assertEquals("3", server.requests().get(1).param("sid"));
            assertEquals("No new messages", ShadowToast.getTextOfLatestToast());

            // the user leaves the screen while a sync runs: its result comes after the screen is gone
            java.util.concurrent.CountDownLatch left = new java.util.concurrent.CountDownLatch(1);
            NewsFeedStandIn later = new NewsFeedStandIn().post(3, 1720000000000L, "en", "Routes", "Routes can be shared.");
            // The new route holds each request on the latch for up to 10 s, so the reply can only
            // come after the screen is destroyed.
            server.route("news-feed.example", req -> { left.await(10, java.util.concurrent.TimeUnit.SECONDS); return later.handle(req); });
            org.robolectric.android.controller.ActivityController<WhatsNewFragmentActivity> screen = org.robolectric.Robolectric.buildActivity(WhatsNewFragmentActivity.class).setup();
            AppDriver.idle(200);
            shadowOf(screen.get()).clickMenuItem(1);
            // The activity is paused, stopped and destroyed while its sync request is still held.
            screen.pause().stop().destroy();
            left.countDown();
            // The late result must still be stored: "Routes" joins the unread "Grids", giving 2
            // unread while "Offline maps" stays read.
            assertTrue(AppDriver.idleUntil(() -> MessageStore.getInstance(map).getUnreadCount() == 2, 5000));
            // Extra idle time lets any remaining callbacks for the destroyed screen run, so a
            // crash in them fails this test.
            AppDriver.idle(200);
        }
    }

    @Test
    public void aMessageLinkThatNoAppOpensShowsAnErrorInsteadOfCrashing() throws Exception {
        try (StandInServer server = new StandInServer()) {
            server.route("news-feed.example", new NewsFeedStandIn()
                    .post(1, 1700000000000L, "en", "Survey", "Tell us what you think.")
                    .action(1, "Open", "HREF", "survey://form")).useAsProxy();
            AppDriver.resetSingletons();
            HispaniolaMapsActivity map = AppDriver.startToMap();
            FragmentActivity wn = (FragmentActivity) SettingsJobTest.openFromDrawer(map, R.string.whats_new);
            ListView lv = wn.findViewById(android.R.id.list);
            AppDriver.idle(200);
            shadowOf(wn).clickMenuItem(1);
            assertTrue(AppDriver.idleUntil(() -> lv.getAdapter().getCount() == 1, 5000));
            lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 1);
            FragmentActivity full = AppDriver.open(AppDriver.nextStarted(wn));
            shadowOf(full.getApplication()).checkActivities(true);
            ShadowToast.reset();
            full.findViewById(R.id.bt_action).performClick();
            // The screen must catch that failure and show a toast whose text is the intent action
            // string.
            assertEquals(Intent.ACTION_VIEW, ShadowToast.getTextOfLatestToast());
        }
    }

    // ----------------------------------------------------------------------------------------

    /** From the start: drawer, Preferences, the system check in its menu. */
    private static Activity openSystemCheck() {
        HispaniolaMapsActivity map = AppDriver.startToMap();
        Activity opts = SettingsJobTest.openSettings(map).getActivity();
        // Menu item 5 of the settings activity starts the system check, which is then created as
        // an activity.
        shadowOf(opts).clickMenuItem(5);
        return AppDriver.open(AppDriver.nextStarted(opts));
    }

    /** The texts of each item once every check has run. */
    private static List<List<String>> checkItems(Activity check) {
        GridView grid = check.findViewById(android.R.id.list);
        List<List<String>> items = new ArrayList<>();
        // Polls for up to 15 s; each poll clears and rebuilds the snapshot, because the item views
        // change as the checks finish.
        AppDriver.idleUntil(() -> {
            items.clear();
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                items.add(AppDriver.texts(grid.getAdapter().getView(i, null, grid)));
            }
            // The wait ends once every item shows exactly two texts.
            return items.stream().allMatch(t -> t.size() == 2);
        }, 15000);
        // If the 15 s run out first, the last snapshot is still returned and the caller's asserts
        // report it; the extra idle lets pending view updates settle.
        AppDriver.idle(200);
        return items;
    }
}
