/*
 * Preference screen that hosts the locate-me settings defined in preferences_locate_me.
 */
package com.miberen.mapapp.prefs;

import android.annotation.SuppressLint;

import com.miberen.mapapp.R;

@SuppressLint("NewApi")
public final class V11LocateMePreferenceActivity extends PreferenceHostActivity {

    public V11LocateMePreferenceActivity() {
        super(R.xml.preferences_locate_me);
    }
}
