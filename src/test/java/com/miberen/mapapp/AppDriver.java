package com.miberen.mapapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the app from its start (MapAppStartActivity) the way a user does, for the tests. */
public final class AppDriver {

    private AppDriver() {
    }

    /** Runs the main looper and waits for background work (AsyncTasks) until cond holds. */
    public static boolean idleUntil(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Lets queued and background work settle for a while. */
    public static void idle(long ms) {
        idleUntil(() -> false, ms);
    }

    /** Gives the simulated device's storage the given free space (StatFs answers by path prefix). */
    public static void storage(int freeMiB) {
        int blocks = (int) (freeMiB * (1024L * 1024L) / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats("/", blocks * 2, blocks, blocks);
    }

    /** The newest dialog still showing, or null. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the newest dialog. */
    public static void press(int which) {
        Dialog d = dialog();
        if (d == null) throw new AssertionError("no dialog is showing");
        if (d instanceof AlertDialog) {
            ((AlertDialog) d).getButton(which).performClick();
        } else if (d instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        } else {
            throw new AssertionError("not an alert dialog: " + d);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text that a view tree shows, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** The first view of the given type in a view tree, or null. */
    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Launches the app's start activity, as the launcher does. */
    public static ActivityController<MapAppStartActivity> launch() {
        MapAppSpecificsHolder.reset(); // a new app process: no feature a former test unlocked
        ActivityController<MapAppStartActivity> c = Robolectric.buildActivity(MapAppStartActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** The activity that the given one started last (and consumes it), or null. */
    public static Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Runs the start as a first-time user: the licence is accepted, the only storage root is taken,
     * and the screen the start opens is built from its intent and returned.
     */
    public static <T extends Activity> T startToMap() {
        storage(512);
        ActivityController<MapAppStartActivity> start = launch();
        idleUntil(() -> dialog() != null, 5000);
        press(android.content.DialogInterface.BUTTON_POSITIVE); // I accept
        MapAppStartActivity a = start.get();
        if (!idleUntil(() -> a.isFinishing(), 10000)) {
            Dialog d = dialog();
            throw new AssertionError("the start did not finish; dialog: " + (d == null ? null : texts(d.getWindow().getDecorView())));
        }
        Intent next = nextStarted(a);
        if (next == null) throw new AssertionError("the start opened no screen");
        return open(next);
    }

    /** Builds, creates, starts and resumes the activity that an intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T act = Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return act;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static android.content.Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The texts a view draws on its canvas (custom views: map overlays, charts, hints), in order. */
    public static List<String> drawnTexts(View v) {
        List<String> out = new ArrayList<>();
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
                android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(b) {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint p) {
                out.add(text);
            }

            @Override
            public void drawText(String text, int start, int end, float x, float y, android.graphics.Paint p) {
                out.add(text.substring(start, end));
            }

            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, android.graphics.Paint p) {
                out.add(text.subSequence(start, end).toString());
            }

            @Override
            public void drawText(char[] text, int index, int count, float x, float y, android.graphics.Paint p) {
                out.add(new String(text, index, count));
            }

            @Override
            public void drawTextRun(char[] text, int index, int count, int ctxIndex, int ctxCount, float x, float y,
                                    boolean isRtl, android.graphics.Paint p) {
                out.add(new String(text, index, count));
            }

            @Override
            public void drawTextRun(CharSequence text, int start, int end, int ctxStart, int ctxEnd, float x, float y,
                                    boolean isRtl, android.graphics.Paint p) {
                out.add(text.subSequence(start, end).toString());
            }
        };
        v.draw(c);
        return out;
    }

    /**
     * Forgets the stores and databases that an earlier test's application left in static fields
     * (singletons outlive a test in the shared JVM, their databases don't). Call before the start.
     */
    public static void resetSingletons() {
        String[] names = {"RouteStore", "LayerManager2", "LayerManager", "TrackManager", "FeatureStore", "ElevationProfileDb",
                "MiberenSearchManager", "BulkDownloadDatabase", "CitiesDatabase", "SyncDatabase", "whatsnew.MessageStore", "OverlayManager"};
        for (String n : names) {
            try {
                for (java.lang.reflect.Field f : Class.forName("com.miberen.mapapp." + n).getDeclaredFields()) {
                    if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    Object v = f.get(null);
                    if (v instanceof SingletonHolder) {
                        java.lang.reflect.Field value = SingletonHolder.class.getDeclaredField("value");
                        value.setAccessible(true);
                        value.set(v, null);
                    } else if (!java.lang.reflect.Modifier.isFinal(f.getModifiers()) && v != null
                            && (f.getName().equals("instance") || f.getName().equals("sSharedOverlay"))) {
                        f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
