/*
 * Shows a direction value as an ArrowView made by createValueView and puts a magnet drawable in
 * the bottom-left icon slot when that slot exists.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import de.miberen.tilemapview.R

/**
 * Value view displaying a direction, with a magnet icon in the bottom left corner.
 */
class CDirectionView(context: Context, attrs: AttributeSet)
    : AbstractValueView<ArrowView>(context, attrs, false, true) {

    init {
        bottomLeftIconView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_magnet_gray_24dp))
    }

    override fun createValueView(ctx: Context, attrs: AttributeSet?): ArrowView {
        return ArrowView(ctx, attrs, false)
    }

    override fun copyFrom(view: View) {
        super.copyFrom(view)
        // The inner arrow state is copied only when the source is also a CDirectionView; for other
        // views only the base state is copied.
        if (view is CDirectionView) {
            val dst = valueView as CompassViewSync
            dst.copyFrom(view.valueView)
        }
    }
}
