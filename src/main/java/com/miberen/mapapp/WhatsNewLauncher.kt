/*
 * Drawer action for the what's-new entry; it starts WhatsNewFragmentActivity through an explicit
 * intent built on the map activity.
 */
package com.miberen.mapapp

import android.content.Intent
import com.miberen.mapapp.whatsnew.WhatsNewFragmentActivity

internal class WhatsNewLauncher (private val activity: TileMapActivity): Runnable {
    override fun run() {
        val intent = Intent(activity, WhatsNewFragmentActivity::class.java)
        activity.startActivity(intent)
    }
}
