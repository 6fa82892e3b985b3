package com.miberen.mapapp.prefs;

import com.miberen.mapapp.R;

/**
 * Preferences for color and drawing styles
 *
 */
public final class V11ColorsAndStylesPreferenceActivity extends PreferenceHostActivity {

    /**
     * Hosts the colors and styles screen loaded from its XML preference resource.
     */
    public V11ColorsAndStylesPreferenceActivity() {
        super(R.xml.preferences_colors_and_styles);
    }
}
