/*
 * Warns about restricted SD card writes and offers to store the secondary external app directory
 * as the cache root. onCreateDialog builds the message from a path argument and that directory,
 * and fixes the request code. The positive button runs saveSdCardRoot, which writes the path to
 * default shared preferences and calls the activity's onPositive. The negative button calls
 * onNegative, and the neutral button opens an explanatory web page.
 */
package com.miberen.mapapp.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.Toast

import com.miberen.mapapp.R
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.TextFormatter
import com.miberen.mapapp.util.PrefsUtils

/**
 * Dialog warning about the restricted SD card access since KitKat. Offers to use the app specific
 * folder on the SD card as cache root.
 */
class KitKatSdCardDialogFragment : DialogFragment() {

    /**
     * Request code handed back to ActionDialogFragment.ResultListener in onPositive and onNegative.
     */
    private var requestCode: Int = 0

    /**
     * The directory is resolved again at click time rather than reusing the one shown in the
     * message. When it is null, only an error toast appears and nothing is stored.
     */
    private fun saveSdCardRoot() {
        val root = AppUtils.getSecondaryExternalDir(activity)
        val t = if (root != null) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            val editor = prefs.edit().putString("sdcard.cache.root", root.absolutePath)
            PrefsUtils.save(editor)
            Toast.makeText(activity, root.absolutePath, Toast.LENGTH_SHORT)
        } else {
            Toast.makeText(activity, R.string.error_occurred, Toast.LENGTH_SHORT)
        }
        t.show()

        val activity = activity
        // onPositive is called whether or not a path was saved, always with a null payload.
        if (activity is ActionDialogFragment.ResultListener) activity.onPositive(requestCode, null)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        val params = arguments
        // An ACTION argument overrides targetRequestCode. This lets a caller without a target
        // fragment still choose the code reported back.
        requestCode = if (params != null && params.containsKey(ACTION)) params.getInt(ACTION)
        else targetRequestCode

        // Without a KEY_PATH argument, the message shows the current app root directory.
        val path = if (params != null && params.containsKey(KEY_PATH)) params.getString(KEY_PATH) else AppUtils.getAppRootDir(activity)!!.absolutePath
        builder.setTitle(activity.getString(R.string.dlg_wrn_sdcard_title))
        val virtualExtDir = AppUtils.getSecondaryExternalDir(activity)
        // When no secondary directory exists, the message shows the not-available text wrapped in
        // angle brackets instead of a path.
        val sdCardName = virtualExtDir?.absolutePath ?: ("< " + getString(R.string.not_available)) + " >"
        builder.setMessage(TextFormatter.formatAppString(activity, R.string.dlg_wrn_kitkat_sdcard_0_0, arrayOf(path, sdCardName)))

        builder.setPositiveButton(R.string.set, object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                saveSdCardRoot()
            }

        })
        // The negative label comes from KEY_NEG_TXT when supplied, otherwise the system cancel
        // text.
        val btTxt = if (params != null && params.containsKey(KEY_NEG_TXT))
            params.getString(KEY_NEG_TXT)
        else
            getString(android.R.string.cancel)
        builder.setNegativeButton(btTxt, object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                val activity = activity
                if (activity is ActionDialogFragment.ResultListener)
                    activity.onNegative(requestCode, null)
            }
        })

        // Opens a fixed page through ACTION_VIEW and reports no result to the activity.
        builder.setNeutralButton(R.string.more_info, object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface?, which: Int) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.mapapp-vendor.example/apps/kitkat_sdcard.html"))
                startActivity(intent)
            }
        })

        return builder.create()
    }

    companion object {
        const val ACTION = "action"
        const val KEY_PATH = "path"
        const val KEY_NEG_TXT = "bt.neg.txt"
    }
}
