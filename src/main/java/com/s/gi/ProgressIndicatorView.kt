/*
 * Shows a Material circular progress indicator inside a themed holder. Size, track thickness and
 * track corner radius come from StripeCircularProgressIndicator attributes during construction.
 * theme() sets the track and indicator colors from the two theme-color properties, which reapply
 * the theme whenever they are given a new value.
 */
package com.s.gi

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.sdk.databinding.ProgressIndicatorBinding
import com.stripe.cots.R

internal class ProgressIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ThemedView(context, attrs) {

    private val binding = ProgressIndicatorBinding.inflate(LayoutInflater.from(context), this, true)
    private val indicator: CircularProgressIndicator = binding.progressIndicator

    /**
     * Assigning a different ThemeColor triggers theme() at once whenever a theme can be found for
     * the view.
     */
    var indicatorColor by themeProperty(ThemeColor.Primary)

    var trackColor by themeProperty(ThemeColor.Base3)

    init {
        attributes.getStyledDimensionPixelSize(R.styleable.StripeCircularProgressIndicator, R.styleable.StripeCircularProgressIndicator_progressIndicatorSize).let {
            // Values of zero or below, such as a missing attribute, keep the indicator's default
            // size.
            if (it > 0) {
                indicator.indicatorSize = it
            }
        }

        attributes.getStyledDimensionPixelSize(R.styleable.StripeCircularProgressIndicator, R.styleable.StripeCircularProgressIndicator_progressTrackThickness).let {
            if (it > 0) {
                indicator.trackThickness = it
            }
        }

        attributes.getStyledDimensionPixelSize(R.styleable.StripeCircularProgressIndicator, R.styleable.StripeCircularProgressIndicator_progressTrackCornerRadius).let {
            if (it > 0) {
                indicator.trackCornerRadius = it
            }
        }
    }

    override fun theme(theme: ComponentTheme) {
        // A color the theme cannot resolve leaves the indicator's current color unchanged.
        theme.invoke(trackColor)?.let {
            indicator.trackColor = it
        }

        theme.invoke(indicatorColor)?.let {
            indicator.setIndicatorColor(it)
        }
    }
}
