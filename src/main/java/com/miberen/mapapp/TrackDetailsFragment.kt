/*
 * Builds the details screen in onCreateView. It looks up the track by its id, sets the activity
 * title to the track name and passes each figure to addRow. addRow appends a label and value row
 * to the inflated table and skips blank values. The average speed is derived here from the stored
 * distance and duration.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import com.miberen.mapapp.util.DateUtil
import com.miberen.mapapp.util.FormattedValue
import com.miberen.mapapp.util.UnitFormatter

/**
 * Shows the figures of one stored track (argument "trackId"): name, activity, description, date,
 * distance, duration, average speed, points and segments.
 */
class TrackDetailsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.details_table, container, false)
        val table = root.findViewById<TableLayout>(R.id.details_table)
        // Throws when the fragment is not attached to an activity.
        val ctx = activity!!
        // A missing argument bundle or a missing key both give -1.
        val trackId = arguments?.getLong("trackId", -1L) ?: -1L
        // When no track has this id, the empty table is returned and the title stays unchanged.
        val track = TrackManager.getInstance(ctx.applicationContext).getTrack(trackId) ?: return root

        activity?.title = track.name
        val units = FormattedValue()
        addRow(table, R.string.name, track.name)
        addRow(table, R.string.activity, track.activity)
        addRow(table, R.string.description, track.description)
        addRow(table, R.string.date, DateUtil.formatDateTime(track.timestamp))
        // The stored record keeps the distance in scale (m) and the duration in sortOrder (ms).
        addRow(table, R.string.distance, UnitFormatter.INSTANCE.formatDistance(track.scale, units).toString(ctx))
        addRow(table, R.string.duration, UnitFormatter.INSTANCE.formatDuration(track.sortOrder))
        // A zero duration would divide by zero, so the speed row is left out then.
        if (track.sortOrder > 0) {
            // Metres over seconds give m/s: 12000 m in 3600000 ms is 12000 / 3600 = 3.33 m/s.
            val speed = track.scale / (track.sortOrder / 1000.0)
            addRow(table, R.string.average_speed, UnitFormatter.INSTANCE.formatSpeed(speed, units).toString(ctx))
        }
        // The count picks the plural form and is also its format argument; these rows get no label
        // text.
        addRow(table, null, resources.getQuantityString(R.plurals.points, track.iconSize, track.iconSize))
        addRow(table, null, resources.getQuantityString(R.plurals.segments, track.color, track.color))
        return root
    }

    private fun addRow(table: TableLayout, labelRes: Int?, value: String?) {
        // Null or blank values add no row, so an empty description leaves no gap in the table.
        if (value.isNullOrBlank()) return
        val row = TableRow(activity)
        val label = TextView(activity)
        // A null resource leaves the label cell empty, so the value still sits in the second
        // column.
        if (labelRes != null) label.setText(labelRes)
        // The padding is in pixels and separates the label from the value.
        label.setPadding(0, 4, 24, 4)
        val tvValue = TextView(activity)
        tvValue.text = value
        row.addView(label)
        row.addView(tvValue)
        table.addView(row)
    }
}
