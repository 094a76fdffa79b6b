/*
 * Contract for querying, stepping back through and clearing a back stack.
 */
package midanix.ridemeter.base_fragment

interface BackPressed {
    fun hasFragmentsInBackStack(): Boolean
    fun onBackPressed()
    fun clearBackStack()
}
