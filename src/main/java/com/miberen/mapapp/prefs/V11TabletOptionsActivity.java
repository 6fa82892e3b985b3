/*
 * Preference screen that hosts the settings in preferences_tablet.
 */
package com.miberen.mapapp.prefs;

import com.miberen.mapapp.R;

public final class V11TabletOptionsActivity extends PreferenceHostActivity {

    public V11TabletOptionsActivity() {
        super(R.xml.preferences_tablet);
    }
}
