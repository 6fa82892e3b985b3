/*
 * Feeds an expandable list with search results grouped by category: each group is one
 * CategorizedSearchResults and each child is one of its SearchResult entries, shown with name,
 * formatted coordinates, optional address, provider and accuracy. Child rows reuse a ViewHolder
 * kept in the row's tag, while group rows are inflated anew on each call. Each row's favorite
 * button carries its SearchResult in its tag, and the adapter itself handles the click, creating a
 * waypoint in the store or deleting the one it created earlier. selectedResults and wayPointIds
 * record which results this adapter has turned into waypoints, and both the button state and
 * removal depend on them.
 */
package com.miberen.mapapp

import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.miberen.mapapp.MiberenSearchManager.CategorizedSearchResults
import com.miberen.mapapp.search.SearchResult
import com.miberen.mapapp.util.FormattedValue
import com.miberen.mapapp.util.StringUtils
import com.miberen.mapapp.util.UnitFormatter

import java.util.ArrayList
import java.util.HashMap

/**
 * Group and child positions index straight into categories and its results lists, so a position
 * outside their sizes throws.
 */
class SearchResultAdapter(private val activity: FragmentActivity, private val inflater: LayoutInflater,
                           private val categories: ArrayList<CategorizedSearchResults>,
                           private val coordFormatter: CoordinateFormat) : BaseExpandableListAdapter(),
        View.OnClickListener {

    /**
     * Store that onClick inserts waypoints into, deletes them from, and counts them in for the
     * limit check.
     */
    private val wayPointStore = LayerManager2.getInstance(activity)
    /**
     * Results whose waypoints this adapter created; getChildView keeps the button disabled for any
     * result in this list.
     */
    private val selectedResults = ArrayList<SearchResult>()
    /**
     * Keeps the id returned by insertWayPoint for each added result, so the remove branch of
     * onClick can delete that waypoint.
     */
    private val wayPointIds = HashMap<SearchResult, Long>()
    /**
     * Passed to formatDistanceCoarse for every row that shows an accuracy.
     */
    private val distanceUnits = FormattedValue()

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return getResult(groupPosition, childPosition)
    }

    /**
     * Loads and returns a [SearchResult] from the `categories` list.
     * @param groupPosition The position of the group that contains the search result.
     * @param childPosition The position of the search result in the child (group) list.
     * @return The [SearchResult] found or throw an Exception if it can't be found.
     */
    fun getResult(groupPosition: Int, childPosition: Int): SearchResult =
            categories[groupPosition].results[childPosition]

    /**
     * The child id is the result's sortOrder, and because hasStableIds returns true the list
     * treats it as stable; two results with the same sortOrder therefore share an id.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        val result = getResult(groupPosition, childPosition)
        return result.sortOrder.toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {

        val retView: View
        val holder: ViewHolder
        // Without a recycled row, the layout is inflated and its views are looked up once into a
        // ViewHolder kept in the tag; recycled rows read the holder back instead.
        if (convertView == null) {
            retView = inflater.inflate(R.layout.listitem_searchresult, parent, false)
            holder = ViewHolder()
            holder.tvLabel = retView.findViewById(R.id.label)
            holder.tvDesc = retView.findViewById(R.id.fdesc)
            holder.tvCoords = retView.findViewById(R.id.coords)
            holder.tvProvider = retView.findViewById(R.id.provider)
            holder.tvDistance = retView.findViewById(R.id.distance)
            holder.btFavorite = retView.findViewById(R.id.bt_favorite)
            // One listener, this adapter, serves every row's button; it finds the row's result
            // through the tag set during binding.
            holder.btFavorite.setOnClickListener(this)
            retView.tag = holder
        } else {
            retView = convertView
            holder = retView.tag as ViewHolder
        }

        val result = getResult(groupPosition, childPosition)
        holder.tvLabel.text = result.name

        val coordsText = coordFormatter.formatCoordsWithContext(activity, result.latitude, result.longitude)
        holder.tvCoords.text = coordsText

        val address = result.address
        // A null or blank address hides the description line; visibility is set in both cases
        // because a recycled row may still carry the previous row's state.
        val hasAddress = address != null && !address.isBlank()
        holder.tvDesc.visibility = if (hasAddress) TextView.VISIBLE else TextView.GONE
        if (hasAddress) holder.tvDesc.text = address

        val provider = result.provider
        if (StringUtils.isBlank(provider)) {
            holder.tvProvider.visibility = TextView.GONE
        } else {
            holder.tvProvider.text = provider
            holder.tvProvider.visibility = TextView.VISIBLE
        }

        // The tag is reset on every bind so that a recycled button points at the result now shown,
        // not the one it showed before.
        holder.btFavorite.tag = result
        // Only results with resultIndex 0 that were not added yet get an enabled button; a result
        // with resultIndex 1 stays disabled, and an added one stays disabled after rebinding.
        holder.btFavorite.isEnabled = (result.resultIndex == 0 && !selectedResults.contains(result))

        // The accuracy is shown under the distance label, formatted coarsely with distanceUnits.
        if (result.hasAccuracy()) {
            holder.tvDistance.text = StringBuilder(activity.getString(R.string.distance)).append(": ").append(UnitFormatter.INSTANCE.formatDistanceCoarse(result.accuracy, distanceUnits).getDisplayText(activity)).toString()
            holder.tvDistance.visibility = TextView.VISIBLE
        } else {
            holder.tvDistance.visibility = TextView.GONE
        }

        return retView
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return categories[groupPosition].results.size
    }

    override fun getGroup(groupPosition: Int): Any {
        return getCategory(groupPosition)
    }

    override fun getGroupCount(): Int {
        return categories.size
    }

    /**
     * Group ids are offset by 1000, so group 2 gets id 1002.
     */
    override fun getGroupId(groupPosition: Int): Long {
        return 1000 + groupPosition.toLong()
    }

    fun getCategory(groupPosition: Int): CategorizedSearchResults {
        return categories[groupPosition]
    }

    /**
     * convertView is ignored, so a new group row is inflated on every call.
     */
    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val retView = inflater.inflate(R.layout.listitem_mapoverlay_group, parent, false)
        val tv = retView.findViewById<TextView>(R.id.textview)
        tv.text = categories[groupPosition].getLocalizedCategory(activity)
        return retView
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun onClick(v: View?) {
        val ctx = activity.applicationContext
        val sr = v!!.tag as SearchResult

        if (!selectedResults.contains(sr)) {
            // Without the optional feature, adding stops once the store holds 3 or more waypoints:
            // with 3 stored, the next tap shows the limit dialog and nothing is recorded.
            if (!AppUtils.hasOptionalFeature(activity) && this.wayPointStore.countWayPoints() >= 3) {
                AppUtils.showWaypointLimitDialog(activity)
                return
            }

            this.selectedResults.add(sr)
            // The id returned here is what the remove branch later hands to deleteWayPoint.
            val wpId = wayPointStore.insertWayPoint(AppUtils.searchResultToWayPoint(ctx, sr)!!, true)
            wayPointIds.put(sr, wpId)
            Toast.makeText(ctx, TextFormatter.formatAppString(ctx, R.string.waypoint_0_created, sr.name), Toast.LENGTH_SHORT).show()
            // Disabling the button matches the rule in getChildView for results already in
            // selectedResults.
            v.isEnabled = false
        } else {
            // The remove branch deletes the waypoint by the id stored when it was created, and the
            // message is formatted with the button's tag.
            this.selectedResults.remove(sr)
            val wpId = wayPointIds[sr]
            wayPointStore.deleteWayPoint(wpId!!)
            Toast.makeText(ctx, TextFormatter.formatAppString(ctx, R.string.waypoint_0_removed, v.tag), Toast.LENGTH_SHORT).show()
            v.isEnabled = true
        }
    }

    /**
     * Holds the views for the current item in the list.
     */
    private class ViewHolder {

        /**
         * The label.
         */
        internal lateinit var tvLabel: TextView

        /**
         * The description.
         */
        internal lateinit var tvDesc: TextView

        /**
         * The formatted coordinates.
         */
        internal lateinit var tvCoords: TextView

        /**
         * The provider name, hidden when blank.
         */
        internal lateinit var tvProvider: TextView

        /**
         * The distance.
         */
        internal lateinit var tvDistance: TextView

        /**
         * The favorite button; its tag holds the row's SearchResult and its clicks go to onClick.
         */
        internal lateinit var btFavorite: ImageButton
    }
}
