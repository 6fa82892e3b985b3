/*
 * Binds WayPoint rows into a list using view holders, hiding fields that do not apply to a row.
 * getView inflates a new row or reuses an old one, then fills the name, icon, time, description,
 * distance, coordinates, altitude and cloud marker. Waypoints with the temporary flag are drawn as
 * folders: they get a folder icon that reports taps to listener, and no time, distance,
 * coordinates or altitude. Formatted time, distance and coordinate strings are cached by time
 * stamp or waypoint id, so each is built once. Nothing here clears these caches, so strings
 * already cached are reused after a waypoint changes.
 */
package com.miberen.mapapp

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.support.v4.util.LongSparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.util.DateUtil
import com.miberen.mapapp.util.FormattedValue
import com.miberen.mapapp.util.UnitFormatter
import java.util.ArrayList

/**
 * New Waypoint list adapter.
 */
class WaypointListAdapter @SuppressLint("UseSparseArrays")
constructor(ctx: Context, inflater: LayoutInflater, private val layoutResId: Int, wayPoints: ArrayList<WayPoint>) : StableIdArrayAdapter<WayPoint>(ctx, inflater, wayPoints) {

    /**
     * Uses the default listitem_waypoint row layout.
     */
    constructor(ctx: Context, inflater: LayoutInflater, wayPoints: ArrayList<WayPoint>) : this(ctx, inflater, R.layout.listitem_waypoint, wayPoints)

    /**
     * A null value hides the distance column; the distance text itself comes from each waypoint's
     * "length" extra, not from this location.
     */
    private var lastLocation: Location? = null
    /**
     * Keyed by the location time in milliseconds, so two waypoints with the same time stamp share
     * one formatted string.
     */
    private val timeCache = LongSparseArray<String>()
    private val distanceCache = LongSparseArray<String>()
    private val coordCache = LongSparseArray<String>()
    /**
     * The coordinate format is read from preferences once, when the adapter is built.
     */
    private val coordFormatter: CoordinateFormat = CoordinateFormatFactory.formatFromPreferences(ctx)

    private val iconMapper = WaypointIcons(ctx)

    /**
     * One instance is passed to every distance and altitude format call, across all rows.
     */
    private val distanceUnits = FormattedValue()

    fun setLocation(location: Location?) {
        lastLocation = location
    }

    /**
     * The holder pattern for the view items.
     */
    inner class ViewHolder {
        lateinit var icon: ImageView
        lateinit var name: TextView
        lateinit var desc: TextView
        lateinit var time: TextView
        lateinit var dist: TextView
        lateinit var coord: TextView
        lateinit var elev: TextView
        lateinit var iconCloud: ImageView
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var viewHolder: ViewHolder
        var view: View
        // A new row is inflated without being attached and its child views are looked up once into
        // the tag; a reused row takes its holder back from the tag, so any custom layoutResId must
        // contain all these ids.
        if (convertView == null) {
            view = inflater.inflate(layoutResId, parent, false)
            viewHolder = ViewHolder()
            viewHolder.icon = view.findViewById(R.id.icon) as ImageView
            viewHolder.name = view.findViewById(R.id.name) as TextView
            viewHolder.desc = view.findViewById(R.id.desc) as TextView
            viewHolder.time = view.findViewById(R.id.time) as TextView
            viewHolder.dist = view.findViewById(R.id.dist) as TextView
            viewHolder.coord = view.findViewById(R.id.tv_coord) as TextView
            viewHolder.elev = view.findViewById(R.id.tv_elev) as TextView
            viewHolder.iconCloud = view.findViewById(R.id.icon_cloud_sync) as ImageView
            view.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
            view = convertView
        }

        val wp = getItem(position)!!
        val curLoc = wp.location

        viewHolder.name.text = wp.name

        val isFolder = wp.temporary

        if (isFolder) {
            viewHolder.icon.setImageResource(R.drawable.jk_bt_folder_closed)
            // The folder icon is wired only when a listener is set. The non-folder branch clears
            // the click listener and clickability because a reused row may have been a folder
            // before.
            if (listener != null) {
                viewHolder.icon.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        listener!!.onResult(wp)
                    }
                })
            }
        } else {
            val iconItem = iconMapper.getIcon(wp.iconId)
            viewHolder.icon.setImageResource(iconItem!!.drawableRes)
            viewHolder.icon.setOnClickListener(null)
            viewHolder.icon.isClickable = false
        }

        if (!isFolder) {
            val time = curLoc.time
            // On the first bind for a time stamp the string is formatted and stored; later binds
            // with the same time stamp read it from the cache.
            var timeStr: String? = timeCache.get(time, null)
            if (timeStr == null) {
                timeStr = DateUtil.formatDateTime(time)
                timeCache.put(time, timeStr)
            }
            viewHolder.time.text = timeStr

            viewHolder.time.visibility = View.VISIBLE
        } else {
            viewHolder.time.visibility = View.GONE
        }

        val descStr = wp.description
        if (descStr != null) {
            // The trimmed copy is only used to test for emptiness, so a description of "  " is
            // hidden, but a non-blank description is shown untrimmed.
            val str = descStr.trim { it <= ' ' }
            if (str.length > 0) {
                viewHolder.desc.visibility = View.VISIBLE
                viewHolder.desc.text = descStr
            } else {
                viewHolder.desc.visibility = View.GONE
            }
        } else {
            viewHolder.desc.visibility = View.GONE
        }

        val ctx = context
        val appCtx = ctx.applicationContext

        if (!isFolder && lastLocation != null) {
            // Only a present "length" extra (cast to Float) fills the cache. Without it, dist
            // stays null and the view is visible but empty, and the lookup is repeated on every
            // bind.
            var dist = distanceCache.get(wp.id.toLong(), null)
            if (dist == null) {
                if (wp.getExtra("length") != null) {
                    dist = UnitFormatter.INSTANCE.formatDistanceCoarse(wp.getExtra("length") as Float, distanceUnits).getDisplayText(appCtx)
                    distanceCache.put(wp.id.toLong(), dist)
                }
            }
            viewHolder.dist.text = dist


            viewHolder.dist.visibility = View.VISIBLE
        } else {
            viewHolder.dist.visibility = View.GONE
        }


        if (!isFolder) {
            var coordStr: String? = coordCache.get(wp.id.toLong(), null)
            if (coordStr == null) {
                coordStr = coordFormatter.formatLocationWithContext(appCtx, curLoc)
                coordCache.put(wp.id.toLong(), coordStr)
            }
            viewHolder.coord.text = coordStr
            viewHolder.coord.visibility = View.VISIBLE
        } else {
            viewHolder.coord.visibility = View.GONE
        }

        if (!isFolder && wp.hasAltitude()) {
            // Produces "<altitude label>: <formatted altitude>" in the current unit system; it is
            // not cached.
            viewHolder.elev.text = StringBuilder(context.getString(R.string.altitude)).append(": ").append(UnitFormatter.INSTANCE.formatAltitude(wp.altitude.toDouble(), distanceUnits).getDisplayText(appCtx)).toString()
            viewHolder.elev.visibility = View.VISIBLE
        } else {
            viewHolder.elev.visibility = View.GONE
        }

        // The cloud marker shows for any sourceId other than -1.
        viewHolder.iconCloud.visibility = if (wp.sourceId == -1L) View.GONE else View.VISIBLE

        return view
    }
}
