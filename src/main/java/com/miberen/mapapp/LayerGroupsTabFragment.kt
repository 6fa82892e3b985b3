/*
 * Builds the expandable list for the maps tab by querying the layer store twice, once per group of
 * base layers, and merging both results under the maps label. The selection depends on whether the
 * host's first map view exists but is not ready yet. Check marks follow the layer the host reports
 * as first for this tab's map view, and a child tap asks the host to switch to the tapped layer.
 * On success the check mark moves to the new layer.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView

open class LayerGroupsTabFragment : AdapterTabFragment<ExpandableListAdapter>("mtd.col.groups.tab0", "mtd.lst.pos.tab0") {

    override fun createAdapter(ctx: Context, inflater: LayoutInflater): ExpandableListAdapter? {
        // Without a live activity no adapter is built, and null is returned.
        if (activity == null || activity!!.isFinishing) return null

        val mapView = host?.getMapView(0)

        // False when there is no map view at all, so a missing map view takes the shared filter
        // path.
        val useDefOffline = mapView != null && !mapView.isReady

        val ldb = LayerManager.getInstance(ctx)
        // In the fallback case the args mean overlay=0, hidden other than 1 and user_defined=0;
        // otherwise the shared filter gets four args.
        val offlineTabSelection = if (useDefOffline) "overlay=? AND hidden !=? AND user_defined=?" else ExpandableLayersListAdapter.layerFilter
        val offlineTabSelArgs = if (useDefOffline) arrayOf("0", "1", "0") else arrayOf("0", "1", "1", "0")

        val offlineData = ldb.queryLayers(offlineTabSelection, offlineTabSelArgs)

        val onlineTabSelection = if (useDefOffline) "overlay=? AND hidden !=? AND user_defined=?" else ExpandableLayersListAdapter.layerFilter
        // Differs from the first query only in the last argument, "1" instead of "0", so the two
        // groups split on that flag.
        val onlineTabSelArgs = if (useDefOffline) arrayOf("0", "1", "1") else arrayOf("0", "1", "1", "1")

        val onlineData = ldb.queryLayers(onlineTabSelection, onlineTabSelArgs)

        val data = buildGroups(ctx.getString(R.string.maps), offlineData, onlineData)

        return buildAdapter(ctx, inflater, data)
    }

    /**
     * Open so a subclass can supply its own adapter for the same grouped data.
     */
    open fun buildAdapter(ctx: Context, inflater: LayoutInflater, groupsAndChildrenInfo: AdapterTabFragment.LayerGroups): ExpandableLayersListAdapter {
        return ExpandableLayersListAdapter(ctx, inflater, groupsAndChildrenInfo)
    }

    override fun refresh() {
        // Looks up the flat list position of the layer now shown first; -1 means it is not in the
        // list, and nothing is checked then.
        val po = findFlatPosition(host?.getFirstId(mapViewId), size)
        if (po != -1 && listView.isGroupExpanded(size[0])) {
            listView.setItemChecked(po, true)
        }
    }

    override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        val adapter = value
        val child = adapter?.getChild(groupPosition, childPosition)
        // A null child or a child of another type makes this cast throw.
        val li = child as LayerManager.LayerInfo
        // -1L stands in when there is no host.
        val firstId = host?.getFirstId(mapViewId) ?: -1L
        if (li.id == firstId) {
            // just return and do nothing, it's already shown
            return false
        }
        // ask the host to show the tapped layer; on success move the check mark to it
        val retVal = host?.onItemTap(li, mapViewId)
        // A null result from a missing host counts as failure, and the check marks are left
        // unchanged.
        if (retVal == true) {
            // Checks the new row before clearing the old one.
            listView.setItemChecked(findFlatPosition(li.id, size), true)
            listView.setItemChecked(findFlatPosition(firstId, size), false)

            updateCheckedState()
            return true
        }
        return false
    }

    companion object
}
