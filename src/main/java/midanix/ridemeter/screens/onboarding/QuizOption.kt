package midanix.ridemeter.screens.onboarding

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class QuizOption(
    @DrawableRes val iconRes: Int = 0, // Default to 0 (no icon)
    @StringRes val mainTextStringRes: Int,
    @StringRes val descriptionStringRes: Int? = null, // Optional description text
    val answerValue: String
)
