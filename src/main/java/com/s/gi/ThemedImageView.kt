/*
 * Shows an inflated inner ImageView whose tint follows the UI theme. The outer view is hidden from
 * accessibility, and the content description is forwarded to the inner image. In the constructor,
 * the source drawable, content description and scale type come from the XML attributes. applyTheme
 * resolves the foreground and background theme colours and stores them. Every tint update, whether
 * from applyTheme or setImageResource, passes those stored colours on, and a colour is dropped
 * when its allow flag is false. Until a theme is applied, both stored colours are null.
 */
package com.s.gi

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.sdk.databinding.ImageViewBinding
import com.stripe.cots.R

@Suppress("TooManyFunctions")
internal class ThemedImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ThemedLayout(
    context,
    attrs
) {
    private val binding: ImageViewBinding = ImageViewBinding.inflate(
        LayoutInflater.from(context),
        this
    )
    private val imageView: ImageView = binding.image

    /**
     * Read once at construction. It is reapplied after inflation because setContentDescription may
     * defer the update until layout.
     */
    private val initialContentDescription = attributes().getText(
        android.R.attr.contentDescription
    )
    /**
     * Resolved colours from the last applyTheme. They are null before any theme, or when the theme
     * resolves nothing.
     */
    private var foregroundColor: Int? = null
    private var backgroundColor: Int? = null

    var foregroundThemeColor: ThemeColor by themeColorProperty(
        R.styleable.StripeImageView,
        R.styleable.StripeImageView_foregroundThemeColor,
        ThemeColor.Base7
    )

    var backgroundThemeColor: ThemeColor by themeColorProperty(
        R.styleable.StripeImageView,
        R.styleable.StripeImageView_backgroundThemeColor,
        ThemeColor.Base3
    )

    var allowForegroundTheming by themeProperty(
        true
    )

    var allowBackgroundTheming by themeProperty(
        true
    )

    init {
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO and 1 is YES, so accessibility services see only the
        // inner image.
        importantForAccessibility = 2
        imageView.setImportantForAccessibility(
            1
        )
        setImageResource(
            resId = attributes().getResourceId(
                android.R.attr.src
            )
        )
        contentDescription = initialContentDescription
        // -1 means the scaleType attribute is absent, and then the inner view keeps its own scale
        // type.
        val scaleTypeOrdinal: Int = attributes().getInt(
            android.R.attr.scaleType, -1
        )
        if (scaleTypeOrdinal != -1) {
            imageView.scaleType = ImageView.ScaleType.entries[scaleTypeOrdinal]
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Sets the description directly so it is present right after inflation, without waiting
        // for the first layout.
        imageView.contentDescription = initialContentDescription
    }

    fun setImageResource(
        @DrawableRes resId: Int
    ): Unit {
        imageView.setImageResource(resId)
        // Reapplies the current colours so a newly set drawable is tinted at once.
        updateTint()
    }

    public override fun applyTheme(theme: UiTheme): Unit {
        // Only resolves and stores the colours. updateTint is what applies them.
        this.foregroundColor = theme.resolveColor(
            color = foregroundThemeColor
        )
        this.backgroundColor = theme.resolveColor(
            color = backgroundThemeColor
        )
        updateTint()
    }

    private fun updateTint(): Unit {
        ImageTinting.applyTint(
            imageView,
            foregroundColor.takeIf {
                // A disabled flag turns the colour into null, even when the theme resolved one.
                allowForegroundTheming
            },
            backgroundColor.takeIf {
                allowBackgroundTheming
            }
        )
    }

    override fun setContentDescription(
        description: CharSequence?
    ): Unit {
        // Takes effect at once if the view is already laid out, otherwise at the next layout.
        // The listener removes itself, so it runs once. Several calls before layout all apply in
        // order, and the last one wins.
        if (isLaidOut) {
            imageView.contentDescription = description
            return
        }
        this.addOnLayoutChangeListener(
            object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ): Unit {
                    view.removeOnLayoutChangeListener(
                        this
                    )
                    imageView.contentDescription = description
                }
            }
        )
    }

    private companion object {
        var callCount = 0
        var cachedThreadId = 0

        // Reads the thread id again only once every 7252353 calls
        fun currentThreadId(): Int {
            val count = callCount
            callCount = count + 1
            if (count % 7252353 != 0) {
                return cachedThreadId
            }
            cachedThreadId = android.os.Process.myTid()
            return cachedThreadId
        }
    }
}
