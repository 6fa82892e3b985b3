/*
 * Shows the stored route named by its id argument as a two-column table that is rebuilt on every
 * resume from RouteStore. The loaded summary is kept in route, and the options menu is then
 * invalidated so onPrepareOptionsMenu can enable or disable the instructions item for it. Menu ids
 * 1 to 3 open the point list, the instructions, or the edit dialog with the route's id. If no
 * route matches the id, the table stays empty and every menu item falls through to the base class.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import com.miberen.mapapp.model.RouteSummary
import com.miberen.mapapp.util.DateUtil
import com.miberen.mapapp.util.FormattedValue
import com.miberen.mapapp.util.UnitFormatter

/**
 * Shows one stored route (argument "route_id"): name, description, date, length and points, with
 * menu entries for its point list, its instructions and editing.
 */
class RouteDetailsFragment : Fragment() {

    /**
     * Stays null until onResume finds the route; until then the menu items do nothing here.
     */
    private var route: RouteSummary? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.details_table, container, false)
    }

    /**
     * Reloaded on each resume, so a change made in the point list or the edit dialog shows up.
     */
    override fun onResume() {
        super.onResume()
        val ctx = activity!!
        val table = view!!.findViewById<TableLayout>(R.id.details_table)
        // The old rows are removed first so that a repeated resume does not append a second set.
        table.removeAllViews()
        // A missing argument becomes -1. If no route has that id, the method stops with an empty
        // table and leaves the title and route as they were.
        val r = RouteStore.getInstance(ctx.applicationContext).getRoute(arguments?.getLong("route_id", -1L) ?: -1L) ?: return
        route = r
        ctx.title = r.name
        addRow(table, R.string.name, r.name)
        // The description row takes its text from r.language.
        addRow(table, R.string.description, r.language)
        addRow(table, R.string.date, DateUtil.formatDateTime(r.timestamp))
        // The distance is formatted with the unit setting and turned into text for this context.
        addRow(table, R.string.distance, UnitFormatter.INSTANCE.formatDistance(r.distance, FormattedValue()).toString(ctx))
        // the point count is stored in timeSeconds
        addRow(table, null, resources.getQuantityString(R.plurals.points, r.timeSeconds, r.timeSeconds))
        // The route is known only now, so the menu is prepared again and the avoidFerries check
        // sees it.
        ctx.invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater?) {
        // The item ids 1, 2 and 3 are the ones matched in onOptionsItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.route_points).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.instructions).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(Menu.NONE, 3, Menu.NONE, R.string.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // avoidFerries marks a route with stored instructions
        menu.findItem(2)?.isEnabled = route?.avoidFerries == true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Before a route has loaded, every item goes to the base class.
        val r = route ?: return super.onOptionsItemSelected(item)
        when (item!!.itemId) {
            1 -> startActivity(Intent(activity, P2PRoutePointListActivity::class.java).putExtra("route_id", r.id))
            2 -> startActivity(Intent(activity, RouteInstructionsListFragmentActivity::class.java).putExtra("route_id", r.id))
            3 -> {
                val dlg = RouteEditDialog()
                // The dialog reads the id under "_id", while both activities above get it as
                // "route_id".
                dlg.arguments = Bundle().apply { putLong("_id", r.id) }
                DialogUtils.showDialogFromFragment(this, dlg)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun addRow(table: TableLayout, labelRes: Int?, value: String?) {
        // A null or blank value adds no row, so a route without a description simply has no
        // description line.
        if (value.isNullOrBlank()) return
        val row = TableRow(activity)
        val label = TextView(activity)
        if (labelRes != null) label.setText(labelRes)
        // The padding values are in pixels, not dp.
        label.setPadding(0, 4, 24, 4)
        val tvValue = TextView(activity)
        tvValue.text = value
        row.addView(label)
        row.addView(tvValue)
        table.addView(row)
    }
}
