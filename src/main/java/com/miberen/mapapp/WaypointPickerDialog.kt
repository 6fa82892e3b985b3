/*
 * Shows a dialog with up to ten of the newest plain waypoints. onCreateDialog queries the
 * LayerManager2 store for rows with itemType 0, ordered by _ID descending and limited to 10. When
 * rows come back, they are shown in a padded ListView whose taps go to WaypointClickListener.
 * Otherwise the dialog shows only a "no waypoints" title. The neutral button opens the waypoint
 * list activity and the cancel button just closes the dialog.
 */
package com.miberen.mapapp

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.BaseColumns
import android.support.v4.app.DialogFragment
import android.widget.ArrayAdapter
import android.widget.ListView
import com.miberen.mapapp.model.WayPoint
import java.util.ArrayList

/**
 * Dialog to pick one of the most recent waypoints.
 */
@SuppressLint("ValidFragment")
class WaypointPickerDialog : DialogFragment() {

    /**
     * Based on waypoint array adapter.
     */
    private class WaypointArrayAdapter(ctx: Context, waypoints: ArrayList<WayPoint>) : ArrayAdapter<WayPoint>(ctx, R.layout.listitem_db, R.id.tv_label, waypoints)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity!!
        val store = LayerManager2.getInstance(activity)
        /**
         * The value 0 is passed as a bound argument for the "?" placeholder, not written into the
         * selection text.
         */
        val selection = StringBuilder("itemType").append("=?").toString()
        // item type of plain waypoints
        val selectionArgs = arrayOf(Integer.toString(0))
        /**
         * Descending id order plus the limit of "10" gives the ten rows with the largest ids.
         */
        val sortOrder = StringBuilder(BaseColumns._ID).append(" DESC").toString()
        val limit = Integer.toString(10)
        val wayPoints = store.queryWayPoints(selection, selectionArgs, sortOrder, limit)

        val builder = AlertDialog.Builder(activity)

        /**
         * A null result and an empty list both lead to the title-only dialog.
         */
        if (wayPoints != null && wayPoints.size > 0) {
            val listView = ListView(activity)

            val padding = resources.getDimensionPixelSize(R.dimen.dp12)
            listView.setPadding(padding, padding, padding, padding)
            listView.onItemClickListener = WaypointClickListener(listView, this, wayPoints, activity)

            listView.adapter = WaypointArrayAdapter(activity, wayPoints)
            builder.setTitle(getString(R.string.select_waypoint))
            builder.setView(listView)
        } else {
            builder.setTitle(R.string.no_waypoints_yet)
        }

        builder.setNeutralButton(R.string.waypoints) { _, _ ->
            dialog.dismiss()
            startActivity(Intent(this@WaypointPickerDialog.activity, WaypointListFragmentActivity::class.java))
        }

        builder.setNegativeButton(android.R.string.cancel, null)

        return builder.create()
    }
}
