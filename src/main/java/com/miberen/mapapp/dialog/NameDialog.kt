/*
 * Asks for a single name in one EditText and reports the trimmed text back. onCreateDialog reads
 * the arguments (action, item ids, extra bundle, hint, suggestion, button labels, cancelability)
 * and inflates the view. The positive button or the keyboard's Done calls submit, which prefers
 * the target fragment over the activity and then dismisses. nameET is only assigned in
 * onCreateDialog, so every method that touches it depends on that having run.
 */
package com.miberen.mapapp.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.miberen.mapapp.R

/**
 * A input dialog that lets you enter a name.
 *
 * @see NameCallback
 */
class NameDialog : DialogFragment(), TextView.OnEditorActionListener {

    private lateinit var nameET: EditText
    private var action: Int = 0
    /**
     * Item ids and the extra bundle reach the callback as given; hasItemIds only decides whether
     * the ids go into the fallback intent.
     */
    private var itemIds: LongArray? = null
    private var hasItemIds = false
    private var xtra: Bundle? = null

    /**
     * hide the keyboard.
     */
    private fun hideKeyboard() {
        val imm = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(nameET.windowToken, 0)
    }

    /**
     * Submit the result to the callback target.
     * Try the target-fragment first; if there is none,
     * the activity will be tried.
     */
    private fun submit() {
        hideKeyboard()

        val name = nameET.text.toString().trim { it <= ' ' }
        // first try the target fragment...
        val target = targetFragment
        // A target fragment wins over the activity. The fragment callback gets targetRequestCode,
        // while the intent fallback and the activity get action.
        if (target is NameCallback) {
            target.onNameResult(targetRequestCode, name, itemIds, xtra)
        } else if (target != null) {
            val data = Intent()
            data.putExtra("name", name)
            if (hasItemIds) {
                data.putExtra("itemIds", itemIds)
            }
            target.onActivityResult(action, Activity.RESULT_OK, data)
        } else {
            // it's not the target-fragment... check for the activity
            val activity = activity
            // If neither the target nor the activity implements the callback, the name is dropped,
            // but the dialog still closes.
            if (activity is NameCallback) {
                activity.onNameResult(action, name, itemIds, xtra)
            }
        }
        dismiss()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        nameET.selectAll()
        nameET.requestFocus()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments!!

        // Without an "action" argument the code falls back to the target request code, so every
        // delivery path then uses the same number.
        action = if (args.containsKey("action")) args.getInt("action") else targetRequestCode
        if (args.containsKey("itemIds")) {
            itemIds = args.getLongArray("itemIds")
            hasItemIds = true
        }
        if (args.containsKey("xtra")) {
            xtra = args.getBundle("xtra")
        }

        val builder = AlertDialog.Builder(activity)
        if (args.containsKey("title")) {
            builder.setTitle(args.getString("title"))
        }

        val view = activity!!.layoutInflater.inflate(R.layout.dlg_enter_name, null)
        nameET = view.findViewById(R.id.et_name)
        if (args.containsKey("name.hint")) {
            nameET.hint = args.getString("name.hint")
        }
        // A saved, trimmed text from onSaveInstanceState overrides the caller's suggestion after
        // recreation.
        if (savedInstanceState != null && savedInstanceState.containsKey("name.sug")) {
            nameET.setText(savedInstanceState.getString("name.sug"))
        } else if (args.containsKey("name.sug")) {
            nameET.setText(args.getString("name.sug"))
        }

        builder.setView(view)

        builder.setPositiveButton(if (args.containsKey("bt.pos.txt")) args.getString("bt.pos.txt") else getString(android.R.string.ok), DialogInterface.OnClickListener { _, _ -> submit() })
        builder.setNegativeButton(if (args.containsKey("bt.neg.txt")) args.getString("bt.neg.txt") else getString(android.R.string.cancel), DialogInterface.OnClickListener { _, _ -> hideKeyboard() ; dialog.dismiss() })

        nameET.setOnEditorActionListener(this)
        // Cancelability is changed only when "cnclbl" is present; otherwise the builder default
        // applies.
        if (args.containsKey("cnclbl")) {
            builder.setCancelable(args.getBoolean("cnclbl"))
        }
        return builder.create()
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Only Done submits; other actions return false and get the default handling.
        return when (actionId) {
            EditorInfo.IME_ACTION_DONE -> {
                submit()
                true
            }
            else -> false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored trimmed, so leading or trailing spaces typed by the user are lost across
        // recreation.
        outState.putString("name.sug", nameET.text.toString().trim { it <= ' ' })
    }

    /**
     * Callback interface.
     */
    interface NameCallback {

        /**
         * Get the text reported back.
         *
         * @param action Code to determine the calling "type".
         * @param name The entered text
         * @param extra Optional additional data.
         */
        fun onNameResult(action: Int, name: String, itemIds: LongArray?, extra: Bundle?)
    }

    companion object
}
