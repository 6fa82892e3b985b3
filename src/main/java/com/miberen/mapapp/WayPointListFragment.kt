/*
 * Shows the stored waypoints and folders as a list on top of BaseListFragment, which calls these
 * overrides to load a folder's children, find items and edit them. queryChildren loads rows off
 * the main thread, stores each distance from the last known location and installs a fresh adapter
 * with the current sort order. The options menu adds a new-folder item and a sort submenu. The
 * action mode acts on the current selection: select, show on map, details, move, export and share.
 * Name results rename a waypoint or create a folder, folder picks move the selection and confirmed
 * deletes run in the background, and when they take effect each reloads the folder.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.provider.BaseColumns
import android.support.v7.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.miberen.mapapp.dialog.FolderSelectDialogFragment
import com.miberen.mapapp.dialog.NameDialog
import com.miberen.mapapp.export.ExportFormatDialog
import com.miberen.mapapp.model.WayPoint

/**
 * List of the stored waypoints with folders. Started for a result, the "select" action returns the
 * selected waypoints to WaypointListFragmentActivity.
 */
class WayPointListFragment : BaseListFragment<WayPoint>(R.string.no_waypoints_yet), FolderSelectDialogFragment.FolderSelectCallback,
    NameDialog.NameCallback {

    /**
     * Shared store bound in onCreate; every query, update and delete here uses it.
     */
    private lateinit var store: LayerManager2

    /**
     * Kept from onCreateView because queryChildren builds the adapter with it, so a query must not
     * finish before onCreateView has run.
     */
    private var inflater: LayoutInflater? = null

    /**
     * Null until the first queryChildren finishes; sorting, getItemAt and getItemPosition all work
     * on whatever adapter is current.
     */
    private var adapter: WaypointListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = LayerManager2.getInstance(activity!!.applicationContext)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.inflater = inflater
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // Item id 120 is the same value that onNameResult handles by inserting a new folder.
        menu.add(101, 120, 0, R.string.new_folder).setIcon(R.drawable.jk_tb_new_folder)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        // The submenu ids 131, 132 and 133 become sort orders 0, 1 and 2 in onOptionsItemSelected,
        // in the same order as the date, name and distance entries.
        val sortMenu = menu.addSubMenu(101, 130, 0, R.string.order_by___)
        sortMenu.add(Menu.NONE, 131, 0, R.string.date)
        sortMenu.add(Menu.NONE, 132, 0, R.string.name)
        sortMenu.add(Menu.NONE, 133, 0, R.string.distance)
        sortMenu.item.setIcon(R.drawable.jk_tb_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }

    /**
     * A sort choice is applied to the current adapter at once; any other item goes to the base
     * class, and handled items return true.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            131 -> applySortOrder(adapter, 0)
            132 -> applySortOrder(adapter, 1)
            133 -> applySortOrder(adapter, 2)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled results are ignored whatever the request code.
        if (resultCode != Activity.RESULT_OK) return
        // confirmed delete dialog: the folders and items to delete come back as "sel.items"
        if (requestCode == 16711715) {
            // Without data or without the "sel.items" extra, nothing is deleted.
            data?.getLongArrayExtra("sel.items")?.let { deleteWayPoints(it) }
        }
    }

    override fun onNameResult(action: Int, name: String, itemIds: LongArray?, extra: Bundle?) {
        when (action) {
            201 -> {
                // Renaming needs exactly one id; no ids, several ids or an id that no longer loads
                // from the store all end here without a reload.
                if (itemIds == null || itemIds.size != 1) return
                val wp = store.getWayPoint(itemIds[0]) ?: return
                wp.name = name
                store.update(wp)
            }
            120 -> {
                // The folder row is built by LayerManager2 from the entered name and only then
                // inserted.
                val folder = LayerManager2.createFolderWayPoint(activity!!, name)
                store.insertWayPoint(folder)
            }
            else -> return
        }
        // Reached only after a rename or a folder insert, so the list shows the change; other
        // actions return before it.
        reloadFolder()
    }

    override fun onFolderSelected(folderId: Long) {
        // With nothing selected, nothing moves and the action mode stays open.
        if (selectedItems.isEmpty()) return
        // Every selected entry, folders included, gets the picked folder as its parent, and a
        // single updateAll call writes them all.
        for (wp in selectedItems) {
            wp.parentId = folderId
        }
        store.updateAll(selectedItems)
        reloadFolder()
        // The action mode closes only after the reload has been started.
        finishActionMode()
    }

    override fun reloadFolder() {
        super.reloadFolder()
        // The sort is applied to the adapter held at this point; queryChildren applies it again
        // once its new adapter is in place.
        applySortOrder(adapter, sortOrder)
    }

    override fun createActionModeCallback(): ActionMode.Callback = ActionModeCallback()

    /**
     * Throws when no adapter is loaded yet or the position holds no item.
     */
    override fun getItemAt(position: Int): WayPoint = adapter!!.getItem(position)!!

    override fun formatCount(count: Int): String = resources.getQuantityString(R.plurals.waypoints, count, count)

    /**
     * doInBackground runs on a worker thread and the pre and post steps on the main thread, so
     * only the query and the distances run off the main thread.
     */
    override fun queryChildren(selection: String, selectionArgs: Array<String>, callback: BaseListFragment.QueryCallback?) {
        object : AsyncTask<Void, Void, ArrayList<WayPoint>>() {
            override fun doInBackground(vararg params: Void): ArrayList<WayPoint> {
                // Rows come newest first, by descending row id.
                val list = store.queryWayPoints(selection, selectionArgs, BaseColumns._ID + " DESC", null)
                // The distance from the last known location goes into the "length" extra that the
                // distance sort and the adapter read.
                location?.let { loc ->
                    for (wp in list) {
                        if (!wp.temporary) wp.putExtra("length", loc.distanceTo(wp.location))
                    }
                }
                return list
            }

            override fun onPreExecute() {
                tvEmpty.setText(R.string.loading_please_wait)
            }

            override fun onPostExecute(wayPoints: ArrayList<WayPoint>) {
                // The location label is updated even when the fragment is no longer attached.
                updateLocationLabel()
                val act = activity
                // The adapter swap and the callback happen only while attached to a running
                // activity, but the empty text is reset in either case.
                if (act != null && !act.isFinishing) {
                    adapter = WaypointListAdapter(act.applicationContext, inflater!!, wayPoints)
                    adapter!!.setLocation(location)
                    adapter!!.setListener(this@WayPointListFragment)
                    listView.adapter = adapter
                    applySortOrder(adapter, sortOrder)
                    callback?.onResult()
                }
                tvEmpty.setText(R.string.no_waypoints_yet)
            }
        }.execute()
    }

    /**
     * Direct children of the folder, sorted by itemType descending and then by name.
     */
    override fun getFolders(folderId: Long): ArrayList<WayPoint> =
        store.queryWayPoints("parentId =?", arrayOf(folderId.toString()), "itemType DESC, name", null)

    /**
     * Child items come from the same parentId query as folders, so both lists always match.
     */
    override fun getChildItems(folderId: Long): ArrayList<WayPoint> = getFolders(folderId)

    override fun getItemsByIds(ids: LongArray?): ArrayList<WayPoint>? = store.getWayPoints(ids)

    /**
     * Returns -1 before the first load or when the id is not among the loaded items.
     */
    override fun getItemPosition(item: WayPoint): Int = adapter?.indexOfItemId(item.id) ?: -1

    override fun editItem(item: WayPoint) {
        val intent = Intent(activity, EditWaypointActivity::class.java)
        // The id is passed under "wpId", whereas the details intent in the action mode uses
        // "wp.id".
        intent.putExtra("wpId", item.id)
        startActivity(intent)
    }

    /**
     * Rows are deleted on a worker thread. The list is reset only if the fragment is still
     * attached when the delete ends, so a delete that finishes after the activity has gone removes
     * the rows but triggers no reload.
     */
    private fun deleteWayPoints(ids: LongArray) {
        object : AsyncTask<Void, Void, Void?>() {
            override fun doInBackground(vararg params: Void): Void? {
                store.deleteWayPoints(ids)
                return null
            }

            override fun onPostExecute(result: Void?) {
                val act = activity
                if (act != null && !act.isFinishing) {
                    // Choices are cleared first because positions shift after the delete, then the
                    // action mode closes and the folder reloads.
                    listView.clearChoices()
                    finishActionMode()
                    reloadFolder()
                }
            }
        }.execute()
    }

    /**
     * Opens the map activity class from MapAppSpecificsHolder with ACTION_VIEW, passing the ids
     * under "wps_ids" and the view kind under "com.miberen.view.what".
     */
    private fun showOnMap(ids: LongArray) {
        val cls = MapAppSpecificsHolder.getInstance(activity).getActivityClass()
        val intent = Intent(activity, cls)
        intent.action = Intent.ACTION_VIEW
        intent.putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
        intent.putExtra("wps_ids", ids)
        startActivity(intent)
    }

    /**
     * Action ids are 3 select, 1 map, 2 details, 202 move, 200 delete, 201 edit, 5 export and 6
     * share; 200 and 201 have no branch in onActionItemClicked, so only the base callback can act
     * on them.
     */
    private inner class ActionModeCallback : BaseListFragment<WayPoint>.SelectionActionModeCallback(arrayListOf(202, 2, 3), listOf(2)) {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // A caller waiting for a result gets the "select" action first.
            if (activity?.callingActivity != null) {
                menu.add(Menu.NONE, 3, Menu.NONE, R.string.select).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.show_on_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 2, Menu.NONE, R.string.show_details).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 202, Menu.NONE, getString(R.string.move) + "\u2026").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 200, Menu.NONE, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 201, Menu.NONE, R.string.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 5, Menu.NONE, R.string.export).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 6, Menu.NONE, R.string.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            super.onPrepareActionMode(mode, menu)
            // Show on map, export and share are enabled only while at least one item is selected,
            // after the base class has prepared the rest.
            val hasItems = selectedItems.size > 0
            for (id in intArrayOf(1, 5, 6)) setActionEnabled(menu, id, hasItems)
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (super.onActionItemClicked(mode, item)) return true
            // With an empty selection the click is left unhandled.
            if (selectedItems.isEmpty()) return false
            val act = activity!!
            when (item.itemId) {
                // Item 3 is added only when a caller waits for a result, and the cast requires a
                // WaypointListFragmentActivity host. The selection is copied, so later changes to
                // selectedItems leave the returned list unchanged.
                3 -> (act as WaypointListFragmentActivity).returnPoints(ArrayList(selectedItems))
                1 -> showOnMap(selectedItemIds!!)
                2 -> {
                    val intent = Intent(act, WaypointDetailsActivity::class.java)
                    // Details open for the first selected waypoint only.
                    intent.putExtra("wp.id", selectedItems[0].id)
                    startActivity(intent)
                }
                202 -> showFolderPicker(selectedItems, getString(R.string.waypoints))
                5 -> {
                    // The export goes to the waypoints directory with a name from buildExportName;
                    // the task is executed from the dialog's callback, not here.
                    val task = LayerManager2.ExportTask(act, AppUtils.getWaypointsDir(act)!!, buildExportName(), ArrayList(selectedItems))
                    ExportFormatDialog.instance.showFormatDialog(act, task, { _, _ -> task.execute() }, R.string.export)
                }
                6 -> {
                    val task = LayerManager2.ShareTask(act)
                    // The selection is copied inside the callback, so the share uses the items
                    // selected when the format is chosen, not when the item was clicked.
                    ExportFormatDialog.instance.showFormatDialog(act, task, { _, _ -> task.share(ArrayList(selectedItems)) }, R.string.share)
                }
                else -> return false
            }
            return true
        }
    }
}
