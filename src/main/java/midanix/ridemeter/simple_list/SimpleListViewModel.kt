/*
 * Holds one list row's text, icon visibility, drawable and tint attribute.
 */
package midanix.ridemeter.simple_list

class SimpleListViewModel(
    val text: String?,
    val isShowIcon: Boolean,
    val drawableRes: Int,
    val colorAttrRes: Int,
)
