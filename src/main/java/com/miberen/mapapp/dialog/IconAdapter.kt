/*
 * Feeds a list of WaypointIcons.Icon entries into a grid, one image per cell. Each cell is
 * inflated once from iconselect_gridview_item. Its ImageView is kept in a ViewHolder stored as the
 * view's tag, and a recycled cell only gets a new drawable.
 */
package com.miberen.mapapp.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import com.miberen.mapapp.R
import com.miberen.mapapp.WaypointIcons

/**
 * Adapter for the icons presented to the user.
 */
class IconAdapter(context: Context, private val inflater: LayoutInflater, mapIcons: ArrayList<WaypointIcons.Icon>) : ArrayAdapter<WaypointIcons.Icon>(context, R.layout.iconselect_gridview_item, mapIcons) {

    /**
     * The id of a position is the icon's type, not its index, so click listeners receive the type
     * directly; a null item throws.
     */
    override fun getItemId(position: Int): Long {
        return getItem(position)!!.getType().toLong()
    }

    @SuppressLint("InflateParams", "ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var rowV = convertView

        if (rowV == null) {
            rowV = inflater.inflate(R.layout.iconselect_gridview_item, parent, false)

            // FindViewById() is expensive, so cache the view objects in the View's tag
            val imgTV = rowV!!.findViewById<ImageView>(R.id.iv_icon)
            rowV.tag = ViewHolder(imgTV)
        }

        val icon = getItem(position)

        // A recycled view is expected to come from this adapter and so to carry a ViewHolder tag.
        val holder = rowV!!.tag as ViewHolder
        holder.getImageView().setImageResource(icon!!.getDrawableRes())

        return rowV
    }

    /**
     * holds the views of one icon-view
     */
    private class ViewHolder(private val imageView: ImageView) {
        fun getImageView(): ImageView {
            return imageView
        }
    }

}
