package midanix.ridemeter.screens.base.uistate

import androidx.annotation.StringRes
import midanix.ridemeter.R
import midanix.ridemeter.repository.AnalyticsRepository

data class GeneralAlertDialog(
    @StringRes val titleRes: Int,
    @StringRes val messageRes: Int? = null,
    val titleArgs: List<Any> = emptyList(),
    val messageArgs: List<Any> = emptyList(),
    val isLoadingSpinnerVisible: Boolean = false,
    val isConfirmButtonVisible: Boolean = false,
    val isConfirmButtonEnabled: Boolean = true,
    val isConfirmButtonDestructive: Boolean = false,
    private val onConfirmButtonTapped: () -> Unit = {},
    @StringRes val confirmButtonStringRes: Int = R.string.ok,
    val isDismissButtonVisible: Boolean = false,
    val isDismissButtonEnabled: Boolean = true,
    private val onDismissButtonTapped: () -> Unit = {},
    @StringRes val dismissButtonStringRes: Int = R.string.cancel,
    private val onDismissRequest: () -> Unit = {},
    val testTag: String,
) {
    // Button tags derive from testTag, so it should differ per dialog; "delete" gives
    // "delete_confirm_button".
    fun getConfirmButtonTestTag(): String = "${testTag}_confirm_button"
    fun getDismissButtonTestTag(): String = "${testTag}_dismiss_button"

    // Tracking happens each time the returned lambda runs, not when this getter is called.
    fun getOnConfirmButtonTappedWithAnalytics(): () -> Unit = {
        try {
            // A failing tracker must never block the tap: the exception is swallowed so the
            // callback below still runs.
            AnalyticsRepository.instance.track("${getConfirmButtonTestTag()}:clicked")
        } catch (e: Exception) {
            // Ignore analytics failures
        }
        onConfirmButtonTapped()
    }

    fun getOnDismissButtonTappedWithAnalytics(): () -> Unit = {
        try {
            AnalyticsRepository.instance.track("${getDismissButtonTestTag()}:clicked")
        } catch (e: Exception) {
            // Ignore analytics failures
        }
        onDismissButtonTapped()
    }

    fun getOnDismissRequestWithAnalytics(): () -> Unit = {
        try {
            // Logs "<testTag>:dismissed", apart from button taps; with testTag "delete" this is
            // "delete:dismissed", not "delete_dismiss_button:clicked".
            AnalyticsRepository.instance.track("$testTag:dismissed")
        } catch (e: Exception) {
            // Ignore analytics failures
        }
        onDismissRequest()
    }
}
