/*
 * Leaves the label blank for an exact zero; every other value is converted to Double and formatted
 * as a speed through UnitFormatter.
 */
package com.miberen.mapapp

import android.content.Context
import com.miberen.mapapp.ui.AxisView
import com.miberen.mapapp.util.UnitFormatter

class ZeroBlankImperialFormatter(private val ctx: Context) : AxisView.DefaultLabelProvider() {
    override fun formatLabel(f: Float): String {
        return if (f == 0f) "" else UnitFormatter.INSTANCE.formatSpeed(f.toDouble(), true, null).format(ctx)

    }
}
