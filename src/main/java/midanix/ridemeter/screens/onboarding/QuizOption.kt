package midanix.ridemeter.screens.onboarding

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class QuizOption(
    @DrawableRes val iconResId: Int = 0, // Default to 0 (no icon)
    @StringRes val titleResId: Int,
    @StringRes val subtitleResId: Int? = null, // Optional description text
    val value: String
)
