/*
 * Shows a stored route's length, name and instruction list in a grid, next to a child
 * AnimatedMapViewFragment. onCreate reads "route_id" from the arguments and gets the RouteStore.
 * onCreateView loads the route summary, its contour points and its instructions, then zooms the
 * map to the route. Tapping an instruction turns its pointIndices into a slice of the contour
 * points and zooms the map to that slice. When the instruction has two indices, an outline between
 * them is also added to the map's debug overlay.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.TextView
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.RouteInstruction
import com.miberen.mapapp.ui.RouteSignView
import com.miberen.mapapp.util.FormattedValue
import com.miberen.mapapp.util.UnitFormatter

/**
 * List route instructions based on the internally known route.
 *
 *
 */
class RouteInstructionsListFragment : Fragment() {

    /**
     * Stays -1 when the arguments are missing or have no "route_id".
     */
    private var routeId = -1L
    private lateinit var gridView: GridView
    private lateinit var adapter: InstructionsAdapter

    private lateinit var routeStore: RouteStore
    /**
     * Contour of the route; each instruction's pointIndices are indices into this list, used by
     * the click handler and by pointsInRange.
     */
    private var points: ArrayList<AGeoPoint>? = null
    private lateinit var outlineBuilder: RouteOutlineBuilder

    /**
     * The resource id is -1 because getView inflates its own row layout, so ArrayAdapter's default
     * view creation is not used.
     */
    private class InstructionsAdapter(ctx: Context, objects: ArrayList<RouteInstruction>) : ArrayAdapter<RouteInstruction>(ctx, -1, objects) {
        private val inflater: LayoutInflater = LayoutInflater.from(ctx)
        private val distanceFormatter = FormattedValue()

        override fun hasStableIds(): Boolean {
            return true
        }

        /**
         * timeOffset serves as the stable id, so two instructions with the same offset would share
         * an id.
         */
        override fun getItemId(position: Int): Long {
            return getItem(position)!!.timeOffset
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val view: View
            val holder: ViewHolder
            // Reuses a recycled row and its holder when one is passed in, instead of inflating and
            // looking up views again.
            if (null == convertView) {
                view = inflater.inflate(R.layout.listitem_route_instruction, parent, false)!!
                holder = ViewHolder(
                        view.findViewById(R.id.tv_no), view.findViewById(R.id.tv_text),
                        view.findViewById(R.id.tv_dist), view.findViewById(R.id.tv_time),
                        view.findViewById(R.id.tv_interval), view.findViewById(R.id.tv_direction),
                        view.findViewById(R.id.routesignview)
                )
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ViewHolder
            }

            val ri = getItem(position)!!

            // One-based numbering: position 0 shows "1.".
            holder.tvNo.text = "${position + 1}."

            holder.tvText.text = ri.text
            holder.tvDist.text = UnitFormatter.INSTANCE.formatDistanceCoarse(ri.distance, distanceFormatter).getDisplayText(context)
            // duration is taken as seconds and shown as a clock value.
            holder.tvTime.text = UnitFormatter.INSTANCE.formatSecondsAsClock(ri.duration.toDouble())
            holder.tvDirection.text = ri.turnDescription ?: ""

            // The first two point indices are shown as a range, e.g. [12, 30] gives "12 - 30"; the
            // text is left empty when fewer than two indices exist.
            holder.tvInterval.text = ""
            ri.pointIndices?.let { pointIndices ->
                if (pointIndices.size >= 2) {
                    holder.tvInterval.text = "${pointIndices[0]} - ${pointIndices[1]}"
                }
            }

            holder.routeSignView.setRouteInstruction(ri)

            return view
        }

        inner class ViewHolder(val tvNo: TextView, val tvText: TextView, val tvDist: TextView,
                               val tvTime: TextView, val tvInterval: TextView, val tvDirection: TextView,
                               val routeSignView: RouteSignView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        routeStore = RouteStore.getInstance(context!!)

        val args = arguments
        routeId = args?.getLong("route_id", -1L) ?: -1L
        outlineBuilder = RouteOutlineBuilder(context!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.grid_instructions, container, false)

        gridView = view.findViewById(android.R.id.list)

        val tvLength = view.findViewById<TextView>(R.id.tv_length)

        // The !! below throws when the store has no route for routeId, for example when it is -1.
        val rs = routeStore.getRoute(routeId)
        points = routeStore.getContour(routeId)

        tvLength.text = UnitFormatter.INSTANCE.formatDistanceCoarse(rs!!.distance, null).getDisplayText(context)

        val routeName = rs.name
        if (false == routeName.isNullOrBlank()) {
            activity?.title = routeName
        }

        gridView.emptyView = view.findViewById(android.R.id.empty)

        // When the store returns null, no adapter or click listener is set, the empty view shows
        // and the map is not zoomed.
        routeStore.getInstructions(routeId)?.let { instrList ->
            adapter = InstructionsAdapter(context!!, instrList)
            gridView.adapter = adapter

            // The layout must contain this child fragment under R.id.mapfrag, or the cast throws.
            val mapFragment = childFragmentManager.findFragmentById(R.id.mapfrag) as AnimatedMapViewFragment

            mapFragment.zoomToRoute(routeId)

            gridView.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>, itemView: View?, position: Int, id: Long) {
                    val ri = adapter.getItem(position)!!
                    ri.pointIndices?.let { indices ->
                        if (indices.isNotEmpty()) {
                            val selected = selectedPoints(indices)
                            if (indices.size > 1) {
                                // The outline covers the contour between the first two indices.
                                val outline = outlineBuilder.buildOutline(points!!, indices[0], indices[1])
                                mapFragment.routeDebugOverlay.addGeoObject(outline)
                            }

                            mapFragment.zoomToSegment(selected)
                        }
                    }
                }
            }
        }

        return view
    }

    /**
     * A single index gives a one-point slice: [4] gives pointsInRange(4, 4), and [12, 30] gives 19
     * points.
     */
    private fun selectedPoints(pointIndices: IntArray) = pointsInRange(pointIndices[0], pointIndices.getOrElse(1) { pointIndices[0] })

    /**
     * Both ends are inclusive, and each index must lie within points.
     */
    private fun pointsInRange(indexFrom: Int, indexTo: Int): ArrayList<AGeoPoint> {
        val range = ArrayList<AGeoPoint>(indexTo - indexFrom)
        for (i in indexFrom..indexTo) {
            range.add(points!![i])
        }
        return range
    }
}
