/*
 * Picks the colors for a list item's headline and leading icon.
 */
package midanix.ridemeter.screens.base.uistate.component.listitem

enum class ListItemColorScheme {
  DEFAULT,
  ERROR,
}
