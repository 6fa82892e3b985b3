package com.miberen.mapapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.miberen.standin.StandInServer;
import com.miberen.standin.TileServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric from its start screen (MapAppStartActivity) the way a user does, and
 * reports every screen it shows: its texts on stdout and a PNG under target/app-run/. Not a test (the
 * default test run skips it); README "Run the app" gives the command. System properties:
 * <ul>
 * <li>app.actions: the user's answers, in order, to what the app asks: accept | decline (licence),
 * exit | continue (storage warnings), N (the N-th storage root, when a list is shown). Default: accept.</li>
 * <li>app.freeMiB: free space on the device in MiB (default 512; 0 gives the low-space warning).</li>
 * <li>app.root: start as a returning user (licence accepted before) whose storage root is this path,
 * e.g. /storage/0000-0000/maps on a removed SD card: an unwritable root.</li>
 * </ul>
 * The internet is the stand-in of stubs/servers (tile servers of the online maps).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    private final List<String> actions = new ArrayList<>(Arrays.asList(
            System.getProperty("app.actions", "accept").trim().split("\\s*,\\s*")));
    private final File outDir = new File("target/app-run");
    private int shot;

    @Test
    public void run() throws Exception {
        outDir.mkdirs();
        File[] old = outDir.listFiles();
        if (old != null) for (File f : old) f.delete();
        try (StandInServer internet = new StandInServer()) {
            TileServerStandIn tiles = new TileServerStandIn();
            for (String host : new String[]{"a.tile.openstreetmap.org", "b.tile.openstreetmap.org",
                    "c.tile.openstreetmap.org", "tile.opentopomap.org", "tile.thunderforest.com"}) {
                internet.route(host, tiles);
            }
            internet.useAsProxy();
            runApp();
        }
    }

    private void runApp() throws Exception {
        AppDriver.storage(Integer.parseInt(System.getProperty("app.freeMiB", "512")));
        String root = System.getProperty("app.root");
        if (root != null && !root.isEmpty()) {
            PreferenceManager.getDefaultSharedPreferences(AppDriver.context()).edit()
                    .putBoolean("lic.accepted", true).putString("sdcard.cache.root", root).commit();
        }
        System.out.println("\n== Starting the app (MapAppStartActivity); answers: " + actions);
        MapAppStartActivity start = AppDriver.launch().get();
        Dialog last = null;
        while (true) {
            final Dialog seen = last;
            BooleanSupplier moved = () -> start.isFinishing() || (AppDriver.dialog() != null && AppDriver.dialog() != seen);
            if (!moved.getAsBoolean()) AppDriver.idleUntil(moved, 15000);
            if (start.isFinishing()) break;
            Dialog d = AppDriver.dialog();
            if (d == null || d == last) {
                report("start screen (still waiting)", start, null);
                System.out.println("The app waits for nothing the runner can answer; stopping.");
                return;
            }
            last = d;
            if (!answer(start, d)) return;
        }
        Intent next = AppDriver.nextStarted(start);
        if (next == null) {
            System.out.println("The app has ended: the start screen finished and opened no other screen.");
            return;
        }
        System.out.println("The start opens " + next.getComponent().getClassName());
        Activity map = AppDriver.open(next);
        drawAWhile(map);
        report("map screen", map, AppDriver.dialog());
        String layer = System.getProperty("app.map");
        if (layer != null && !layer.isEmpty()) { // the drawer's "Choose map", as a user picks a map
            MapScreenJobTest.chooseMap((TileMapActivity) map, layer);
            drawAWhile(map);
            report("map screen: " + layer, map, AppDriver.dialog());
        }
    }

    /** The map asks for its tiles as it draws: it is drawn for 3 s, as the screen does, while they come. */
    private static void drawAWhile(Activity map) {
        View screen = map.getWindow().getDecorView().getRootView();
        Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        long until = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < until) {
            screen.draw(frame);
            AppDriver.idle(100);
        }
    }

    /** Reports the dialog's screen and gives the user's next answer; false when there is none. */
    private boolean answer(Activity start, Dialog d) {
        WebView web = AppDriver.find(d.getWindow().getDecorView(), WebView.class);
        if (web != null) { // the licence text is loaded in the background
            AppDriver.idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 5000);
        }
        ListView list = AppDriver.find(d.getWindow().getDecorView(), ListView.class);
        if (list != null) { // the storage roots are looked up in the background
            report("storage root choice", start, d);
            AppDriver.idleUntil(() -> !d.isShowing() || list.getCount() > 0, 5000);
            if (!d.isShowing()) {
                System.out.println("One root only: the app took it itself: " + PreferenceManager
                        .getDefaultSharedPreferences(start).getString("sdcard.cache.root", null));
                return true;
            }
        }
        report(list != null ? "storage roots" : web != null ? "licence" : "dialog", start, d);
        if (actions.isEmpty()) {
            System.out.println("No answer left in app.actions; stopping here.");
            return false;
        }
        String a = actions.remove(0).toLowerCase();
        if (list != null) {
            int pos = a.matches("\\d+") ? Integer.parseInt(a) - 1 : 0;
            System.out.println("-> choosing root " + (pos + 1));
            list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
        } else {
            int which = a.equals("accept") || a.equals("exit") ? DialogInterface.BUTTON_POSITIVE
                    : a.equals("decline") || a.equals("continue") ? DialogInterface.BUTTON_NEGATIVE : 0;
            if (which == 0) throw new IllegalArgumentException("unknown answer in app.actions: " + a);
            System.out.println("-> pressing '" + buttonText(d, which) + "'");
            button(d, which).performClick();
        }
        // step by step, so that a dialog the answer opens is seen before background work moves on
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 10000 && !main.isIdle() && !start.isFinishing()
                && (AppDriver.dialog() == null || AppDriver.dialog() == d); i++) {
            main.runOneTask();
        }
        return true;
    }

    private static android.widget.Button button(Dialog d, int which) {
        if (d instanceof android.app.AlertDialog) return ((android.app.AlertDialog) d).getButton(which);
        return ((android.support.v7.app.AlertDialog) d).getButton(which);
    }

    private static String buttonText(Dialog d, int which) {
        return button(d, which).getText().toString();
    }

    /** Prints the texts of the activity and the dialog over it and writes their screenshot. */
    private void report(String what, Activity act, Dialog d) {
        shot++;
        System.out.println("\n-- Screen " + shot + ": " + what + " (" + act.getClass().getSimpleName() + ")");
        List<String> texts = AppDriver.texts(act.getWindow().getDecorView());
        if (d != null) {
            texts.add("[dialog]");
            texts.addAll(AppDriver.texts(d.getWindow().getDecorView()));
            WebView web = AppDriver.find(d.getWindow().getDecorView(), WebView.class);
            ShadowWebView.LoadDataWithBaseURL html = web == null ? null : shadowOf(web).getLastLoadDataWithBaseURL();
            if (html != null) {
                String body = html.data.replaceAll("(?s)<head>.*</head>", "");
                texts.add(Html.fromHtml(body).toString().trim().replaceAll("\\s*\n\\s*", "\n"));
            }
        }
        for (String t : texts) System.out.println("   " + t.replace("\n", "\n   "));
        try {
            File png = new File(outDir, String.format("%02d-%s.png", shot, what.toLowerCase().replaceAll("[^a-z]+", "-")));
            screenshot(act, d, png);
            System.out.println("   screenshot: " + png.getPath());
        } catch (Exception e) {
            System.out.println("   no screenshot: " + e);
        }
    }

    private static void screenshot(Activity act, Dialog d, File png) throws Exception {
        View root = act.getWindow().getDecorView().getRootView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        for (int i = 0; i < 3; i++) { // lets pending animations and layout settle
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
        if (d != null) {
            Paint dim = new Paint();
            dim.setColor(Color.argb(0x80, 0, 0, 0));
            canvas.drawRect(0, 0, bmp.getWidth(), bmp.getHeight(), dim);
            View dv = d.getWindow().getDecorView();
            if (dv.getWidth() == 0) { // not laid out yet
                dv.measure(View.MeasureSpec.makeMeasureSpec(bmp.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(bmp.getHeight(), View.MeasureSpec.AT_MOST));
                dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
            }
            canvas.save();
            canvas.translate((bmp.getWidth() - dv.getWidth()) / 2f, (bmp.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
