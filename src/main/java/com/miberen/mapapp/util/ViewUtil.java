package com.miberen.mapapp.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.Button;

/**
 * View related utils.
 *
 */
public final class ViewUtil {

    /**
     * Stateless helper used through INSTANCE; the private constructor blocks other instances.
     */
    public static final ViewUtil INSTANCE = new ViewUtil();

    private ViewUtil() {}

    /**
     * Set a background on a view.
     * The deprecated method {@link View#setBackgroundDrawable} is used before API 16,
     * the method {@link View#setBackground} since API 16.
     */
    @SuppressWarnings("deprecation")
    public final void setBackgroundCompat(View targetView, Drawable backgroundDrawable) {
        // View.setBackground exists only since API 16; calling it on older devices would fail with
        // NoSuchMethodError.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            targetView.setBackgroundDrawable(backgroundDrawable);
            return;
        }
        targetView.setBackground(backgroundDrawable);
    }

    /**
     * Changes the background color according to the enabled state of the given button.
     */
    public final void setButtonEnabledState(Button button, boolean enabled) {
        if (!enabled) {
            // The button must have a background drawable; null here throws NullPointerException.
            button.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            // View.setAlpha exists since API 11; older devices only get the gray filter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) button.setAlpha(0.3f);
        } else {
            button.getBackground().setColorFilter(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) button.setAlpha(1f);
        }
        button.setEnabled(enabled);
    }

    /**
     * Returns true if the activity is destroyed.
     */
    public final boolean isActivityDestroyed(Activity activity) {
        // Activity.isDestroyed exists since API 17; older devices always get false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed();
    }
}
