/*
 * Routes events for two drawers. The navigation drawer drives the action bar toggle and runs
 * deferred actions once it has closed. The map legend drawer registers the legend fragment for
 * change events the first time it opens, and refreshes the legend on open and close.
 */
package com.miberen.mapapp

import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.view.View

internal class NavDrawerListener(private val act: TileMapActivity, private val toggle: ActionBarDrawerToggle) : DrawerLayout.DrawerListener {

    override fun onDrawerClosed(drawerView: View) {
        when (drawerView.id) {
            R.id.nav_drawer -> {
                toggle.onDrawerClosed(drawerView)
                // Actions queued in pendingActions run only after the navigation drawer has fully
                // closed, and the field is then cleared so each action runs once.
                if (act.pendingActions != null) {
                    act.pendingActions?.run()
                }
                act.pendingActions = null
            }

            R.id.map_legend -> {
                if (act.legendFragment != null) {
                    val legend = act.legendFragment!!
                    legend.reloadLegend()
                }
            }
        }
    }

    /**
     * State changes from either drawer are forwarded to the toggle.
     */
    override fun onDrawerStateChanged(newState: Int) {
        toggle.onDrawerStateChanged(newState)
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        // Only navigation drawer slides reach the toggle; legend slides are ignored.
        if (drawerView.id != R.id.nav_drawer) return
        toggle.onDrawerSlide(drawerView, slideOffset)
    }

    override fun onDrawerOpened(drawerView: View) {
        if (act.isFinishing) return

        when (drawerView.id) {
            R.id.nav_drawer -> {
                toggle.onDrawerOpened(drawerView)
                if (null != act.navigationDrawer) {
                    act.navigationDrawer!!.onDrawerClosed()
                }
            }
            R.id.map_legend -> {
                if (act.legendFragment != null) {
                    // legendRegistered keeps the fragment from being added to the three managers
                    // again on later openings.
                    if (!act.legendRegistered) {
                        val ctx = act.applicationContext
                        LayerManager2.getInstance(ctx).addListener(act.legendFragment!!)
                        TrackManager.getInstance(ctx).addListener(act.legendFragment!!)
                        RouteStore.getInstance(ctx).addListener(act.legendFragment!!)
                        act.legendRegistered = true
                    }
                    val legend = act.legendFragment!!
                    legend.updateCollapseState()
                }
            }
        }
    }
}
