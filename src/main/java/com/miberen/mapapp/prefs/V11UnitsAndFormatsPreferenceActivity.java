package com.miberen.mapapp.prefs;

/**
 * This activity is responsible for displaying the preferences for the users
 * units and formats.
 */
public final class V11UnitsAndFormatsPreferenceActivity extends PreferenceHostActivity {

    /**
     * Hosts unit and format preferences through a fragment instead of an XML resource.
     */
    public V11UnitsAndFormatsPreferenceActivity() {
        super(new UnitsAndFormatsPreferencesFragment());
    }
}
