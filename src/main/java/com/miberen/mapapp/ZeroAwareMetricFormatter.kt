package com.miberen.mapapp

import android.content.Context
import com.miberen.mapapp.ui.AxisView
import com.miberen.mapapp.util.UnitFormatter

/**
 * A formatter implementation that displays a "0" label for the 0 value and
 * uses "UnitFormatter.formatDistanceCoarse" for otherwise passed values.
 *
 * @param ctx The context to work in.
 */
class ZeroAwareMetricFormatter(private val ctx: Context) : AxisView.DefaultLabelProvider() {
    override fun formatLabel(f: Float): String {
        // The comparison is exact, so -0f also gives "0", while 0.001f still goes through the unit
        // formatter.
        return if (f == 0f)
            "0"
        else
            UnitFormatter.INSTANCE.formatDistanceCoarse(f, null).format(ctx)
    }
}
