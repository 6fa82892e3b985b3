/*
 * Handles the north-up button. When a remote service exists and its state flags pass the check,
 * the button toggles rotation mode. Otherwise it resets the map to north and fades out the
 * compass.
 */
package com.miberen.mapapp

import android.os.RemoteException
import android.view.View
import com.miberen.mapapp.util.AppLog

internal class NorthUpClickListener(private val act: TileMapActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        try {
            if (act.remoteService != null) {
                val service = act.remoteService!!
                // Rotation is toggled only when LayerUtils.hasFlag accepts the state flags with mask
                // 1984; otherwise the map is always reset to north.
                if (LayerUtils.hasFlag(service.stateFlags, 1984)) {
                    act.northUp = !act.northUp
                    // The compass gets the inverted flag, and the map is turned back to 0 only
                    // when northUp has just become false.
                    act.compassView.setNorthUpMode(!act.northUp)
                    if (!act.northUp) {
                        act.mapView.rotateTo(0f, true)
                        act.mapView.cancelTileRequests()
                    }
                    // The early return keeps the toggle path from also fading out the compass.
                    return
                }
            }
            act.mapView.rotateTo(0f, true)
            act.mapView.cancelTileRequests()
            ViewHelper.fadeOut(act, act.compassView)
        } catch (e: RemoteException) {
            AppLog.logException(e)
        }
    }
}
