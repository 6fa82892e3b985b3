/*
 * Keeps one field type per view of a DataFieldsConfig, shows tracking values in those views and
 * lets the user change, save and reset the choice. types runs parallel to config.views by index
 * and is filled at construction from the default preferences, or from the config's fieldIds when
 * nothing usable is stored; bindView then fits each cell to the kind of its type. Views outside
 * the config, such as enlarged popups, are tracked in extraViews. refresh pulls every value from
 * the service given to setDataSource and shows placeholders while none is set; changes persist
 * only through saveFields.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.RemoteException
import android.preference.PreferenceManager
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.FormattedValue
import com.miberen.mapapp.util.GeoUtils
import com.miberen.mapapp.util.UnitFormatter
import com.miberen.mapapp.views.AbstractValueView
import com.miberen.mapapp.views.CCompassView
import com.miberen.mapapp.views.CDirectionView
import com.miberen.mapapp.views.CFlatCompassView
import com.miberen.mapapp.views.CLabel
import com.miberen.mapapp.views.CSpeedometerView
import com.miberen.mapapp.views.CompassBaseView
import com.miberen.mapapp.views.MultilineCLabel
import java.util.Date

/**
 * Drives a set of data fields: each view of the [DataFieldsConfig] shows one field type, whose
 * value comes from the tracking service on [refresh]. The chosen types are kept in the default
 * preferences under the config's prefs name. A cell whose view does not suit its type (a text
 * field becoming a compass) is replaced in its parent by a view of the right kind.
 */
class DataFieldManager(private val ctx: Context,
                       private val inflater: LayoutInflater,
                       config: DataFieldsConfig,
                       private val clickListener: View.OnClickListener) {

    /** The kinds of views a field is shown in, with the layout each is inflated from. */
    enum class Kind(val layout: Int, val viewClass: Class<out View>) {
        /**
         * bindView compares a cell's exact class with viewClass, so the root view of each layout
         * must be exactly that class, not a subclass, or the cell is replaced on every bind.
         */
        LABEL(R.layout.df_label, CLabel::class.java),
        MULTILINE(R.layout.df_label_multiline, MultilineCLabel::class.java),
        COMPASS(R.layout.df_compass, CCompassView::class.java),
        FLAT_COMPASS(R.layout.df_flatcompass, CFlatCompassView::class.java),
        SPEEDOMETER(R.layout.df_speedometer, CSpeedometerView::class.java),
        DIRECTION(R.layout.df_direction, CDirectionView::class.java)
    }

    /**
     * type is the number stored in the preferences and switched on in formatValue; label and group
     * are string resources; typicalLength goes to CLabel.setTypicalValueViewTextLength.
     */
    class FieldType(val type: Int, val label: Int, val group: Int, val kind: Kind, val typicalLength: Int = 4)

    class TypeEntry(val type: Int, val label: String)

    class FieldGroup(val name: String, val fields: ArrayList<TypeEntry>)

    inner class ViewFactory {
        fun inflate(ctx: Context, type: Int, parent: ViewGroup?): View {
            // Types not in FIELD_TYPES, including -1 for an empty cell, get the plain label
            // layout; the view is not attached, so the caller places it.
            val kind = fieldType(type)?.kind ?: Kind.LABEL
            return LayoutInflater.from(ctx).inflate(kind.layout, parent, false)
        }

        /** A view for the enlarged popup of a field; it gets its values once registered with setViewType. */
        fun inflateFullscreen(ctx: Context, type: Int): View = inflate(ctx, type, null)
    }

    val viewFactory = ViewFactory()

    /**
     * Changed only through setConfig, which reloads the types for the new views.
     */
    var config: DataFieldsConfig = config
        private set

    /**
     * types[i] is the field type of config.views[i]; -1 marks a cell the defaults leave empty.
     */
    private var types = IntArray(0)
    /**
     * Views outside the config with their types; refresh updates them until removeViewType drops
     * them.
     */
    private val extraViews = HashMap<View, Int>()
    /**
     * Null until setDataSource; then every field shows its placeholder.
     */
    private var service: ITrackingService? = null
    /**
     * Passed as the target to the UnitFormatter calls of update and formatValue.
     */
    private val value = FormattedValue()

    val allTypes: IntArray
        get() = IntArray(FIELD_TYPES.size) { FIELD_TYPES[it].type }

    init {
        // Cells are bound during construction, so the config's views should already sit in their
        // parents; a view without a parent is kept even if its class does not fit.
        loadFields()
    }

    fun setConfig(config: DataFieldsConfig) {
        this.config = config
        loadFields()
    }

    fun setDataSource(service: ITrackingService?) {
        // Refreshes at once, so a null service turns every field back to its placeholder.
        this.service = service
        refresh()
    }

    fun typeOf(v: View): Int {
        // Config cells are searched first, then extraViews; -1 means neither knows the view. A
        // view already replaced by bindView is no longer found.
        val idx = config.views.indexOf(v)
        if (idx >= 0) {
            return types[idx]
        }
        return extraViews[v] ?: -1
    }

    fun setViewType(v: View, type: Int) {
        extraViews[v] = type
        applyLabel(v, type)
        update(v, type)
    }

    fun removeViewType(v: View) {
        extraViews.remove(v)
    }

    /** True for the types whose values can be reset with [sendCommand]. */
    fun isTypeEnabled(type: Int): Boolean = type in TRIP_TYPES || type in STATS_TYPES

    /** Resets the value shown by the type: trip values through reset(), extremes through clearStats(). */
    fun sendCommand(type: Int) {
        val s = service ?: return
        try {
            // Example: type 24 calls reset(), type 9 calls clearStats(), type 1 does nothing.
            if (type in TRIP_TYPES) {
                s.reset()
            } else if (type in STATS_TYPES) {
                s.clearStats()
            }
        } catch (e: RemoteException) {
            AppLog.e(e)
        }
    }

    fun changeType(prevType: Int, newType: Int) {
        // Only the first cell showing prevType is changed, and nothing happens when no cell shows
        // it. The change is not stored until saveFields.
        val idx = types.indexOf(prevType)
        if (idx < 0) {
            return
        }
        types[idx] = newType
        bindView(idx)
        refresh()
    }

    /** The service state changed (a goto or route started or ended): the fields follow at once. */
    fun onTypeChanged(typeMask: Int) {
        refresh()
    }

    fun saveFields() {
        // Types are stored as their numbers joined by commas: [1, 2, -1] becomes "1,2,-1".
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(config.getPrefsName(ctx), types.joinToString(",")).apply()
    }

    /** Back to the config's default types. */
    fun restoreFields() {
        types = defaultTypes()
        // Every cell is bound again, so cells whose kind changes get new views before the defaults
        // are saved and shown.
        for (i in types.indices) {
            bindView(i)
        }
        saveFields()
        refresh()
    }

    /**
     * The field types in their groups; with excludeUsed the types shown already are left out.
     */
    fun getFieldGroups(ctx: Context, excludeUsed: Boolean): ArrayList<FieldGroup> {
        val result = ArrayList<FieldGroup>()
        // Groups follow the order of GROUPS and entries the order of FIELD_TYPES; a group left
        // with no entries is omitted.
        for (group in GROUPS) {
            val entries = ArrayList<TypeEntry>()
            for (ft in FIELD_TYPES) {
                if (ft.group == group && !(excludeUsed && ft.type in types)) {
                    entries.add(TypeEntry(ft.type, ctx.getString(ft.label)))
                }
            }
            if (entries.isNotEmpty()) {
                result.add(FieldGroup(ctx.getString(group), entries))
            }
        }
        return result
    }

    fun refresh() {
        val views = config.views
        // Indexing views by types relies on both having the same size, which loadFields and
        // defaultTypes keep.
        for (i in types.indices) {
            update(views[i], types[i])
        }
        for ((v, type) in extraViews) {
            update(v, type)
        }
    }

    private fun defaultTypes(): IntArray {
        val defaults = config.fieldIds
        // Cells past the end of fieldIds get -1: six views with four ids give [a, b, c, d, -1,
        // -1].
        return IntArray(config.views.size) { if (it < defaults.size) defaults[it] else -1 }
    }

    private fun loadFields() {
        val saved = PreferenceManager.getDefaultSharedPreferences(ctx).getString(config.getPrefsName(ctx), null)
        val parsed = saved?.split(",")?.mapNotNull { it.toIntOrNull() }
        // Entries that are not numbers are dropped, and a count that differs from the views falls
        // back to defaults: "1,x,2" for three views parses to [1, 2] and gives the defaults.
        types = if (parsed != null && parsed.size == config.views.size) parsed.toIntArray() else defaultTypes()
        for (i in types.indices) {
            bindView(i)
        }
    }

    /** Puts a view of the right kind for its type into cell idx, with label and overflow click. */
    private fun bindView(idx: Int) {
        val views = config.views
        var v = views[idx]
        val kind = fieldType(types[idx])?.kind ?: Kind.LABEL
        val parent = v.parent as? ViewGroup
        // A view is only replaced when its class does not fit and it has a parent to be replaced
        // in.
        if (v.javaClass != kind.viewClass && parent != null) {
            val newView = viewFactory.inflate(ctx, types[idx], parent)
            // The new view takes the old id, position and layout parameters, so the surrounding
            // layout keeps its arrangement.
            newView.id = v.id
            val pos = parent.indexOfChild(v)
            val lp = v.layoutParams
            parent.removeViewAt(pos)
            parent.addView(newView, pos, lp)
            // Writing into config.views makes refresh and typeOf use the new view from now on.
            views[idx] = newView
            v = newView
        }
        v.findViewById<View>(R.id.ib_overflow)?.setOnClickListener(clickListener)
        applyLabel(v, types[idx])
    }

    private fun applyLabel(v: View, type: Int) {
        val ft = fieldType(type)
        if (v is AbstractValueView<*>) {
            v.labelView.text = if (ft != null) ctx.getString(ft.label) else ""
        }
        if (v is CLabel && ft != null) {
            v.setTypicalValueViewTextLength(ft.typicalLength)
        }
    }

    private fun update(v: View, type: Int) {
        val s = service
        try {
            when (v) {
                is CLabel -> {
                    // No service, or no value for the type, shows "--" with no unit.
                    val fv = if (s != null) formatValue(s, type) else null
                    v.setValue(fv?.value ?: "--")
                    v.unitView?.text = fv?.getUnitSymbol(ctx) ?: ""
                }
                is CSpeedometerView -> {
                    // Without a service the needle shows 0; the unit label comes from formatting
                    // 0.0, used only for its unit symbol.
                    val speed = s?.speed ?: 0f
                    v.valueView.setSpeed(UnitFormatter.INSTANCE.convertSpeed(speed.toDouble()))
                    v.valueView.setUnitLabel(UnitFormatter.INSTANCE.formatSpeed(0.0, value).getUnitSymbol(ctx))
                    v.valueView.invalidate()
                }
                is CCompassView -> updateCompass(v.valueView, s, false)
                is CFlatCompassView -> updateCompass(v.valueView, s, false)
                is CDirectionView -> updateCompass(v.valueView, s, true)
            }
        } catch (e: RemoteException) {
            AppLog.e(e)
        }
    }

    /**
     * The compasses turn by their own sensor and point to the navigation target; the direction
     * arrow turns by the course of movement instead.
     */
    private fun updateCompass(c: CompassBaseView, s: ITrackingService?, byCourse: Boolean) {
        val loc = s?.firstLocation
        val target = s?.lastPoint
        // the service names a target only while a goto or a route is followed
        val active = target != null && loc != null
        c.setHasActiveTarget(active)
        // Only the direction view is turned here, by the service bearing.
        if (byCourse && s != null) {
            c.setOrientation(s.bearing)
        }
        if (active) {
            // Distance and bearing are measured from the last location to the target.
            val here = AGeoPoint(loc!!.latitude, loc.longitude)
            c.setCourseToDestination(bearingTo(loc.latitude, loc.longitude, target!!))
            c.setDistanceLabel(UnitFormatter.INSTANCE.formatDistance(GeoUtils.distance(here, target), null))
        }
        c.invalidate()
    }

    private fun bearingTo(lat: Double, lon: Double, target: AGeoPoint): Float {
        // distanceBetween writes the distance to res[0] and the initial bearing in degrees to
        // res[1], which needs an array of at least two.
        val res = FloatArray(2)
        android.location.Location.distanceBetween(lat, lon, target.latitude, target.longitude, res)
        return res[1]
    }

    /** The value of a text field, null where there is none yet. */
    private fun formatValue(s: ITrackingService, type: Int): FormattedValue? {
        val uf = UnitFormatter.INSTANCE
        // the last fix (TrackingService: getFirstLocation)
        val loc = s.firstLocation
        // Types without a branch yield null, shown as "--"; branches that need a location also
        // yield null while the service has none.
        return when (type) {
            1 -> uf.formatSpeed(s.speed.toDouble(), value)
            3 -> uf.formatSpeed(s.maxSpeed.toDouble(), value)
            24 -> uf.formatSpeed(s.averageSpeed.toDouble(), value)
            2 -> uf.formatDistance(s.distance.toDouble(), value)
            // The current wall-clock time in the device's time format, not a service value.
            4 -> custom(DateFormat.getTimeFormat(ctx).format(Date()), "")
            26 -> custom(uf.formatTimeDelta(s.elapsedTime), "")
            7 -> if (loc != null && loc.hasAltitude()) uf.formatAltitude(loc.altitude, value) else null
            9 -> uf.formatAltitude(s.totalAscent.toDouble(), value)
            12 -> uf.formatAltitude(s.totalDescent.toDouble(), value)
            // String.format uses the default locale, so the decimal separator follows it; climb
            // has one decimal, slope is rounded to whole percent.
            15 -> if (loc != null) custom(String.format("%.1f", s.climb), "m/s") else null
            28 -> if (loc != null) custom(String.format("%.0f", s.slope), "%") else null
            19 -> if (loc != null) custom(uf.formatBearing(s.bearing), "° " + uf.getCompassPoint(s.bearing)) else null
            33 -> if (loc != null && loc.hasAccuracy()) uf.formatAccuracy(loc.accuracy, value) else null
            8 -> if (loc != null) custom(s.satelliteCount.toString(), "") else null
            16 -> {
                val target = s.lastPoint
                if (loc != null && target != null) uf.formatDistance(GeoUtils.distance(AGeoPoint(loc.latitude, loc.longitude), target), value) else null
            }
            // With a target its "label" extra is shown, empty when missing; without one the field
            // shows "--".
            32 -> s.lastPoint?.let { custom(it.getExtra("label") ?: "", "") }
            // The parts of the position go on separate lines, matching the multi-line view kind of
            // these types.
            23, 40, 41 -> if (loc != null) custom(coordinateFormat(type).formatLocation(loc, "\n"), "") else null
            else -> null
        }
    }

    private fun custom(text: String, unit: String): FormattedValue = FormattedValue(FormattedValue.Unit.CUSTOM, unit, text)

    private fun coordinateFormat(type: Int): CoordinateFormat {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // Types 40 and 41 always use the UTM and MGRS keys; type 23 uses the stored key only when
        // it starts with pref_def_coords_latlon, so a stored "pref_def_coords_utm" still gives
        // pref_def_coords_latlon, with the reference from pref_def_coord_ref, default epsg:4326.
        return when (type) {
            40 -> CoordinateFormatFactory.instance.createFormat(ctx, "pref_def_coords_utm", null)
            41 -> CoordinateFormatFactory.instance.createFormat(ctx, "pref_def_coords_mgrs", null)
            else -> {
                val format = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon")!!
                CoordinateFormatFactory.instance.createFormat(ctx,
                        if (format.startsWith("pref_def_coords_latlon")) format else "pref_def_coords_latlon",
                        prefs.getString("pref_def_coord_ref", "epsg:4326"))
            }
        }
    }

    companion object {
        /** Types reset with the trip (distance, average speed, trip time). */
        private val TRIP_TYPES = intArrayOf(2, 24, 26)
        /** Types reset with the statistics (maximum speed, ascent, descent). */
        private val STATS_TYPES = intArrayOf(3, 9, 12)

        private val GROUPS = intArrayOf(R.string.speeds, R.string.times, R.string.altitudes,
                R.string.df_group_navigation, R.string.df_group_orientation, R.string.location)

        /**
         * Each type number appears once, so fieldType finds at most one entry.
         */
        private val FIELD_TYPES = arrayOf(
                FieldType(1, R.string.df_speed, R.string.speeds, Kind.LABEL),
                FieldType(3, R.string.df_max_speed, R.string.speeds, Kind.LABEL),
                FieldType(24, R.string.df_avg_speed, R.string.speeds, Kind.LABEL),
                FieldType(18, R.string.df_speedometer, R.string.speeds, Kind.SPEEDOMETER),
                FieldType(4, R.string.df_time, R.string.times, Kind.LABEL, 5),
                FieldType(26, R.string.df_trip_time, R.string.times, Kind.LABEL, 7),
                FieldType(7, R.string.altitude, R.string.altitudes, Kind.LABEL),
                FieldType(9, R.string.df_ascent, R.string.altitudes, Kind.LABEL),
                FieldType(12, R.string.df_descent, R.string.altitudes, Kind.LABEL),
                FieldType(15, R.string.df_vertical_speed, R.string.altitudes, Kind.LABEL),
                FieldType(28, R.string.df_slope, R.string.altitudes, Kind.LABEL),
                FieldType(2, R.string.distance, R.string.df_group_navigation, Kind.LABEL),
                FieldType(16, R.string.df_distance_to_target, R.string.df_group_navigation, Kind.LABEL),
                FieldType(14, R.string.df_direction_to_target, R.string.df_group_navigation, Kind.DIRECTION),
                FieldType(32, R.string.df_target, R.string.df_group_navigation, Kind.LABEL, 8),
                FieldType(19, R.string.df_course, R.string.df_group_orientation, Kind.LABEL),
                FieldType(10, R.string.df_compass, R.string.df_group_orientation, Kind.COMPASS),
                FieldType(52, R.string.df_flat_compass, R.string.df_group_orientation, Kind.FLAT_COMPASS),
                FieldType(23, R.string.coordinates, R.string.location, Kind.MULTILINE, 10),
                FieldType(40, R.string.df_coords_utm, R.string.location, Kind.MULTILINE, 10),
                FieldType(41, R.string.df_coords_mgrs, R.string.location, Kind.MULTILINE, 10),
                FieldType(33, R.string.df_accuracy, R.string.location, Kind.LABEL),
                FieldType(8, R.string.df_satellites, R.string.location, Kind.LABEL)
        )

        /**
         * Linear search; null for unknown numbers such as -1.
         */
        private fun fieldType(type: Int): FieldType? = FIELD_TYPES.firstOrNull { it.type == type }

        fun getLabel(ctx: Context, type: Int): String {
            // Unknown types read as the unknown_type string instead of failing.
            val ft = fieldType(type) ?: return ctx.getString(R.string.unknown_type)
            return ctx.getString(ft.label)
        }

        /**
         * Both aliases return the same text as getLabel.
         */
        fun getLabel2(ctx: Context, type: Int): String = getLabel(ctx, type)

        fun getLabelName(ctx: Context, type: Int): String = getLabel(ctx, type)
    }
}
