/*
 * Shows categorized search results in an expandable multi-choice list, lets the user check results
 * and send them to a map, and shows the last known location with a reverse-geocoded address.
 * onCreate reads location and results from the arguments, onCreateView inflates and finds the
 * views, and onActivityCreated builds the adapter from both, expands the groups and starts the
 * address request, so that order of calls is needed. Child clicks toggle checked state and start,
 * update or end an action mode whose single item gathers the checked results and turns them into
 * waypoints. These go either to the hosting activity, when pickForMap is set and it implements
 * WayPointsCallback, or to a new map activity by intent.
 */
package com.miberen.mapapp

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.miberen.mapapp.MiberenSearchManager.CategorizedSearchResults
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.search.NominatimAddressHelper
import com.miberen.mapapp.search.SearchResult
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.UnitFormatter

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

open class SearchResultsFragment : Fragment(), ExpandableListView.OnChildClickListener {

    /**
     * Taken from the "loc.prc" argument; when null, no location label or address request is made.
     */
    private var location: Location? = null
    /**
     * Null without arguments, in which case onActivityCreated returns early and never builds the
     * adapter.
     */
    private var results: ArrayList<CategorizedSearchResults>? = null
    private lateinit var coordFormatter: CoordinateFormat
    private lateinit var rootView: RelativeLayout
    private lateinit var listView: ExpandableListView
    private lateinit var adapter: SearchResultAdapter
    private lateinit var locContainer: View
    private lateinit var locLabel: TextView
    private lateinit var tvLoc: TextView
    private lateinit var inflater: LayoutInflater
    private lateinit var previewContainer: LinearLayout
    private var requestQueue: RequestQueue? = null
    private var actionMode: ActionMode? = null
    /**
     * When true and the host implements WayPointsCallback, showOnMap hands waypoints back to the
     * host instead of starting a map activity.
     */
    private var pickForMap = false

    fun setPickForMap(pickForMap: Boolean) {
        this.pickForMap = pickForMap
    }

    /**
     * The list's check state is kept by flat position, which counts group rows too: with group 0
     * expanded holding 2 children, group 1 child 0 sits at flat position 4.
     */
    private fun toFlatListPosition(groupPos: Int, childPos: Int) =
            listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPos, childPos))

    /**
     * The action mode mirrors the checked ids: it starts on the first checked item, its title
     * shows the count, and it finishes once none remain; checkedItemIds relies on the adapter's
     * stable ids.
     */
    private fun updateActionMode() {
        val checked = listView.checkedItemIds

        if (checked.isNotEmpty()) {
            if (actionMode == null) {
                actionMode = (activity as AppCompatActivity).startSupportActionMode(ActionModeCallback())
            }
            actionMode!!.invalidate()
            actionMode!!.title = checked.size.toString()
        } else if (actionMode != null) {
            actionMode!!.finish()
            actionMode = null
        }
    }


    /**
     * The row's checked state is flipped here by hand before the action mode is synced.
     */
    override fun onChildClick(parent: ExpandableListView?, v: View?, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        val listPos = toFlatListPosition(groupPosition, childPosition)
        val checked = listView.isItemChecked(listPos)
        listView.setItemChecked(listPos, !checked)
        updateActionMode()
        return false
    }

    private inner class ActionModeCallback : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Item id 1 is the one onActionItemClicked matches to show the results on the map.
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.show_on_map)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            // With nothing checked the click is reported as not handled.
            val selectedResults = readCheckedResults()
            if (selectedResults.size == 0) {
                return false
            }

            when (item.itemId) {
                1 -> {
                    showOnMap(selectedResults)
                    return true
                }
            }

            return false
        }

        override fun onDestroyActionMode(mode: ActionMode?) {

        }
    }

    private fun showOnMap(selectedResults: ArrayList<SearchResult>) {
        if (selectedResults.size == 0) return

        val wps = ArrayList<WayPoint>()
        // Each checked result becomes a waypoint, in the order readCheckedResults returns them.
        selectedResults.forEach { wps.add(AppUtils.searchResultToWayPoint(this.context!!, it)!!) }

        if (pickForMap && activity is WayPointsCallback) {
            (activity as WayPointsCallback).onWayPointsSelected(wps)
        } else {
            val act = activity
            val cls = MapAppSpecificsHolder.getMapAppSpecifics(act).activityClass
            val intent = Intent(act, cls)
            intent.action = Intent.ACTION_VIEW
            // These extras tell the map activity to show the waypoint list passed under "wps".
            intent.putExtra("com.miberen.view.what", "com.miberen.view.wpoints")
            intent.putParcelableArrayListExtra("wps", wps)
            startActivity(intent)
        }
    }


    /**
     * Loops over all locations in the list view and finds the ones that are checked and adds them to the returned result ArrayList.
     *
     * @return An [ArrayList] that contains the currently selected search results.
     */
    private fun readCheckedResults(): ArrayList<SearchResult> {
        val retList = ArrayList<SearchResult>()
        // The array can hold unchecked positions with a false value, hence the valueAt test; its
        // keys come in ascending order, so results are returned in list order.
        val selectedPos = listView.checkedItemPositions

        val numPos = selectedPos.size()
        var pos: Int
        for (idx in 0 until numPos) {
            if (selectedPos.valueAt(idx)) {
                pos = selectedPos.keyAt(idx)
                val lvItem = listView.getItemAtPosition(pos) as SearchResult
                retList.add(lvItem)
            }
        }
        return retList
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val results = this.results ?: return

        // The adapter is given the arguments' results list and the inflater kept by onCreateView.
        adapter = SearchResultAdapter(activity!!, inflater, results, coordFormatter)
        listView.setAdapter(adapter)
        listView.choiceMode = ExpandableListView.CHOICE_MODE_MULTIPLE

        val count = results.size
        // Every group is expanded so that every result is visible and has a flat position for
        // checking.
        for (idx in 0 until count) {
            listView.expandGroup(idx)
        }

        if (location != null) {
            val loc = location!!
            // Without an accuracy, the label keeps whatever text the layout gives it.
            if (loc.hasAccuracy()) {
                locLabel.text = StringBuilder().append(TextFormatter.formatAppString(activity!!.applicationContext, R.string.last_known_location_0,
                        UnitFormatter.INSTANCE.formatAccuracy(loc.accuracy, null))).append(":").toString()
            }

            val addressHelper = NominatimAddressHelper(this.context!!)


            // The location is reverse-geocoded; on success display_name is shown, and if that key
            // is missing the error is logged and formatted coordinates are used instead. If the
            // fragment has no activity by then, nothing is updated. With a null error listener, a
            // failed request leaves the container as laid out.
            val jsonObjectRequest = JsonObjectRequest(Request.Method.GET, addressHelper.reverseUrl(loc.latitude, loc.longitude), null,
                    Response.Listener<JSONObject> { response ->
                        var displayName: String? = null
                        try {
                            displayName = response.getString("display_name")
                        } catch (e: JSONException) {
                            AppLog.logException(e)
                        }

                        if (displayName == null) {
                            val act = activity ?: return@Listener
                            displayName = coordFormatter.formatLocationWithContext(act, location!!)
                        }

                        tvLoc.text = displayName
                        locContainer.visibility = View.VISIBLE
                    }, null)
            // The request queue is created once and stopped in onDestroy.
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(activity)
            }
            requestQueue!!.add(jsonObjectRequest)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // Both values come from the arguments under these keys; a missing key leaves the field
            // null.
            location = it.getParcelable("loc.prc")
            results = it.getParcelableArrayList("results")
        }

        // The coordinate format from preferences is needed both by the adapter and by the address
        // fallback.
        coordFormatter = CoordinateFormatFactory.formatFromPreferences(this.context!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.expandable_list_searchresults, container, false) as RelativeLayout

        listView = rootView.findViewById(android.R.id.list)
        listView.setOnChildClickListener(this)
        listView.choiceMode = ExpandableListView.CHOICE_MODE_MULTIPLE

        val emptyView = rootView.findViewById<View>(android.R.id.empty)
        // The empty view is shown while the adapter has no groups, including when no adapter is
        // set.
        listView.setEmptyView(emptyView)

        locContainer = rootView.findViewById(R.id.location)
        locLabel = rootView.findViewById(R.id.label_location)
        tvLoc = rootView.findViewById(R.id.tv_location)
        previewContainer = rootView.findViewById(R.id.preview_container)
        // The inflater is kept because the adapter is only built later, in onActivityCreated.
        this.inflater = inflater
        return rootView
    }

    override fun onDestroy() {
        // The queue is set to null so that a later onActivityCreated would create a new one.
        requestQueue?.stop()
        requestQueue = null
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    companion object {
        /** The argument (and extra) holding the title. */
        const val BKEY_TITLE = "title"
    }
}
