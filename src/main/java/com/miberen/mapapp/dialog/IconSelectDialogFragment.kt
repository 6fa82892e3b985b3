/*
 * Shows an alert dialog with a grid of waypoint icons from one category and reports a tapped icon
 * to a SingleItemSelectDialogFragmentCallback. The category comes from the "mapicons_cat"
 * argument, or 0 when it is absent. The report goes to the hosting activity first, and to the
 * target fragment only if the activity does not implement the callback.
 */
package com.miberen.mapapp.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.AdapterView
import android.widget.GridView

import com.miberen.mapapp.R
import com.miberen.mapapp.WaypointIcons

/**
 * Pop up a gridview with wp icons for selection
 */
class IconSelectDialogFragment : DialogFragment() {

    /**
     * Set in onCreateDialog and read later by the click listener, so it is the code the callback
     * receives.
     */
    private var action: Int = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments

        // Without an "action" argument, the request code from setTargetFragment identifies the
        // selection instead.
        action = if (args != null && args.containsKey("action"))
            args.getInt("action")
        else
            targetRequestCode

        val category: Int = if (args != null && args.containsKey("mapicons_cat"))
            args.getInt("mapicons_cat")
        else
            0

        val abb = AlertDialog.Builder(activity)

        abb.setTitle(R.string.select_icon)

        val layoutInflater = activity!!.layoutInflater
        val gv = layoutInflater.inflate(R.layout.iconselect_gridview, null) as GridView
        val icons = WaypointIcons(activity!!)
        val iconList = ArrayList<WaypointIcons.Icon>()

        for (type in WaypointIcons.getTypeIds(category)) {
            val icon = icons.getIcon(type)
            iconList.add(icon!!)
        }

        gv.adapter = IconAdapter(activity!!, layoutInflater, iconList)

        gv.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, v: View?, position: Int, id: Long) {
                val act = activity
                // If neither the activity nor the target fragment implements the callback, the tap
                // is ignored and the dialog stays open.
                if (act is ListItemSelectDialogFragment.SingleItemSelectDialogFragmentCallback) {
                    // Passes the adapter's item id, narrowed to Int, not the grid position, and
                    // never passes return data.
                    act.onSingleItemSelected(action, id.toInt(), null)
                    dialog.dismiss()
                } else {
                    val target = targetFragment
                    if (target is ListItemSelectDialogFragment.SingleItemSelectDialogFragmentCallback) {
                        target.onSingleItemSelected(action, id.toInt(), null)
                        dialog.dismiss()
                    }
                }
            }
        }
        abb.setView(gv)
        abb.setNegativeButton(android.R.string.cancel, null)

        return abb.create()
    }

    companion object
}
