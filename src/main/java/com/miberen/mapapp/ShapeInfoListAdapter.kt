/*
 * Builds list rows for ShapeInfo items. Each row's child views are looked up once and kept in a
 * ViewHolder stored as the view's tag, and each row shows a name, description, time, distance,
 * coordinates and a cloud icon. Temporary items get a folder icon that can be clicked to report
 * the item to the listener, and their time, distance and coordinate fields are hidden. Formatted
 * time, distance and coordinate strings are kept in three private caches, so each key is formatted
 * only the first time a value is produced for it.
 */
package com.miberen.mapapp

import android.content.Context
import android.location.Location
import android.support.v4.util.LongSparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.miberen.mapapp.util.DateUtil
import com.miberen.mapapp.util.FormattedValue
import com.miberen.mapapp.util.UnitFormatter
import java.util.ArrayList

/**
 * Helper class for a sinple view for a shape
 * (drawable, name, details, time (if any),
 * length (if a location is available), coordinate)
 *
 * @param ctx the Context. Also used to set up the coordinate format.
 * @param inflater the inflater fot this adapter.
 * @param layoutResId the layout a list item adapter has to have. Requires an interal structure of the layout schema.
 */
class ShapeInfoListAdapter(ctx: Context, inflater: LayoutInflater,
                           private val layoutResId: Int, shapeInfos: ArrayList<ShapeInfo>)
    : StableIdArrayAdapter<ShapeInfo>(ctx, inflater, shapeInfos) {

    /**
     * Only decides whether the distance field is shown. The distance text itself comes from the
     * item's "length" extra, not from this location.
     */
    private var lastLocation: Location? = null

    /**
     * The time cache is keyed by shapeId, the same value that is formatted as the time. The
     * distance and coordinate caches are keyed by item.id.
     */
    private val timeCache = LongSparseArray<String>()
    private val distanceCache = LongSparseArray<String>()
    private val coordCache = LongSparseArray<String>()

    /**
     * The coordinate format is fixed when the adapter is built, so later changes to the preference
     * do not reach this instance.
     */
    private val coordFormatter = CoordinateFormatFactory.formatFromPreferences(ctx)
    /**
     * This one holder is reused by every distance formatting call, and its display text is copied
     * into a String at once.
     */
    private val measureFormat = FormattedValue()

    /**
     * Only stores the location and does not redraw anything, so already bound rows change on their
     * next getView.
     */
    fun setLocation(loc: Location) {
        this.lastLocation = loc
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        var holder: ViewHolder
        if (convertView == null) {
            // attachToRoot is false because the list attaches the returned row itself.
            convertView = inflater.inflate(layoutResId, parent, false)
            holder = ViewHolder()
            holder.icon = convertView!!.findViewById(R.id.icon)
            holder.name = convertView.findViewById(R.id.name)
            holder.desc = convertView.findViewById(R.id.desc)
            holder.time = convertView.findViewById(R.id.time)
            holder.dist = convertView.findViewById(R.id.dist)
            holder.coord = convertView.findViewById(R.id.tv_coord)
            holder.iconCloud = convertView.findViewById(R.id.icon_cloud_sync)
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
            if (holder == null) {
                holder = ViewHolder()
                convertView.tag = holder
            }
        }

        val item = getItem(position)

        holder.name.text = item.name

        var isPseudoShape = item.isTemporary
        if (isPseudoShape) {
            holder.icon.setImageResource(R.drawable.jk_bt_folder_closed)
            // The listener is checked here and again inside the lambda with ?., so a listener
            // cleared after binding makes the click do nothing.
            if (listener != null) {
                holder.icon.setOnClickListener { listener?.onResult(item) }
            }
        } else {
            // A recycled view may still carry the click listener from a temporary row, so a normal
            // row must clear it and make the icon non-clickable.
            holder.icon.setOnClickListener(null)
            holder.icon.isClickable = false
        }

        if (!isPseudoShape) {
            val id = item.shapeId
            var timeText: String? = timeCache.get(id, null)
            if (timeText == null) {
                // The shapeId itself is passed to formatDateTime as the time value.
                timeText = DateUtil.formatDateTime(id)
                timeCache.put(id, timeText)
            }
            holder.time.text = timeText
            holder.time.visibility = View.VISIBLE
        } else {
            holder.time.visibility = View.GONE
        }

        // the desc. Hidden when it is blank.
        item.shapeCode?.apply {
            // Trimming every char <= ' ' removes spaces and control characters, so a code of "
            // \t" counts as blank and hides the field.
            if (trim { it <= ' ' }.isNotEmpty()) {
                holder.desc.visibility = View.VISIBLE
                holder.desc.text = this
            } else {
                holder.desc.visibility = View.GONE
            }
        } ?: run {
            holder.desc.visibility = View.GONE
        }

        val appCtx = context.applicationContext
        if (isPseudoShape || lastLocation == null) {
            holder.dist.visibility = View.GONE
        } else {
            // If the item has no "length" extra, nothing is cached, the field is shown with null
            // text, and the lookup runs again on the next bind.
            var distanceText: String? = distanceCache.get(item.id)
            if (distanceText == null) {
                val length = item.getExtra("length")
                if (length != null) {
                    // This cast expects the "length" extra to be stored as a Float.
                    val len = length as Float
                    distanceText = UnitFormatter.INSTANCE.formatDistanceCoarse(len, measureFormat).getDisplayText(appCtx)
                    distanceCache.put(item.id, distanceText)
                }
            }
            holder.dist.text = distanceText
            holder.dist.visibility = View.VISIBLE
        }

        if (isPseudoShape) {
            holder.coord.visibility = View.GONE
        } else {
            var coordText: String? = coordCache.get(item.id)
            // A missing location leaves coordText null, so the field is shown empty and nothing is
            // cached for that id.
            if (coordText == null && item.location != null) {
                item.location?.also { loc ->
                    coordText = coordFormatter.formatLocationWithContext(appCtx, loc)
                    coordCache.put(item.id, coordText)
                }
            }
            holder.coord.text = coordText
            holder.coord.visibility = View.VISIBLE
        }

        // show/hide the cloud icon depending on the source of the item
        holder.iconCloud.visibility = if (item.sourceId == -1L) View.GONE else View.VISIBLE

        return convertView!!
    }

    internal inner class ViewHolder {
        lateinit var icon: ImageView
        internal lateinit var name: TextView
        internal lateinit var desc: TextView
        internal lateinit var time: TextView
        internal lateinit var dist: TextView
        internal lateinit var coord: TextView
        internal lateinit var iconCloud: ImageView
    }
}
