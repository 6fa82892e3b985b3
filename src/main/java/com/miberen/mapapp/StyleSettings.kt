/*
 * Holds built-in defaults for map overlay styles (widths as Float, colours as Int and one Boolean)
 * and reads the user's values from SharedPreferences, falling back to those defaults. The
 * process-wide instance from getInstance builds the defaults once, from the resources of the first
 * context passed in. initDefaults writes the location overlay, live track, track and route
 * defaults into the given preferences once, and records this in a separate private preference
 * file; forceTouch asks for a rewrite. getIntPref and getFloatPref then read a key and throw when
 * the key has no default or the default has another type.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.support.v4.content.ContextCompat
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.PrefsUtils

/**
 * Central style settings access and management class.
 */
class StyleSettings private constructor(context: Context) {
    /**
     * Keyed by the preference key strings in the companion; the runtime type of each value decides
     * which SharedPreferences putter and getter apply.
     */
    private val values = HashMap<String, Any>()

    init {
        val res = context.resources
        var t = res.getDimension(R.dimen.dip1)
        // Only the location overlay width starts from one dip in pixels and passes through
        // AppUtils.roundToHalfCapped with 4; the other widths are stored as their dimension in
        // pixels.
        t = AppUtils.roundToHalfCapped(t, 4)
        values[locOverlayWidthKey] = t
        values[locOverlayColorKey] = ContextCompat.getColor(context, R.color.mc_red1)
        values[liveTrackWidthKey] = res.getDimension(R.dimen.dp4)
        values[liveTrackColorKey] = ContextCompat.getColor(context, R.color.mc_blue1)
        values[liveTrackTypeKey] = false

        values[trackWidthKey] = res.getDimension(R.dimen.dp4)
        values[trackColorKey] = ContextCompat.getColor(context, R.color.mc_blue2)

        values[routeWidthKey] = res.getDimension(R.dimen.dp4)
        values[routeColorKey] = ContextCompat.getColor(context, R.color.route_green)

        values[routeEditWidthKey] = res.getDimension(R.dimen.dp4)
        values[routeEditColorKey] = ContextCompat.getColor(context, R.color.mc_green1)
    }

    /**
     * Returns null for a key that has no built-in default.
     */
    fun getDefault(pKey: String): Any? {
        return values[pKey]
    }

    /**
     * Writes the default for key with the putter that matches its runtime type; a missing or
     * unsupported value is logged and skipped rather than thrown, so the remaining keys are still
     * written.
     */
    private fun putValue(editor: SharedPreferences.Editor, key: String) {
        val v = values[key]
        if (v == null) {
            AppLog.logException(IllegalArgumentException("val($key) must not be null!"))
            return
        }
        if (v is Float) {
            editor.putFloat(key, v)
        } else if (v is Int) {
            editor.putInt(key, v)
        } else if (v is Boolean) {
            editor.putBoolean(key, v)
        } else {
            AppLog.logException(IllegalArgumentException("unsupported type val($key)!"))
        }
    }

    fun initDefaults(activity: Activity, prefs: SharedPreferences, forceTouch: Boolean) {

        // The written-defaults flag lives in its own private file on the application context,
        // separate from prefs, which receives the values.
        val appPrefs = activity.applicationContext
            .getSharedPreferences(_style_settings_pref_key, Context.MODE_PRIVATE)

        // Continues when forceTouch is true or the flag is not yet set; for example, on the first
        // call the flag reads false and the defaults are written, while a later call with
        // forceTouch false returns here.
        if (!(forceTouch || !appPrefs.getBoolean(hasSetDefaultPrefsKey, false))) return

        val editor = prefs.edit()

        putValue(editor, locOverlayWidthKey)
        putValue(editor, locOverlayColorKey)

        putValue(editor, liveTrackWidthKey)
        putValue(editor, liveTrackColorKey)
        putValue(editor, liveTrackTypeKey)

        putValue(editor, trackWidthKey)
        putValue(editor, trackColorKey)

        putValue(editor, routeWidthKey)
        putValue(editor, routeColorKey)

        // The values editor is applied before the flag is set.
        PrefsUtils.apply(editor)

        val actEditor = appPrefs.edit()
        PrefsUtils.apply(actEditor.putBoolean(hasSetDefaultPrefsKey, true))
    }

    fun getIntPref(prefs: SharedPreferences, pkey: String): Int {
        // Throws when the key has no default; the catch also covers a default of another type,
        // such as a Float width requested as an Int, and a stored value of another type, since
        // getInt throws ClassCastException for that too.
        val def = getDefault(pkey) ?: throw IllegalStateException("No default value for $pkey")
        try {
            return prefs.getInt(pkey, def as Int)
        } catch (e: ClassCastException) {
            throw IllegalStateException("Default_GPS value type not fitting for key $pkey")
        }
    }

    fun getFloatPref(prefs: SharedPreferences, pkey: String): Float {
        // Works like getIntPref for Float values; for example, asking for a colour key here fails
        // because its default is an Int.
        val def = getDefault(pkey) ?: throw IllegalStateException("No default value for $pkey")
        try {
            return prefs.getFloat(pkey, def as Float)
        } catch (e: ClassCastException) {
            throw IllegalStateException("Default_GPS value type not fitting for key $pkey")
        }

    }

    /**
     * The colour stored under pkey, see [getIntPref].
     */
    fun getColor(prefs: SharedPreferences, pkey: String): Int = getIntPref(prefs, pkey)

    /**
     * The line width stored under pkey, see [getFloatPref].
     */
    fun getLineWidth(prefs: SharedPreferences, pkey: String): Float = getFloatPref(prefs, pkey)

    companion object {
        @Suppress("MemberVisibilityCanPrivate")
        internal const val _style_settings_pref_key = "_colors_and_style"
        private const val hasSetDefaultPrefsKey = "_has_set_default_values"

        // Plain concatenation; for example, "pref_track_style" and "_color" give
        // "pref_track_style_color".
        fun buildKey(pkPrefix: String, pkPostFix: String): String {
            return pkPrefix + pkPostFix
        }

        /**
         * PREF_KEYS
         */
        private val locOverlayStylePrefix = "pref_loc_overlay_style"
        val locOverlayColorKey: String = buildKey(locOverlayStylePrefix, "_color")
        val locOverlayWidthKey: String = buildKey(locOverlayStylePrefix, "_width")

        private val liveTrackStylePrefix = "pref_live_track_style"
        val liveTrackColorKey = buildKey(liveTrackStylePrefix, "_color")
        val liveTrackWidthKey = buildKey(liveTrackStylePrefix, "_width")
        val liveTrackTypeKey = buildKey(liveTrackStylePrefix, "_type_bc")

        private val trackStylePrefix = "pref_track_style"
        val trackColorKey = buildKey(trackStylePrefix, "_color")
        val trackWidthKey = buildKey(trackStylePrefix, "_width")

        private val routeStylePrefix = "pref_route_style"
        val routeColorKey = buildKey(routeStylePrefix, "_color")
        val routeWidthKey = buildKey(routeStylePrefix, "_width")

        private val routeEditStylePrefix = "pref_route_edit_style"
        // The route edit keys are private, but their defaults are still built in init.
        private val routeEditColorKey = buildKey(routeEditStylePrefix, "_color")
        private val routeEditWidthKey = buildKey(routeEditStylePrefix, "_width")

        /**
         * Singleton pattern member.
         */
        private var instance: StyleSettings? = null

        /**
         * Singleton pattern.
         *
         * @return the singleton instance of this class.
         */
        fun getInstance(ctx: Context): StyleSettings {
            // Created on the first call from that call's context; later calls reuse the instance
            // and ignore their context.
            if (instance == null) {
                instance = StyleSettings(ctx)
            }
            return instance!!
        }
    }
}
