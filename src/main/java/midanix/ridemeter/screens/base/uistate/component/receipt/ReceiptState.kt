package midanix.ridemeter.screens.base.uistate.component.receipt

/**
 * UI state for a receipt.
 */
data class ReceiptState(
    val title: String = "",
    val subtitles: List<String> = emptyList(),
    val lineItems: List<FormattedReceiptLineItem> = emptyList(),
    val formattedTotal: String? = null,

    val showUpgradePrompt: Boolean = false,
    val onUpgradePromptClick: (() -> Unit)? = null,
    val testTag: String = "receipt",
)
