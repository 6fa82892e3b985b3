/*
 * Binds NamedPlace entries to list rows with the holder pattern: a new row's views are looked up
 * once and stored in its tag, and recycled rows reuse them. Temporary entries render as folder
 * rows with a clickable icon that reports the item to listener. Other entries show formatted time,
 * activity, description, duration, length, a point or segment count, an optional distance and a
 * cloud icon. Formatted timestamps and distance strings are cached in LongSparseArrays keyed by
 * timestamp and by id. Setting lastLocation switches rows from showing the point count to showing
 * the cached distance.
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
import com.miberen.mapapp.model.NamedPlace
import com.miberen.mapapp.util.DateUtil
import com.miberen.mapapp.util.FormattedValue
import com.miberen.mapapp.util.UnitFormatter
import java.util.ArrayList

/**
 * Array Adapter for tracks
 */
class TrackListAdapter(ctx: Context, inflater: LayoutInflater, tracks: ArrayList<NamedPlace>) : StableIdArrayAdapter<NamedPlace>(ctx, inflater, tracks) {

    private class ViewHolder {
        lateinit var icon: ImageView
        lateinit var time: TextView
        lateinit var activity: TextView
        lateinit var name: TextView
        lateinit var desc: TextView
        lateinit var duration: TextView
        lateinit var points: TextView
        lateinit var length: TextView
        lateinit var distance: TextView
        lateinit var iconCloud: ImageView
    }

    /**
     * Keyed by timestamp, so entries with equal timestamps share one formatted string; it is
     * filled the first time a row needs it.
     */
    private val titleCache = LongSparseArray<String>()
    /**
     * Keyed by track id and filled only for tracks that carry a length extra.
     */
    private val distanceCache = LongSparseArray<String>()
    /**
     * If set, the cached distance of each track is displayed.
     */
    var lastLocation: Location? = null

    private val unitPrefs: FormattedValue = FormattedValue()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v: View
        var holder: ViewHolder

        // Rows are recycled, so every branch below sets visibility explicitly instead of relying
        // on the inflated defaults.
        if (convertView == null) {
            v = inflater.inflate(R.layout.ns_listitem_track, parent, false)
            holder = ViewHolder()

            holder.icon = v.findViewById(R.id.icon) as ImageView
            holder.time = v.findViewById(R.id.time) as TextView
            holder.activity = v.findViewById(R.id.activity) as TextView
            holder.name = v.findViewById(R.id.name) as TextView
            holder.desc = v.findViewById(R.id.desc) as TextView
            holder.duration = v.findViewById(R.id.duration) as TextView
            holder.length = v.findViewById(R.id.length) as TextView
            holder.points = v.findViewById(R.id.points) as TextView
            holder.distance = v.findViewById(R.id.distance) as TextView
            holder.iconCloud = v.findViewById(R.id.icon_cloud_sync) as ImageView
            v.tag = holder
        } else {
            v = convertView
            holder = v.tag as ViewHolder
            if (holder == null) {
                holder = ViewHolder()
                v.tag = holder
            }
        }

        val track = getItem(position)!!

        holder.name.text = track.name
        if (track.isTemporary) {
            holder.icon.visibility = View.VISIBLE
            holder.desc.setText(R.string.folder)
            holder.desc.visibility = View.VISIBLE
            holder.distance.visibility = View.GONE
            holder.iconCloud.visibility = View.GONE

            // The click handler is attached only if listener is non-null at bind time, and it
            // forwards the whole track to onResult.
            if (listener != null) {
                holder.icon.setOnClickListener { listener!!.onResult(track) }
            }
        } else {
            holder.icon.visibility = View.GONE

            var s: String? = this.titleCache.get(track.timestamp, null)
            if (s == null) {
                s = DateUtil.formatDateTime(track.timestamp)
                this.titleCache.put(track.timestamp, s)
            }
            holder.time.text = s
            holder.activity.text = track.activity

            if (track.description != null) {
                val desc = track.description
                // Trimming with it <= ' ' strips spaces and control characters. A whitespace-only
                // description hides the row, while a non-empty one is shown untrimmed.
                val trimmed = desc!!.trim { it <= ' ' }
                if (trimmed.length > 0) {
                    holder.desc.text = desc
                    holder.desc.visibility = View.VISIBLE
                } else {
                    holder.desc.visibility = View.GONE
                }
            } else {
                holder.desc.visibility = View.GONE
            }

            // Highlighted entries show the imported label in place of a duration formatted from
            // sortOrder.
            if (!track.isHighlighted) {
                holder.duration.text = UnitFormatter.INSTANCE.formatDuration(track.sortOrder)
            } else {
                holder.duration.setText(R.string.imported)
            }

            val ctx = context.applicationContext
            // scale is formatted as the track length using the shared unitPrefs.
            val lengthStr = UnitFormatter.INSTANCE.formatDistance(track.scale, unitPrefs).toString(ctx)
            holder.length.text = TextFormatter.formatAppString(ctx, R.string.length_0, lengthStr)

            // color is used as the segment count. With 0 or 1, the point count from iconSize shows
            // unless lastLocation is set. With, for example, 3, the segments plural is chosen with
            // quantity 3.
            if (track.color < 2) {
                if (lastLocation != null) {
                    holder.points.visibility = View.GONE
                } else {
                    holder.points.text = context.resources.getQuantityString(R.plurals.points, track.iconSize, track.iconSize)
                    holder.points.visibility = View.VISIBLE
                }
            } else {
                holder.points.text = context.resources.getQuantityString(R.plurals.segments, track.color, track.color)
                holder.points.visibility = View.VISIBLE
            }

            if (lastLocation != null) {
                var distStr: String? = this.distanceCache.get(track.id)
                if (distStr == null) {
                    // The length extra is cast to Float. If it is absent, nothing is cached and
                    // the distance row stays visible with no text.
                    val length = track.getExtra("length")
                    if (length != null) {
                        val dist = length as Float
                        val dStr = UnitFormatter.INSTANCE.formatDistance(dist.toDouble(), unitPrefs).toString(ctx)
                        distStr = context.getString(R.string.distance) + ": " + dStr
                        this.distanceCache.put(track.id, distStr)
                    }
                }

                holder.distance.text = distStr
                holder.distance.visibility = View.VISIBLE
            } else {
                holder.distance.visibility = View.GONE
            }

            holder.iconCloud.visibility = if (track.sourceId != -1L) View.VISIBLE else View.GONE
        }

        // Temporary rows hide the detail fields. points is only set here for temporary rows,
        // because the non-temporary branch has already set it.
        val visibility = if (track.isTemporary) View.GONE else View.VISIBLE
        holder.time.visibility = visibility
        holder.activity.visibility = visibility
        holder.duration.visibility = visibility
        holder.length.visibility = visibility
        if (track.isTemporary) holder.points.visibility = visibility

        return v
    }
}
