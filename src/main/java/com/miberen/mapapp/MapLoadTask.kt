/*
 * Looks up a layer's tile cache info off the UI thread, then installs the tile overlay and
 * initializes the map view at the given micro-degree position. doInBackground stores the provider
 * it finds in layerResult, which onPostExecute reads afterwards on the UI thread. The MessageLog
 * collected in the background is always shown at the end, whether or not a layer was found.
 */
package com.miberen.mapapp

import android.os.AsyncTask
import com.miberen.mapapp.model.AGeoPoint
import java.io.File

private class MapLoadTask(private val act: TileMapActivity, private val layerId: Long, private val maxZoomHint: Int, private val cacheDir: File, private val lat: Int, private val lon: Int) : AsyncTask<Void, Void, MessageLog>() {

    private var layerResult: TileProvider? = null

    override fun doInBackground(vararg params: Void?): MessageLog {
        val report = MessageLog()
        val layerDb = act.layerDatabase!!
        layerResult = layerDb.findTileCacheInfo(act, layerId, true, report)

        if (null != layerResult) {
            act.setTiledOverlayCache(layerResult!!.sourceId)
        }

        return report
    }

    override fun onPostExecute(errorReport: MessageLog) {
        super.onPostExecute(errorReport)
        if (null != layerResult) {
            act.setTileOverlay(layerResult!!)
            //if the layer has a low max zoom level use this as the displayed zoom level in the map
            val displayZoom = Math.max(layerResult!!.minZoom, Math.min(layerResult!!.maxZoom, maxZoomHint))
            act.mapView.initialize(act, cacheDir, layerResult, act, null, AGeoPoint.microToDegree(lat), AGeoPoint.microToDegree(lon), displayZoom)
        }
        act.showErrorReport(errorReport)
    }

}
