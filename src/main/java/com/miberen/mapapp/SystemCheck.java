package com.miberen.mapapp;

import android.app.Activity;

/**
 * One item of the system check (see {@link SystemCheckActivity}).
 */
public interface SystemCheck {

    /**
     * Runs the check; may block, so it is called off the UI thread.
     *
     * @return {@code true} if the check passed.
     */
    boolean performCheck(Activity ctx);
}
