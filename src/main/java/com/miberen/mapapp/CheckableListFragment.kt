package com.miberen.mapapp

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.miberen.mapapp.util.CollectionUtils

/**
 * Fragment with a customizable (checkable)ListView
 *
 * @param layoutResId The layout Id to be used.
 * @param emptyTextResId The resource id for the text to show in an empty list.
 *
 */
abstract class CheckableListFragment(private val layoutResId: Int, private val emptyTextResId: Int):
        Fragment(), AdapterView.OnItemClickListener {

    /**
     * Subclasses supply the menu. The ids in singleSelectionActions are enabled only while exactly
     * one row is checked.
     */
    abstract inner class MyMultiChoiceModeListener : ActionMode.Callback {

        var singleSelectionActions: List<Int>? = null
            private set

        constructor()

        constructor(singleSelectionActions: List<Int>) {
            this.singleSelectionActions = singleSelectionActions
        }

        /**
         * Unchecks every row and forgets the mode, so the next check starts a fresh action mode.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            val lv = listView
            for (i in 0..(lv.count - 1)) {
                lv.setItemChecked(i, false)
            }
            setActionMode(null)
        }

        /**
         * Returns false when there are no single-selection actions, which tells the framework the
         * menu was not changed.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return singleSelectionActions?.let {
                // checkedItemIds is empty unless the adapter has stable ids. With 2 rows checked,
                // the single-selection items are disabled.
                val count = listView.checkedItemIds.size
                for (actionItemId in it) {
                    menu.findItem(actionItemId)?.let {
                        it.isEnabled = count == 1
                    }
                }
                true
            } ?: false
        }
    }

    private var actionMode: ActionMode? = null

    lateinit var listView: ListView
    lateinit var tvEmpty: TextView
    private var checkedPositions: IntArray? = null
    protected var isMultiSelectActive = false
        private set
    private var adManager: BannerHolder? = null

    protected var isSelectionEnabled = true

    /**
     * Option to disable the restore of the selection state in onResume.
     * Default is true!
     */
    var restoreSelection = true

    /**
     * Rows are checked one at a time when true; set before the view is created.
     */
    var singleChoiceMode = false

    /**
     * Updates the action mode whenever an item in the list is clicked.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        updateActionMode()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Positions are only stored here. They are applied in onResume, once the list exists.
        if(savedInstanceState?.containsKey(BKEY_CHECKED_INDICES) == true) checkedPositions = savedInstanceState.getIntArray(BKEY_CHECKED_INDICES)
    }

    /**
     * Inflates the layout. The returned view hierarchy *must* have a ListView whose id is
     * android.R.id.list and a TextView with the id android.R.id.empty that is shown when the list is empty.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(layoutResId, container, false)

        listView = root.findViewById(android.R.id.list)
        if (listView == null) throw IllegalStateException("No list view found.")
        listView.onItemClickListener = this
        // Multiple choice lets clicks toggle the checked state that updateActionMode reads.
        listView.choiceMode = if (singleChoiceMode) AbsListView.CHOICE_MODE_SINGLE else AbsListView.CHOICE_MODE_MULTIPLE
        tvEmpty = root.findViewById(android.R.id.empty)
        tvEmpty.setText(emptyTextResId)
        listView.emptyView = tvEmpty

        // The banner is added only when the optional feature is absent and the layout has the
        // stub.
        if (!AppUtils.hasOptionalFeature(activity!!)) {
            adManager = MapAppSpecificsHolder.getInstance(activity).createOverlayProvider(activity)
            adManager?.let {
                root.findViewById<ViewStub>(R.id.adView_viewstub)?.let { vs ->
                    it.inflateBanner(activity, vs, null)
                }
            }
        }

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Ends the action mode together with the view, so it does not outlive the list it refers
        // to.
        actionMode?.let {
            it.finish()
            actionMode = null
        }

        adManager?.clearBanner(activity)
    }

    protected open fun updateActionMode() {
        val checkedIds = getCheckedItemIds()
        if (checkedIds.isNotEmpty()) {
            if (actionMode == null) {
                // Started only once. invalidate reruns onPrepareActionMode, so the enabled items
                // follow the new selection count.
                actionMode = (activity as AppCompatActivity).startSupportActionMode(createActionModeCallback())
            }
            actionMode!!.invalidate()

            // The title shows the number of checked rows, for example "3".
            actionMode!!.title = checkedIds.size.toString()
        } else {
            actionMode?.let {
                it.finish()
                actionMode = null
            }
        }
    }

    /**
     * Here we restore the selection state.
     */
    override fun onResume() {
        super.onResume()
        // When positions were saved, they are re-checked and the mode is reopened. The return
        // skips finishActionMode. Otherwise any leftover mode is closed.
        if (restoreSelection) {
            checkedPositions?.let {
                var counter = 0
                for (checkedIdx in it) {
                    listView.setItemChecked(checkedIdx, true)
                    counter++
                }
                checkedPositions = null
                if (counter > 0) updateActionMode()
                return
            }
            finishActionMode()
        }
    }

    /**
     * Here we save the current selection state of the list.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // The array can hold false entries for rows that were unchecked. Only true keys are saved,
        // so {2:true, 5:false, 7:true} becomes [2, 7].
        val checkedPos = listView.checkedItemPositions
        val size = checkedPos.size()
        if(size > 0) {
            val checkedPosList = ArrayList<Int>()
            for (i in 0..(size - 1)) {
                if (checkedPos.valueAt(i)) checkedPosList.add(checkedPos.keyAt(i))
            }
            outState.putIntArray(BKEY_CHECKED_INDICES, CollectionUtils.toIntArray(checkedPosList))
        } else {
            // With nothing checked, the key is removed so a restore starts with no selection.
            outState.remove(BKEY_CHECKED_INDICES)
        }
    }

    /**
     * Creates the callback for the action mode that is shown while items are checked.
     */
    abstract fun createActionModeCallback(): ActionMode.Callback

    /**
     * Subclasses should call this to cleanly finish the action mode.
     */
    protected fun finishActionMode() {
        actionMode?.let {
            it.finish()
            actionMode = null
        }
    }

    /**
     * Relies on stable adapter ids, like onPrepareActionMode.
     */
    fun getCheckedItemIds(): LongArray {
        return listView.checkedItemIds
    }

    /**
     * Whether the fragment adds items to the options menu.
     */
    open fun supportsOptionsMenu(): Boolean = true

    protected fun getActionMode() : ActionMode? {
        return actionMode
    }

    protected fun setActionMode(am: ActionMode?) {
        actionMode = am
    }

    companion object {
        private const val BKEY_CHECKED_INDICES = "bkey.checked.pos"
    }
}
