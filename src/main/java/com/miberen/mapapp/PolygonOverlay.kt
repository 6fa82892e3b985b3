package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.PointF
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox
import com.miberen.mapapp.model.Locatable
import com.miberen.mapapp.util.GeoUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Display a polygon from a list of points.
 *
 * @param id the overlay ID.
 * @param paints the paint style.
 */
class PolygonOverlay(id: Long, private val paints: PaintSet) : GeoObject<Path>(id) {

    private var origin: AGeoPoint? = null

    private val points = ArrayList<AGeoPoint>()

    /**
     * The bounding box.
     */
    val bbox = BBox()
    private var pointCount = 0

    private val xs = ArrayList<Float>()
    private val ys = ArrayList<Float>()
    private val point = PointF()

    /**
     * Creates a polygon overlay using the default polygon style.
     *
     * @param ctx the context.
     * @param id the overlay ID.
     */
    constructor(ctx: Context, id: Long) : this(id, PolygonStyle(ctx))

    /**
     * @return the number of points in this polygon.
     */
    private fun getPointCount(): Int {
        return points.size
    }

    override fun getLocation(): AGeoPoint {
        if (origin == null) {
            origin = AGeoPoint()
            bbox.center(origin!!)
        }
        return origin as AGeoPoint
    }

    /**
     * Add a point to the polygon.
     *
     * @param latitude latitude.
     * @param longitude longitude.
     */
    fun addPoint(latitude: Double, longitude: Double) {
        points.add(AGeoPoint(latitude, longitude))
        // pointCount always equals points.size here. The first point gives a zero-size box; later
        // points widen it. Example: (10, 20) then (12, 18) gives north 12, east 20, south 10, west
        // 18.
        if (pointCount == 0) {
            bbox.set(latitude, longitude, latitude, longitude)
        } else {
            bbox.set(Math.max(bbox.north, latitude), Math.max(bbox.east, longitude),
                    Math.min(bbox.south, latitude), Math.min(bbox.west, longitude))
        }
        pointCount++
    }

    /**
     * Draw this polygon.
     *
     * @param canvas the canvas
     * @param mapView the map view
     * @param mapBbox the current map BBOX.
     * @param reuse a path that can be reused for rendering.
     */
    override fun draw(canvas: Canvas, mapView: MapView, mapBbox: BBox, reuse: Path) {
        // The empty check must come first, because points.first() throws NoSuchElementException on
        // an empty list.
        if (points.isEmpty() || !bbox.intersects(mapBbox)) {
            isVisible = false
            return
        }

        val pCount = getPointCount()
        // The path is shared between objects, so it is reset to drop segments from the previous
        // draw.
        reuse.reset()

        var anchor = points.first()

        // toPixel overwrites the shared point, so x and y are copied out before the next call.
        mapView.toPixel(anchor.latitude, anchor.longitude, point, true)

        xs.clear()
        ys.clear()

        xs.add(point.x)
        ys.add(point.y)
        reuse.moveTo(point.x, point.y)
        // With a single point the range 1..0 is empty, and the path holds only the moveTo.
        for (i in 1..pCount - 1) {
            anchor = points[i]
            mapView.toPixel(anchor.latitude, anchor.longitude, point, true)
            xs.add(point.x)
            ys.add(point.y)
            reuse.lineTo(point.x, point.y)
        }
        // close() adds the edge back to the first point, so points need not repeat the first one.
        reuse.close()
        canvas.drawPath(reuse, paints.paint)
        // The fill is drawn first and the stroke over it. When highlighted, the highlight paint
        // replaces the outline rather than adding to it.
        canvas.drawPath(reuse, if (isHighlighted) paints.paintOutlineHighlighted else paints.paintOutline)

        isVisible = true
    }

    /**
     * Add a point by [Locatable]
     *
     * @param point the point.
     */
    fun addPoint(point: Locatable) {
        addPoint(point.latitude, point.longitude)
    }

    /**
     * Create the GeoJSON from this geopolygon.
     *
     * @return the GeoJSON for this geopolygon.
     * @throws JSONException
     */
    @Throws(JSONException::class)
    override fun toGeoJson(): JSONObject {
        val result = JSONObject()
        result.put("type", "Polygon")

        val root = JSONArray()

        val coord = JSONArray()
        for (p in points) {
            val pGeoJson = JSONArray()
            pGeoJson.put(GeoUtils.toJsonCoordinate(p.longitude))
            pGeoJson.put(GeoUtils.toJsonCoordinate(p.latitude))
            coord.put(pGeoJson)
        }

        // Polygon coordinates are a list of rings; this writes a single ring made of the points in
        // insertion order.
        root.put(coord)

        result.put("coordinates", root)

        return result
    }
}
