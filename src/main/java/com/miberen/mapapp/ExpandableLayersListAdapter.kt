/*
 * Feeds an ExpandableListView with named groups of map layers, where children[i] holds the
 * LayerManager.LayerInfo list shown under groups[i]. Group rows show the group name. Child rows
 * show the layer label in a CheckedTextView plus an optional type icon chosen by getLayerIconRes.
 * Row views are recycled through ViewHolderGroup and ViewHolderChild objects stored as view tags.
 * Whether a layer counts as pro is decided from the optional-feature check and the cache class
 * names, both read once at construction.
 */
package com.miberen.mapapp

import android.content.Context
import android.support.annotation.DrawableRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CheckedTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

/**
 * Open so subclasses can override getLayerIconRes. The groups and children lists are held by
 * reference, so they must stay index-aligned and equal in length, or getChildrenCount and getChild
 * throw.
 */
open class ExpandableLayersListAdapter(
        ctx: Context,
        private val inflater: LayoutInflater,
        private val groups: ArrayList<String>,
        private val children: ArrayList<ArrayList<LayerManager.LayerInfo>>
) : BaseExpandableListAdapter() {

    private val context: Context = ctx

    /**
     * Read only once, so an adapter built before the optional feature becomes available keeps
     * marking layers as pro until it is recreated.
     */
    private val proVersion = AppUtils.hasOptionalFeature(context)

    private val proLayerClassNames = MapAppSpecificsHolder.getMapAppSpecifics(context).cacheClassNames

    /**
     * Secondary constructor that unpacks a LayerGroups holder into the same two lists.
     */
    constructor(ctx: Context, inflater: LayoutInflater
                , groupsAndChildrenInfo: AdapterTabFragment.LayerGroups
    ) : this(ctx, inflater, groupsAndChildrenInfo.groups, groupsAndChildrenInfo.children)

    /**
     * A layer is pro only when the optional feature is absent and its className is in the cache
     * class name list. With the feature present, every layer returns false.
     */
    private fun isProLayer(layerInfo: LayerManager.LayerInfo): Boolean {
        return if (proVersion) {
            false
        } else proLayerClassNames.contains(layerInfo.className)
    }

    /**
     * Returns -1 as a no-icon marker that getChildView checks. Examples: bulkdownload true and not
     * pro gives -1; any pro layer gives the pro icon whatever bulkdownload is; bulkdownload false
     * and not pro gives the online icon.
     */
    @DrawableRes
    open fun getLayerIconRes(layerInfo: LayerManager.LayerInfo): Int {
        val isOnline = layerInfo.bulkdownload
        val proLayer = isProLayer(layerInfo)
        return when {
            isOnline && !proLayer -> -1
            proLayer -> R.drawable.ic_pro_vector_24dp
            else -> R.drawable.ic_layer_online_vector
        }
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return children[groupPosition][childPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        var v: View?
        val holder: ViewHolderChild
        // A fresh row is inflated and its subviews are cached in a ViewHolderChild tag. A recycled
        // convertView reuses that tag, so it must come from this same layout.
        if (convertView == null) {
            v = inflater.inflate(R.layout.listitem_mapoverlay2, parent, false)
            holder = ViewHolderChild()
            holder.text1 = v!!.findViewById(android.R.id.text1) as CheckedTextView
            holder.editButton = v.findViewById(R.id.bt_edit) as ImageButton
            holder.layerTypeView = v.findViewById(R.id.iv_layer_type) as ImageView
            v.tag = holder
        } else {
            v = convertView
            holder = v.tag as ViewHolderChild
        }

        val layerInfo = getChild(groupPosition, childPosition) as LayerManager.LayerInfo
        holder.text1.text = layerInfo.label
        val layerTypeRes = getLayerIconRes(layerInfo)
        // Visibility is set on every bind, not only when hiding, because a recycled row may still
        // show the icon state of an earlier layer.
        holder.layerTypeView.visibility = if (layerTypeRes == -1) View.GONE else View.VISIBLE
        if (layerTypeRes != -1) {
            holder.layerTypeView.setImageResource(layerTypeRes)
        }

        return v

    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return children[groupPosition].size
    }

    override fun getGroup(groupPosition: Int): Any {
        return groups[groupPosition]
    }

    override fun getGroupCount(): Int {
        return groups.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        var v: View?
        val holder: ViewHolderGroup
        // Uses the same holder pattern as child rows, with ViewHolderGroup.
        if (convertView == null) {
            v = inflater.inflate(R.layout.listitem_mapoverlay_group, null)
            holder = ViewHolderGroup()
            holder.textView = v!!.findViewById(R.id.textview) as TextView
            v.tag = holder
        } else {
            v = convertView
            holder = v.tag as ViewHolderGroup
        }

        val g = getGroup(groupPosition)
        holder.textView.text = g.toString()

        return v
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    /**
     * This view holder type is used in the list adapter for
     * all group items.
     */
    class ViewHolderGroup {
        lateinit var textView: TextView
    }

    /**
     * This view holder type is used in the list adapter for all
     * children items.
     */
    class ViewHolderChild {
        lateinit var layerTypeView: ImageView
        lateinit var editButton: ImageButton
        /**
         * The label of the child item.
         */
        lateinit var text1: CheckedTextView
    }

    companion object {
        /**
         * Selection string with four ? placeholders, for overlay, hidden, cache_intern and
         * user_defined. Callers must pass exactly four selection arguments in that order.
         */
        val layerFilter = "overlay" + "=?" +
                " AND " + "hidden" + "!=?" +
                " AND " + "cache_intern" + "!=?" +
                " AND " + "user_defined" + "=?"
    }
}
