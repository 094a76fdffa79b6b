/*
 * Wraps a MaterialButton in a themed holder that shows an icon, with icon tint and background
 * taken from theme colors. Layout attributes set the icon, its size, content description and
 * corner radius during construction, and then initButton moves clicks and the enabled state up to
 * the holder. theme() turns the two theme-color properties into enabled and disabled color state
 * lists, and reassigning either property runs theme() again.
 */
package com.s.gi

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import androidx.annotation.DrawableRes
import androidx.core.view.ViewCompat
import com.google.android.material.button.MaterialButton
import com.sdk.databinding.IconButtonBinding
import com.stripe.cots.R

internal class IconButtonView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : ButtonHolderView(context, attrs) {

    private val binding = IconButtonBinding.inflate(LayoutInflater.from(context), this)

    val materialButton: MaterialButton = binding.button

    /**
     * Read from the StripeImageButton styleable at construction, with Base7 as the default, and
     * used as the enabled icon tint.
     */
    var foregroundThemeColor by R.styleable.StripeImageButton.themeColorProperty(R.styleable.StripeImageButton_foregroundThemeColor, default = ThemeColor.Base7)

    var backgroundThemeColor by R.styleable.StripeImageButton.themeColorProperty(R.styleable.StripeImageButton_backgroundThemeColor, default = ThemeColor.Base3)

    /**
     * When true, theme() gives the disabled state the same background color and opacity as the
     * enabled state.
     */
    private val sameBackgroundWhenDisabled = attributes.getStyledBoolean(R.styleable.StripeImageButton, R.styleable.StripeImageButton_sameBackgroundWhenDisabled)

    /**
     * Defaults to 1f, which means fully opaque; in the normal branch it applies only to the
     * enabled background.
     */
    private val backgroundOpacity = attributes.getStyledFloat(R.styleable.StripeImageButton, R.styleable.StripeImageButton_backgroundThemeColorOpacity, 1f)

    override fun button(): Button {
        return materialButton
    }

    init {
        // The holder is hidden from accessibility and the inner button is exposed, so screen
        // readers announce the button while clicks are still handled by the holder.
        importantForAccessibility = ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO
        materialButton.importantForAccessibility = ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES

        val icon = attributes.getStyledResourceId(R.styleable.StripeImageButton, R.styleable.StripeImageButton_icon)

        setIcon(icon)
        // With no iconSize attribute the size is 0.
        setIconSize(attributes.getDimensionPixelSize(R.attr.iconSize, 0))

        attributes.getString(android.R.attr.contentDescription)?.let {
            materialButton.contentDescription = it
        }

        // -1 marks the attribute as absent, which leaves MaterialButton's own corner radius in
        // place.
        attributes.getDimensionPixelSize(R.attr.cornerRadius, -1).takeIf { it != -1 }?.let {
            materialButton.cornerRadius = it
        }

        // Runs last so that the text and enabled state it copies are applied to a button that is
        // already configured.
        initButton()
    }

    fun setIcon(@DrawableRes iconId: Int) {
        materialButton.setIconResource(iconId)
    }

    fun setIconSize(size: Int) {
        materialButton.iconSize = size
    }

    override fun theme(theme: ComponentTheme) {
        val enabledState = ComponentState.Enabled
        val disabledState = ComponentState.Disabled

        // A null result leaves the current icon tint unchanged.
        theme.getColorStateList(
            mapOf(
                enabledState to foregroundThemeColor,
                disabledState to ThemeColor.Disabled,
            )
        )?.let {
            materialButton.iconTint = it
        }

        if (sameBackgroundWhenDisabled) {
            // Clearing the background and the ripple leaves only the tint list below, so pressing
            // and disabling do not change how the button looks.
            materialButton.setBackgroundColor(Color.TRANSPARENT)
            materialButton.rippleColor = null

            theme.toColorStateList(
                mapOf(
                    enabledState to backgroundThemeColor,
                    disabledState to backgroundThemeColor,
                ),
                mapOf(
                    enabledState to backgroundOpacity,
                    disabledState to backgroundOpacity,
                )
            )?.let {
                materialButton.backgroundTintList = it
                // The tint is set on the holder as well, so the area around the button matches.
                backgroundTintList = it
            }
        } else {
            // For example, the enabled state uses backgroundThemeColor at backgroundOpacity, while
            // the disabled state uses Base9 at 0.3 opacity.
            theme.toColorStateList(
                mapOf(
                    enabledState to backgroundThemeColor,
                    disabledState to ThemeColor.Base9,
                ),
                mapOf(
                    enabledState to backgroundOpacity,
                    disabledState to 0.3f,
                )
            )?.let {
                materialButton.backgroundTintList = it
            }
        }
    }
}
