/*
 * Translates status keys through the CM resource bundle, returning the key itself when the bundle
 * failed to load or has no such entry.
 */
package com.miberen.mapapp;

import com.miberen.mapapp.util.AppLog;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CM {

    private static ResourceBundle bundle;

    private CM() {

    }

    public static final String lookup(String status) {
        if (bundle == null) return status;

        try {
            return bundle.getString(status);
        } catch (MissingResourceException ex) {
            return status;
        }
    }

    static {
        // A load failure is only logged, which leaves bundle null so lookup echoes every key.
        try {
            bundle = ResourceBundle.getBundle("com.miberen.mapapp.CM");
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
