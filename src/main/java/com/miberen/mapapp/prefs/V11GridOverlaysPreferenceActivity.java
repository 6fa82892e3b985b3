/*
 * Preference screen that hosts the settings from preferences_map_gridoverlays.
 */
package com.miberen.mapapp.prefs;

import com.miberen.mapapp.R;

public final class V11GridOverlaysPreferenceActivity extends PreferenceHostActivity {

    public V11GridOverlaysPreferenceActivity() {
        super(R.xml.preferences_map_gridoverlays);
    }
}
