/*
 * Formats each axis value as an accuracy value through UnitFormatter and renders it with the
 * stored context.
 */
package com.miberen.mapapp

import android.content.Context
import com.miberen.mapapp.ui.AxisView
import com.miberen.mapapp.util.UnitFormatter

class PlainMetricFormatter(private val ctx: Context) : AxisView.DefaultLabelProvider() {
    override fun formatLabel(f: Float): String {
        return UnitFormatter.INSTANCE.formatAccuracy(f, null).format(ctx)
    }
}
