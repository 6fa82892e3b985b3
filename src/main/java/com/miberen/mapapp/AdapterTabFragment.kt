/*
 * Hosts one tab of a layer-toggle dialog as an expandable list whose adapter subclasses build
 * through createAdapter. onCreateView builds the adapter on a background task, and its completion
 * step installs the adapter and restores the collapsed groups and scroll row saved in the
 * activity's preferences. onPause writes both back under the two keys passed to the constructor.
 * findFlatPosition maps a layer id to its row in the visible list, and buildGroups gives the usual
 * split into a built-in group and an optional user-defined group.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView

import com.miberen.mapapp.util.PrefsUtils

/**
 * Use 'ExpandableListAdapter' to implement a tab-fragment.
 */
abstract class AdapterTabFragment<T>(val pkeyCollapsedGroups: String, private val pkeyScrollPosition: String) : TabFragment<ExpandableListAdapter>(),
        ExpandableListView.OnChildClickListener {

    /**
     * Set in onCreate by casting the hosting activity, so that activity must implement
     * LayerToggleListener or creation fails with a cast exception.
     */
    var host: LayerToggleListener? = null
        private set
    lateinit var listView: ExpandableListView

    /** The list's adapter, once it is built. */
    val adapter: ExpandableListAdapter?
        get() = value

    /** Out buffer for [findFlatPosition]: group and flattened position. */
    val positionBuffer: IntArray
        get() = size

    /**
     * Lets the parent dialog's clear button follow the checked rows of this tab.
     */
    fun updateCheckedState() {
        (parentFragment as? MapLayerToggleTabsDialogFragment)?.updateClearButton()
    }

    /**
     * These are the activity's private preferences, shared by every tab in that activity, so tabs
     * stay apart only through their distinct key names; reading them needs the fragment to be
     * attached.
     */
    val prefs: SharedPreferences
        get() = activity!!.getPreferences(Context.MODE_PRIVATE)


    /**
     * Called off the main thread by onCreateView and on it by populateList, so implementations
     * must work from either.
     */
    abstract fun createAdapter(ctx: Context, inflater: LayoutInflater): ExpandableListAdapter?

    /**
     * Helper-method to find the flattened position using the static group and child ids.
     *
     * @param id The child-id which we want the group and flattened position for
     * @param outGroupAndFlatPosition Out param: group and flattened position
     * @return Returns the flattened position for the id
     */
    fun findFlatPosition(id: Long?, outGroupAndFlatPosition: IntArray?): Int {
        // With no adapter yet, the method falls through to return -1.
        value?.let {
            if (id == null) return -1

            val groupCount = it.groupCount
            var flatPos = 0
            // Each group header takes one row, and only an expanded group adds its children, so
            // collapsed groups are skipped in the count.
            for (i in 0 until groupCount) {
                flatPos++
                if (listView.isGroupExpanded(i)) {
                    val childCount = it.getChildrenCount(i)
                    for (c in 0 until childCount) {
                        // Only LayerInfo children can match, and the first one with the id wins.
                        val curr = it.getChild(i, c)
                        if (curr is LayerManager.LayerInfo && curr.id == id) {
                            outGroupAndFlatPosition?.let { arr ->
                                arr[0] = i // the group,
                                arr[1] = flatPos // the flattened position
                            }
                            // Example: group 0 expanded with two children and the target is the
                            // first child of group 1, so flatPos goes to 1, then 2 and 3, then 4
                            // at group 1, and 4 is returned.
                            return flatPos
                        }
                        flatPos++
                    }
                }
            }
        }


        return -1
    }

    /**
     * Class for built in layers and user-layers separated into two groups.
     */
    class LayerGroups(val groups: ArrayList<String>, val children: ArrayList<ArrayList<LayerManager.LayerInfo>>)

    /**
     * Builds a 'LayerGroups' instance using the passed information.
     *
     * @param builtInLayersLabel Label for built-in layers.
     * @param layerInfosBuiltin Built-in layers.
     * @param userLayers User-defined layers.
     * @return The 'LayerGroups' instance.
     */
    protected open fun buildGroups(builtInLayersLabel: String, layerInfosBuiltin: ArrayList<LayerManager.LayerInfo>, userLayers: ArrayList<LayerManager.LayerInfo>?): LayerGroups {
        val groups = ArrayList<String>()
        val children = ArrayList<ArrayList<LayerManager.LayerInfo>>()

        /**
         * The built-in group is always index 0, so saved collapsed-group indices keep their
         * meaning.
         */
        groups.add(builtInLayersLabel)
        children.add(layerInfosBuiltin)

        /**
         * A user group is added as index 1 only when the list is non-null and non-empty, so there
         * are one or two groups.
         */
        userLayers?.let {
            if (it.isNotEmpty()) {
                groups.add(context!!.getString(R.string.user_defined))
                children.add(userLayers)
            }
        }

        return LayerGroups(groups, children)
    }

    open fun populateList() {
        val ctx = context!!
        val activity = activity!!
        val inflater = activity.layoutInflater
        val adapter = createAdapter(ctx, inflater)
        adapter?.let {
            listView.setAdapter(adapter)
            // Groups are expanded unless their index is stored in the collapsed set, so a new tab
            // with nothing saved opens fully expanded.
            val collapsedGroups = PrefsUtils.getIntSet(prefs, pkeyCollapsedGroups)
            for (i in 0 until it.groupCount) {
                if (!collapsedGroups.contains(i)) listView.expandGroup(i)
            }
            // Clears any multiple-choice checks left over from the previous adapter.
            listView.clearChoices()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mapActivity = activity as TileMapActivity
        host = mapActivity as LayerToggleListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.frag_tab_list_expandable, container, false)

        // Takes the list with the framework id from the inflated layout and sets it to multiple
        // choice, so rows carry checked state.
        listView = view.findViewById(android.R.id.list)
        listView.setItemsCanFocus(false)
        listView.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
        val vProgress = view.findViewById<View>(R.id.progress)

        object : AsyncTask<Void, Void, ExpandableListAdapter?>() {

            // Builds the adapter off the main thread; context!! throws if the fragment has been
            // detached by then.
            override fun doInBackground(vararg params: Void?): ExpandableListAdapter? = createAdapter(context!!, inflater)

            override fun onPostExecute(result: ExpandableListAdapter?) {
                // Skips setup when the build failed or the activity is gone or finishing, which
                // leaves the progress view shown.
                if (result != null && activity != null && !activity!!.isFinishing) {
                    // Storing the adapter here is what makes findFlatPosition and onPause act,
                    // since both do nothing while it is null.
                    value = result
                    listView.setAdapter(value)
                    val prefs = prefs
                    val collapsedGroups = PrefsUtils.getIntSet(prefs, pkeyCollapsedGroups)

                    for (i in 0 until value!!.groupCount) {
                        if (!collapsedGroups.contains(i)) {
                            listView.expandGroup(i)
                        }
                    }

                    refresh()

                    // Restores the first visible row saved by onPause, defaulting to the top.
                    val scrollPos = prefs.getInt(pkeyScrollPosition, 0)
                    listView.setSelectionFromTop(scrollPos, 0)
                    // Child clicks are handled only after the adapter is in place.
                    listView.setOnChildClickListener(this@AdapterTabFragment)

                    vProgress.visibility = View.GONE
                }
            }
        }.execute()

        return view
    }


    override fun onPause() {
        // Saves nothing if the background build never finished.
        value?.let {
            val prefs = prefs
            val editor = prefs.edit()
            val nGrps = it.groupCount

            // Stores the collapsed groups rather than the expanded ones, matching how the restore
            // code expands every index missing from the set.
            val collapsedGroups = HashSet<Int>()
            for (i in 0 until nGrps) {
                if (!listView.isGroupExpanded(i)) collapsedGroups.add(i)
            }
            PrefsUtils.putIntSet(editor, pkeyCollapsedGroups, collapsedGroups)

            // Saves the flat index of the top row, which onCreateView hands back to
            // setSelectionFromTop.
            val scrollPos = listView.firstVisiblePosition
            editor.putInt(pkeyScrollPosition, scrollPos)
            PrefsUtils.applyCompat(editor)
        }
        super.onPause()
    }
}
