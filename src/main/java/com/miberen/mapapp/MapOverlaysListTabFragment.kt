/*
 * Lists every overlay from the activity's overlay manager, with a check mark that shows whether
 * the overlay is visible. Tapping a row toggles that overlay, cancels pending tile requests on
 * this tab's map view and redraws the rows. isEnabled reports whether any overlay is visible, and
 * the dialog uses that for its clear button. onVisible rebuilds the adapter from a fresh overlay
 * list.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.ListView
import com.miberen.mapapp.overlay.Overlay

class MapOverlaysListTabFragment : TabFragment<MapOverlaysListTabFragment.OverlayListAdapter>(),
        AdapterView.OnItemClickListener {

    private lateinit var listView: ListView

    /**
     * Set in onCreateView; it is null before then, and hasCheckedOverlay treats that as nothing
     * checked.
     */
    private var layers: OverlayManager? = null

    /**
     * Get the title text for the given overlay.
     */
    private fun title(l: Overlay): String {
        return layers!!.getLabel(context!!, l)
    }

    /**
     * Returns true at the first visible overlay; an empty list or a missing manager gives false.
     */
    private fun hasCheckedOverlay(): Boolean {
        if (layers == null) {
            return false
        }
        for (l in layers!!.getAllOverlays()) {
            if (l.isVisible) return true
        }

        return false
    }

    /**
     * Fill the list view.
     */
    private fun reloadList() {

        // A new adapter over a freshly fetched list picks up added or removed overlays, and
        // clearChoices drops checked positions that belonged to the old rows.
        value = OverlayListAdapter(context!!, layoutInflater, layers!!.getAllOverlays())
        listView.adapter = value
        listView.clearChoices()
    }

    override fun refresh() {
        // Only redraws the rows; the adapter still holds the same list.
        value!!.notifyDataSetChanged()
    }

    override fun onVisible() {
        reloadList()
    }

    override fun isEnabled(): Boolean = hasCheckedOverlay()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // The activity is expected to be a TileMapActivity; any other type makes the cast throw.
        mapActivity = activity as TileMapActivity?

        layers = mapActivity!!.getOverlayManager()

        val v = inflater.inflate(R.layout.list_basic, container, false)

        listView = v.findViewById(android.R.id.list)

        value = OverlayListAdapter(context!!, inflater, layers!!.getAllOverlays())

        listView.adapter = value
        listView.onItemClickListener = this
        listView.emptyView = v.findViewById<View>(android.R.id.empty)

        return v
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, i: Int, l: Long) {
        val o = value!!.getItem(i)
        // Flips the visibility of the tapped overlay through the manager.
        layers!!.setOverlayActive(o!!, !o.isVisible)

        // Pending tile requests on the map view for mapViewId are cancelled after the change.
        mapActivity!!.getMapView2(mapViewId).cancelTileRequests()

        // Rebinds the rows so the check mark shows the new visibility.
        value!!.notifyDataSetChanged()
    }

    inner class OverlayListAdapter
    /**
     * Create an adapter for the list view.
     */
    (context: Context, private val inflater: LayoutInflater, overlays: List<Overlay>) : ArrayAdapter<Overlay>(context, -1, overlays) {

        // Reuses recycled rows through their ViewHolder tag and inflates a row only when none is
        // given. The -1 resource passed to the base class is never used, because this method
        // builds every row itself.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val vh: ViewHolder
            if (convertView == null) {
                view = inflater.inflate(R.layout.listitem_mapoverlay, null)
                vh = ViewHolder()
                vh.checkedTextView = view.findViewById(android.R.id.text1)
                view.tag = vh
            } else {
                view = convertView
                vh = convertView.tag as ViewHolder
            }

            val ovl = getItem(position)
            vh.checkedTextView.text = title(ovl)
            vh.checkedTextView.isChecked = ovl!!.isVisible

            return view
        }
    }

    /**
     * Caches the row's text view so that recycled rows skip findViewById.
     */
    private class ViewHolder {

        lateinit var checkedTextView: CheckedTextView
    }
}
