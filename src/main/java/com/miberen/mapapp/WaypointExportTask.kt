package com.miberen.mapapp

import android.annotation.SuppressLint
import android.support.v4.app.FragmentActivity
import android.widget.Toast
import com.miberen.mapapp.export.ProgressAsyncTask
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.util.AppLog
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

@SuppressLint("StaticFieldLeak")
/**
 * AsyncTask to export a WayPoint.
 */
class WaypointExportTask(ctx: FragmentActivity) : ProgressAsyncTask<Long, Int, HttpURLConnection>(ctx, false, false) {

    /**
     * Set only when the background step throws an IOException; onPostExecute shows it after any
     * status code.
     */
    private var lastError: Exception? = null

    /**
     * Open a connection to the server.
     */
    override fun doInBackground(vararg waypointIds: Long?): HttpURLConnection? {
        // With no id there is no connection and no error, so onPostExecute shows nothing.
        if (waypointIds.isEmpty()) {
            return null
        }

        try {
            // 1 = reading the waypoint
            publishProgress(1)

            // Only the first id is exported; any further ids are ignored.
            val wpId = waypointIds[0]!!
            val wayPoint = LayerManager2.getInstance(activity2).getWayPoint(wpId)

            // 2 = uploading
            publishProgress(2)

            val urlStr = MapWebService.buildWayPointUrl(wayPoint!!)
            val url = URL(urlStr)

            // Reading responseCode here sends the request off the main thread; onPostExecute then
            // reads the stored code.
            val conn = url.openConnection() as HttpURLConnection
            conn.responseCode
            return conn
        } catch (e: IOException) {
            lastError = e
            AppLog.logException(e)
        }
        return null
    }

    /**
     * Show the result of the async task in a Toast.
     */
    override fun onPostExecute(conn: HttpURLConnection?) {
        super.onPostExecute(conn)

        if (conn != null) {
            try {
                val resultCode = conn.responseCode
                Toast.makeText(activity2, "Statuscode $resultCode", Toast.LENGTH_SHORT).show()
            } catch (e: IOException) {
                AppLog.logException(e)
            } finally {
                conn.disconnect()
            }
        }

        if (lastError != null) {
            Toast.makeText(activity2, lastError!!.localizedMessage, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Show the progress to the user.
     */
    override fun onProgressUpdate(vararg state: Int?) {
        // 1 means reading the waypoint; any other value shows the upload message.
        val curState = state[0]!!

        progressDialog?.setMessage(if (curState == 1) "Exporting..." else "Uploading...")
    }

    override fun onPreExecute() {
        super.onPreExecute()
    }
}
