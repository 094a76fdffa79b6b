package midanix.ridemeter.screens.base.uistate.component.clickable

import android.content.Context
import midanix.ridemeter.screens.base.uistate.component.ComponentUiState

/**
 * State for a basic clickable element
 *
 * @property analyticsEventName Optional event name for click tracking (withAnalytics defaults it to testTag + "_clicked")
 * @property analyticsProperties Additional properties to include in the click event
 */
data class ClickableState(
    override val testTag: String,
    val analyticsEventName: String?,
    val analyticsProperties: Map<String, Any>,
    override val isVisible: Boolean,
    override val onClick: (() -> Unit)?,
    override val onClickWithContext: ((Context) -> Unit)?,
    val isEnabled: Boolean,
    override val useBouncyTappable: Boolean,
) : ComponentUiState {

    /**
     * withAnalytics never produces a null analyticsEventName: a null argument becomes testTag plus
     * "_clicked", so testTag "save" gives "save_clicked", while an explicit name is kept as given.
     * Only the primary constructor can store null. Both click callbacks default to null, and the
     * element starts enabled and visible.
     */
    companion object {
        /**
         * Create a ClickableState whose analytics event name defaults to testTag + "_clicked"
         */
        fun withAnalytics(
            testTag: String,
            analyticsEventName: String? = null,
            analyticsProperties: Map<String, Any> = emptyMap(),
            onClick: (() -> Unit)? = null,
            onClickWithContext: ((Context) -> Unit)? = null,
            isEnabled: Boolean = true,
            isVisible: Boolean = true,
            useBouncyTappable: Boolean = false,
        ): ClickableState = ClickableState(
            testTag = testTag,
            analyticsEventName = analyticsEventName ?: "${testTag}_clicked",
            analyticsProperties = analyticsProperties,
            onClick = onClick,
            onClickWithContext = onClickWithContext,
            isEnabled = isEnabled,
            isVisible = isVisible,
            useBouncyTappable = useBouncyTappable,
        )
    }
}
