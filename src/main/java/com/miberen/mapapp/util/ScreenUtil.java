package com.miberen.mapapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import de.miberen.tilemapview.R;

/**
 * Helper methods.
 *
 */
public class ScreenUtil {

    /**
     * Returns the px value of the shorter side of the screen.
     */
    public static int getMinScreenSizePx(Context ctx) {
        // 0 means not yet computed; the value is cached statically, and taking the shorter side
        // makes it independent of rotation.
        if (minScreenSizePx == 0) {
            Display display = getDisplay(ctx);
            // Display.getSize exists since API 13; older devices use the deprecated width and
            // height getters.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                @SuppressWarnings("deprecation")
                int width = display.getWidth();
                @SuppressWarnings("deprecation")
                int height = display.getHeight();
                minScreenSizePx = Math.min(width, height);
            } else {
                Point size = new Point();
                display.getSize(size);
                minScreenSizePx = Math.min(size.x, size.y);
            }
        }

        return minScreenSizePx;
    }

    /**
     * Locks the screen to its current orientation.
     */
    private static void lockCurrentOrientation(Activity activity) {
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        // Unspecified, user and behind fix no orientation, so the current configuration decides;
        // any other requested orientation is kept as it is.
        if (!(activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_BEHIND || activity
                .getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER)) {
            orientation = activity.getRequestedOrientation();
        } else {
            switch (activity.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    // SCREEN_ORIENTATION_SENSOR_LANDSCAPE needs API 9 and still allows both
                    // landscape directions.
                    orientation = Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    orientation = Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Configuration.ORIENTATION_SQUARE:
                    // A square screen has nothing to lock, so the orientation is left unspecified.
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    return;
                default:
                    // An undefined configuration leaves the requested orientation unchanged.
                    return;
            }
        }

        activity.setRequestedOrientation(orientation);
    }

    private static int minScreenSizePx = 0;

    private static float minScreenSizeDp = 0;

    /**
     * Locks or unlocks the screen orientation.
     *
     * @param activity
     * @param lock     true to lock and false to unlock the orientation
     */
    public static void setOrientationLocked(Activity activity, boolean lock) {
        if (lock) {
            lockCurrentOrientation(activity);
        } else {
            unlockOrientation(activity);
        }
    }

    /**
     * Hides the keyboard.
     *
     * @param ctx   Context to get access to the device's {InputMethodManager}.
     * @param focus Who needs to lose the focus in order to hide the {InputMethodManager}.
     */
    public static void hideKeyboard(Context ctx, View focus) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null && focus != null) {
            // Without a focus view there is no window token, so nothing is hidden.
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static float getMinScreenSizeDp(Context ctx) {
        // Cached after the first call; pixels are divided by the pixel size of
        // R.dimen.dp1, e.g. 1080 px / 3.0 = 360.
        if (minScreenSizeDp == 0) {
            Resources res = ctx.getResources();
            float dp1 = res.getDimension(R.dimen.dp1);
            int minPx = getMinScreenSizePx(ctx);
            minScreenSizeDp = minPx / dp1;
        }
        return minScreenSizeDp;
    }

    private static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Returns the screen layout size class, or -1 if it is undefined.
     */
    public static int getScreenLayoutSize(Context ctx) {
        Configuration conf = ctx.getResources().getConfiguration();

        // The mask keeps only the size bits of screenLayout.
        int configSize = conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (configSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return Configuration.SCREENLAYOUT_SIZE_SMALL;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return Configuration.SCREENLAYOUT_SIZE_NORMAL;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return Configuration.SCREENLAYOUT_SIZE_LARGE;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return Configuration.SCREENLAYOUT_SIZE_XLARGE;
            // SCREENLAYOUT_SIZE_UNDEFINED and any unknown size give -1.
            default:
                return -1;
        }
    }

    /**
     * Convenience method to get the device's default display.
     */
    private static Display getDisplay(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }
}
