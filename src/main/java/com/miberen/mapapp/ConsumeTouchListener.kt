package com.miberen.mapapp

import android.view.MotionEvent
import android.view.View

/**
 * [android.view.View.OnTouchListener] that only consumes the touch events but does nothing...
 */
internal object ConsumeTouchListener : View.OnTouchListener {

    /**
     * Returning true marks every event as handled, so it goes no further.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return true
    }
}
