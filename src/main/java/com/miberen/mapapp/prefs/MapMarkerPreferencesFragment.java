/*
 * Builds the map marker screen from its own preferences resource, then appends the preference
 * resources of every Map_Marker entry returned by the app settings. Any exception while gathering
 * those entries is logged, so the base screen still appears. Summaries are set only after all
 * resources are added, so appended lists get summaries too.
 */
package com.miberen.mapapp.prefs;

import android.app.Activity;
import android.os.Bundle;

import com.miberen.mapapp.MapAppSpecificsHolder;
import com.miberen.mapapp.R;
import com.miberen.mapapp.registry.Listener;
import com.miberen.mapapp.registry.Provider;
import com.miberen.mapapp.util.AppLog;

import java.util.List;

/**
 * Preferences-Screen for the Map markers.
 *
 */
public final class MapMarkerPreferencesFragment extends BasePreferenceFragment {

    public MapMarkerPreferencesFragment() {
        super();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.preferences_map_marker);

        try {
            Activity activity = getActivity();
            List<Listener> ls = MapAppSpecificsHolder.getInstance(activity).getSettings(activity)
                    .getEntries(Provider.Kind.Map_Marker);
            if (ls != null && !ls.isEmpty()) {
                for (Listener ppi : ls) {
                    int prefResId = ppi.getPreferencesResId();
                    // -1 means the entry contributes no preferences.
                    if (prefResId != -1) {
                        addPreferencesFromResource(prefResId);
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }

        updateSummaries(getPreferenceScreen());
    }
}
