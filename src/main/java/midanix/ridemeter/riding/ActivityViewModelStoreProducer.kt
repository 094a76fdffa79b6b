/*
 * Returns the host activity's ViewModelStore so ViewModels are shared across that activity's
 * fragments.
 */
package midanix.ridemeter.riding

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProducer(private val fragment: Fragment) : Function0<ViewModelStore> {
    /**
     * Resolved on every call; requireActivity throws while the fragment is unattached.
     */
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
