/*
 * Map print task that, once the base export has run and a file was written, offers the user a
 * dialog to view or share that file.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import com.miberen.mapapp.dialog.ListItemSelectDialogFragment
import com.miberen.mapapp.export.MapPrintTask
import java.io.File

internal class ExportFileTask(private val act: TileMapActivity, ctx: FragmentActivity, mapView: MapView, outDir: File, async: Boolean) : MapPrintTask(ctx, mapView, outDir, async) {
    override fun finishExport(file: File?) {
        super.finishExport(file)
        if (null != file) {
            val f = ListItemSelectDialogFragment()
            val args = Bundle()
            // The action code and the two labels under "slct.arr" are passed to the dialog as
            // arguments, in view then share order.
            args.putInt("action", 323)
            args.putStringArray("slct.arr", arrayOf(act.getString(R.string.view), act.getString(R.string.share)))
            f.arguments = args
            DialogUtils.showDialogIfAlive(act, f)
        }
    }

    /**
     * Sends the task result into finishExport, so a null result gets only the base handling and no
     * dialog.
     */
    override fun onPostExecute(result: File?) {
        finishExport(result)
    }
}
