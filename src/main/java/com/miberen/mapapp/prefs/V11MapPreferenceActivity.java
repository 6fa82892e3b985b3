/*
 * Preference screen that hosts a MapPreferencesFragment instead of an XML resource.
 */
package com.miberen.mapapp.prefs;

import android.annotation.SuppressLint;

@SuppressLint("NewApi")
public final class V11MapPreferenceActivity extends PreferenceHostActivity {

    public V11MapPreferenceActivity() {
        super(new MapPreferencesFragment());
    }
}
