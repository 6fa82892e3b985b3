/*
 * Keeps list preference summaries showing their selected entry text. A subclass first adds its
 * preferences, then calls updateSummaries on the screen to set every list's summary once. After
 * that, the fragment listens to the screen's shared preferences only between onResume and onPause,
 * and each reported change refreshes the summary of the preference with that key.
 */
package com.miberen.mapapp.prefs;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

/**
 * A base class for preference fragments. Sub classes
 * at least need to call 'addPreferencesFromResource(int)'.
 *
 */
@TargetApi(11)
public class BasePreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Walks the tree depth first: nested groups such as categories and sub-screens are opened
     * recursively, and only the leaf preferences reach updateSummary.
     */
    protected final void updateSummaries(PreferenceGroup pg) {

        int cnt = pg.getPreferenceCount();
        for (int i = 0; i < cnt; i++) {
            Preference p = pg.getPreference(i);
            if (p instanceof PreferenceGroup) {
                updateSummaries((PreferenceGroup) p);
            } else {
                updateSummary(p);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here mirrors the registration in onResume, so changes made while the
        // fragment is paused are not delivered to it.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for a key that is not on this screen; null fails the
        // instanceof test in updateSummary, so such changes are ignored.
        Preference pref = findPreference(key);
        updateSummary(pref);
    }

    private void updateSummary(Preference pref) {
        if (pref instanceof ListPreference) {
            // getEntry gives the human-readable label for the stored value, not the raw value
            // itself.
            pref.setSummary(((ListPreference) pref).getEntry());
        }
    }

}
