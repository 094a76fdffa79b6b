/*
 * Three states of a load: in progress, finished successfully, or failed.
 */
package midanix.ridemeter.screens.base.uistate

enum class LoadingState {
    LOADING,
    SUCCESS,
    ERROR,
}
