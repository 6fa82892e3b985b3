/*
 * Hosts a RouteCalcFragment as the whole screen and forwards the save action to it. On first
 * creation the fragment is built with the launching intent's extras as its arguments and added
 * under the tag "frag_calc_route"; after recreation the fragment manager has restored it, so the
 * activity only looks it up by that tag.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.support.v7.app.ActionBar

class CalcRouteFragmentActivity : SaveableActivity() {
    private var calcFragment: RouteCalcFragment? = null

    override fun onSave() {
        // Does nothing while the fragment reference is still null.
        calcFragment?.calculateRoute()
    }

    /** Called when the activity is first created. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val actionbar = supportActionBar!!
        actionbar.setDisplayOptions(0, ActionBar.DISPLAY_USE_LOGO)
        actionbar.setDisplayShowTitleEnabled(true)
        actionbar.setHomeButtonEnabled(true)
        actionbar.setDisplayHomeAsUpEnabled(true)

        // Adding only on first creation matters: on recreation the fragment manager re-adds the
        // saved fragment itself, and adding here too would put a second copy on screen.
        if (null == savedInstanceState) {
            val calcFragment = RouteCalcFragment().also {
                this.calcFragment = it
                it.arguments = intent.extras
            }

            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, calcFragment, "frag_calc_route")
                .commit()
        } else {
            // The cast throws if no fragment carries the tag.
            this.calcFragment =
                supportFragmentManager.findFragmentByTag("frag_calc_route") as RouteCalcFragment
        }
    }

    companion object
}
