/*
 * Lists the routes and folders of the current folder, both stored as RouteSummary with folders
 * marked by temporary. Each reload runs queryChildren on an AsyncTask, which adds the distance
 * from the last known location as the "length" extra, builds a fresh adapter, and sorts it by the
 * chosen order. Actions on selected rows go through the action mode callback, and dialog answers
 * return through onNameResult, onFolderSelected and onActivityResult, each of which reloads the
 * folder afterwards. While resumed, the fragment also listens to the store and reloads when routes
 * change.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.provider.BaseColumns
import android.support.design.widget.Snackbar
import android.support.v7.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.miberen.mapapp.dialog.FolderSelectDialogFragment
import com.miberen.mapapp.dialog.NameDialog
import com.miberen.mapapp.model.RouteSummary
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.DateUtil
import com.miberen.mapapp.util.FormattedValue
import com.miberen.mapapp.util.UnitFormatter

/**
 * List of the stored routes with folders: details, point list, edit, copy, reverse, move, delete,
 * export, share, show on the map, cache the map along a route and synchronize, as the track list
 * does.
 */
class RouteListFragment : BaseListFragment<RouteSummary>(R.string.no_routes_yet), FolderSelectDialogFragment.FolderSelectCallback,
    NameDialog.NameCallback, ItemActionListener {

    /**
     * Set in onCreate, before any other callback uses it.
     */
    private lateinit var store: RouteStore

    /**
     * Kept from onCreateView because the adapter created in onPostExecute needs an inflater.
     */
    private var inflater: LayoutInflater? = null

    /**
     * Replaced by a new adapter on each query and null until the first query has finished.
     */
    private var adapter: RouteListAdapter? = null

    /**
     * Rows of ns_listitem_track: name, description, date, length and point count; folders get the
     * folder icon, which opens them.
     */
    private class RouteListAdapter(ctx: Context, inflater: LayoutInflater, routes: ArrayList<RouteSummary>) :
        StableIdArrayAdapter<RouteSummary>(ctx, inflater, routes) {

        /**
         * A single FormattedValue is reused by the distance formatting of all rows.
         */
        private val units = FormattedValue()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row keeps the visibility and click listener of its previous item, so
            // every optional view is set again below.
            val v = convertView ?: inflater.inflate(R.layout.ns_listitem_track, parent, false)
            val r = getItem(position)!!
            val icon = v.findViewById<ImageView>(R.id.icon)
            v.findViewById<TextView>(R.id.name).text = r.name
            val details = intArrayOf(R.id.activity, R.id.time, R.id.duration, R.id.length, R.id.points, R.id.distance)
            // All detail views are hidden first, and each branch shows only the ones that apply to
            // it.
            for (id in details) v.findViewById<View>(id).visibility = View.GONE
            val desc = v.findViewById<TextView>(R.id.desc)
            if (r.temporary) {
                icon.setImageResource(R.drawable.jk_bt_folder_closed)
                icon.visibility = View.VISIBLE
                // The folder is handed to the listener, which onPostExecute sets to this fragment.
                icon.setOnClickListener { listener?.onResult(r) }
                desc.setText(R.string.folder)
                desc.visibility = View.VISIBLE
            } else {
                // The listener is cleared so that a recycled folder row does not keep a click
                // action on a route row.
                icon.setOnClickListener(null)
                icon.visibility = View.GONE
                desc.text = r.language
                desc.visibility = if (r.language.isNullOrBlank()) View.GONE else View.VISIBLE
                setText(v, R.id.time, DateUtil.formatDateTime(r.timestamp))
                val length = UnitFormatter.INSTANCE.formatDistance(r.distance, units).toString(context)
                setText(v, R.id.length, TextFormatter.formatAppString(context, R.string.length_0, length))
                // the point count is stored in timeSeconds
                setText(v, R.id.points, context.resources.getQuantityString(R.plurals.points, r.timeSeconds, r.timeSeconds))
                // The extra exists only if queryChildren had a location and found a first point;
                // without it, no distance line appears.
                val dist = r.getExtra("length") as Float?
                if (dist != null) {
                    setText(v, R.id.distance, context.getString(R.string.distance) + ": " + UnitFormatter.INSTANCE.formatDistance(dist.toDouble(), units).toString(context))
                }
            }
            // The cloud icon shows for any sourceId other than -1.
            v.findViewById<View>(R.id.icon_cloud_sync).visibility = if (r.sourceId != -1L) View.VISIBLE else View.GONE
            return v
        }

        /**
         * Every text set through this helper also makes its view visible again.
         */
        private fun setText(v: View, id: Int, text: String) {
            val tv = v.findViewById<TextView>(id)
            tv.text = text
            tv.visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = RouteStore.getInstance(activity!!.applicationContext)
    }

    /**
     * While shown, the list follows route changes made elsewhere (the edit dialog updates the store).
     */
    override fun onResume() {
        super.onResume()
        // Registering only while resumed stops change events from reloading a fragment that is not
        // shown; onPause removes the listener again.
        store.addListener(this)
    }

    override fun onPause() {
        store.removeListener(this)
        super.onPause()
    }

    override fun onItemsChanged(type: ItemActionListener.ItemType, ids: LongArray) {
        // Any route change reloads the whole folder, whatever the ids are; changes of other types
        // are ignored.
        if (type == ItemActionListener.ItemType.ROUTE) reloadFolder()
    }

    /**
     * Removals need nothing here; deletions made in this list reload in onActivityResult.
     */
    override fun onItemsRemoved(type: ItemActionListener.ItemType, ids: LongArray) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.inflater = inflater
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // Id 120 has no branch below, so selecting it goes to the base class; the same number
        // comes back as the action in onNameResult, which creates the folder.
        menu.add(101, 120, 0, R.string.new_folder).setIcon(R.drawable.jk_tb_new_folder)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        val sortMenu = menu.addSubMenu(101, 130, 0, R.string.order_by___)
        sortMenu.add(Menu.NONE, 131, 0, R.string.date)
        sortMenu.add(Menu.NONE, 132, 0, R.string.name)
        sortMenu.add(Menu.NONE, 133, 0, R.string.distance)
        sortMenu.item.setIcon(R.drawable.jk_tb_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            // Orders 0, 1 and 2 follow the submenu labels: date, name and distance.
            131 -> applySortOrder(adapter, 0)
            132 -> applySortOrder(adapter, 1)
            133 -> applySortOrder(adapter, 2)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled dialogs and denied requests change nothing.
        if (resultCode != Activity.RESULT_OK) return
        // confirmed storage permission note of "Cache map"
        if (requestCode == 8) data?.getLongExtra(BaseColumns._ID, -1)?.let { if (it != -1L) showCacheDialog(it) }
        // confirmed delete dialog: the folders and routes to delete come back as "sel.items"
        if (requestCode == 16711715) {
            // The ids are deleted before the choices and the action mode are cleared, and the list
            // is then reloaded without the deleted entries.
            data?.getLongArrayExtra("sel.items")?.let { ids ->
                store.deleteRoutes(ids)
                listView.clearChoices()
                finishActionMode()
                reloadFolder()
            }
        }
    }

    override fun onNameResult(action: Int, name: String, itemIds: LongArray?, extra: Bundle?) {
        when (action) {
            // 201 is the Edit entry of the action mode; a rename needs exactly one id and a route
            // that still exists.
            201 -> {
                if (itemIds == null || itemIds.size != 1) return
                val route = store.getRoute(itemIds[0]) ?: return
                route.name = name
                store.updateRouteInfo(route)
            }
            120 -> store.createFolder(activity!!, name)
            else -> return
        }
        // Reached only after a rename or a new folder, since every other case returns earlier.
        reloadFolder()
    }

    override fun onFolderSelected(folderId: Long) {
        // With no selection there is nothing to move and nothing is reloaded.
        if (selectedItems.isEmpty()) return
        for (r in selectedItems) {
            r.parentId = folderId
        }
        store.updateParents(selectedItems)
        reloadFolder()
        finishActionMode()
    }

    override fun reloadFolder() {
        super.reloadFolder()
        // This sort applies to the adapter present at the time; onPostExecute sorts again once the
        // new adapter exists.
        applySortOrder(adapter, sortOrder)
    }

    override fun createActionModeCallback(): ActionMode.Callback = ActionModeCallback()

    /**
     * Valid only after a query has set the adapter.
     */
    override fun getItemAt(position: Int): RouteSummary = adapter!!.getItem(position)!!

    override fun formatCount(count: Int): String = resources.getQuantityString(R.plurals.routes, count, count)

    override fun queryChildren(selection: String, selectionArgs: Array<String>, callback: BaseListFragment.QueryCallback?) {
        object : AsyncTask<Void, Void, ArrayList<RouteSummary>>() {
            override fun doInBackground(vararg params: Void): ArrayList<RouteSummary> {
                // Fetched newest id first; applySortOrder reorders the list later.
                val list = store.queryRoutes(selection, selectionArgs, BaseColumns._ID + " DESC", null)
                // The distance from the last known location to the first point goes into the
                // "length" extra that the distance sort reads.
                location?.let { loc ->
                    for (r in list) {
                        // Folders get no distance.
                        if (r.temporary) continue
                        val p = store.getFirstPoint(r.id) ?: continue
                        // The Location object only carries the first point's coordinates into
                        // distanceTo, which returns metres as a Float.
                        val l = android.location.Location("")
                        l.latitude = p.latitude
                        l.longitude = p.longitude
                        r.putExtra("length", loc.distanceTo(l))
                    }
                }
                return list
            }

            override fun onPreExecute() {
                // Runs on the UI thread before the background query starts.
                tvEmpty.setText(R.string.loading_please_wait)
            }

            override fun onPostExecute(routes: ArrayList<RouteSummary>) {
                updateLocationLabel()
                val act = activity
                // If the activity is gone or finishing, the result is dropped, but the empty text
                // is still restored.
                if (act != null && !act.isFinishing) {
                    adapter = RouteListAdapter(act.applicationContext, inflater!!, routes)
                    adapter!!.setListener(this@RouteListFragment)
                    listView.adapter = adapter
                    applySortOrder(adapter, sortOrder)
                    // The caller is notified only when a new adapter has been installed.
                    callback?.onResult()
                }
                tvEmpty.setText(R.string.no_routes_yet)
            }
        }.execute()
    }

    /**
     * Folders and routes share the parentId column, so this returns every child of the folder,
     * ordered by name.
     */
    override fun getFolders(folderId: Long): ArrayList<RouteSummary> =
        store.queryRoutes("parentId =?", arrayOf(folderId.toString()), "name", null)

    override fun getChildItems(folderId: Long): ArrayList<RouteSummary> = getFolders(folderId)

    /**
     * A null id array gives null rather than an empty list.
     */
    override fun getItemsByIds(ids: LongArray?): ArrayList<RouteSummary>? = if (ids == null) null else store.getRoutesByIds(ids.toList())

    /**
     * Returns -1 when there is no adapter yet or the id is not in it.
     */
    override fun getItemPosition(item: RouteSummary): Int = adapter?.indexOfItemId(item.id) ?: -1

    override fun editItem(item: RouteSummary) {
        val dlg = RouteEditDialog()
        dlg.arguments = Bundle().apply { putLong("_id", item.id) }
        DialogUtils.showDialogFromFragment(this, dlg)
    }

    /**
     * Copies the route, reversed when asked, and shows the list again.
     */
    private fun copyRoute(id: Long, reverse: Boolean) {
        object : AsyncTask<Void, Void, Long>() {
            /**
             * The id of the new copy is returned but not used; the reload shows the copy.
             */
            override fun doInBackground(vararg params: Void): Long = store.copyRoute(id, reverse)

            override fun onPostExecute(result: Long) {
                val act = activity
                // The UI is touched only while the activity is alive.
                if (act != null && !act.isFinishing) {
                    finishActionMode()
                    reloadFolder()
                }
            }
        }.execute()
    }

    private fun showCacheDialog(id: Long) {
        val dlg = CacheOnPathDialogFragment()
        dlg.arguments = Bundle().apply { putInt("type", 1); putLong("trackOrRouteId", id) }
        DialogUtils.showDialogFromFragment(this, dlg)
    }

    /**
     * Both id lists go to the base callback; only the ids handled in onActionItemClicked below act
     * on the selection here.
     */
    private inner class ActionModeCallback : BaseListFragment<RouteSummary>.SelectionActionModeCallback(arrayListOf(202, 2, 3, 7, 8, 9), listOf(2, 3, 7, 8)) {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.show_on_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 2, Menu.NONE, R.string.show_details).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 3, Menu.NONE, R.string.route_points).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            // The ellipsis marks an item that opens the folder picker.
            menu.add(Menu.NONE, 202, Menu.NONE, getString(R.string.move) + "\u2026").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            // Ids 200 and 201 have no branch below, so only super.onActionItemClicked can act on
            // them.
            menu.add(Menu.NONE, 200, Menu.NONE, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 201, Menu.NONE, R.string.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 7, Menu.NONE, R.string.copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            menu.add(Menu.NONE, 8, Menu.NONE, R.string.reverse_route).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            menu.add(Menu.NONE, 5, Menu.NONE, R.string.export).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            menu.add(Menu.NONE, 6, Menu.NONE, R.string.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            menu.add(Menu.NONE, 9, Menu.NONE, R.string.cache_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            menu.add(Menu.NONE, 16, Menu.NONE, R.string.synchronize)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            super.onPrepareActionMode(mode, menu)
            val hasItems = selectedItems.size > 0
            // Showing on the map and exporting need at least one selection, and sharing needs
            // exactly one.
            for (id in intArrayOf(1, 5)) setActionEnabled(menu, id, hasItems)
            setActionEnabled(menu, 6, selectedItems.size == 1)
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            // The base callback gets the first chance at each item.
            if (super.onActionItemClicked(mode, item)) return true
            if (selectedItems.isEmpty()) return false
            val act = activity!!
            // Single-route actions use the first selected item, so copying with three routes
            // selected copies only the first.
            val id = selectedItems[0].id
            when (item.itemId) {
                1 -> {
                    val intent = Intent(act, MapAppSpecificsHolder.getInstance(act).getActivityClass())
                    intent.action = Intent.ACTION_VIEW
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.putExtra("com.miberen.view.what", "com.miberen.view.routes")
                    // Unlike the other actions, the map receives the ids of all selected routes.
                    intent.putExtra("routeIds", selectedItemIds)
                    startActivity(intent)
                }
                2 -> startActivity(Intent(act, P2PRouteDetailsFragmentActivity::class.java).putExtra("route_id", id))
                3 -> startActivity(Intent(act, P2PRoutePointListActivity::class.java).putExtra("route_id", id))
                7 -> copyRoute(id, false)
                8 -> copyRoute(id, true)
                202 -> showFolderPicker(selectedItems, getString(R.string.routes))
                // Export takes every selected id, spread as varargs.
                5 -> RouteActionDialogs.INSTANCE.showExportDialog(act, *selectedItemIds!!)
                6 -> RouteActionDialogs.INSTANCE.showShareDialog(act, id)
                // the pro feature and the storage permission first, as for tracks
                9 -> if (!AppUtils.hasOptionalFeature(act)) AppUtils.showGenericMessageDialog(act)
                    else if (TrackPermissionHelper.checkPermission(act, this@RouteListFragment, id, 8)) showCacheDialog(id)
                // The first selected route is sent as JSON, and the global id from the answer is
                // stored in the route's global_id value.
                16 -> try {
                    SyncItemsClient(act).sync(act, R.id.root, store.toJson(id), object : SyncItemsClient.GlobalIdResultListener() {
                        override fun onGlobalId(globalId: Long) {
                            store.updateRouteValues(id, ContentValues().apply { put("global_id", globalId) })
                            Snackbar.make(listRoot, "Item created with global id $globalId", Snackbar.LENGTH_INDEFINITE).show()
                        }
                    })
                } catch (e: Exception) {
                    AppLog.logException(e)
                    // If the exception has no localized message, its toString() is shown.
                    Snackbar.make(listRoot, e.localizedMessage ?: e.toString(), Snackbar.LENGTH_LONG).show()
                }
                else -> return false
            }
            return true
        }
    }
}
