package com.miberen.mapapp

import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceGroup
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.ProcessPhoenix
import com.miberen.mapapp.util.UnitFormatter

/**
 * Reacts to changes on the settings screens: units, custom locale, the bound coordinate format and
 * reference preferences with their conflict dialog.
 */
class SettingsChangeHandler(private val activity: Activity) {

    /**
     * A settings screen whose list preferences this handler binds.
     */
    interface PreferenceHost {
        val prefs: SharedPreferences

        /**
         * newValue for listPreference needs the preference otherPrefKey to be set to otherVal.
         */
        fun updateListPreference(listPreference: ListPreference, newValue: String, otherPrefKey: String, otherVal: String)
    }

    /**
     * Removes the preference prefKey from the group groupKey, if both are on the screen.
     */
    fun removePreference(fragment: PreferenceFragment, groupKey: String, prefKey: String) {
        val group = fragment.findPreference(groupKey) as? PreferenceGroup ?: return
        val pref = fragment.findPreference(prefKey) ?: return
        group.removePreference(pref)
    }

    /**
     * Binds the coordinate format and the coordinate reference preferences. UTM, MGRS and NZTM
     * ignore the reference system, and the degree formats only fit a lat/lon reference system: a
     * change that breaks this goes to [PreferenceHost.updateListPreference] together with the
     * value the other preference needs, and is not stored before that.
     */
    fun bindPreferences(formatPref: Preference, refPref: Preference, host: PreferenceHost) {
        formatPref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { pref, newValue ->
            val format = newValue as String
            val ref = host.prefs.getString(KEY_COORD_REF, DEF_COORD_REF)!!
            if (format.startsWith(FORMAT_LATLON) && !isLatLonReference(ref) && pref is ListPreference) {
                host.updateListPreference(pref, format, KEY_COORD_REF, DEF_COORD_REF)
                false
            } else {
                true
            }
        }
        refPref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { pref, newValue ->
            val format = host.prefs.getString(KEY_COORD_FORMAT, DEF_COORD_FORMAT)!!
            if (!format.startsWith(FORMAT_LATLON) && pref is ListPreference) {
                host.updateListPreference(pref, newValue as String, KEY_COORD_FORMAT, DEF_COORD_FORMAT)
                false
            } else {
                true
            }
        }
    }

    private fun isLatLonReference(ref: String): Boolean {
        return try {
            EpsgProjections.getInstance().isLatLonProjection(AppUtils.parseEpsgCode(ref))
        } catch (e: IllegalArgumentException) {
            AppLog.logException(e)
            false
        }
    }

    /**
     * Asks whether to set both preferences: listPreference to newValue and otherPrefKey to
     * otherVal. Nothing changes on cancel.
     */
    fun showConflictDialog(host: PreferenceHost, listPreference: ListPreference, newValue: String, otherPrefKey: String, otherVal: String) {
        val otherPref = (host as? PreferenceFragment)?.findPreference(otherPrefKey) as? ListPreference
        var otherLabel: CharSequence = otherVal
        var otherTitle: CharSequence = otherPrefKey
        if (otherPref != null) {
            otherTitle = otherPref.title ?: otherPrefKey
            val idx = otherPref.findIndexOfValue(otherVal)
            if (idx >= 0) otherLabel = otherPref.entries[idx]
        }

        AlertDialog.Builder(activity)
            .setTitle(listPreference.title)
            .setMessage(activity.getString(R.string.dlg_pref_conflict_msg, otherTitle, otherLabel))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (otherPref != null) {
                    otherPref.value = otherVal
                } else {
                    host.prefs.edit().putString(otherPrefKey, otherVal).apply()
                }
                listPreference.value = newValue
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * A new unit system ("cb_units_list": 1 metric, 2 imperial, 3 nautical) takes effect at once.
     */
    fun onUnitsChanged(prefs: SharedPreferences, key: String) {
        if (key != KEY_UNITS) return
        val units = prefs.getString(KEY_UNITS, null) ?: return
        try {
            UnitFormatter.INSTANCE.setUnitSystem(units.toInt())
        } catch (e: IllegalArgumentException) {
            AppLog.logException(e)
        }
    }

    /**
     * A custom locale ("cb_custom_locale") is applied by the start screen, so the app offers to
     * restart.
     */
    fun onCustomLocaleChanged(activity: Activity, key: String) {
        if (key != KEY_CUSTOM_LOCALE) return
        AlertDialog.Builder(activity)
            .setMessage(R.string.dlg_restart_msg)
            .setPositiveButton(R.string.restart_now) { _, _ -> ProcessPhoenix.triggerRebirth(activity) }
            .setNegativeButton(R.string.later, null)
            .show()
    }

    companion object {
        private const val KEY_UNITS = "cb_units_list"
        private const val KEY_CUSTOM_LOCALE = "cb_custom_locale"
        private const val KEY_COORD_FORMAT = "pref_def_coord_format"
        private const val KEY_COORD_REF = "pref_def_coord_ref"
        private const val DEF_COORD_FORMAT = "pref_def_coords_latlon"
        private const val DEF_COORD_REF = "epsg:4326"
        private const val FORMAT_LATLON = "pref_def_coords_latlon"
    }
}
