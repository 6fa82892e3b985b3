/*
 * Handles taps in the waypoint picker list. When the host activity is a TrackRecordActivity, it
 * reads the tapped WayPoint from the list view, moves the activity to it and removes the picker
 * dialog; in any other activity a tap does nothing.
 */
package com.miberen.mapapp

import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import com.miberen.mapapp.model.WayPoint
import java.util.ArrayList

/**
 * OnItemClickListener
 */
internal class WaypointClickListener
(private val listView: ListView, private val dialog: WaypointPickerDialog, private val points: ArrayList<WayPoint>,
 private val activity: FragmentActivity) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if(activity is TrackRecordActivity) {
            val item = listView.getItemAtPosition(position) as WayPoint
            activity.gotoWayPoint(item)
            DialogUtils.removeFragment(dialog)
        }
    }
}
