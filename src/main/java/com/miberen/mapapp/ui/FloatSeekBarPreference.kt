package com.miberen.mapapp.ui

import android.content.Context
import android.content.res.TypedArray
import android.preference.Preference
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.miberen.mapapp.R
import com.miberen.mapapp.util.AppLog
import java.text.DecimalFormat

/**
 * Implements a preference for floats.
 *
 */
class FloatSeekBarPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : Preference(context, attrs, defStyleAttr), SeekBar.OnSeekBarChangeListener {

    private var format: DecimalFormat = DecimalFormat("#.#")

    // read-from-attributes
    private var minValue = 0f
    private var maxValue = 1f
    private var step = 0.1f
    /**
     * Must be recomputed whenever step changes. Both conversions round with it.
     */
    private var inverseStep = 1f / step
    private var value = 0f
    private var units: String? = null
    private var note: String? = null

    // to be inflated from layout/controls
    private lateinit var valueText: TextView
    private lateinit var seekBar: SeekBar

    init {
        if (attrs != null) {
            readAttributes(attrs)
        }

        // initializing the seekbar widget
        seekBar = SeekBar(context, attrs)
        // The seekbar works in whole step units, e.g. min 0, max 1, step 0.1 gives max progress
        // 10. readAttributes must run first so these bounds come from XML.
        seekBar.max = valueToProgress(maxValue)

        seekBar.setOnSeekBarChangeListener(this)
    }

    /**
     * Calculate the float value for a progress based on the step size.
     *
     */
    private fun progressToValue(progress: Int): Float {
        // Rounding to the step grid removes float noise, e.g. progress 7 with step 0.1 gives 0.7
        // rather than 0.70000005. The result is then clamped to min..max.
        val v = Math.round((progress * step + minValue) * inverseStep) / inverseStep
        when {
            v > maxValue -> return maxValue
            v < minValue -> return minValue
            else -> return v
        } // enforce boundaries
    }

    /**
     * Calculate the progress for a given float value.
     *
     */
    private fun valueToProgress(v: Float): Int {
        // Math.round rounds halves up, e.g. 0.35 with step 0.1 gives progress 4.
        return Math.round((v - minValue) * inverseStep)
    }

    /**
     * Fetch the resource string for an attribute, if there is one.
     *
     */
    private fun getResourceAttribute(context: Context, attrs: AttributeSet,
                                     namespace: String, name: String, strDefaultValue: String?): String? {

        val resources = context.resources
        val attrVal: String
        var idStr: String
        var id: Int
        idStr = attrs.getAttributeValue(namespace, name) ?: return strDefaultValue

        // Check if it's a reference
        if (idStr.length > 1 && idStr[0] == '@' && idStr.startsWith("@string/")) {
            idStr = idStr.substring(1) // remove @ sign
            id = resources.getIdentifier(context.packageName + ":" + idStr, null, null)
            attrVal = resources.getString(id)
        } else {
            attrVal = idStr
        }

        return attrVal
    }

    /**
     * Search for an attribute and return the value.
     *
     */
    private fun getStringAttribute(attrs: AttributeSet, namespace: String, name: String, strDefaultValue: String): String {
        return attrs.getAttributeValue(namespace, name) ?: strDefaultValue
    }

    /**
     * Read the attributes passed via the xml file.
     *
     */
    private fun readAttributes(attrs: AttributeSet) {
        try {
            val ns = "http://miberen.com"

            maxValue = attrs.getAttributeFloatValue(ns, "max", 1f)
            minValue = attrs.getAttributeFloatValue(ns, "min", 0f)
            units = attrs.getAttributeValue(ns, "units")
            val formatPattern = getStringAttribute(attrs, ns, "formatPattern", "#.#")
            format = DecimalFormat(formatPattern)

            val strStep = attrs.getAttributeValue(ns, "steps")
            if (strStep != null) {
                step = strStep.toFloat()
                inverseStep = 1f / step
            }

            note = getResourceAttribute(context, attrs, ns, "note", null)
        } catch (e: Exception) {
            AppLog.logException(e)
        }

    }

    /**
     * Update the value text and the seekbar progress.
     *
     */
    private fun updateViews(view: View) {
        try {
            val layout = view as RelativeLayout

            valueText = layout.findViewById<TextView>(R.id.seekBarPrefValue)
            valueText.text = format.format(value.toDouble())
            // This value is in pixels.
            valueText.minimumWidth = 30
            seekBar.progress = valueToProgress(value)

            if (units != null) {
                val unitsRight: TextView = layout.findViewById<TextView>(R.id.seekBarPrefUnitsRight)
                unitsRight.text = units
            }

            if (note != null) {
                val noteTV = layout.findViewById<View>(R.id.tv_note) as TextView
                noteTV.text = note
            }

        } catch (e: Exception) {
            AppLog.logException(e)
        }

    }

    /**
     * Bind the views.
     *
     */
    override fun onBindView(view: View) {
        super.onBindView(view)

        try {
            // move our seekbar to the new view we've been given
            val oldContainer = seekBar.parent
            val newContainer = view.findViewById<View>(R.id.seekBarContainer) as ViewGroup

            // The same SeekBar instance is reused for every binding. It must leave its previous
            // parent before addView, because a view can have only one parent.
            if (oldContainer != newContainer) {
                // remove the seekbar from the old view
                if (oldContainer != null) {
                    (oldContainer as ViewGroup).removeView(seekBar)
                }
                // remove the existing seekbar (there may not be one) and add ours
                newContainer.removeAllViews()
                newContainer.addView(seekBar,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        } catch (e: Exception) {
            AppLog.logException(e)
        }

        // This runs even if moving the seekbar failed.
        updateViews(view)
    }

    /**
     * Create the view.
     *
     */
    override fun onCreateView(parent: ViewGroup): View {
        super.onCreateView(parent)

        val systemService = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)
        return (systemService as LayoutInflater).inflate(R.layout.pref_float_seekbar, parent, false)
    }

    /**
     * Preference has a default value. Get it.
     *
     */
    override fun onGetDefaultValue(array: TypedArray?, index: Int): Any? {
        // A null array yields null. A missing float yields 0.
        return array?.getFloat(index, 0f)
    }

    /**
     * Update the value text if the progress changed.
     *
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // This ignores progress set in code, such as in updateViews and onStopTrackingTouch.
        if (!fromUser)
        // not interested in programmatic progress changes
            return

        val newValue = progressToValue(progress)
        // Only the label follows the drag. The value is stored and persisted in
        // onStopTrackingTouch.
        valueText.text = format.format(newValue.toDouble())
    }

    /**
     * Set the initial value loaded from the shared preferences or from the default (via XML).
     *
     */
    override fun onSetInitialValue(restoreValue: Boolean, defaultValue: Any?) {
        var value = 0f
        if (restoreValue) {
            // Falls back to the current field when nothing is persisted.
            value = getPersistedFloat(this.value)
        } else {
            if (defaultValue == null) {
                // A null default leaves the value unchanged and persists nothing.
                return
            }
            try {
                // If the default is not a Float, the cast fails, 0 is kept, and 0 is persisted.
                value = defaultValue as Float
            } catch (e: Exception) {
                AppLog.logException(e)
            }

            persistFloat(value)
        }

        this.value = value
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // not interested.
    }

    // May be cancelled by a user's preference listener
    /**
     * For consistency react to a stop of tracking for update the seekbar.
     *
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val newValue = progressToValue(seekBar.progress)
        // If the listener vetoes the change, the seekbar and label revert to the last accepted
        // value and nothing is persisted.
        if (!callChangeListener(newValue)) {
            seekBar.progress = valueToProgress(value)
            valueText.text = format.format(value.toDouble())
            return
        }

        value = newValue
        persistFloat(newValue)
    }

}
