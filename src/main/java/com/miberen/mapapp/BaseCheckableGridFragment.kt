/*
 * Shows a grid in multiple-choice mode and keeps a support action mode in step with how many of
 * its items are checked. Each click on the grid calls updateActionMode, which starts the mode on
 * the first checked item, sets its title to the count and ends it when nothing is checked. Checked
 * positions go into the saved state, are read back in onActivityCreated and are applied to the
 * grid in the next onResume. Subclasses supply the mode's callback, usually a
 * CheckActionModeCallback. When an optional feature is missing, the fragment also inflates a
 * banner and clears it again in onDestroyView.
 */
package com.miberen.mapapp

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.AdapterView
import android.widget.GridView
import android.widget.TextView
import android.os.Bundle
import com.miberen.mapapp.util.CollectionUtils

/**
 * Fragment for a grid with multi select capabilities.
 *
 *
 */
abstract class BaseCheckableGridFragment(private val layoutRes: Int, private val emptyTextRes: Int) : Fragment(), AdapterView.OnItemClickListener {

    /**
     * Non-null only while the contextual bar is shown; finishActionMode, onDestroyView, the empty
     * branch of updateActionMode and the callback's onDestroyActionMode all reset it to null.
     */
    protected var actionMode: ActionMode? = null
    /**
     * Holds restored positions only until the next onResume applies them; it is then cleared so
     * that a later resume does not check them again.
     */
    private var checkedPositions: IntArray? = null
    private var actionModeEnabled: Boolean = false
    lateinit var gridView: GridView
    lateinit var tvEmpty: TextView

    private var adBanner: BannerHolder? = null

    protected var isActionModeEnabled: Boolean
        get() = actionModeEnabled
        set(actionModeEnabled) {
            this.actionModeEnabled = actionModeEnabled
        }

    /**
     * [true] will restore selection for list items during [.onResume]; default is [true].
     */
    var restoreSelection = true

    /**
     * The platform returns an empty array when the adapter has no stable ids, and updateActionMode
     * then never starts the mode.
     */
    val checkedItemIds: LongArray
        get() = gridView.checkedItemIds

    /**
     * Start/finish the action-mode if necessary.
     */
    protected open fun updateActionMode() {
        // Example: three checked items give the title "3"; unchecking the last one takes the else
        // branch and ends the mode.
        val ls = checkedItemIds
        if (ls.size >= 1) {
            if (actionMode == null) {
                // The hosting activity must be an AppCompatActivity, or this cast throws.
                actionMode = (activity as AppCompatActivity).startSupportActionMode(createActionModeCallback())
            }

            // Invalidating reruns onPrepareActionMode, so menu items that need a single selection
            // are re-enabled or disabled for the new count.
            actionMode!!.invalidate()
            actionMode!!.title = ls.size.toString()
        } else if (ls.isEmpty() && actionMode != null) {
            // finish() also triggers the callback's onDestroyActionMode, which unchecks every
            // item.
            actionMode!!.finish()
            actionMode = null
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (savedInstanceState != null && savedInstanceState.containsKey(BKEY_CHECKED_POS)) {
            checkedPositions = savedInstanceState.getIntArray(BKEY_CHECKED_POS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(layoutRes, container, false)

        gridView = rootView.findViewById<View>(R.id.gridview) as GridView
        if (gridView == null) throw IllegalStateException("No list view found.")

        gridView.onItemClickListener = this
        // In this mode the grid toggles an item's checked state before onItemClick runs, so
        // checkedItemIds already holds the new selection there.
        gridView.choiceMode = GridView.CHOICE_MODE_MULTIPLE

        tvEmpty = rootView.findViewById(android.R.id.empty)
        tvEmpty.setText(emptyTextRes)
        gridView.emptyView = tvEmpty

        // When the feature is present, adBanner stays null and the clearBanner call in
        // onDestroyView does nothing.
        if (false == AppUtils.hasOptionalFeature(activity!!)) {

            adBanner = MapAppSpecificsHolder.getInstance(activity!!).createOverlayProvider(activity)

            if (adBanner != null) {
                val adViewStub = rootView.findViewById<ViewStub>(R.id.adView_viewstub)
                adBanner!!.inflateBanner(activity, adViewStub, null)
            }
        }

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Ends the action mode together with the view, so it does not outlive the grid.
        if (actionMode != null) {
            actionMode?.finish()
            actionMode = null
        }

        adBanner?.clearBanner(activity)
    }

    /**
     * Create the ActionMode.Callback for list item selection(s).
     *
     * @return the ActionMode.Callback for list item selection(s).
     */
    abstract fun createActionModeCallback(): ActionMode.Callback

    /**
     * The check state has already been toggled by the grid, so this only has to sync the action
     * mode with it.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        updateActionMode()
    }

    /**
     * Finish the action-mode if active.
     */
    protected fun finishActionMode() {
        actionMode?.let {
            it.finish()
            actionMode = null
        }
    }

    override fun onResume() {
        super.onResume()

        // When this is false, pending positions are neither applied nor cleared.
        if (!restoreSelection) return

        if (checkedPositions != null) {
            for (position in checkedPositions!!) {
                gridView.setItemChecked(position, true)
            }

            // An empty saved array starts no mode, but the pending array is still cleared.
            if (checkedPositions!!.isNotEmpty()) {
                updateActionMode()
            }
            checkedPositions = null
        } else {
            // With no pending positions, any mode left over from before is ended.
            finishActionMode()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The sparse array can hold false entries for items that were unchecked, so only the true
        // keys are kept: {2:true, 5:false, 7:true} gives [2, 7].
        val checkedPositions = gridView.checkedItemPositions
        val len = checkedPositions.size()
        if (len > 0) {
            val positions = ArrayList<Int>()
            for (i in 0 until len) {
                if (checkedPositions.valueAt(i)) {
                    positions.add(checkedPositions.keyAt(i))
                }
            }
            outState.putIntArray(BKEY_CHECKED_POS, CollectionUtils.toIntArray(positions))
        } else {
            // Removing the key means onActivityCreated finds nothing to restore.
            outState.remove(BKEY_CHECKED_POS)
        }
    }

    /**
     * Implementation of an [ActionMode.Callback] to be used as single or batch action mode.
     *
     */
    abstract inner class CheckActionModeCallback : ActionMode.Callback {

        /**
         * Menu item ids that are enabled only while exactly one item is checked.
         */
        var singleSelectionActions: IntArray? = null
            private set

        constructor()

        constructor(vararg singleSelectionActions: Int) {
            this.singleSelectionActions = singleSelectionActions
        }

        /**
         * Runs however the mode ends, including through the back key. It unchecks every item in
         * the grid and clears the outer actionMode.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            for (i in 0 until gridView.count) {
                gridView.setItemChecked(i, false)
            }
            actionMode = null
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Without single-selection actions, returning false reports that the menu was left
            // unchanged.
            singleSelectionActions ?: return false

            val selectedIds = checkedItemIds

            for (resId in singleSelectionActions!!) {
                val mi = menu.findItem(resId)
                mi?.isEnabled = selectedIds.size == 1
            }

            return true
        }
    }

    companion object {
        private const val BKEY_CHECKED_POS = "bkey.checked.pos"
    }
}
