/*
 * Shows the general preferences screen, keeping list summaries current through the base class.
 * Each change is also handed to a SettingsChangeHandler, which reacts to locale changes.
 */
package com.miberen.mapapp.prefs;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.miberen.mapapp.R;
import com.miberen.mapapp.SettingsChangeHandler;

/**
 * General preferences.
 *
 */
@TargetApi(11)
public final class CommonPreferencesFragment extends BasePreferenceFragment {

    private SettingsChangeHandler settingsChangeHandler;

    public CommonPreferencesFragment() {
        super();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.preferences_common);
        updateSummaries(getPreferenceScreen());
        // The handler must exist before any change arrives; the listener is only registered in
        // onResume, which runs after onCreate.
        settingsChangeHandler = new SettingsChangeHandler(getActivity());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The base class updates the summary first, then the handler sees the same key.
        super.onSharedPreferenceChanged(sharedPreferences, key);
        settingsChangeHandler.onCustomLocaleChanged(getActivity(), key);
    }

}
