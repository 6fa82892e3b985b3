/*
 * Builds a checkbox dialog from the "slct.arr" labels and hands the checked items to a
 * SingleChoiceDialog.OnSelectionListener when the positive button is pressed. Initial states come
 * from "slct.states.arr", or every item starts checked. While the dialog is open the ListView
 * tracks the checkboxes itself. On confirmation, the checked positions are read back from the
 * ListView and optionally mapped through "slct.retvals.arr". The target fragment is told first,
 * and the activity only as a fallback.
 */
package com.miberen.mapapp.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment

import com.miberen.mapapp.R

/**
 * Pop up with checkboxes to select multiple items.
 *
 * Possible params:
 *  - `INT action : the return value to identify the action`
 *  - `bt.pos.txt : the String of the positive button`
 *  - `slct.arr : the STRING_ARRAY with the lables.`
 *  - `slct.retvals.arr : the INT_ARRAY with the same size as the labels array. Gets mapped during onClickListener and calls onSelected.`
 */
class MultiSelectDialogFragment : DialogFragment() {

    /**
     * When null, the raw list positions are reported. Otherwise this array has exactly one entry
     * per label.
     */
    private var returnValues: IntArray? = null
    private var action: Int = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments
                ?: throw IllegalStateException("No arguments set!")
        if (!args.containsKey("slct.arr")) {
            throw IllegalStateException("No selectables given!")
        }

        // Bundle.getInt yields 0 when "action" is missing.
        action = args.getInt("action")

        val abb = AlertDialog.Builder(activity)

        if (args.containsKey("title")) {
            abb.setTitle(args.getString("title"))
        }

        val selectables = args.getStringArray("slct.arr")

        if (args.containsKey("slct.retvals.arr")) {
            val values = args.getIntArray("slct.retvals.arr")
            // For example, 3 labels with 2 return values throws here.
            if (values == null || values.size != selectables!!.size) {
                throw IllegalArgumentException("return values not valid!")
            }
            this.returnValues = values
        }

        val checked = BooleanArray(selectables!!.size)

        if (args.containsKey("slct.states.arr")) {
            val states = args.getBooleanArray("slct.states.arr")
            var i = 0
            // Only the overlap is copied. With 4 labels and 2 states, items 2 and 3 stay
            // unchecked, and any extra states are ignored.
            val l = Math.min(checked.size, states!!.size)
            while (i < l) {
                checked[i] = states[i]
                i++
            }
        } else {
            for (i in checked.indices) {
                checked[i] = true
            }
        }

        // The listener does nothing because the ListView records each toggle, and the positive
        // button reads that record.
        abb.setMultiChoiceItems(selectables, checked, NoOpMultiChoiceListener)

        abb.setPositiveButton(if (args.containsKey("bt.pos.txt")) args.getString("bt.pos.txt") else getString(R.string.select)) { dialog, _ ->
            val clv = (dialog as AlertDialog).listView
            // The sparse array can keep unchecked items as false entries, so each value is tested,
            // not just each key.
            val checkedPositions = clv.checkedItemPositions
            val checkedPositionsList = ArrayList<Int>()
            var i = 0
            val l = checkedPositions.size()
            while (i < l) {
                if (checkedPositions.valueAt(i)) {
                    checkedPositionsList.add(checkedPositions.keyAt(i))
                }
                i++
            }

            val results = IntArray(checkedPositionsList.size)
            for (j in results.indices) {
                if (returnValues == null) {
                    results[j] = checkedPositionsList[j]
                } else {
                    // For example, return values [10, 20, 30] with positions 0 and 2 checked give
                    // results [10, 30].
                    results[j] = returnValues!![checkedPositionsList[j]]
                }
            }
            val target = targetFragment
            // If neither the target fragment nor the activity implements the listener, the results
            // are dropped.
            if (target != null && target is SingleChoiceDialog.OnSelectionListener) {
                target.onSelected(action, results)
            } else {
                val act = activity
                if (act is SingleChoiceDialog.OnSelectionListener) {
                    act.onSelected(action, results)
                }
            }
        }

        abb.setNegativeButton(android.R.string.cancel, null)

        return abb.create()
    }

    companion object {

        /**
         * Linear scan for the value, and a null array counts as not containing it.
         */
        fun contains(returnIndices: IntArray?, value: Int): Boolean {
            if (returnIndices == null) {
                return false
            }
            for (`val` in returnIndices) {
                if (`val` == value) {
                    return true
                }
            }
            return false
        }
    }
}
