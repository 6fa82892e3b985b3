package com.miberen.mapapp.prefs;

import android.annotation.SuppressLint;

import com.miberen.mapapp.R;

/**
 * This activity is responsible for displaying the 'Data Field' preferences.
 */
@SuppressLint("NewApi")
public final class V11DatafieldsPreferenceActivity extends PreferenceHostActivity {

    /**
     * Hosts the data field preferences loaded from their XML resource.
     */
    public V11DatafieldsPreferenceActivity() {
        super(R.xml.preferences_data_fields);
    }
}
