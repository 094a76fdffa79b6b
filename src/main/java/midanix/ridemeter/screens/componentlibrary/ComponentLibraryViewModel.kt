/*
 * Drives the component library screen. On creation it fills the state with one row per example,
 * and clicking a row records that example as selected. Back navigation first clears any selection
 * before falling through to the base behaviour. Every state change goes through updateUiState.
 */
package midanix.ridemeter.screens.componentlibrary

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.uistate.IconWrapper
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemState
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemTrailingContent

class ComponentLibraryViewModel : BaseViewModel<ComponentLibraryUiState>(
    initialState = ComponentLibraryUiState()
) {

    override val testTag: String = "component_library"

    /**
     * The base constructor has already set the initial state here, so the built rows replace the
     * empty default list.
     */
    init {
        // Initialize component list items
        updateUiState { currentState ->
            currentState.copy(componentListItems = createComponentListItems())
        }
    }

    private fun createComponentListItems(): List<ListItemState> {
        // Each row's test tag comes from the lowercased entry name. For example,
        // WAYPOINT_ROUTE_CONNECTOR gives component_library_item_waypoint_route_connector.
        return ComponentExample.entries.map { component ->
            ListItemState(
                testTag = "component_library_item_${component.name.lowercase()}",
                headlineText = StringWrapper.fromResource(component.titleRes),
                trailingContent = ListItemTrailingContent.Icon(IconWrapper.fromVector(Icons.Default.Dashboard)),
                onClick = { onComponentSelected(component) }
            )
        }
    }

    fun onComponentSelected(component: ComponentExample) {
        updateUiState { currentState ->
            currentState.copy(selectedComponent = component)
        }
    }

    /**
     * Creates a ComponentLibraryViewModel with no dependencies, whatever modelClass is requested.
     */
    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ComponentLibraryViewModel() as T
        }
    }

    override fun onBackNavigation() {
        // Handle navigation from detail view back to list
        if (uiState.value.selectedComponent != null) {
            updateUiState { currentState ->
                currentState.copy(selectedComponent = null)
            }
            // Returning here keeps the screen open, so a back press from a detail view only brings
            // back the list.
            return
        }

        super.onBackNavigation()
    }
}
