/*
 * Renders the MapView into a bitmap of its current pixel size on a background thread and writes it
 * as a PNG to outFile, which defaults to print.png in the app temp dir. Screen orientation is
 * locked in onPreExecute and unlocked in finishExport, so the lock spans the whole run. The bitmap
 * and error fields carry state from doInBackground to finishExport. With notifyOnly the bitmap is
 * kept for a notification preview with view and share actions; otherwise it is recycled at once,
 * and failures show a toast.
 */
package com.miberen.mapapp.export

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.support.v4.app.FragmentActivity
import android.support.v4.app.NotificationCompat
import android.widget.Toast
import com.miberen.mapapp.R
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.FileSharing
import com.miberen.mapapp.MapView
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.ScreenUtil
import java.io.File
import java.io.FileOutputStream

/**
 * Render a bitmap of the current map based on its size, compress as image file.
 *
 * @param outFile The destination file the image should be saved into.
 * @param notifyOnly If true, the map will be rendered and saved as image and given back to the user with a notification.
 */
open class MapPrintTask(activity: FragmentActivity, private val mapView: MapView, private val outFile: File,
                   private val notifyOnly: Boolean) : ProgressAsyncTask<Void, Void, File>(activity) {

    private val hostActivity: Activity = activity
    private var bitmap: Bitmap? = null
    /**
     * Set when rendering or writing fails; finishExport uses its message for the toast.
     */
    private var error: Exception? = null

    constructor(activity: FragmentActivity, mapView: MapView, notifyOnly: Boolean)
            : this(activity, mapView, File(AppUtils.getTmpDir(activity), "print.png"), notifyOnly)

    private fun showShareNotification(targetFile: File) {
        val notificationManager = activity2.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(activity2)
        // The notification is dismissed when the user taps it.
        builder.setAutoCancel(true)

        builder.setContentTitle(activity2.getString(R.string.app_name))
                .setContentText("Image captured")
                .setSmallIcon(R.drawable.icon)

        // Constructing the style with the builder attaches it, so no setStyle call is needed.
        NotificationCompat.BigPictureStyle(builder).bigPicture(bitmap)

        val uri = FileSharing.getShareUri(activity2, targetFile)

        val viewIntent = Intent()
        viewIntent.action = Intent.ACTION_VIEW
        viewIntent.setDataAndType(uri, "image/png")
        // Lets the app that handles the view intent read the shared URI.
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Both PendingIntents use request code 0 but differ in action, so they do not match each
        // other. Android 12+ requires an explicit mutability flag.
        val piViewImage = PendingIntent.getActivity(activity2, 0, viewIntent, PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(piViewImage)

        val shareIntent = Intent()
        shareIntent.type = "image/png"
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        shareIntent.action = Intent.ACTION_SEND
        val piShareImage = PendingIntent.getActivity(activity2, 0, shareIntent, PendingIntent.FLAG_IMMUTABLE)
        builder.addAction(android.R.drawable.ic_menu_share, activity2.getString(R.string.share), piShareImage)

        // The fixed id 123 makes each new print replace the previous notification.
        notificationManager.notify(123, builder.build())
        // Only the notifyOnly path reaches here, so this is where that path's bitmap is recycled.
        bitmap!!.recycle()
    }

    override fun doInBackground(vararg params: Void?): File? {
        return try {
            // A width or height of 0 makes createBitmap throw; the catch below turns that into a
            // null result.
            bitmap = Bitmap.createBitmap(mapView.width, mapView.height, Bitmap.Config.ARGB_8888)
            mapView.setBackgroundBitmap(bitmap)

            // use closes the stream even if compress throws; PNG is lossless, so quality 100 has
            // no effect.
            FileOutputStream(outFile).use { fos ->
                bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }
            // With notifyOnly the bitmap stays alive for the BigPictureStyle preview.
            if (!notifyOnly) {
                bitmap!!.recycle()
            }
            outFile

        } catch (e: Exception) {
            AppLog.logException(e)
            this.error = e
            null
        }
    }

    protected open fun finishExport(result: File?) {
        super.onPostExecute(result)

        ScreenUtil.setOrientationLocked(hostActivity, false)

        // Success with notifyOnly posts the notification; failure without notifyOnly shows a
        // toast. The other two combinations show nothing.
        if (notifyOnly && result != null) {
            showShareNotification(result)
        } else if (!notifyOnly && result == null) {
            // Falls back to the generic error string when no exception was recorded.
            Toast.makeText(activity2,
                    if (error != null) error!!.localizedMessage
                    else activity2.getString(R.string.error_occurred), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onPostExecute(result: File?) {
        // Forwards to the open finishExport so subclasses can override completion.
        finishExport(result)
    }

    override fun onPreExecute() {
        super.onPreExecute()
        // Paired with the unlock in finishExport.
        ScreenUtil.setOrientationLocked(hostActivity, true)
    }
}
