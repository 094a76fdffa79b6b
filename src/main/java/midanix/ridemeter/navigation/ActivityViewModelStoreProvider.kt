package midanix.ridemeter.navigation

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

/**
 * Obtains the ViewModelStore from the host activity via requireActivity().
 */
class ActivityViewModelStoreProvider(private val fragment: Fragment) : () -> ViewModelStore {
    /**
     * requireActivity throws if the fragment is not attached, so call only while attached.
     */
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
