/*
 * Preference screen that hosts a MapMarkerPreferencesFragment instead of an XML resource.
 */
package com.miberen.mapapp.prefs;

import android.annotation.SuppressLint;

@SuppressLint("NewApi")
public final class V11MapMarkerPreferenceActivity extends PreferenceHostActivity {

    public V11MapMarkerPreferenceActivity() {
        super(new MapMarkerPreferencesFragment());
    }
}
