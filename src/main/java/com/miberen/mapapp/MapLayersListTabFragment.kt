/*
 * Builds the first tab of the layer toggle dialog, an expandable list of layers read from
 * LayerManager in which checking a child selects that layer for the host map view. createAdapter
 * queries and groups the layers, refresh marks the row of the map view's current tiled overlay
 * source, and onChildClick hands a tapped layer to the host and then moves the check mark. Both
 * end by calling the parent's updateClearButton, so the fragment must sit inside
 * MapLayerToggleTabsDialogFragment or the cast throws.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView

open class MapLayersListTabFragment : AdapterTabFragment<ExpandableLayersListAdapter>("mtd.col.groups.tab1",
    "mtd.lst.pos.tab1") {

    companion object {}

    override fun createAdapter(ctx: Context, inflater: LayoutInflater): ExpandableListAdapter? {
        return activity?.let { mapActivity ->
            if (mapActivity.isFinishing) return null

            val mapView = host?.getMapView(0)
            // A map view that exists but is not ready yet switches the first query to a fixed
            // three-argument filter instead of layerFilter.
            val pending = mapView != null && !mapView.isReady

            val layerDb = LayerManager.getInstance(ctx)

            val groundOverlays = layerDb.queryLayers(
                if (pending) "overlay=? AND hidden !=? AND user_defined=?" else ExpandableLayersListAdapter.layerFilter,
                if (pending) arrayOf("1", "1", "0") else arrayOf("1", "1", if (pending) "0" else "1", "0")  /* args */
            )

            // Matches the non-pending ground-overlay query except for its last argument, "1" here
            // against "0" there, which splits the layers into two lists.
            val wmsLayers = layerDb.queryLayers(
                ExpandableLayersListAdapter.layerFilter,
                arrayOf("1", "1", if (pending) "0" else "1", "1")
            )

            val groups = buildGroups(ctx.getString(R.string.tiled_overlays), groundOverlays, wmsLayers)
            ExpandableLayersListAdapter(ctx, inflater, groups)
        }
    }

    /**
     * Flat list position of the row last checked by refresh, or -1 when none has been.
     */
    private var checkedPosition = -1

    override fun refresh() {
        val mv = host?.getMapView(mapViewId)
        if (mv != null) {
            val sourceId = mv.getTiledOverlayTileCache()?.sourceId
            if (sourceId != null) {
                val newCheckedPos= findFlatPosition(sourceId, positionBuffer)
                // The row is checked only when the layer was found and the group index taken from
                // positionBuffer[0] is expanded.
                if (newCheckedPos != -1 && listView.isGroupExpanded(positionBuffer[0])) {
                    checkedPosition = newCheckedPos
                    listView.setItemChecked(checkedPosition, true)
                }
            } else if (checkedPosition != -1) {
                listView.setItemChecked(checkedPosition, false)
            }
        }

        (parentFragment as MapLayerToggleTabsDialogFragment).updateClearButton()
    }

    override fun onVisible() {
        populateList()
    }

    override fun isEnabled(): Boolean {
        val mapView = host?.getMapView(mapViewId)
        return mapView?.getTiledOverlayTileCache() != null
    }

    override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        val layer = adapter!!.getChild(groupPosition, childPosition) as LayerManager.LayerInfo

        // Read before the tap is handled so the previously active layer's row can be unchecked;
        // tapping the active layer again unchecks it and checks nothing.
        val lastId = host?.getLastId(mapViewId) ?: -1L
        if (host?.onItemLongTap(layer, mapViewId) == true) {
            if (lastId != -1L) {
                listView.setItemChecked(findFlatPosition(lastId, positionBuffer), false)
            }
            if (layer.id != lastId) {
                listView.setItemChecked(findFlatPosition(layer.id, positionBuffer), true)
            }
            (parentFragment as MapLayerToggleTabsDialogFragment).updateClearButton()
            return true
        }

        return false
    }
}
