/*
 * Shows the rows of the "layers" table in a list through a SimpleCursorAdapter, narrows them with
 * a FilterConfig that turns three flags into an SQL selection, and tells the host activity which
 * layer was clicked. A filter comes back from the saved-instance bundle, or failing that from JSON
 * in the activity's preferences, and it is written back to those preferences when the fragment is
 * destroyed. onViewCreated sets up the database helper, cursor and adapter, so the filterConfig
 * setter and refresh need it to have run first. The activity manages the current cursor, and each
 * new filter swaps the cursor held by both the adapter and the activity.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.app.ListFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SimpleCursorAdapter
import android.widget.TextView
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.PrefsUtils
import org.json.JSONException
import org.json.JSONObject

class ManageLayersListFragment : ListFragment() {

    /**
     * Always the cursor the adapter is showing; the filterConfig setter replaces it.
     */
    private lateinit var cursor: Cursor

    private lateinit var adapter: SimpleCursorAdapter
    private lateinit var dbHelper: LayerManager

    private lateinit var filterTextView: TextView
    private lateinit var emptyView: TextView

    // Assigned directly while restoring state, before any cursor or adapter exists
    private var currentFilterConfig: FilterConfig? = null

    /**
     * The setter needs a non-null value, since the !! throws on null, and an attached fragment
     * whose view has been set up. It runs the query even when the filter is inactive, and then its
     * null selection returns every row.
     */
    var filterConfig: FilterConfig?
        get() = currentFilterConfig
        set(filterConfig) {
            // buildSelection must come before getSelectionArgs because it fills the args as a side
            // effect; with only filterOverlays set, s is "overlay=?" and ss is ["0"].
            val s = filterConfig!!.buildSelection()
            val ss = filterConfig.getSelectionArgs()
            val newCursor = dbHelper.database.query("layers", projection, s, ss, groupBy, null,
                    "overlay ASC")
            // changeCursor closes the old cursor, so the activity is told to stop managing it
            // before it starts managing the new one.
            adapter.changeCursor(newCursor)
            activity!!.stopManagingCursor(cursor)
            activity!!.startManagingCursor(newCursor)
            cursor = newCursor

            adapter.notifyDataSetChanged()
            updateEmptyView(newCursor)
            // Stored last, so the getter reports the new filter only once its query has gone
            // through.
            currentFilterConfig = filterConfig
        }

    /**
     * The no-op default keeps clicks from failing when no activity is attached.
     */
    private var listener: Callbacks = noOpListener

    /**
     * -1 marks that no layer has been clicked yet; onListItemClick is the only place that sets a
     * real id.
     */
    private val emptyValue = -1
    private var selectedLayerId = emptyValue

    /**
     * Single choice lets one row stay checked, and none turns checking off; it reads listView, so
     * it needs the view to exist.
     */
    fun setChoiceModeEnabled(flag: Boolean) {
        val listView = listView
        listView.choiceMode = if (flag) ListView.CHOICE_MODE_SINGLE else ListView.CHOICE_MODE_NONE

    }

    /**
     * requery runs the current cursor's query again, so the active filter still applies.
     */
    fun refresh() {
        cursor.requery()
        adapter.notifyDataSetInvalidated()
        adapter.notifyDataSetChanged()
        listView.invalidate()
    }

    /**
     * Shown only when the cursor has no rows, for example when the filter excludes every layer.
     */
    private fun updateEmptyView(cursor: Cursor) {
        emptyView.visibility = if (cursor.count == 0) View.VISIBLE else View.GONE
    }

    interface Callbacks {
        fun onLayerSelected(layerId: Int)
    }

    /**
     * A host that lacks Callbacks fails here, at attach time, rather than at the first click.
     */
    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        if (activity is Callbacks) {
            listener = activity
        } else {
            throw IllegalStateException("Activity must implement fragment's callbacks.")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.ns_manage_layers_list, container, false)
    }

    /**
     * onDestroy runs before onDetach, so activity is still set here; the JSON saved under
     * "mglrs_fc" is what onViewCreated reads when no bundle state exists.
     */
    override fun onDestroy() {
        val fc = filterConfig
        // The current filter, active or not, is written to the preferences.
        if (null != fc) {
            try {
                val activity = activity!!
                val editor = activity.getPreferences(Context.MODE_PRIVATE).edit()
                editor.putString("mglrs_fc", fc.toJson())
                PrefsUtils.apply(editor)
            } catch (e: JSONException) {
                // When serialising fails the exception is logged, and whatever was stored before
                // stays in the preferences.
                AppLog.logException(e)
            }

        }
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the activity as listener means no callback reaches it once the fragment is
        // detached.
        listener = noOpListener
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        // The adapter returns its cursor moved to the clicked row; the column index comes from the
        // field cursor, which is valid because both use the same projection.
        val sqLiteCursor = listView.getItemAtPosition(position) as SQLiteCursor
        val idVal = sqLiteCursor.getInt(cursor.getColumnIndex("_id"))
        selectedLayerId = idVal
        listener.onLayerSelected(idVal)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the three flags go into the parcel, and buildSelection rebuilds the args later.
        if (null != filterConfig) {
            outState.putParcelable("filter", filterConfig)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        filterTextView = view.findViewById(R.id.tv_filter)
        emptyView = view.findViewById(R.id.empty)

        // The saved bundle takes precedence, and the preferences are read only when the bundle
        // gave no filter.
        if (null != savedInstanceState && savedInstanceState.containsKey("filter")) {
            currentFilterConfig = savedInstanceState.getParcelable<Parcelable>("filter") as FilterConfig
        }
        if (null == filterConfig) {
            var activity = activity!!
            val prefs = activity.getPreferences(Context.MODE_PRIVATE)
            if (prefs.contains("mglrs_fc")) {
                try {
                    // This line runs only when the key exists; malformed JSON is logged and leaves
                    // the filter null.
                    currentFilterConfig = FilterConfig.fromJson(prefs.getString("mglrs_fc", null))
                } catch (e: JSONException) {
                    AppLog.logException(e)
                }

            }
        }

        // With no filter, filterActive stays false and the summary view keeps its layout
        // visibility.
        var filterActive = false
        filterConfig?.let {
            filterActive = it.isActive
            filterTextView.visibility = if (filterActive) View.VISIBLE else View.GONE
            filterTextView.text = it.getSummary(activity!!)
        }

        dbHelper = LayerManager.getInstance(activity!!)
        val db = dbHelper.database
        // Same order as the setter: buildSelection first, so getSelectionArgs sees the args it
        // produced; ordering by overlay puts rows with lower overlay values first.
        val selection = if (filterActive) filterConfig!!.buildSelection() else null
        val selectionArgs = if (filterActive) filterConfig!!.getSelectionArgs() else null
        cursor = db.query(
                "layers",
                projection,
                selection,
                selectionArgs,
                groupBy,
                null,
                "overlay ASC")

        // A managed cursor follows the activity's lifecycle, so the fragment never closes it
        // itself.
        activity!!.startManagingCursor(cursor)

        adapter = SimpleCursorAdapter(activity, R.layout.ns_listitem_layer, cursor,
                arrayOf("label", "wms", "overlay"),
                intArrayOf(R.id.tv_label, R.id.tv_type, R.id.tv_type_base_or_overlay))
        // Returning true means the binder has set the view itself; false leaves the column to the
        // adapter's default text binding.
        adapter.viewBinder = object : SimpleCursorAdapter.ViewBinder {
            override fun setViewValue(view: View, cursor: Cursor, columnIndex: Int): Boolean {
                if (columnIndex == cursor.getColumnIndex("label")) {
                    val hidden = cursor.getInt(cursor.getColumnIndex("hidden"))
                    // The row is enabled only when hidden is 0, so a hidden layer's item shows as
                    // disabled.
                    val v = view.parent as View
                    v.isEnabled = hidden == 0

                    cursor.getLong(cursor.getColumnIndex("_id"))

                    (view as TextView).text = cursor.getString(columnIndex)
                    return true

                } else if (columnIndex == cursor.getColumnIndex("wms")) {
                    // A positive wms shows the WMS type; otherwise user_defined 0 shows built-in
                    // and a positive value shows user-defined.
                    val wms = cursor.getInt(columnIndex)
                    if (wms > 0) {
                        (view as TextView).text = "${getString(R.string.type)}: WMS"
                    } else {
                        val userDefined = cursor.getInt(cursor.getColumnIndex("user_defined"))
                        if (userDefined == 0) {
                            (view as TextView).text = "${getString(R.string.type)}: ${getString(R.string.built_in)}"
                        }
                        if (userDefined > 0) {
                            (view as TextView).text = "${getString(R.string.type)}: ${getString(R.string.user_defined)}"
                        }
                    }

                    return true

                } else if (columnIndex == cursor.getColumnIndex("overlay")) {
                    // A positive overlay value shows the overlay label, and any other value shows
                    // base layer.
                    val overlay = cursor.getInt(columnIndex)
                    (view as TextView).setText(if (overlay > 0) R.string.overlay else R.string.base_layer)
                    return true
                }

                return false
            }
        }

        listAdapter = adapter
        updateEmptyView(cursor)
    }

    /**
     * Only the three flags are parcelled or stored as JSON; the SQL text and its args are always
     * derived from them.
     */
    class FilterConfig : Parcelable {
        var filterOverlays: Boolean = false
        var filterHidden: Boolean = false
        var filterBuiltIn: Boolean = false

        /**
         * Null until buildSelection first runs; each run that has a flag set replaces it with a
         * new list.
         */
        private var selectionArgs: ArrayList<String>? = null

        /**
         * Calling this runs buildSelection, so it also rewrites selectionArgs.
         */
        val isActive: Boolean
            get() = buildSelection() != null

        constructor()

        /**
         * Reads the ints in the order writeToParcel writes them, and any non-zero value counts as
         * true.
         */
        private constructor(parcel: Parcel) {
            this.filterOverlays = parcel.readInt() > 0
            this.filterHidden = parcel.readInt() > 0
            this.filterBuiltIn = parcel.readInt() > 0
        }

        /**
         * With overlays and built-in set this yields the concatWithAppString prefix, then the
         * no_overlays and built_in strings joined by "/"; an inactive filter gives the disabled
         * string.
         */
        fun getSummary(context: Context): String {
            return if (isActive) {
                val sb = StringBuilder()
                if (filterOverlays) {
                    if (sb.isNotEmpty()) {
                        sb.append("/")
                    }
                    sb.append(context.getString(R.string.no_overlays))
                }
                if (filterHidden) {
                    if (sb.isNotEmpty()) {
                        sb.append("/")
                    }
                    sb.append(context.getString(R.string.no_disabled_layers))
                }
                if (filterBuiltIn) {
                    if (sb.isNotEmpty()) {
                        sb.append("/")
                    }
                    sb.append(context.getString(R.string.built_in))
                }

                // When active at least one flag appended text, so the prefix is always added here.
                if (sb.isNotEmpty()) {
                    sb.insert(0, TextFormatter.concatWithAppString(context, R.string.filter_active, ": "))
                }
                sb.toString()

            } else context.getString(R.string.disabled)
        }

        /**
         * Returns null when no flag is set, which makes isActive false. With all three flags it
         * gives "overlay=? AND hidden!=? AND user_defined=?" with args "0", "1", "1", in that
         * order.
         */
        fun buildSelection(): String? {
            if (!(filterOverlays || filterHidden || filterBuiltIn)) {
                return null
            }

            val sel = ArrayList<String>()
            // A new list on each call keeps args from earlier calls from piling up.
            selectionArgs = sel

            val sb = StringBuilder()
            if (filterOverlays) {
                sb.append("overlay")
                sb.append("=?")
                sel.add(0.toString())
            }

            if (filterHidden) {
                if (sb.isNotEmpty()) {
                    sb.append(" AND ")
                }
                sb.append("hidden")
                sb.append("!=?")
                sel.add(1.toString())
            }

            if (filterBuiltIn) {
                if (sb.isNotEmpty()) {
                    sb.append(" AND ")
                }
                sb.append("user_defined")
                sb.append("=?")
                sel.add(1.toString())
            }


            return sb.toString()
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(if (filterOverlays) 1 else 0)
            dest.writeInt(if (filterHidden) 1 else 0)
            dest.writeInt(if (filterBuiltIn) 1 else 0)
        }

        /**
         * An empty list becomes null, matching a query with no selection.
         */
        fun getSelectionArgs(): Array<String>? {
            val sel = selectionArgs
            return if (null == sel || sel.isEmpty()) null else sel.toTypedArray()
        }

        /**
         * fromJson reads the same three keys, so renaming one here makes stored filters come back
         * with that flag false.
         */
        @Throws(JSONException::class)
        fun toJson(): String {
            val jResult = JSONObject()
            jResult.put("filteroverlays", filterOverlays)
            jResult.put("filterhiddenlayers", filterHidden)
            jResult.put("filterBuiltinLayers", filterBuiltIn)
            return jResult.toString()
        }

        companion object {
            @Throws(JSONException::class)
            fun fromJson(json: String?): FilterConfig? {
                if (json == null) {
                    return null
                }

                val jObject = JSONObject(json)
                val result = FilterConfig()
                if (jObject.has("filteroverlays")) {
                    result.filterOverlays = jObject.getBoolean("filteroverlays")
                }
                if (jObject.has("filterhiddenlayers")) {
                    result.filterHidden = jObject.getBoolean("filterhiddenlayers")
                }
                if (jObject.has("filterBuiltinLayers")) {
                    result.filterBuiltIn = jObject.getBoolean("filterBuiltinLayers")
                }

                return result
            }

            @JvmField val CREATOR = object : Parcelable.Creator<FilterConfig> {
                override fun createFromParcel(parcel: Parcel) = FilterConfig(parcel)
                override fun newArray(size: Int) = arrayOfNulls<FilterConfig>(size)
            }
        }
    }

    companion object {
        /**
         * CursorAdapter needs the _id column; hidden and user_defined are read by the view binder
         * even though they are not mapped to views.
         */
        private val projection = arrayOf("_id", "label", "wms", "user_defined", "hidden", "overlay")
        private val groupBy: String? = null
        private val noOpListener = object : Callbacks {
            override fun onLayerSelected(layerId: Int) {}
        }
    }

}
