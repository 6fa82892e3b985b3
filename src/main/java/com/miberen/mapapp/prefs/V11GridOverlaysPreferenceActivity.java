package com.miberen.mapapp.prefs;

import com.miberen.mapapp.AppResources;

public final class V11GridOverlaysPreferenceActivity extends PreferenceHostActivity {

    /**
     * Hosts the map grid overlay preferences loaded from their XML resource.
     */
    public V11GridOverlaysPreferenceActivity() {
        super(AppResources.xml.preferences_map_gridoverlays);
    }
}
