package midanix.ridemeter.common.settingdialog

/**
 * Represents a generic selection item for setting dialogs.
 * 
 * This data class provides a standard structure for items that can be selected
 * in setting dialogs. It's generic over the type [T] of the value being selected,
 * making it reusable across different setting types.
 * 
 * @param T The type of the value associated with this selection item.
 */
data class SelectionItem<T>(
    val value: T,
    val title: String,
    val subtitle: String? = null,
)
