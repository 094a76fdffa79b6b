/*
 * State of the component library screen: the rows built for the examples, and the example opened
 * in detail, where null means the list is showing. Loading starts as SUCCESS.
 */
package midanix.ridemeter.screens.componentlibrary

import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemState

data class ComponentLibraryUiState(
    override val primaryLoadingState: LoadingState = LoadingState.SUCCESS,
    override val isRefreshing: Boolean = false,
    
    // Component list
    val componentListItems: List<ListItemState> = emptyList(),
    
    // Selected component for detail view
    val selectedComponent: ComponentExample? = null
) : BaseUiState
