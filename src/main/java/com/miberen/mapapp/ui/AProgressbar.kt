/*
 * Draws a horizontal progress bar. In determinate mode it fills a rectangle in proportion to
 * progress over max. In indeterminate mode it tiles a bar shape across the width and shifts it
 * with a repeating ValueAnimator. The init block reads colors, range, mode and bar sizes from XML,
 * and onSizeChanged builds the bar path that indeterminate drawing needs. The animator is created
 * lazily and started only by setIndeterminate or setVisibility(VISIBLE). Hiding the view,
 * detaching it or leaving indeterminate mode cancels it.
 */
package com.miberen.mapapp.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.miberen.mapapp.R

/**
 * A progressbar that is using a classic style for the indeterminate mode.
 */
class AProgressbar
@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : View(context, attrs, defStyle) {

    private var viewWidth = 0f
    private var viewHeight = 0f
    // Latest animator value, from 0 up to animationRange; drawIndeterminate scales it into a pixel
    // offset.
    private var phase = 0f
    private var animator: ValueAnimator? = null
    private val paint = Paint()
    private var barColor = Color.parseColor("#ff3297e9")
    private var backgroundColor = Color.WHITE
    // Length of one animation cycle in phase units; phaseScale maps one cycle onto exactly one
    // bar-plus-gap period.
    private val animationRange = 12f
    private val barPath = Path()
    private val barRect = RectF()
    private var barSize = 0f
    private var emptySize = 0f
    private var max: Int = 100
    private var progress: Int = 0
    private var indeterminate = false
    private var indetSheared = false
    private var phaseScale = 0f

    init {
        barSize = resources.getDimension(R.dimen.dp16)
        emptySize = resources.getDimension(R.dimen.dp16)

        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.AProgressbar)
            if (a.hasValue(R.styleable.AProgressbar_backgroundColor))
                backgroundColor = a.getColor(R.styleable.AProgressbar_backgroundColor, backgroundColor)
            if (a.hasValue(R.styleable.AProgressbar_barColor))
                barColor = a.getColor(R.styleable.AProgressbar_barColor, barColor)
            if (a.hasValue(R.styleable.AProgressbar_max))
                max = a.getInteger(R.styleable.AProgressbar_max, 100)
            if (a.hasValue(R.styleable.AProgressbar_progress))
                progress = a.getInteger(R.styleable.AProgressbar_progress, 0)
            if (a.hasValue(R.styleable.AProgressbar_indeterminate)) {
                indeterminate = a.getBoolean(R.styleable.AProgressbar_indeterminate, false)
                if (indeterminate) {
                    initAnimator()
                }
            }
            if (a.hasValue(R.styleable.AProgressbar_indetSheared))
                this.indetSheared = a.getBoolean(R.styleable.AProgressbar_indetSheared, true)
            if (a.hasValue(R.styleable.AProgressbar_indetBarSize))
                barSize = a.getDimension(R.styleable.AProgressbar_indetBarSize, barSize)
            if (a.hasValue(R.styleable.AProgressbar_indetEmptySize))
                emptySize = a.getDimension(R.styleable.AProgressbar_indetEmptySize, emptySize)

            a.recycle()
        }

        // If bar and gap are each 32px, phaseScale is 64 / 12 ≈ 5.33, so phase 12 shifts the
        // pattern by 64px, one full period, and the restart of the loop is invisible.
        phaseScale = (barSize + emptySize) / animationRange

        paint.color = barColor
        paint.style = Paint.Style.FILL
    }

    // Builds a single bar shape anchored at the origin. The sheared version is a parallelogram
    // with its top edge from barSize to 2*barSize and its bottom edge from 0 to barSize; the other
    // is a rectangle of width barSize. The path uses viewHeight, so it must be rebuilt after a
    // resize.
    private fun updateBarPath() {
        barPath.reset()
        if (indetSheared) {
            barPath.moveTo(barSize, 0f)
            barPath.lineTo(barSize * 2, 0f)
        } else {
            barPath.moveTo(0f, 0f)
            barPath.lineTo(barSize, 0f)
        }
        barPath.lineTo(barSize, viewHeight)
        barPath.lineTo(0f, viewHeight)
        barPath.close()
    }

    private fun drawIndeterminate(canvas: Canvas) {
        canvas.drawColor(backgroundColor)

        canvas.save()
        val factor = barSize + emptySize
        // A width of 100px with a 32px period gives ceil(3.125) = 4.
        val draws = Math.ceil((viewWidth / factor).toDouble()).toInt()

        // The net shift is the phase offset minus one period, and the loop from -1 draws draws + 1
        // copies, so the left edge stays covered while the pattern slides right by up to one
        // period.
        canvas.translate(phaseScale * phase, 0f)
        canvas.translate(-(barSize + emptySize), 0f)
        for (i in -1 until draws) {
            canvas.drawPath(barPath, paint)
            canvas.translate(barSize + emptySize, 0f)
        }
        canvas.restore()
    }

    /**
     * Update the animation phase
     */
    private fun setPhase(phase: Float) {
        this.phase = phase
    }

    private fun initAnimator() {
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, animationRange)
            // Repeats endlessly at constant speed, one 0..12 sweep every 300 ms.
            animator!!.repeatCount = ValueAnimator.INFINITE
            animator!!.interpolator = LinearInterpolator()
            animator!!.duration = 300L
            // Each frame stores the new phase and requests a redraw; onDraw then reads it in
            // drawIndeterminate.
            animator!!.addUpdateListener { animation ->
                setPhase(animation.animatedValue as Float)
                invalidate()
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (animator != null) {
            animator!!.cancel()
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (!indeterminate) {
            canvas.drawColor(backgroundColor)

            // Example: progress 25, max 100 and width 400 give a 100px filled rectangle from the
            // left edge.
            val progressWidth = progress.toFloat() / max * viewWidth
            barRect.set(0f, 0f, progressWidth, viewHeight)
            canvas.drawRect(barRect, paint)
        } else {
            drawIndeterminate(canvas)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        viewWidth = w.toFloat()
        viewHeight = h.toFloat()

        updateBarPath()
    }

    // Only stores the color that onDraw paints with drawColor and does not call invalidate, so the
    // change appears on the next redraw.
    override fun setBackgroundColor(color: Int) {
        this.backgroundColor = color
    }

    /**
     * Enable or disable indeterminate mode
     */
    fun setIndeterminate(indeterminate: Boolean) {
        if (indeterminate) {
            initAnimator()

            // A hidden view does not start the animator here; a later setVisibility(VISIBLE)
            // starts it.
            if (visibility == View.VISIBLE) {
                if (animator != null)
                    animator!!.start()
            }
        } else {
            if (animator != null) {
                animator!!.cancel()
            }
        }

        this.indeterminate = indeterminate
        invalidate()
    }

    fun setIndeterminateBarSheared(shearBar: Boolean) {
        this.indetSheared = shearBar

        // Before the first layout the size is zero, and onSizeChanged builds the path then.
        if (viewWidth > 0f || viewHeight > 0f) {
            updateBarPath()
        }
    }

    fun setMax(max: Int) {
        this.max = max
        invalidate()
    }

    /**
     * Set the current progress to the specified value.
     */
    fun setProgress(progress: Int) {
        this.progress = progress
        invalidate()
    }

    // The shared paint colors the bar in both modes; the change shows on the next redraw.
    fun setProgressbarColor(barColor: Int) {
        this.barColor = barColor
        paint.color = barColor
    }

    override fun setVisibility(v: Int) {
        super.setVisibility(v)

        // Hiding cancels the animation to stop per-frame redraws; showing restarts it only in
        // indeterminate mode.
        if (v == View.INVISIBLE || v == View.GONE) {
            if (animator != null) {
                animator!!.cancel()
            }
        } else {
            if (v == View.VISIBLE
                    && indeterminate && animator != null) {
                animator!!.start()
            }
        }
    }

}
