/*
 * Draws a feature collection's polygons, polylines and points onto the map, then a translucent
 * legend in the lower left that pairs each property key's color with its localized name. Nothing
 * is drawn until setFeatures has stored a non-empty collection. Each frame, the shared bbox goes
 * through zoomToBox and normalize and is then handed to every shape's draw call, together with the
 * shared path. The bbox, path and text-bounds objects are reused across frames rather than created
 * per draw.
 */
package com.miberen.mapapp.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF

import com.miberen.mapapp.FeatureCollection
import com.miberen.mapapp.MapView
import com.miberen.mapapp.GeoObject as Point
import com.miberen.mapapp.PolygonOverlay as Polygon
import com.miberen.mapapp.PolylineOverlay as Polyline
import com.miberen.mapapp.model.BBox
import com.miberen.mapapp.util.OsmStrings
import de.miberen.tilemapview.R
import kotlin.math.max

class VectorFeaturesLayer(ctx: Context) : Overlay() {

    private var features: FeatureCollection? = null
    private val fillPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
    }
    private val legendBackgroundPaint = Paint().apply {
        isAntiAlias = true
        color = Color.parseColor("#66ffffff")
        style = Paint.Style.FILL
    }
    private val strokePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = Color.parseColor("#cc333333")
        strokeWidth = ctx.resources.getDimension(R.dimen.dp2)
    }
    private val textPaint = Paint().apply {
        isAntiAlias = true
        color = Color.parseColor("#ff111111")
        textAlign = Paint.Align.LEFT
    }

    private val bbox = BBox()
    private val path = Path()
    private val textBounds = Rect()
    private var drawLegend: Boolean = true

    private val padding: Float
    private val textSize: Float

    init {
        padding = ctx.resources.getDimension(R.dimen.dp12)
        textSize = ctx.resources.getDimension(R.dimen.sp12)
        // textSize was not yet set when textPaint was created
        textPaint.textSize = textSize
    }

    override fun getLabel(ctx: Context): String = "Vector Features"

    override fun drawOnMap(canvas: Canvas, mapView: MapView, rotationMatrix: Matrix?) {
        // A null collection gives null != false, which is true, so a missing collection returns
        // early just like an empty one.
        if (features?.isEmpty() != false) return

        // Polygons are drawn first, then polylines, then points, so later layers paint over
        // earlier ones.
        mapView.zoomToBox(bbox)
        bbox.normalize()

        features?.polygons?.forEach { polygon: Polygon ->
            polygon.draw(canvas, mapView, bbox, path)
        }

        features?.paths?.forEach { polyline: Polyline ->
            polyline.draw(canvas, mapView, bbox, path)
        }

        features?.points?.forEach { point: Point<Unit> ->
            point.draw(canvas, mapView, bbox, Unit)
        }

        if (drawLegend) {
            drawLegendItems(canvas, mapView)
        }
    }

    // Draws a legend in the lower left corner: one colored square and label per category
    private fun drawLegendItems(canvas: Canvas, mapView: MapView) {
        val properties  = features?.properties ?: return
        if (properties.isEmpty()) return

        val h = mapView.height
        val itemsCount = properties.size
        val itemHeight = 1.5f * textPaint.textSize
        val legendBackgroundHeight = itemsCount * itemHeight
        // top is the first item's text baseline; e.g. h=1000, padding=36, textSize=36, 4 items:
        // itemHeight=54, height 216, top=748.
        var top = h - padding - legendBackgroundHeight

        // The key order of this map sets the order of the legend rows.
        val propertiesArr = properties.keys.toTypedArray()

        val legendBackgroundRect = RectF()

        var textMaxWidth = 0
        for (i in 0 until itemsCount) {
            val key = OsmStrings.localize(propertiesArr[i])
            textPaint.getTextBounds(key, 0, key.length, textBounds)
            textMaxWidth = max(textMaxWidth, textBounds.width())
        }
        // This is three paddings plus the square's width and the widest label, so the label ends
        // one padding before the right edge.
        val legendBackgroundWidth = 2 * padding + 1 * padding + textMaxWidth + textSize
        legendBackgroundRect.set(0f, 0f, legendBackgroundWidth, legendBackgroundHeight + 2 * padding)
        // Continuing the example, the background spans y=676 to 964, leaving one padding below it.
        legendBackgroundRect.offset(padding, top - (2 * padding))

        canvas.drawRect(legendBackgroundRect, legendBackgroundPaint)

        val legendShapeRect = RectF()

        for (i in 0 until itemsCount) {
            val key = propertiesArr[i]
            // The square has side textSize and is centred on the baseline, then raised 0.3 text
            // sizes so it sits beside the glyphs.
            legendShapeRect.set(0f, -textSize / 2f, textSize, textSize / 2f)
            legendShapeRect.offset(2 * padding, top)
            legendShapeRect.offset(0f, -textPaint.textSize * 0.3f)
            val color = properties[key]!!
            fillPaint.color = color
            canvas.drawRect(legendShapeRect, fillPaint)
            canvas.drawRect(legendShapeRect, strokePaint)

            // The label starts one padding right of the square, which begins at 2*padding.
            canvas.drawText(OsmStrings.localize(key), 2 * padding + 1 * padding + textSize, top, textPaint)
            top += itemHeight
        }

    }

    fun setFeatures(features: FeatureCollection) {
        this.features = features
    }
}
