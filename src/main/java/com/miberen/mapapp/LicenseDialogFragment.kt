/*
 * Shows the app license in a dialog that can't be cancelled, fills its WebView from a background
 * task, and reports the user's choice to the hosting activity. onCreateDialog builds the WebView
 * and both buttons, starts LicenseHtmlLoader, and returns the dialog; the HTML arrives later.
 * Either button notifies the activity only if it implements LicenseDialogCallback, then dismisses
 * the dialog.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.webkit.WebView

/**
 * Load the apps license asynchronous and present it into a WebView.
 */
class LicenseDialogFragment : DialogFragment() {

    /**
     * A callback for accepting or decline the software license.
     */
    interface LicenseDialogCallback {
        /**
         * When declined by the user.
         */
        fun onLicenseDeclined()

        /**
         * When accepted by the user.
         */
        fun onLicenseAccepted()
    }


    /**
     * doInBackground reads the license off the main thread through loadHtml; onPostExecute hands
     * the text to showHtml on the main thread.
     */
    private class LicenseHtmlLoader(private val activity: FragmentActivity?, private val view: WebView) : AsyncTask<Void, Void, String>() {

        protected fun loadHtml(vararg params: Void): String? {
            return LicenseLoader.readLicense(activity!!)
        }

        protected fun showHtml(result: String?) {
            super.onPostExecute(result)

            // A null result leaves the WebView blank while the buttons still work.
            if (result != null) {
                view.loadDataWithBaseURL("fake://url/to/go/whatsoever",
                        result, "text/html", "utf-8", null)
            }
        }

        override fun doInBackground(vararg params: Void): String? {
            return loadHtml(*params)
        }

        override fun onPostExecute(result: String?) {
            showHtml(result)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = activity

        val wv = WebView(act)

        val ab = AlertDialog.Builder(act)
        // Back and outside taps can't close the dialog, so the user must accept or decline.
        ab.setCancelable(false)
        ab.setView(wv)

        ab.setNegativeButton(R.string.i_do_not_accept) { _, _ ->
            if (act is LicenseDialogCallback) {
                act.onLicenseDeclined()
            }
            dialog.dismiss()
        }

        ab.setPositiveButton(R.string.i_accept) { _, _ ->
            if (act is LicenseDialogCallback) {
                act.onLicenseAccepted()
            }
            dialog.dismiss()
        }

        // The loader is started before create(). The WebView is already the builder's view, so the
        // HTML lands in this dialog.
        LicenseHtmlLoader(act, wv).execute()

        return ab.create()
    }

}
