/*
 * A dialog preference for choosing a color, which shows the chosen color as a small square swatch
 * at the right of its preference row. The current color is set first from the stored value or the
 * default. Each time the row is bound, the swatch is redrawn and put into the row's widget frame.
 * When the dialog opens, its palette view starts on the current color and reports each pick back
 * here. The pick is only stored as pending until the dialog is closed with a positive result,
 * which then saves it, redraws the swatch and tells the change listener.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.preference.DialogPreference
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.miberen.mapapp.util.AppLog

/**
 * Base preference class that allows to select a color.
 */
open class ColorPalettePreference(context: Context, attrs: AttributeSet) : DialogPreference(context, attrs),
    ColorPaletteView.ColorSelectListener {

    private val paint = Paint()
    protected var bitmap: Bitmap? = null
        private set
    protected var bitmapWidth: Int = 0
        private set
    protected var bitmapHeight: Int = 0
        private set
    protected var canvas: Canvas? = null
        private set
    private var previewView: ImageView? = null
    private val density: Float
    private var anchorView: View? = null
    /**
     * Set only by onColorSelected and cleared on every dialog close, so a positive close without a
     * pick saves nothing.
     */
    private var valueChanged = false
    private var selectedColor: Int = Color.WHITE
    protected var committedColor: Int
        get() = selectedColor
        set(value) {
            selectedColor = value
        }
    /**
     * Holds the pending pick while the dialog is open; it becomes the current color only after a
     * positive close.
     */
    protected var value: Int = 0

    init {
        density = context.resources.displayMetrics.density
    }

    /**
     * Subclasses can change how the default is read; here a missing attribute gives black.
     */
    protected open fun readColor(a: TypedArray, index: Int): Int? {
        return a.getColor(index, Color.BLACK)
    }

    override fun onColorSelected(color: Int) {
        valueChanged = true
        value = color
    }

    /**
     * Show a preview box at the right side of the preference view.
     *
     * @param preview The bitmap to show as preview.
     */
    protected fun showPreview(preview: Bitmap?) {
        // Before the first onBindView there is no row, so nothing is shown.
        val safeAView = anchorView ?: return

        // The ImageView is created and inserted once per row view; later calls only swap its bitmap.
        if (previewView == null) {
            previewView = ImageView(context)
            val layout = safeAView.findViewById<View>(android.R.id.widget_frame) as LinearLayout? ?: return

            layout.visibility = LinearLayout.VISIBLE
            // Sets the right padding to 8 dp, for example 16 px at density 2.
            layout.setPadding(layout.paddingLeft, layout.paddingTop, (8 * density).toInt(), layout.paddingBottom)
            val childCount = layout.childCount
            if (childCount > 0) {
                // Removes any widget views the row already has, so the preview is its only child.
                layout.removeViews(0, childCount)
            }
            layout.addView(previewView)
            layout.minimumWidth = 0
        }

        previewView!!.setImageBitmap(preview)
    }

    protected fun setupPalette(cpView: ColorPaletteView) {
        // The palette opens with the current color already selected.
        cpView.selectedColor = selectedColor
        cpView.setColorSelectListener(this)
    }

    /**
     * Draw the color swatch.
     */
    protected open fun drawSwatch() {
        if (bitmap == null) {
            createBitmap()
        }
        paint.color = selectedColor
        paint.style = Paint.Style.FILL
        // The fill is drawn first and a 2 px gray outline on top of it, so the edge stays visible
        // even for a white color.
        canvas?.drawRect(0f, 0f, bitmapWidth.toFloat(), bitmapHeight.toFloat(), paint)

        paint.color = Color.GRAY
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        canvas?.drawRect(0f, 0f, bitmapWidth.toFloat(), bitmapHeight.toFloat(), paint)
    }

    protected fun createBitmap() {
        // A square of 31 dp, for example 93 × 93 px at density 3.
        val size = (31 * density).toInt()
        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        canvas = Canvas(bitmap!!)
        bitmapWidth = bitmap!!.width
        bitmapHeight = bitmap!!.height
    }

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)

        if (view is ColorPaletteView) {
            setupPalette(view)
        }
    }

    override fun onBindView(view: View) {
        super.onBindView(view)
        // A row view bound for the first time gets its own preview image.
        if (view !== anchorView) {
            // Clearing the preview view makes showPreview add a new ImageView to this row.
            previewView = null
        }
        anchorView = view
        refreshPreview()
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult && valueChanged) {
            if (isPersistent) {
                // The current color changes even when nothing is stored.
                persistInt(value)
            }
            selectedColor = value
            refreshPreview()

            try {
                // The listener is called after the value is applied, so its boolean result cannot
                // reject the change; a missing listener is caught here and logged.
                onPreferenceChangeListener.onPreferenceChange(this, value)
            } catch (e: NullPointerException) {
                AppLog.logException(e)
            }
        }
        valueChanged = false
    }

    public override fun onGetDefaultValue(a: TypedArray, index: Int): Any? {
        return readColor(a, index)
    }

    override fun onPrepareForRemoval() {
        super.onPrepareForRemoval()
        // The bitmap exists only once the row was bound.
        bitmap?.recycle()
    }

    override fun onSetInitialValue(restorePersistedValue: Boolean, defaultValue: Any?) {
        value = if (restorePersistedValue) {
            // When nothing has been stored yet, the current color is used, which starts as white.
            getPersistedInt(selectedColor)
        } else {
            defaultValue as Int
        }
        selectedColor = value
    }

    /**
     * Draw the swatch and show it as preview.
     */
    protected fun refreshPreview() {
        drawSwatch()
        showPreview(bitmap)
    }

}
