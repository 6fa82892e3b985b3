/*
 * Shows the map preferences screen, with list summaries set once after loading and then kept
 * current by the base class.
 */
package com.miberen.mapapp.prefs;

import android.annotation.TargetApi;
import android.os.Bundle;

import com.miberen.mapapp.R;

/**
 * Preferences screen for settings regarding the map.
 *
 */
@TargetApi(11)
public final class MapPreferencesFragment extends BasePreferenceFragment {

    public MapPreferencesFragment() {
        super();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.preferences_map);
        updateSummaries(getPreferenceScreen());
    }
}
