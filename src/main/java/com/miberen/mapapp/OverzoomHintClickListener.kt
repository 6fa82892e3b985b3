/*
 * Shows an overzoom note in a DoNotShowAgainDialog and hides the activity's data fields.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.View
import com.miberen.mapapp.dialog.DoNotShowAgainDialog

private class OverzoomHintClickListener(private val act: TileMapActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val overzoomInfo = DoNotShowAgainDialog()
        val args = Bundle()
        args.putString("title", act.getString(R.string.overzoom))
        args.putString("msg", act.getString(R.string.overzoom_note))
        args.putString("pref_key", "overzoom_hint")
        overzoomInfo.arguments = args
        DialogUtils.showDialogIfAlive(act, overzoomInfo)
        // The data fields are hidden right after the dialog is requested, whether or not it is
        // shown.
        act.setDataFieldsVisible(false)
    }
}
