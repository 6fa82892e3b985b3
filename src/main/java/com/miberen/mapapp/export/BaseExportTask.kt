/*
 * Provides a shared base for background exports that produce a File on top of ProgressAsyncTask,
 * with the progress label defaulting to the exporting string. onPostExecute forwards to the
 * overridable postResult, so subclasses customise completion there. The base also holds the
 * offered formats (GPX, KML, KMZ unless given) and a helper that shows errors as a toast.
 */
package com.miberen.mapapp.export

import android.support.v4.app.FragmentActivity
import android.widget.Toast
import com.miberen.mapapp.R
import com.miberen.mapapp.ShareHelper.ExportFormat
import java.io.File

/**
 * Base class for export tasks.
 */
abstract class BaseExportTask<Params, Progress> protected constructor(ctx: FragmentActivity,
                                                                     private val supportedFormats: List<ExportFormat> = listOf(ExportFormat.GPX, ExportFormat.KML, ExportFormat.KMZ),
                                                                     labelResId: Int = R.string.pgr_exporting)
    : ProgressAsyncTask<Params, Progress, File>(ctx, labelResId) {

    /**
     * Chosen export format; starts null and is never assigned by this class.
     */
    var format: ExportFormat? = null

    protected open fun postResult(result: File?) {
        super.onPostExecute(result)
    }

    /**
     * Shows a toast with the message of the given error.
     */
    protected fun showError(e: Throwable) {
        // A null localizedMessage is appended as the text "null" after the colon and line break.
        val sb = StringBuilder(activity2.getString(R.string.error_occurred)).append(":\n").append(e.localizedMessage).toString()
        Toast.makeText(activity2, sb, Toast.LENGTH_SHORT).show()
    }

    fun getSupportedFormats(): Array<ExportFormat> {
        // Each call returns a new array built from the list.
        return supportedFormats.toTypedArray()
    }

    /**
     * Subclasses customise completion through postResult.
     */
    override fun onPostExecute(result: File?) {
        postResult(result)
    }
}
