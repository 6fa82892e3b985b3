/*
 * Builds a vertical zoom control by inflating the zoomcontrols layout into itself and keeping its
 * zoom-in button, level text and zoom-out button. The public setters forward enabled state, click
 * listeners and long-click listeners to those children, so the container itself holds no
 * listeners.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.miberen.mapapp.R

/**
 * Our custom Zoom-Control UI.
 *
 */
class SMZoomControls
@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : LinearLayout(context, attrs) {

    private val zoomInButton: ImageButton
    private val zoomLevelText: TextView
    private val zoomOutButton: ImageButton

    init {
        orientation = LinearLayout.VERTICAL
        isFocusable = false

        val systemService = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
        (systemService as LayoutInflater).inflate(R.layout.zoomcontrols, this, true)

        zoomInButton = findViewById<ImageButton>(R.id.zoomIn)
        zoomLevelText = findViewById<TextView>(R.id.zoomLevel)
        zoomOutButton = findViewById<ImageButton>(R.id.zoomOut)
    }

    // Focus is reported only from the two buttons, never from the level text or the container.
    override fun hasFocus(): Boolean {
        return zoomInButton.hasFocus() || zoomOutButton.hasFocus()
    }

    // Consumes every touch that reaches the container, so touches landing between the children are
    // not handed on to the parent.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return true
    }

    fun setIsZoomInEnabled(enabled: Boolean) {
        zoomInButton.isEnabled = enabled
    }

    fun setIsZoomOutEnabled(enabled: Boolean) {
        zoomOutButton.isEnabled = enabled
    }

    // Fans one listener out to all three children instead of the container; super is not called.
    override fun setOnLongClickListener(l: View.OnLongClickListener?) {
        zoomInButton.setOnLongClickListener(l)
        zoomOutButton.setOnLongClickListener(l)
        zoomLevelText.setOnLongClickListener(l)
    }

    fun setOnZoomInClickListener(listener: View.OnClickListener) {
        zoomInButton.setOnClickListener(listener)
    }

    fun setOnZoomOutClickListener(listener: View.OnClickListener) {
        zoomOutButton.setOnClickListener(listener)
    }

    // Replaces only the zoom-in button's long-click listener, including one set by
    // setOnLongClickListener.
    fun setZoomInOnLongClickListener(l: View.OnLongClickListener) {
        zoomInButton.setOnLongClickListener(l)
    }

    // Shows the level as a plain integer, with no units or formatting.
    fun setZoomLevel(level: Int) {
        zoomLevelText.text = level.toString()
    }

    fun setZoomOutOnLongClickListener(l: View.OnLongClickListener) {
        zoomOutButton.setOnLongClickListener(l)
    }

}
