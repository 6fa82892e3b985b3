/*
 * Builds an alert dialog listing up to ten of the newest routes with itemType 0. Picking one
 * inside a TrackRecordActivity makes that activity follow the route and removes the dialog. With
 * no routes, the dialog shows only a title. Its neutral button opens the full route list.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import com.miberen.mapapp.model.RouteSummary

class RouteSelectDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val act = activity
        val ctx = context!!

        val routeStore = RouteStore.getInstance(ctx)

        // Arguments are the selection "itemType=?" with the value "0", newest first by _id,
        // limited to "10" rows.
        val latestRoutesQuery = routeStore.queryRoutes("itemType=?", arrayOf(0.toString()), "_id DESC", "10")

        // An empty result is treated like null, so both show the "no routes yet" title.
        val latestRoutes: ArrayList<RouteSummary>? = if (latestRoutesQuery != null && latestRoutesQuery.size > 0) {
            latestRoutesQuery
        } else null

        val builder = AlertDialog.Builder(act)

        if (latestRoutes == null) {
            builder.setTitle(R.string.no_routes_yet)
        } else {
            val list = ListView(act)
            val padding = resources.getDimensionPixelSize(R.dimen.dp12)
            list.setPadding(padding, padding, padding, padding)
            list.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    // In any other activity a tap does nothing and the dialog stays open.
                    if (act is TrackRecordActivity) {
                        val ri = list.getItemAtPosition(position) as RouteSummary
                        act.followRoute(ri.id)
                        DialogUtils.removeFragment(this@RouteSelectDialogFragment)
                    }
                }
            }
            // ArrayAdapter fills tv_label with each RouteSummary's toString().
            val adapter = ArrayAdapter(act!!, R.layout.listitem_db, R.id.tv_label, latestRoutes)
            list.adapter = adapter

            builder.setTitle(getString(R.string.select_route))
            builder.setView(list)
        }

        // AlertDialog dismisses itself after a button press, so the dialog closes while the list
        // activity opens.
        builder.setNeutralButton(R.string.routes) { _, _ -> startActivity(Intent(activity, P2PRouteListFragmentActivity::class.java)) }
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(android.R.string.cancel, null)

        return builder.create()!!
    }
}
