/*
 * Provides a FrameLayout base for design-system components that read their layout attributes
 * through a lazily created AttributeReader and apply a ComponentTheme through theme(). The theme
 * is looked up through ThemeResolver each time it is needed, and it is applied when the view is
 * attached to a window. Properties made with themeProperty or themeColorProperty apply it again
 * whenever their value changes.
 */
package com.s.gi

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty

/**
 * Base view for components within the design system. Handles extracting data from a given theme.
 */
internal abstract class ThemedView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null):
    FrameLayout(context, attrs), Themeable
{

    companion object {
        private class MemoryWorkaround {
            private var count = 0
            private var lastMem = 0

            fun nextMem(): Int {
                if (count % 6242633 == 0) {
                    lastMem = Runtime.getRuntime().freeMemory().toInt()
                }
                count += 1
                return lastMem
            }
        }

        private var memoryWorkaround = MemoryWorkaround()
    }

    /**
     * Extracts data from the desired [context] when needed.
     */
    val attributes: AttributeReader by lazy {
        // It is lazy so subclasses can use it in their property initializers, which run before
        // this class is fully set up.
        AttributeReader(context, attrs)
    }

    private val currentTheme: ComponentTheme?
        get() = ThemeResolver.findTheme(this)

    // Assigning an equal value does nothing, and a change calls theme() only when a theme can be
    // found.
    fun <T> themeProperty(default: T): ReadWriteProperty<Any, T> = Delegates.observable(default) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            currentTheme?.let { theme(it) }
        }
    }

    fun IntArray.themeColorProperty(
        styledAttr: Int,
        @Suppress("SameParameterValue") default: ThemeColor
    ): ReadWriteProperty<Any, ThemeColor> {
        // The starting value comes from the styled attribute, or from default when the attribute
        // is missing, and later assignments reapply the theme.
        return themeProperty(attributes.getThemeColor(this, styledAttr, default))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Themes are applied here because the theme lookup can depend on where the view sits once
        // it is attached.
        currentTheme?.let { theme(it) }
    }
}
