/*
 * Robolectric tests drive the app's start screen through AppDriver: accepting the licence reaches
 * the map, declining ends the app, and storage warnings offer Exit or Continue anyway. Each test
 * launches MapAppStartActivity, either directly or through AppDriver.startToMap, and waits for a
 * dialog. It then presses a button and checks whether the activity is finishing, which activity it
 * started next, and what the default shared preferences hold. The warning helper waits until the
 * start either finishes or shows a dialog with the wanted title, so a start that skips the warning
 * fails with a message.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void startAcceptsLicenceAndOpensTheMap() {
        // startToMap runs the whole start flow, licence included, and returns the map screen once
        // it is open.
        HispaniolaMapsActivity map = AppDriver.startToMap();
        assertNotNull(map);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(map);
        assertTrue(prefs.getBoolean("lic.accepted", false));
        // The storage root the start saved must already exist as a directory.
        assertTrue(new File(prefs.getString("sdcard.cache.root", "")).isDirectory());
        assertTrue(prefs.getBoolean("bs.inited", false)); // map.scale set from the screen
        boolean tracking = false;
        // Drains every service start Robolectric recorded for the application; any one naming
        // TrackingService sets the flag, so other services started alongside do not matter.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            tracking |= TrackingService.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue("TrackingService was not started", tracking);
        // defaults of preference files after the first of the nine
        assertEquals("latlon", prefs.getString("list_gridoverlay_type", null));
        assertEquals("normal", prefs.getString("mrkr.textsize", null));
    }

    @Test
    public void declineEndsTheApp() {
        MapAppStartActivity start = AppDriver.launch().get();
        // The licence dialog appears asynchronously, so this waits up to 5000 ms for it.
        AppDriver.idleUntil(() -> AppDriver.dialog() != null, 5000);
        AppDriver.press(DialogInterface.BUTTON_NEGATIVE); // I do not accept
        assertTrue(start.isFinishing());
        // Null means the start opened no further activity before finishing.
        assertNull(AppDriver.nextStarted(start));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(start).getBoolean("lic.accepted", false));
    }

    @Test
    public void unwritableRootWarnsAndExitEndsTheApp() {
        AppDriver.storage(512);
        // a returning user whose storage root was on a card that is gone
        PreferenceManager.getDefaultSharedPreferences(AppDriver.context()).edit().putBoolean("lic.accepted", true)
                .putString("sdcard.cache.root", new File(Environment.getExternalStorageDirectory(), "gone/maps").getPath()).commit();
        // No licence dialog is awaited because lic.accepted is already true, so the first dialog
        // is the storage warning.
        MapAppStartActivity start = AppDriver.launch().get();
        List<String> texts = warning(start, "Storage not writable");
        assertTrue(texts.toString(), texts.contains("Exit") && texts.contains("Continue anyway"));
        // In the storage warning the positive button is Exit, so the start finishes without
        // opening anything.
        AppDriver.press(DialogInterface.BUTTON_POSITIVE); // Exit
        assertTrue(start.isFinishing());
        assertNull(AppDriver.nextStarted(start));
    }

    @Test
    public void lowSpaceWarnsAndContinueOpensTheMap() {
        // With storage(0) the warning expected is the nearly-full one rather than the
        // unwritable-root one.
        AppDriver.storage(0);
        MapAppStartActivity start = AppDriver.launch().get();
        AppDriver.idleUntil(() -> AppDriver.dialog() != null, 5000);
        // A fresh install shows the licence first; the storage warning comes only after
        // acceptance.
        AppDriver.press(DialogInterface.BUTTON_POSITIVE); // I accept
        List<String> texts = warning(start, "Storage nearly full");
        assertTrue(texts.toString(), texts.contains("Exit") && texts.contains("Continue anyway"));
        AppDriver.press(DialogInterface.BUTTON_NEGATIVE); // Continue anyway
        // Continue anyway still finishes the start activity, but only after starting the map
        // screen.
        assertTrue(start.isFinishing());
        Intent next = AppDriver.nextStarted(start);
        assertEquals(HispaniolaMapsActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Waits for the start's warning dialog with the given title and returns its texts. */
    private static List<String> warning(MapAppStartActivity start, String title) {
        // Stops waiting when the start finishes or when a dialog shows the title, whichever comes
        // first, with a 10000 ms bound.
        AppDriver.idleUntil(() -> start.isFinishing() || (AppDriver.dialog() != null
                && AppDriver.texts(AppDriver.dialog().getWindow().getDecorView()).contains(title)), 10000);
        // A finishing start means it went past the warning, so this fails with that message.
        assertFalse("the start went on without a warning", start.isFinishing());
        return AppDriver.texts(AppDriver.dialog().getWindow().getDecorView());
    }
}
