/*
 * Shows a dialog with one text field per entry of the "text.hints" argument and reports the
 * trimmed texts back to the caller. onCreateDialog reads the arguments, builds the fields into
 * textETs and restores text and focus from a saved state that onSaveInstanceState writes. The
 * positive button or Done on the keyboard runs submit. submit hands the results, plus the optional
 * "ret.itemId" and "ret.parc" values, to the activity or the target fragment and then dismisses.
 */
package com.miberen.mapapp.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.support.design.widget.TextInputLayout
import android.support.v4.app.DialogFragment
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.miberen.mapapp.R
import com.miberen.mapapp.util.LineGeometry

/**
 * Dialog to enter multiple texts.
 */
class MultiTextDialog : DialogFragment(), TextView.OnEditorActionListener {

    /**
     * Request code from the "action" argument, 0 when absent; it is passed to an activity callback
     * and to onActivityResult.
     */
    private var action: Int = 0
    private var itemId: Long = 0
    /**
     * The has-flags record whether the argument key existed, so submit only copies back values the
     * caller supplied.
     */
    private var hasItemId = false
    private var parcel: Parcelable? = null
    private var hasParcel = false

    /**
     * Fields in display order; index i of the result array comes from textETs[i]. Only
     * onCreateDialog fills this list.
     */
    private val textETs = ArrayList<EditText>()

    /**
     * hide the keyboard.
     */
    private fun hideKeyboard() {
        if (textETs.isNotEmpty()) {
            val imm = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            // The last field's window token is used; all fields sit in the same dialog window.
            imm.hideSoftInputFromWindow(textETs[textETs.size - 1].windowToken, 0)
        }
    }

    /**
     * Submit the result to the callback target.
     * Try the activity first; if it's not the callback,
     * the target-fragment will be tried.
     */
    private fun submit() {
        // Without an attached activity nothing is delivered and the dialog is not dismissed.
        val context = activity ?: return

        hideKeyboard()

        val result = Array(textETs.size) { "" }
        var i = 0
        val len = textETs.size
        while (i < len) {
            // Trimming drops leading and trailing characters up to and including the space, so "
            // Oak\n" becomes "Oak".
            result[i] = textETs[i].text.toString().trim { it <= ' ' }
            i++
        }

        val xtra = Bundle()
        if (hasItemId) {
            xtra.putLong("ret.itemId", itemId)
        }
        if (hasParcel) {
            xtra.putParcelable("ret.parc", parcel)
        }

        // check if there is an activity
        if (context is MultiTextCallback) {
            // An activity implementing the callback wins even when a target fragment is set, and
            // it receives action as its code.
            context.onMultiTextResult(action, result, xtra)
        } else {
            // now check for the target fragment
            val frag = targetFragment
            if (frag is MultiTextCallback) {
                // A fragment callback receives targetRequestCode instead of action.
                frag.onMultiTextResult(targetRequestCode, result, xtra)
            } else frag?.let {
                // Fallback for a target fragment without the callback: the extras bundle travels
                // as intent extras, with RESULT_OK and the code action. With no target at all,
                // nothing is reported.
                val data = Intent()
                data.putExtras(xtra)
                it.onActivityResult(action, Activity.RESULT_OK, data)
            }
        }
        dismiss()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Focus and the visible soft keyboard are set here, once the dialog window exists.
        // selectAll lets typing replace a suggested text in the first field.
        if (textETs.size > 0) {
            val et = textETs[0]
            dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            et.selectAll()
            et.requestFocus()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments!!

        // getInt yields 0 when "action" is missing.
        action = args.getInt("action")
        if (args.containsKey("ret.itemId")) {
            itemId = args.getLong("ret.itemId")
            hasItemId = true
        }
        if (args.containsKey("ret.parc")) {
            parcel = args.getParcelable("ret.parc")
            hasParcel = true
        }

        val builder = AlertDialog.Builder(activity)
        if (args.containsKey("title")) {
            builder.setTitle(args.getString("title"))
        }

        val inflater = activity!!.layoutInflater

        var padding = resources.getDimensionPixelSize(R.dimen.dp12)
        val layout = LinearLayout(context)
        val llp = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        layout.setPadding(padding, padding, padding, padding)
        layout.layoutParams = llp
        layout.orientation = LinearLayout.VERTICAL

        if (args.containsKey("text.hints")) {
            val hints = args.getStringArray("text.hints")
            var suggestions: Array<String>? = null
            // Texts saved by onSaveInstanceState take precedence over the caller's suggestions, so
            // edits survive a configuration change.
            if (savedInstanceState != null && savedInstanceState.containsKey("text.sugs")) {
                suggestions = savedInstanceState.getStringArray("text.sugs")
            } else if (args.containsKey("text.sugs")) {
                suggestions = args.getStringArray("text.sugs")
            }

            var lines: IntArray? = null
            if (args.containsKey("lines")) {
                lines = args.getIntArray("lines")
            }

            val cnt = hints!!.size

            var idx = 0
            while (idx < cnt) {
                // With attachToRoot true, inflate returns layout itself, so findViewById searches
                // all rows. Renaming both ids before the next pass makes the lookup find the newly
                // added row instead of the first one, and it keeps the rows from sharing ids.
                val v = inflater.inflate(R.layout.entermultitext_item, layout, true)
                val textInputLayout = v.findViewById<TextInputLayout>(R.id.textinputlayout)
                textInputLayout.id = LineGeometry.generateViewId()

                val et = v.findViewById<EditText>(R.id.edittext)
                et.id = LineGeometry.generateViewId()
                textInputLayout.hint = hints[idx]
                et.hint = hints[idx]
                val suggestion = suggestions
                // Suggestions may be shorter than hints or contain nulls; such fields stay empty.
                if (suggestion != null && idx < suggestion.size) {
                    val s = suggestion[idx]
                    if (s != null) {
                        et.setText(s)
                    }
                }

                if (lines != null && idx < lines.size) {
                    val curLines = lines[idx]

                    // A line count of 0 or less keeps the layout's defaults. One line gives a
                    // single-line field of at most 32 characters, and n lines allow n*32
                    // characters, e.g. 3 lines give a 96-character limit.
                    if (curLines > 0) {
                        if (curLines == 1) {
                            et.setSingleLine(true)
                            et.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(32))
                            et.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                        } else {
                            et.setLines(curLines)
                            et.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS or
                                    InputType.TYPE_TEXT_FLAG_MULTI_LINE
                            et.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(curLines * 32))
                        }
                        et.ellipsize = TextUtils.TruncateAt.END
                    }
                }
                et.setOnEditorActionListener(this)
                // Every field but the last moves focus onward. With 3 fields, indices 0 and 1 get
                // Next and index 2 gets Done, which triggers submit through onEditorAction.
                et.imeOptions = if (idx < cnt - 1) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE

                textETs.add(et)

                idx++
            }
        }

        builder.setView(layout)

        builder.setPositiveButton(if (args.containsKey("bt.pos.txt")) args.getString("bt.pos.txt") else getString(android.R.string.ok), DialogInterface.OnClickListener { _, _ -> submit() })
        // Cancel reports nothing back to the caller.
        builder.setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { _, _ -> hideKeyboard() ; dialog.dismiss() })

        if (textETs.size > 0) {
            if (savedInstanceState != null && savedInstanceState.containsKey("focus.index")) {
                val focusIdx = savedInstanceState.getInt("focus.index")
                // A saved index outside the current field count is ignored.
                if (focusIdx >= 0 && focusIdx < textETs.size) {
                    textETs[focusIdx].requestFocus()
                }
            } else {
                textETs[0].requestFocus()
            }
        }

        activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        return builder.create()
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Only Done is consumed; Next returns false, so the default handling moves focus.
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
        val len = textETs.size
        // Raw, untrimmed texts are saved under "text.sugs", the key onCreateDialog reads back as
        // suggestions.
        val sug = Array(len) { "" }

        var focusIdx = -1
        for (idx in 0 until len) {
            val et = textETs[idx]
            sug[idx] = et.text.toString()
            if (et.hasFocus()) {
                focusIdx = idx
            }
        }
        outState.putStringArray("text.sugs", sug)
        // focus.index is written only when some field has focus, so a restore without it falls
        // back to the first field.
        if (focusIdx != -1) {
            outState.putInt("focus.index", focusIdx)
        }
    }

    /**
     * Callback interface.
     */
    interface MultiTextCallback {

        /**
         * Get the text(s) and the optional type reported back.
         *
         * @param action Code to determine the calling "type" (optional)
         * @param text The entered texts
         * @param xtra An extra [Bundle].
         */
        fun onMultiTextResult(action: Int, text: Array<String>, xtra: Bundle)
    }

    companion object
}
