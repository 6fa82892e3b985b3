package com.miberen.mapapp.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import com.miberen.mapapp.R

/**
 * A dialog holding the given array (String) for selection.
 *
 * Possible parameters within a Bundle/Arguments:
 *  - action : the return value to identify the action
 *  - returnData : the return data - will be given back within the onSingleItemSelected call
 *  - bt.neg.txt : the String as label of the negative button
 *  - slct.arr : the simple string array
 *  - close_after_click : if TRUE (default) the dialog closes after onSingleItemSelected returned
 *  - cst.thm (optional) : android.R.style<?>
 */
class ListItemSelectDialogFragment : DialogFragment() {

    private var action: Int = 0

    private var returnData: Intent? = null

    private var closeAfterClick: Boolean = true

    /**
     * Initiate own AlertDialog with a simple listview.

     * @see DialogFragment.onCreateDialog
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Arguments are required; creating the dialog without them throws.
        val args = arguments!!

        if (args.containsKey("action")) {
            this.action = args.getInt("action")
        }

        if (args.containsKey("returnData")) {
            returnData = args.getParcelable("returnData") as Intent?
        }

        if (args.containsKey("close_after_click")) {
            closeAfterClick = args.getBoolean("close_after_click")
        }

        val thm: Int
        if (args.containsKey("cst.thm")) {
            thm = args.getInt("cst.thm")
        } else {
            // -1 means no custom theme, so a theme id of -1 cannot be passed through cst.thm.
            thm = -1
        }
        val ctx: Context?
        if (thm == -1) {
            ctx = context
        } else {
            ctx = ContextThemeWrapper(activity, thm)
        }

        val abb = AlertDialog.Builder(ctx)

        if (args.containsKey("title")) {
            abb.setTitle(args.getString("title"))
        }

        if (args.containsKey("bt.neg.txt")) {
            // With a null listener the negative button only dismisses the dialog; no callback is
            // made.
            abb.setNegativeButton(args.getString("bt.neg.txt"), null)
        }

        val inflater = activity!!.layoutInflater
        // The inflater is cloned into the possibly themed context so the list layout picks up
        // cst.thm.
        val clonedInflater = inflater.cloneInContext(ctx)

        val dialogWatchList = clonedInflater.inflate(R.layout.frag_list_item_select, null)

        if (args.containsKey("info_text")) {
            val info = dialogWatchList.findViewById<View>(R.id.tv_info) as TextView
            info.text = args.getString("info_text")
            info.visibility = View.VISIBLE
        }

        // Without slct.arr no view is set, so the dialog shows only the title, the button and no
        // list.
        if (args.containsKey("slct.arr")) {
            val lv = dialogWatchList.findViewById<View>(R.id.listview) as ListView
            val items = args.getStringArray("slct.arr")!!

            // The context is null once the fragment is detached, which fails here.
            val adapter = ArrayAdapter(ctx!!, android.R.layout.simple_list_item_1, items)
            lv.adapter = adapter

            abb.setView(dialogWatchList)

            // The activity is captured when the dialog is built and is checked before the target
            // fragment.
            val act = activity
            lv.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>, v: View?, position: Int, id: Long) {
                    // If neither the activity nor the target fragment implements the callback, a
                    // click does nothing and the dialog stays open.
                    if (act is SingleItemSelectDialogFragmentCallback) {
                        // The position is reported together with the action and the returnData
                        // taken from the arguments.
                        act.onSingleItemSelected(this@ListItemSelectDialogFragment.action, position, this@ListItemSelectDialogFragment.returnData)
                        if (closeAfterClick) {
                            dialog.dismiss()
                        }
                    } else {
                        val target = targetFragment
                        if (target is SingleItemSelectDialogFragmentCallback) {
                            target.onSingleItemSelected(this@ListItemSelectDialogFragment.action, position, this@ListItemSelectDialogFragment.returnData)
                            if (closeAfterClick) {
                                dialog.dismiss()
                            }
                        }
                    }
                }
            }
        }
        return abb.create()
    }

    interface SingleItemSelectDialogFragmentCallback {

        fun onSingleItemSelected(action: Int, position: Int, returnData: Intent?)

    }

    companion object

}
