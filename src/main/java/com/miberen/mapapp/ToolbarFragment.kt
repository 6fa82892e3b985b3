/*
 * Shows SearchResultsFragment in pick-for-map mode inside a layout with its own toolbar. The base
 * class's options menu is placed in that toolbar, and clicks on it go back to
 * onOptionsItemSelected. Pausing and resuming tell the host TileMapActivity to show its toolbar or
 * its toolbar tips, so the host must be that activity.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

class ToolbarFragment : SearchResultsFragment(), Toolbar.OnMenuItemClickListener {

    init {
        setPickForMap(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The arguments must hold a BKEY_TITLE string.
        val title: String = arguments!!.getString(SearchResultsFragment.BKEY_TITLE)
        val v = DialogUtils.createEmbeddedLayoutDefaultWidth(this, inflater, title)
        v.root.addView(super.onCreateView(inflater, container, savedInstanceState))
        super.onCreateOptionsMenu(v.toolbar.menu, null)
        v.toolbar.setOnMenuItemClickListener(this)

        return v.root
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        return super.onOptionsItemSelected(menuItem)
    }

    override fun onPause() {
        super.onPause()
        (activity as TileMapActivity).showToolbar()
    }

    override fun onResume() {
        super.onResume()
        (activity as TileMapActivity).showToolbarTips()
    }
}
