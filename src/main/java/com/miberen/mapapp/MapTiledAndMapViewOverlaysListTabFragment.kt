/*
 * Builds the second tab of the layer toggle dialog, an expandable list whose first group holds
 * tiled overlay layers from LayerManager and whose second group, present only when the overlay
 * manager has any, holds map view overlays. createAdapter loads the pro flag, the marked class
 * names and the overlay manager before building items, because the item classes read them. refresh
 * copies map state into row check marks: the active tile source's row and each overlay's row by
 * its visibility. onChildClick hands a layer to the host or toggles an overlay, then calls
 * refresh.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import com.miberen.mapapp.overlay.Overlay

/**
 * This is the second tab showing the available tiled overlays and the map view overlays.
 */
class MapTiledAndMapViewOverlaysListTabFragment : AdapterTabFragment<MapTiledAndMapViewOverlaysListTabFragment.OverlaysListAdapter>(
    "mtd.col.groups.tab2", "mtd.lst.pos.tab2") {

    /**
     * Helper class for the items shown by the adapter.
     */
    abstract class OverlayListItem<T>(val item: T) {
        abstract fun getTitle(ctx: Context): String
        /**
         * Together with isChecked, decides whether the row shows the layer-type icon and which
         * image it uses.
         */
        abstract fun isEditable(): Boolean
        abstract fun isChecked(): Boolean
    }

    /**
     * Item to display in the case we have an overlay.
     */
    private inner class MapViewOverlayItem(item: Overlay) : OverlayListItem<Overlay>(item) {
        /**
         * Relies on mapOverlays having been set by createAdapter, which happens before any of
         * these items is created.
         */
        override fun getTitle(ctx: Context): String = mapOverlays!!.getOverlayLabel(ctx, item)
        override fun isEditable(): Boolean = false
        /**
         * Overlay rows never show the layer-type icon; their check mark is set by refresh instead.
         */
        override fun isChecked(): Boolean = false
    }

    /**
     * Item to display in the case we have an info item (that is a tile-source from the db).
     */
    private class LayerInfoItem(item: LayerManager.LayerInfo, private val checked: Boolean) : OverlayListItem<LayerManager.LayerInfo>(item) {
        override fun getTitle(ctx: Context): String = item.label
        /**
         * Layers flagged for bulk download count as not editable.
         */
        override fun isEditable(): Boolean = !item.bulkdownload
        /**
         * The flag is fixed at construction from isInExcludedList, so it reflects the state when
         * the adapter was built.
         */
        override fun isChecked(): Boolean = checked
    }

    /**
     * Custom adapter to display the map-view overlays as well as the "regular" tile-source layers.
     */
    class OverlaysListAdapter(
        private val context: Context,
        private val inflater: LayoutInflater,
        private val groups: ArrayList<String>,
        private val children: ArrayList<ArrayList<OverlayListItem<*>>>) : BaseExpandableListAdapter() {

        override fun hasStableIds(): Boolean = true

        override fun getChild(groupPosition: Int, childPosition: Int): Any = children[groupPosition][childPosition]

        override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
            val vh: ExpandableLayersListAdapter.ViewHolderChild
            // Rows are recycled: a view is inflated only when convertView is null, and its holder
            // is kept in the tag so reused views skip the findViewById lookups.
            val rowView = if (convertView == null) {
                val tmpView = inflater.inflate(R.layout.listitem_mapoverlay2, null)

                vh = ExpandableLayersListAdapter.ViewHolderChild()
                vh.text1 = tmpView.findViewById(android.R.id.text1)
                vh.editButton = tmpView.findViewById(R.id.bt_edit)
                vh.layerTypeView = tmpView.findViewById(R.id.iv_layer_type)
                tmpView.tag = vh
                tmpView
            } else {
                vh = convertView.tag as ExpandableLayersListAdapter.ViewHolderChild
                convertView
            }

            val child = getChild(groupPosition, childPosition) as OverlayListItem<*>
            vh.text1.text = child.getTitle(context)

            val editable = child.isEditable()
            val checked = child.isChecked()
            // Example: an editable, unchecked layer shows ic_layer_online_vector, a checked one
            // shows ic_pro_vector_24dp whether editable or not, and a row that is neither hides
            // the icon with GONE so it takes no space.
            val showLayerTypeView = editable || checked

            vh.layerTypeView.visibility = if (showLayerTypeView) View.VISIBLE else View.GONE
            if (showLayerTypeView) {
                val resId =
                    if (checked) R.drawable.ic_pro_vector_24dp else R.drawable.ic_layer_online_vector
                vh.layerTypeView.setImageResource(resId)
            }

            return rowView
        }

        override fun getChildrenCount(groupPosition: Int): Int = children[groupPosition].size

        override fun getGroup(groupPosition: Int): Any = groups[groupPosition]

        override fun getGroupCount(): Int = groups.size

        override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
            val vh: ExpandableLayersListAdapter.ViewHolderGroup
            val rowView = if (convertView == null) {
                // Group rows use the same holder pattern as child rows, with only a text view.
                val tmpView = inflater.inflate(R.layout.listitem_mapoverlay_group, null)
                vh = ExpandableLayersListAdapter.ViewHolderGroup()
                vh.textView = tmpView.findViewById(R.id.textview)
                tmpView.tag = vh
                tmpView
            } else {
                vh = convertView.tag as ExpandableLayersListAdapter.ViewHolderGroup
                convertView
            }

            vh.textView.text = getGroup(groupPosition).toString()

            return rowView
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true
    }

    /**
     * If we should treat this as pro version (no entries are marked as pro only).
     */
    private var isPro = false

    /**
     * Class names of the layers that are marked in the list.
     */
    private lateinit var excludedNames: java.util.ArrayList<String>

    /**
     * The wrapper for the "raw" map view overlays.
     */
    private var mapOverlays: LayerNameFormatter? = null

    /**
     * Create the adapter to display the list.
     */
    override fun createAdapter(ctx: Context, inflater: LayoutInflater): ExpandableListAdapter? {
        // Returns null when there is no activity or it is finishing, before any field below is
        // touched.
        return activity?.let { mapActivity ->
            if (mapActivity.isFinishing) return null

            // These three fields must be set before the items are built: LayerInfoItem's checked
            // flag comes from isInExcludedList and MapViewOverlayItem titles come from
            // mapOverlays.
            isPro = AppUtils.hasOptionalFeature(ctx)
            excludedNames = MapAppSpecificsHolder.getInstance(ctx).cacheClassNames

            // The activity is cast to TileMapActivity, so any other host activity throws
            // ClassCastException here.
            mapOverlays = (mapActivity as TileMapActivity).getOverlayManager()

            val mapView = host?.getMapView(0)
            // While map view 0 exists but is not ready, the query uses a fixed three-argument
            // filter instead of ExpandableLayersListAdapter.layerFilter.
            val pending = mapView != null && !mapView.isReady

            val groundOverlays = LayerManager.getInstance(ctx).queryLayers(
                if (pending) "overlay=? AND hidden !=? AND user_defined=?" else ExpandableLayersListAdapter.layerFilter,
                if (pending) arrayOf("1", "1", "0") else arrayOf("1", "1", if (pending) "0" else "1", "0")  /* args */
            )

            // Titles and child lists are added under the same non-empty check, so title i names
            // child list i; with no overlays there is only one group.
            val titles = ArrayList<String>().apply {
                add(ctx.getString(R.string.tiled_overlays))
                if (mapOverlays!!.getAllOverlays().isNotEmpty()) {
                    add(ctx.getString(R.string.overlays))
                }
            }

            val children = ArrayList<ArrayList<OverlayListItem<*>>>().apply {
                add(ArrayList<OverlayListItem<*>>().apply {
                    for (layerInfo in groundOverlays) {
                        add(LayerInfoItem(layerInfo, isInExcludedList(layerInfo)))
                    }
                })

                val overlays = mapOverlays!!.getAllOverlays()
                if (overlays.isNotEmpty()) {
                    add(ArrayList<OverlayListItem<*>>().apply {
                        for (overlay in overlays) {
                            add(MapViewOverlayItem(overlay))
                        }
                    })
                }
            }

            OverlaysListAdapter(ctx, inflater, titles, children)
        }
    }

    /**
     * Flat list position of the row checked for the active tile source, or -1 when refresh has not
     * checked one.
     */
    private var checkedChildPosition = -1

    /**
     * Find the flat-item position by the given layerId.
     */
    private fun findFlatPositionByLayerId(layerId: Long, positions: IntArray?): Int {
        if (adapter == null || listView == null) {
            return -1
        }

        // Flat positions count every group header plus the children of expanded groups only.
        // Example: with group 0 expanded and the target at child 1, the header raises count to 1,
        // child 0 is tested at 1, and the match is returned at 2; a collapsed group adds just 1.
        // On a match positions[0] receives the group index and positions[1] the flat position; -1
        // means the layer is in no expanded group.
        val groupCount = adapter!!.groupCount
        var count = 0
        for (i in 0 until groupCount) {
            count++
            val groupExpanded = listView.isGroupExpanded(i)
            if (groupExpanded) {
                val childrenCount = adapter!!.getChildrenCount(i)
                (0 until childrenCount).forEach { j ->
                    val current = adapter!!.getChild(i, j)
                    // Overlay rows are skipped but still counted.
                    if (current is LayerInfoItem) {
                        if (current.item.id == layerId) {
                            positions?.let { it[0] = i; it[1] = count; }
                            return count
                        }
                    }
                    count++
                }
            }
        }

        return -1
    }

    /**
     * Find the flat-item position by the given map overlay.
     */
    private fun findFlatPositionByOverlay(overlay: Overlay, positions: IntArray?): Int {
        // Same counting as findFlatPositionByLayerId, matching only MapViewOverlayItem rows whose
        // overlay equals the given one.
        if (adapter == null) {
            return -1
        }

        val groupCount = adapter!!.groupCount
        var count = 0
        for (i in 0 until groupCount) {
            count++
            val groupExpanded = listView.isGroupExpanded(i)
            if (groupExpanded) {
                val childrenCount = adapter!!.getChildrenCount(i)
                (0 until childrenCount).forEach { j ->
                    val current = adapter!!.getChild(i, j)
                    if (current is MapViewOverlayItem &&  current.item == overlay) {
                        positions?.let { it[0] = i; it[1] = count; }
                        return count
                    }
                    count++
                }
            }
        }

        return -1
    }

    private fun isInExcludedList(layerInfo: LayerManager.LayerInfo): Boolean {
        // In the pro case no layer is marked; otherwise a layer is marked when its class name is
        // in excludedNames.
        return if (isPro) false else excludedNames.contains(layerInfo.className)
    }

    /**
     * Check if there are any checked map-view overlays.
     */
    private fun hasCheckedOverlays(): Boolean {
        // Returns true as soon as one overlay is visible; false when there is no manager, no
        // overlays, or none visible.
        if (mapOverlays != null && mapOverlays!!.getAllOverlays() != null) {
            if (mapOverlays!!.getAllOverlays().isEmpty()) {
                return false
            }
            for (overlay in mapOverlays!!.getAllOverlays()) {
                if (overlay.isVisible) {
                    return true
                }
            }
        }
        return false
    }

    private fun updateParentCheckedState() {
        val parent = parentFragment
        if (parent is MapLayerToggleTabsDialogFragment) {
            // The clear button is enabled while any row, layer or overlay, is checked.
            val hasItemsChecked = listView.checkedItemCount > 0
            parent.setClearButtonEnabled(hasItemsChecked)
        }
    }

    /**
     * The overlay list will be visible, populate it.
     */
    override fun onVisible() {
        populateList()
    }

    /**
     * We're enabled if the host map-view is either having overlays active or the tiled-overlay tile-cache is not <code>null</code>.
     */
    override fun isEnabled(): Boolean {
        return if (hasCheckedOverlays()) true else {
            val mapView = host?.getMapView(0)
            mapView?.getTiledOverlayTileCache() != null
        }
    }

    override fun refresh() {
        val mv = host?.getMapView(mapViewId)
        if (mv != null) {
            val sourceId = mv.getTiledOverlayTileCache()?.sourceId
            if (sourceId != null) {
                // positionBuffer[0] receives the group index, used below to require that the row's
                // group is expanded before changing check marks.
                val newCheckedChildPosition = findFlatPositionByLayerId(sourceId, positionBuffer)
                if (newCheckedChildPosition != -1 && listView.isGroupExpanded(positionBuffer[0])) {
                    // The old row is unchecked only when the position moved, so the same row is
                    // not cleared right before being checked again.
                    if (checkedChildPosition != -1) {
                        if (newCheckedChildPosition != checkedChildPosition) {
                            listView.setItemChecked(checkedChildPosition, false)
                        }
                    }
                    checkedChildPosition = newCheckedChildPosition
                    listView.setItemChecked(checkedChildPosition, true)
                }
            } else if (checkedChildPosition != -1) {
                listView.setItemChecked(checkedChildPosition, false)
            }

            // Check for active map-view overlays
            val overlays = mapOverlays!!.getAllOverlays()
            // Each overlay row's check mark mirrors overlay.isVisible, both setting and clearing
            // it.
            if (!overlays.isNullOrEmpty()) {
                for (overlay in overlays) {
                    val pos = findFlatPositionByOverlay(overlay, positionBuffer)
                    if (pos != -1 && listView.isGroupExpanded(positionBuffer[0])) {
                        listView.setItemChecked(pos, overlay.isVisible)
                    }
                }
            }
        }

        // Runs whether or not a map view was found, so the clear button follows the current check
        // marks.
        updateParentCheckedState()
    }

    override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        val item = adapter!!.getChild(groupPosition, childPosition) as OverlayListItem<*>

        // If we have a layer-info item -> display the long-tap overlay.
        when (item.item) {
            is LayerManager.LayerInfo -> {
                // The return value of onItemLongTap is ignored; the refresh below picks up any new
                // tile source.
                host?.onItemLongTap(item.item as LayerManager.LayerInfo, mapViewId)
            }
            is Overlay -> {
                val overlay = item.item as Overlay
                // Sets the overlay to the opposite of its current visibility, then cancels the map
                // view's pending tile requests.
                mapOverlays!!.setOverlayActive(overlay, !overlay.isVisible)
                mapActivity!!.getMapView2(mapViewId).cancelTileRequests()
            }
        }

        // Resyncs all check marks and the parent's clear button after either kind of click.
        refresh()

        return true
    }

    companion object
}
