/*
 * Draws a filled main circle and three fading discs. An infinite linear animator moves progress
 * from 0 to 1, and each update redraws the view. The colour and size setters only invalidate, and
 * the duration setter only changes the animator. Nothing moves until startAnimation is called.
 */
package com.galmeto.blaze.ui.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.min

/**
 * A filled main circle with secondary circles that grow from it to the view's edge and fade out,
 * one animation cycle at a time.
 */
class RippleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var secondaryCirclesColor = Color.LTGRAY
    /**
     * Held in dp; onDraw multiplies it by the display density.
     */
    private var mainCircleSizeDp = 10f
    private var progress = 0f
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            progress = it.animatedValue as Float
            invalidate()
        }
    }

    fun setSecondaryCirclesColor(color: Int) {
        secondaryCirclesColor = color
        invalidate()
    }

    fun setMainCircleSize(sizeDp: Float) {
        mainCircleSizeDp = sizeDp
        invalidate()
    }

    fun setAnimationDuration(durationMillis: Int) {
        animator.duration = durationMillis.toLong()
    }

    /**
     * Cancelling first makes every call restart the cycle from 0.
     */
    fun startAnimation() {
        animator.cancel()
        animator.start()
    }

    /**
     * Stops the updates that would otherwise keep invalidating a view that is no longer attached.
     */
    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val centerX = width / 2f
        val centerY = height / 2f
        val mainRadius = mainCircleSizeDp * resources.displayMetrics.density
        val maxRadius = min(centerX, centerY)
        // Setting the colour also resets whatever alpha the previous loop left, so the main circle
        // is drawn at the colour's own alpha.
        paint.color = secondaryCirclesColor
        canvas.drawCircle(centerX, centerY, mainRadius, paint)
        for (i in 0 until SECONDARY_CIRCLES) {
            // Each disc is offset by a third of a cycle. At progress 0.5 the fractions are 0.5,
            // 0.833 and 0.167, which give alphas of 127, 42 and 212.
            val fraction = (progress + i.toFloat() / SECONDARY_CIRCLES) % 1f
            paint.alpha = ((1 - fraction) * 255).toInt()
            // The radius grows from the main radius at fraction 0 to the nearer view edge at
            // fraction 1.
            canvas.drawCircle(centerX, centerY, mainRadius + (maxRadius - mainRadius) * fraction, paint)
        }
    }

    private companion object {
        const val SECONDARY_CIRCLES = 3
    }
}
