/*
 * Builds the settings screen from the preferences resource, removes entries the device cannot use,
 * and reacts to changed values. onCreate loads the XML, fills the summaries and creates the
 * SettingsChangeHandler. It then removes the map scale entry before Honeycomb and removes the
 * tablet screen unless the device is flagged sw600dp. It also wires the cache folder entry to the
 * hosting V11OptionsActivity and binds the two coordinate preferences through the handler.
 * onSharedPreferenceChanged pushes the unit system into the shared UnitFormatter and asks for a
 * restart when the locale changes.
 */
package com.miberen.mapapp

import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceCategory
import com.miberen.mapapp.prefs.BasePreferenceFragment
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.UnitFormatter

/**
 * Show the settings screen.
 */
class SettingsFragment : BasePreferenceFragment(), SettingsChangeHandler.PreferenceHost {

    /**
     * Set in onCreate; updateListPreference and the later steps of onCreate use it with !!, so
     * they need onCreate to have run first.
     */
    private var prefsHelper: SettingsChangeHandler? = null

    /**
     * Read from the screen itself, so the handler sees the same store this screen writes to.
     */
    override val prefs: SharedPreferences
        get() = preferenceScreen.sharedPreferences

    override fun updateListPreference(listPreference: ListPreference, newValue: String, otherPrefKey: String, otherVal: String) {
        prefsHelper!!.showConflictDialog(this, listPreference, newValue, otherPrefKey, otherVal)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        addPreferencesFromResource(R.xml.preferences)
        updateSummaries(preferenceScreen)

        prefsHelper = SettingsChangeHandler(activity)

        val sdk = Build.VERSION.SDK_INT


        // The cast assumes the "pref_cat_map" category exists whenever "map.scale" does.
        if (sdk < Build.VERSION_CODES.HONEYCOMB) {
            val pref = findPreference("map.scale")
            if (pref != null) {
                val prefCat = findPreference("pref_cat_map") as PreferenceCategory
                prefCat.removePreference(pref)
            }

        }
        // Tablet preferences stay only when the API is Honeycomb or later and is_sw600dp_device is
        // true; in every other case "prefs_tablet" is removed from "pref_screen_root".
        var keepTabletPrefs = false
        if (sdk >= Build.VERSION_CODES.HONEYCOMB) {
            if (resources.getBoolean(R.bool.is_sw600dp_device)) {
                keepTabletPrefs = true
            }
        }

        if (!keepTabletPrefs) {
            prefsHelper!!.removePreference(this, "pref_screen_root", "prefs_tablet")
        }

        val cacheRootDirPref = findPreference("tileCacheRoot")
        if (cacheRootDirPref != null) {
            // The !! throws if no app root directory is returned.
            val cacheRootDir = AppUtils.getAppRootDir(activity)!!.absolutePath
            cacheRootDirPref.summary = cacheRootDir
            cacheRootDirPref.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(pref: Preference): Boolean {
                    // Both branches cast the host to V11OptionsActivity, so this screen only works
                    // inside that activity; returning true marks the click as handled.
                    if (sdk < Build.VERSION_CODES.KITKAT) {
                        (activity as V11OptionsActivity).pickCacheFolder(cacheRootDir)
                    } else {
                        (activity as V11OptionsActivity).showCacheRootSelection()
                    }
                    return true
                }
            }
        }

        val cfPref = findPreference("pref_def_coord_format")
        val locTypePref = findPreference("pref_def_coord_ref")
        // Binding happens only when both entries are present, and this fragment is passed as the
        // PreferenceHost.
        if (cfPref != null && locTypePref != null) {
            prefsHelper!!.bindPreferences(cfPref, locTypePref, this)
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        super.onSharedPreferenceChanged(sharedPreferences, key)
        when (key) {
            "cb_units_list" -> try {
                // The list stores the unit system as text, for example "1" becomes 1; a
                // non-numeric value is logged and the current unit system is kept.
                val prefStr = sharedPreferences.getString("cb_units_list", null)
                if (prefStr != null) {
                    UnitFormatter.INSTANCE.unitSystem = prefStr.toInt()
                }
            } catch (nfe: NumberFormatException) {
                AppLog.logException(nfe)
            }

            "cb_custom_locale" -> {
                val vOpts = activity as V11OptionsActivity
                vOpts.showRestartDialog()
            }
        }// we have a new "system of meassurements" preference
    }
}
