package com.miberen.mapapp.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.miberen.mapapp.util.TextDrawer.HorizontalAlign
import com.miberen.mapapp.util.TextDrawer.VerticalAlign
import de.miberen.tilemapview.R

class MultiLineTextLabel(
    ctx: Context, text: String?,
    textSize: Float,
    color: Int, backgroundColor: Int, textAlignment: Layout.Alignment,
    hAlign: HorizontalAlign, vAlign: VerticalAlign,
    offset: Float
) : AbstractOverlayItem(backgroundColor, hAlign, vAlign, offset) {

    /**
     * Reused for every measured line to avoid allocating a Rect per line.
     */
    private val textBounds = Rect()
    private val textPaint: TextPaint
    private var layout: StaticLayout? = null
    private var centerX = 0f
    private var centerY = 0f
    private val alignment: Layout.Alignment
    private val padding: Float

    /**
     * Corner radius of the background; 0 draws a plain rectangle.
     */
    var cornerRadius = 0f

    init {
        textPaint = TextPaint()
        textPaint.color = color
        textPaint.textSize = textSize
        textPaint.isAntiAlias = true
        alignment = textAlignment

        padding = ctx.resources.getDimension(R.dimen.dp2)

        setText(text)
    }

    private fun setText(t: String?) {
        // Null text leaves layout null, so drawText draws nothing.
        if (t == null) return

        val lineSplit = "\n".toRegex().split(t, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
        var textWidth = 0
        for (line in lineSplit) {
            textPaint.getTextBounds(line, 0, line.length, textBounds)
            if (textWidth < textBounds.width()) {
                textWidth = textBounds.width()
            }
        }

        layout = StaticLayout(
            t, 0,
            t.length, textPaint, (textWidth + padding).toInt(), alignment, 1.0f, 0f,
            true
        )

        // Bounds start at the origin; their center is used to shift the text for alignment.
        bounds.set(0f, 0f, layout!!.width.toFloat(), layout!!.height.toFloat())
        centerX = bounds.centerX()
        centerY = bounds.centerY()
    }

    /**
     * Draw the text at the given pixel position. The actual upper-left position of the drawn text is
     * determined by offset, horizontal and vertical align. If horizontal and vertical align are set to center both then the given
     * x,y position is the actual center position of the text or in other words the upper-left position of the text is x: x-(width/2) and y: y-(height/2).
     */
    override fun drawText(canvas: Canvas, x: Float, y: Float, rotationDegree: Float) {
        if (layout == null) return

        canvas.save()
        canvas.translate(x, y)

        // Shifting left by half the width and up by half the height makes x,y the center; the offset
        // moves the text right and down.
        canvas.translate(-centerX + offset, -centerY + offset)

        // take vertical align into account
        when (verticalAlign) {
            VerticalAlign.BOTTOM -> {
                //translate up
                canvas.translate(0f, -centerY - margin)
            }

            VerticalAlign.TOP -> {
                //translate down
                canvas.translate(0f, centerY + margin)
            }

            else -> {}
        }

        when (horizontalAlign) {
            HorizontalAlign.LEFT -> {
                // Cancels the centering shift, so the left edge lands at x + offset + margin.
                canvas.translate(centerX + margin, 0f)
            }

            HorizontalAlign.RIGHT -> {
                // Together with the centering shift, the right edge lands at x + offset - margin.
                canvas.translate(-centerX - margin, 0f)
            }

            else -> {}
        }

        // Drawn in the same translated space as the layout, so the background matches the text
        // area.
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)

        layout!!.draw(canvas)

        canvas.restore()
    }
}
