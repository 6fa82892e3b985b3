package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CheckedTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.miberen.mapapp.overlay.Overlay

/**
 * A list adapter for a single expandable list containing
 * groups and a list of layers or overlays below each group.
 *
 * @param context the context
 * @param groups the group labels.
 * @param children a nested list; each inner [ArrayList] holds the [LayerManager.LayerInfo]s or [Overlay]s of the group at the same index.
 * @param layerNameFormatter the formatter used for the labels of [Overlay]s.
 */
class ExpandableLayersListAdapter(private var context: Context, private var groups: ArrayList<String>, private var children: ArrayList<ArrayList<*>>, layerNameFormatter: LayerNameFormatter?) : BaseExpandableListAdapter() {
    private var layerFormatter: LayerNameFormatter? = null
    private var inflater: LayoutInflater

    private fun getChildText(groupPosition: Int, childPosition: Int): String {
        val obj = getChild(groupPosition, childPosition)

        return if (obj is LayerManager.LayerInfo) {
            obj.toString()
        } else if (obj is Overlay) {
            // Throws NullPointerException if a group holds an Overlay and no formatter was passed
            // in. The formatter is needed only for Overlay children.
            layerFormatter!!.getLayerLabel(context, obj)
        } else {
            // Fallback label for objects that are neither a LayerInfo nor an Overlay.
            context.getString(R.string.unknown)
        }
    }

    private fun isChildEditable(groupPosition: Int, childPosition: Int): Boolean {
        val obj = getChild(groupPosition, childPosition)

        // Only a LayerInfo without bulkdownload counts as editable. Overlays and other objects
        // never do.
        return obj is LayerManager.LayerInfo && !obj.bulkdownload
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun hasStableIds(): Boolean {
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
        lateinit var imgview: ImageView
        lateinit var editButton: ImageButton
        /**
         * The label of the child item.
         */
        lateinit var text1: CheckedTextView
    }

    init {
        this.layerFormatter = layerNameFormatter
        inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any? {
        // children must hold one inner list per entry of groups, in the same order. A position
        // outside either list throws IndexOutOfBoundsException.
        return children[groupPosition][childPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // The ID is the position inside the group, so IDs repeat across groups. For example, the
        // first child of every group has ID 0.
        return childPosition.toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        var v = convertView
        val holder: ViewHolderChild
        if (v == null) {
            v = inflater.inflate(R.layout.listitem_mapoverlay2, null)

            holder = ViewHolderChild()
            holder.text1 = v!!.findViewById<View>(android.R.id.text1) as CheckedTextView
            holder.editButton = v.findViewById<View>(R.id.bt_edit) as ImageButton
            holder.imgview = v.findViewById<View>(R.id.iv_layer_type) as ImageView
            v.tag = holder
        } else {
            // A recycled view carries the holder stored in its tag when it was inflated above. A
            // view from any other layout fails this cast.
            holder = v.tag as ViewHolderChild
        }

        holder.text1.text = getChildText(groupPosition, childPosition)
        // GONE rather than INVISIBLE, so rows that are not editable leave no space for the image.
        holder.imgview.visibility = if (isChildEditable(groupPosition, childPosition)) View.VISIBLE else View.GONE

        return v!!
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
        var v = convertView
        val holder: ViewHolderGroup
        if (v == null) {
            v = inflater.inflate(R.layout.listitem_mapoverlay_group, null)
            holder = ViewHolderGroup()
            holder.textView = v!!.findViewById<View>(R.id.textview) as TextView
            v.tag = holder
        } else {
            holder = v.tag as ViewHolderGroup
        }
        holder.textView.text = getGroup(groupPosition).toString()

        return v
    }

    companion object
}
