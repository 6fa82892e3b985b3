package com.miberen.mapapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.UnitFormatter;

/**
 * Sets up, once at start, the process wide state that follows the stored settings.
 */
public final class Worker {

    public static final Companion companion = new Companion();

    private Worker() {
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * The unit system comes from "cb_units_list" (1 metric, 2 imperial, 3 nautical); the
         * settings screen updates it on each change afterwards. A bad stored value is logged and
         * the current unit system stays.
         */
        public void ini(Context ctx) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            String units = prefs.getString("cb_units_list", null);
            if (units != null) {
                try {
                    UnitFormatter.INSTANCE.setUnitSystem(Integer.parseInt(units));
                } catch (IllegalArgumentException e) {
                    AppLog.logException(e);
                }
            }
        }
    }
}
