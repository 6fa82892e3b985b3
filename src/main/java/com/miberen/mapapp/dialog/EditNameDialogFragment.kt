/*
 * Shows a dialog with one text field, filled from saved state or arguments, and hands the trimmed
 * text to a callback when OK is pressed. The host activity is asked first, then the target
 * fragment. The callback's Boolean result decides whether the dialog closes, and with no callback
 * it always closes. onCreateDialog must run before confirm, because it sets editText and action.
 */
package com.miberen.mapapp.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import com.miberen.mapapp.R

class EditNameDialogFragment : android.support.v4.app.DialogFragment() {

    /**
     * Returning false keeps the dialog open, so the caller can, for example, flag an error on the
     * passed EditText.
     */
    interface EditNameCallback {
        fun onNameEntered(requestCode: Int, editText: EditText, newName: String): Boolean
    }

    private lateinit var editText: EditText

    /**
     * Request code given to an activity callback: the "action" argument if present, otherwise
     * targetRequestCode.
     */
    private var action = 0

    private fun hideKeyboard() {
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
    }

    private fun confirm() {
        hideKeyboard()

        val newName = editText.text.toString()

        // Remove any leading or trailing whitespace
        val trimmedNewName = newName.let {
            // Strips characters with code at or below space from both ends, e.g. "  ab " gives
            // st=2, end=3, "ab". All-whitespace input ends with st past end and gives "".
            var st = 0
            var end: Int = it.length - 1
            var trimLeading = true
            while (st <= end) {
                val pos = if (trimLeading) st else end
                val v = it[pos].toInt() <= ' '.toInt()
                if (trimLeading) {
                    if (v) st++ else trimLeading = false
                } else {
                    if (v) end-- else break
                }
            }
            return@let it.subSequence(st, end + 1).toString()
        }

        // Stays true when neither host implements the callback, so OK simply closes the dialog.
        var done = true
        if (activity is EditNameCallback) {
            val cb = activity as EditNameCallback
            done = cb.onNameEntered(action, editText, trimmedNewName)
        } else if (targetFragment is EditNameCallback) {
            // A target fragment receives targetRequestCode, not the "action" argument.
            val cb = targetFragment as EditNameCallback
            done = cb.onNameEntered(targetRequestCode, editText, trimmedNewName)
        }

        if (done)
            dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Dialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = arguments!!
        action = if (arguments.containsKey("action")) arguments.getInt("action") else targetRequestCode

        val builder = AlertDialog.Builder(activity)
        val inflater = activity!!.layoutInflater
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        val dialogView = inflater.inflate(R.layout.edittext_dlg, null)
        builder.setView(dialogView)

        editText = dialogView.findViewById(R.id.et_name)
        if (arguments.containsKey("name.hint")) {
            editText.hint = arguments.getString("name.hint")
        }
        when {
            // Saved state wins over the "name.sug" argument when both hold a value.
            savedInstanceState != null && savedInstanceState.containsKey("name.sug") -> editText.setText(savedInstanceState.getString("name.sug"))
            arguments.containsKey("name.sug") -> editText.setText(arguments.getString("name.sug"))
        }
        // Selecting everything lets typing replace the suggested name at once.
        editText.selectAll()

        builder.setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel) { _, _ ->
            hideKeyboard()
            dismiss()
        }
        val dialog = builder.create()
        // The OK button is wired after showing so that confirm() decides whether the dialog closes.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { confirm() }
        }
        return dialog
    }
}
