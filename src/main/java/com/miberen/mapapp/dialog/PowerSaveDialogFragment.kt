package com.miberen.mapapp.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.support.v4.app.DialogFragment

import com.miberen.mapapp.R
import com.miberen.mapapp.util.AppLog

class PowerSaveDialogFragment : DialogFragment() {

    /**
     * See if some activity can handle the [Intent.ACTION_POWER_USAGE_SUMMARY]
     * @return `true` if something is available, otherwise `false`.
     */
    private fun hasPowerUsageSettings(): Boolean {
        // Returns false when the fragment is detached and has no context.
        val pckMgr = context?.packageManager
        val infoStartSettings: ResolveInfo? = pckMgr?.resolveActivity(Intent(Intent.ACTION_POWER_USAGE_SUMMARY), 0)
        return infoStartSettings != null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val abb = AlertDialog.Builder(activity)

        abb.setMessage(R.string.warning_powersave_mode)

        // The settings button is offered only when some activity resolves the intent; the launch
        // is still guarded in case it fails.
        if (hasPowerUsageSettings()) {
            abb.setNeutralButton(R.string.open_settings) { d, _ ->
                try {
                    startActivity(Intent(Intent.ACTION_POWER_USAGE_SUMMARY))
                } catch (e: Exception) {
                    AppLog.logException(e)
                }
            }
        }

        // There is no negative button, so dismissing the dialog notifies nobody.
        abb.setPositiveButton(R.string.continue_anyway) { _, _ ->
            val act = activity
            if (act is ActionDialogFragment.ResultListener) {
                // The fixed action 23169 identifies this dialog to the callback, and no return
                // data is passed.
                act.onPositive(23169, null)
            }
        }
        return abb.create()
    }

    companion object {
        /**
         * Check if the device seems to be using the power save mode.
         *
         * @param ctx The Context which checks the status - needed.
         * @return `false` is we're on Android &lt; L, otherwise the outcome of the check.
         */
        fun isPowerSaveMode(ctx: Context): Boolean {
            // PowerManager.isPowerSaveMode exists only from Lollipop on; earlier versions always
            // report false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val pMgr = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
                return pMgr.isPowerSaveMode
            }
            return false
        }
    }
}
