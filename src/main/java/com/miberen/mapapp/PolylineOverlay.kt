package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox
import com.miberen.mapapp.model.Locatable
import com.miberen.mapapp.util.GeoUtils
import com.miberen.mapapp.util.LineGeometry
import de.miberen.tilemapview.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Overlay that displays lines.
 *
 * @param ctx the context.
 * @param id the ID for this layer.
 * @param paints the paint style(s) for lines and selected (=highlighted) lines.
 */
class PolylineOverlay
@JvmOverloads constructor(ctx: Context, id: Long, private val paints: PaintSet = RoundCapLineStyle(ctx)) : GeoObject<Path>(id) {

    private var origin: AGeoPoint? = null
    private var mapView: MapView? = null
    private var lastMapBbox: BBox? = null

    private val points = ArrayList<AGeoPoint>()

    /**
     * The current bounding box.
     */
    val bbox = BBox()
    private val lineRenderer = LineGeometry()

    /**
     * @return the center of the bounding box.
     */
    override fun getLocation(): AGeoPoint {
        // Derived from bbox on the first call and kept after that. Call it only once all points
        // are added.
        if (origin == null) {
            origin = AGeoPoint()
            bbox.center(origin!!)
        }
        return origin as AGeoPoint
    }

    private val markerSize: Float

    /**
     * Add a point to the polyline.
     *
     * @param latitude latitude.
     * @param longitude longitude.
     */
    fun addPoint(latitude: Double, longitude: Double) {
        points.add(AGeoPoint(latitude, longitude))
        if (points.size == 1) {
            // The first point gives a zero-size box; later points widen it. Example: (10, 20) then
            // (12, 18) gives north 12, east 20, south 10, west 18.
            bbox.set(latitude, longitude, latitude, longitude)
        } else {
            bbox.set(Math.max(bbox.north, latitude), Math.max(bbox.east, longitude),
                    Math.min(bbox.south, latitude), Math.min(bbox.west, longitude))
        }
    }

    /**
     * Draw the lines (if visible).
     *
     * @param canvas the canvas to draw on
     * @param mapView the map view.
     * @param mapBbox the map bounding box.
     * @param reuse a path that can be reused for drawing.
     */
    override fun draw(canvas: Canvas, mapView: MapView, mapBbox: BBox, reuse: Path) {
        val intersect = bbox.intersects(mapBbox)
        if (intersect) {
            // The highlight is drawn first, so the normal line is painted over it.
            if (isHighlighted) {
                lineRenderer.drawPolyline(canvas, mapView, mapBbox, points, paints.paintOutlineHighlighted, null)
            }
            lineRenderer.drawPolyline(canvas, mapView, mapBbox, points, paints.paint, null)

            // Only the first map view is kept; later calls keep the earlier reference.
            if (this.mapView == null) {
                this.mapView = mapView
            }
            this.lastMapBbox = mapBbox
        }

        // Visibility reflects only the bounding-box test of the latest draw call.
        isVisible = intersect
    }

    /**
     * Convenience method for adding a point to the polyline by [Locatable].
     *
     * @param location a location.
     */
    fun addPoint(location: Locatable) {
        addPoint(location.latitude, location.longitude)
    }

    /**
     * Create the GeoJSON from this geopolyline.
     *
     * @return the GeoJSON for this geopolyline.
     * @throws JSONException
     */
    @Throws(JSONException::class)
    override fun toGeoJson(): JSONObject {
        val json = JSONObject()
        json.put("type", "LineString")

        val coord = JSONArray()
        for (p in points) {
            val pGeoJson = JSONArray()
            // GeoJSON positions are ordered longitude, then latitude.
            pGeoJson.put(GeoUtils.toJsonCoordinate(p.longitude))
            pGeoJson.put(GeoUtils.toJsonCoordinate(p.latitude))
            coord.put(pGeoJson)
        }
        json.put("coordinates", coord)
        return json
    }

    init {
        this.markerSize = ctx.resources.getDimension(R.dimen.dp24)
    }
}
