package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import de.miberen.tilemapview.R

/**
 * A [CLabel] that supports multiple lines in the value's [TextView].
 *
 */
class MultilineCLabel(context: Context, attrs: AttributeSet) : CLabel(context, attrs) {

    override fun createValueView(ctx: Context, attrs: AttributeSet?): AdjustingTextView {
        // The view is inflated without a parent and attrs are not applied, so the value colour has
        // to be set here.
        return (inflate(ctx, R.layout.multiline_textview, null) as AdjustingTextView).apply {
            setTextColor(valueColor)
        }
    }
}
