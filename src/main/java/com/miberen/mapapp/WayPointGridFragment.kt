/*
 * Shows the stored waypoints and folders in a selectable grid on top of SelectGridFragment, which
 * calls these overrides to load a folder's children, find items by id or position and label
 * counts. queryFolders loads rows off the main thread and stores each distance from the last known
 * location. It then installs a fresh adapter, reapplies the sort order and notifies the caller.
 * Deleting goes through the shared LayerManager2 store and then drops the item from the adapter.
 * The store and location are set in onCreate, so every load and delete needs onCreate to have run
 * first.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.provider.BaseColumns
import android.support.v7.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import com.miberen.mapapp.model.BaseEntity
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.util.LocationUtil

/**
 * Grid of the stored waypoints with folders.
 */
class WayPointGridFragment : SelectGridFragment<WayPoint>(R.string.no_waypoints_yet) {

    /**
     * Shared store instance bound in onCreate; every query and delete in this class goes through
     * it.
     */
    private lateinit var store: LayerManager2

    /**
     * Null until the first queryFolders finishes; getItemAt depends on it being set, and a later
     * query replaces it with a new adapter.
     */
    private var adapter: WaypointListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = LayerManager2.getInstance(activity!!.applicationContext)
        // The last known location is read once, here; every distance computed in queryFolders is
        // measured from it, and no distances are stored when it is null.
        location = LocationUtil.getBestLastKnownLocation(activity!!.applicationContext)
    }

    /**
     * Returns -1 both before any adapter is loaded and when the id is not among the loaded items.
     */
    override fun indexOf(entity: BaseEntity): Int = adapter?.indexOfItemId(entity.id) ?: -1

    override fun getItemAt(position: Int): WayPoint = adapter!!.getItem(position)!!

    /**
     * Only direct children are returned, because the selection matches parentId against the given
     * folder id.
     */
    override fun loadChildren(parentId: Long): ArrayList<WayPoint> =
        store.queryWayPoints("parentId =?", arrayOf(parentId.toString()), null, null)

    override fun loadByIds(ids: LongArray?): ArrayList<WayPoint>? = store.getWayPoints(ids)

    /**
     * The count both picks the plural form and fills the placeholder, so in English 1 uses the
     * singular text and 3 the plural text with "3" inserted.
     */
    override fun formatCount(count: Int): String = resources.getQuantityString(R.plurals.waypoints, count, count)

    /**
     * Deletes the waypoint (a folder with its children) and drops it from the grid.
     */
    override fun removeEntity(entity: BaseEntity) {
        // The entity's own id goes first. For a temporary entity its direct children from
        // loadChildren are added too, so a folder with two children deletes three rows in one
        // store call.
        val ids = ArrayList<Long>()
        ids.add(entity.id)
        if (entity.temporary) loadChildren(entity.id).forEach { ids.add(it.id) }
        store.deleteWayPoints(ids.toLongArray())
        // The grid is updated in place without a new query; when no adapter is loaded or the id is
        // not in it, nothing is removed.
        adapter?.findItemById(entity.id)?.let { adapter!!.remove(it) }
        // Positions shift after a removal, so the checked positions are cleared before
        // updateActionMode refreshes the action bar for the changed selection.
        gridView.clearChoices()
        updateActionMode()
    }

    override fun queryFolders(selection: String, selectionArgs: Array<String>, callback: ReloadCallback?) {
        // onPreExecute and onPostExecute run on the main thread and doInBackground on a worker
        // thread, so only the query and the distance computation run off the main thread.
        object : AsyncTask<Void, Void, ArrayList<WayPoint>>() {
            override fun onPreExecute() {
                tvEmpty.setText(R.string.loading_please_wait)
            }

            override fun doInBackground(vararg params: Void): ArrayList<WayPoint> {
                // Rows come newest first, ordered by row id descending.
                val list = store.queryWayPoints(selection, selectionArgs, BaseColumns._ID + " DESC", null)
                location?.let { loc ->
                    for (wp in list) {
                        // Location.distanceTo gives metres, so "length" holds metres from the last
                        // known location; temporary entries get no "length" extra.
                        if (!wp.temporary) wp.putExtra("length", loc.distanceTo(wp.location))
                    }
                }
                return list
            }

            override fun onPostExecute(wayPoints: ArrayList<WayPoint>) {
                // If the fragment was detached or its activity is finishing, the result is dropped
                // and the previous adapter stays.
                val act = activity ?: return
                if (act.isFinishing) return
                updateLocationLabel()
                // Each query builds a new adapter from the result, so indexOf and getItemAt refer
                // to the latest load.
                adapter = WaypointListAdapter(act.applicationContext, layoutInflater, R.layout.griditem_waypoint, wayPoints)
                adapter!!.setLocation(location)
                adapter!!.setListener(this@WayPointGridFragment)
                gridView.adapter = adapter
                // The query order is by descending id, so the current sort order is applied again
                // after the adapter is set.
                setSortOrder(adapter, sortOrder)
                // The callback fires only after the new adapter is in place, so it can already
                // look items up by id or position.
                callback?.onQueryComplete()
                // Restores the empty text that onPreExecute replaced with the loading message.
                tvEmpty.setText(R.string.no_waypoints_yet)
            }
        }.execute()
    }

    override fun createActionModeCallback(): ActionMode.Callback = GridActionModeCallback()

    /**
     * Ids 1 and 2 added in onCreateActionMode are handled in onActionItemClicked; id 200 has no
     * branch there, so only the base callback can act on it.
     */
    private inner class GridActionModeCallback : SelectGridFragment<WayPoint>.FolderActionModeCallback(arrayListOf(1, 2), 2) {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.show_on_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 2, Menu.NONE, R.string.show_details).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 200, Menu.NONE, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            // The base callback gets the first chance at every item; when it handles one, nothing
            // below runs.
            if (super.onActionItemClicked(mode, item)) return true
            // With no selected ids the click is reported as not handled.
            val ids = selectedItemIds ?: return false
            when (item.itemId) {
                1 -> {
                    // The map activity class comes from MapAppSpecificsHolder, and the selected
                    // ids travel under "wps_ids" with the view kind under "com.miberen.view.what".
                    val intent = Intent(activity, MapAppSpecificsHolder.getInstance(activity).getActivityClass())
                    intent.action = Intent.ACTION_VIEW
                    intent.putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
                    intent.putExtra("wps_ids", ids)
                    startActivity(intent)
                }
                2 -> {
                    val intent = Intent(activity, WaypointDetailsActivity::class.java)
                    // Details open for the first selected id only, even when several are selected.
                    intent.putExtra("wp.id", ids[0])
                    startActivity(intent)
                }
                else -> return false
            }
            return true
        }
    }
}
