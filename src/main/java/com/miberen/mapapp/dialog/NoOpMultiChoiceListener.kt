/*
 * One shared do-nothing checkbox listener for dialogs whose list view tracks the checked state
 * itself.
 */
package com.miberen.mapapp.dialog

import android.content.DialogInterface

/**
 * Simple nop multi choice listener.
 */
object NoOpMultiChoiceListener : DialogInterface.OnMultiChoiceClickListener {
    override fun onClick(dialog: DialogInterface, which: Int, isChecked: Boolean) {}
}
