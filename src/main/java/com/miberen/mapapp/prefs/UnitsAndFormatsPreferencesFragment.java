/*
 * Shows the units and formats screen and keeps list summaries current through the base class. It
 * also lets a SettingsChangeHandler manage the coordinate format and coordinate reference
 * preferences as a pair. This fragment is passed to the handler as its PreferenceHost, and the
 * handler calls back getPrefs and updateListPreference. Every preference change is forwarded to
 * the handler's units handling after the summary refresh.
 */
package com.miberen.mapapp.prefs;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.miberen.mapapp.R;
import com.miberen.mapapp.SettingsChangeHandler;

/**
 * Preferences fragment for all unit and format related settings.
 */
@TargetApi(11)
public final class UnitsAndFormatsPreferencesFragment extends BasePreferenceFragment implements SettingsChangeHandler.PreferenceHost {

    private SettingsChangeHandler settingsChangeHandler;

    public UnitsAndFormatsPreferencesFragment() {
        super();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.preferences_units_and_formats);
        updateSummaries(getPreferenceScreen());
        settingsChangeHandler = new SettingsChangeHandler(getActivity());

        // bind the coordinate format and reference preferences together.
        Preference prefCoordFormat = findPreference("pref_def_coord_format");
        Preference prefCoordRef = findPreference("pref_def_coord_ref");

        // Binding is skipped when either key is missing from the loaded resource, which avoids
        // passing null to the handler.
        if (prefCoordFormat != null && prefCoordRef != null) {
            settingsChangeHandler.bindPreferences(prefCoordFormat, prefCoordRef, this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        // Runs after the base class has refreshed the summary for the same key.
        settingsChangeHandler.onUnitsChanged(sharedPreferences, key);
    }

    @SuppressWarnings("deprecation")
    @Override
    public SharedPreferences getPrefs() {
        // The screen's shared preferences are the same ones the change listener watches.
        return getPreferenceScreen().getSharedPreferences();
    }

    @Override
    public void updateListPreference(ListPreference listPreference, String newValue, String otherPrefKey, String otherVal) {
        // A requested list update is turned into a conflict dialog shown by the handler, with this
        // fragment as its host.
        settingsChangeHandler.showConflictDialog(this, listPreference, newValue, otherPrefKey, otherVal);
    }
}
