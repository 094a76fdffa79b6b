/*
 * Supplies the wrapped fragment itself each time it is invoked.
 */
package midanix.ridemeter.navigation

import androidx.fragment.app.Fragment

/**
 * Returns the fragment itself.
 */
class FragmentOwnerProvider(private val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment = fragment
}
