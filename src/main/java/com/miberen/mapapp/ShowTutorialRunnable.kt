/*
 * Runnable that, when run, shows the activity's tutorial for the given resource id.
 */
package com.miberen.mapapp

internal class ShowTutorialRunnable(private val act: TileMapActivity, private val resId: Int) : Runnable {
    override fun run() {
        act.showTutorial(resId)
    }
}
