/*
 * Replaces whatever fragment occupies a container, registering the new one under its getTagString
 * value and optionally recording the change on the back stack. The two methods differ only in how
 * they commit: the second still runs after the host has saved its state.
 */
package midanix.ridemeter.utils

import androidx.fragment.app.FragmentManager
import midanix.ridemeter.base_fragment.MeterBaseFragment

object NavigationUtils {
    @JvmStatic
    fun replaceFragment(
        fragmentManager: FragmentManager,
        containerId: Int,
        fragment: MeterBaseFragment,
        addToBackStack: Boolean,
    ) {
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(
            containerId,
            fragment,
            fragment.getTagString(),
        )
        if (addToBackStack) {
            // With a null entry name, popping the back stack undoes this replace.
            fragmentTransaction.addToBackStack(null)
        }
        // Runs asynchronously and throws IllegalStateException if called after the host has saved
        // its state.
        fragmentTransaction.commit()
    }

    @JvmStatic
    fun replaceFragmentAllowingStateLoss(
        fragmentManager: FragmentManager,
        containerId: Int,
        fragment: MeterBaseFragment,
        addToBackStack: Boolean,
    ) {
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(
            containerId,
            fragment,
            fragment.getTagString(),
        )
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null)
        }
        // Does not throw after state is saved, but the change can be lost if that saved state is
        // later restored.
        fragmentTransaction.commitAllowingStateLoss()
    }
}
