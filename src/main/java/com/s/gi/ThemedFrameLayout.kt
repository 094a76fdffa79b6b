/*
 * Paints its background from a UI theme and passes that theme to every theme-observing descendant.
 * The three setters change the background inputs, and each reapplies the theme at once when one is
 * already stored. applyTheme then rebuilds the background: an explicit state-list drawable if one
 * was set, otherwise the Base1 colour. Before the first applyTheme call, setters only record their
 * values.
 */
package com.s.gi

import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.stripe.cots.R
import kotlin.sequences.Sequence

class ThemedFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), ThemeObserver {
    /**
     * Last theme passed to applyTheme. It stays null until the first call, so setters called
     * before then wait for it.
     */
    var stripeTheme: UiTheme? = null
        internal set
    private var backgroundDrawable: StateListDrawable? = null
    private var applyTranslucency = false
    private var roundTopCorners = false

    fun setRoundTopCorners(newValue: Boolean) {
        // Redraws only on a real change, so setting the same value again does no work.
        if (roundTopCorners != newValue) {
            roundTopCorners = newValue
            stripeTheme?.let { applyTheme(it) }
        }
    }

    fun setApplyTranslucencyToBackground(applyTranslucency: Boolean) {
        this.applyTranslucency = applyTranslucency
        stripeTheme?.let { applyTheme(it) }
    }

    fun setBackgroundThemeColorStateListDrawable(stateListDrawable: StateListDrawable?) {
        backgroundDrawable = stateListDrawable
        stripeTheme?.let { applyTheme(it) }
    }

    override fun applyTheme(theme: UiTheme) {
        stripeTheme = theme
        // A supplied state-list drawable wins over the Base1 colour, so translucency and
        // round-corner settings are ignored while it is set.
        if (backgroundDrawable != null) {
            background = backgroundDrawable
        } else {
            // If the theme resolves no Base1 colour, the background is left as it was.
            theme.resolveColor(ThemeColor.Base1)?.let { color ->
                val alpha = if (applyTranslucency) 50 else 255
                val themedColor = color.withAlpha(alpha)
                if (roundTopCorners) {
                    ContextCompat.getDrawable(context, R.drawable.rounded_corners_background)?.let {
                        it.setTint(themedColor)
                        background = it
                    }
                } else {
                    setBackgroundColor(themedColor)
                }
            }
        }

        // Apply selectively to views
        applyToChildren(children, theme)
    }

    // Apply the theme to observing views recursively
    private fun applyToChildren(views: Sequence<View>, theme: UiTheme) {
        // Descends into every ViewGroup, even one that is itself a ThemeObserver, so each observer
        // at any depth is reached.
        views.forEach {
            if (it is ThemeObserver) {
                it.applyTheme(theme)
            }
            if (it is ViewGroup) {
                applyToChildren(it.children, theme)
            }
        }
    }

    companion object
}
