/*
 * Carries one validation outcome: error flag, optional string-resource message, and validity.
 */
package midanix.ridemeter.screens.posttripflow

import androidx.annotation.StringRes

/**
 * hasError and isValid are set independently; nothing keeps them opposite.
 */
data class ValidationResult(
    val hasError: Boolean,
    @StringRes val errorMessageRes: Int?,
    val isValid: Boolean
)
