package com.miberen.mapapp.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Intent
import android.os.Bundle

/**
 * A simple alert dialog. Let's the callee handle the logic via
 * interface [ActionDialogFragment.ResultListener]
 *
 * Possible parameters within a Bundle / Arguments:
 *  - `action : the return value to identify the action`
 *  - `returnData : the data to be handed back via the action callback`
 *  - `msg : the message to display`
 *  - `title : the title`
 *  - `bt.pos.visible : a boolean flag if the positive button will be visible - Default: true`
 *  - `bt.pos.txt : the String as label of the positive button - Default: OK`
 *  - `bt.neg.txt : the String as label of the negative button - Default: Cancel`
 *  - `bt.neg.visible : boolean flag if the negative button will be visible - Default: true`
 */
class PlatformAlertDialogFragment : DialogFragment() {

    /**
     * Holds the data that came via the bundle
     */
    private var returnData: Intent? = null

    private var action: Int = 0

    /**
     * The order is: a target fragment implementing the callback, then the activity, and finally
     * onActivityResult on a plain target fragment with RESULT_OK. With no target and no callback
     * activity, nothing is delivered.
     */
    private fun deliverResult() {
        val target = targetFragment
        if (target != null && target is ActionDialogFragment.ResultListener) {
            target.onPositive(action, returnData)
        } else {
            val act = activity
            if (act is ActionDialogFragment.ResultListener) {
                act.onPositive(action, returnData)
            } else {
                target?.onActivityResult(action, Activity.RESULT_OK, returnData)
            }
        }
    }

    /**
     * Called last, just before the dialog is created; currently it adds nothing.
     */
    private fun configureDialog(savedInstanceState: Bundle?, builder: AlertDialog.Builder) {
        // empty no op
    }

    /**
     * @see DialogFragment.onCreateDialog
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This class uses the platform android.app.DialogFragment, not the support library one
        // like the other dialogs.
        val builder = AlertDialog.Builder(activity)

        // Without an action argument, the request code of the target fragment identifies the
        // result.
        action = if (arguments!!.containsKey("action"))
            arguments!!.getInt("action")
        else
            targetRequestCode

        if (arguments!!.containsKey("returnData")) {
            returnData = arguments!!.getParcelable("returnData") as Intent?
        }
        val posVisible = if (arguments!!.containsKey("bt.pos.visible")) arguments!!.getBoolean("bt.pos.visible") else true
        // An absent bt.pos.txt falls back to the platform OK label.
        val posButtonLabel = arguments?.getString("bt.pos.txt") ?: getString(android.R.string.ok)
        val title = arguments?.getString("title")
        if (title != null) {
            builder.setTitle(title)
        }
        val msg = arguments?.getString("msg")
        if (msg != null) {
            builder.setMessage(msg)
        }
        if (posVisible) {
            builder.setPositiveButton(posButtonLabel) { _, _ -> deliverResult() }
        }
        val negVisible = if (arguments!!.containsKey("bt.neg.visible")) arguments!!.getBoolean("bt.neg.visible") else true
        val negButtonLabel = arguments!!.getString("bt.neg.txt") ?: getString(android.R.string.cancel)
        if (negVisible) {
            // The negative path has no onActivityResult fallback; if neither target nor activity
            // implements the callback, only the dismissal happens.
            builder.setNegativeButton(negButtonLabel) { _, _ ->
                var listener: ActionDialogFragment.ResultListener? = null
                val target = targetFragment
                if (target != null && target is ActionDialogFragment.ResultListener) {
                    listener = target
                } else if (activity is ActionDialogFragment.ResultListener) {
                    listener = activity as ActionDialogFragment.ResultListener?
                }
                listener?.onNegative(action, returnData)
            }
        }

        configureDialog(arguments, builder)

        return builder.create()
    }

    companion object
}
