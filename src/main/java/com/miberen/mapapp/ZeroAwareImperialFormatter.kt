/*
 * Labels an axis value of exactly zero as a bare "0" and formats every other value as a coarse
 * distance through UnitFormatter.
 */
package com.miberen.mapapp

import android.content.Context
import com.miberen.mapapp.ui.AxisView
import com.miberen.mapapp.util.UnitFormatter

class ZeroAwareImperialFormatter(private val ctx: Context) : AxisView.DefaultLabelProvider() {

    override fun formatLabel(f: Float): String {
        return if (f == 0f)
            "0"
        else
            UnitFormatter.INSTANCE.formatDistanceCoarse(f, null).format(ctx)
    }
}
