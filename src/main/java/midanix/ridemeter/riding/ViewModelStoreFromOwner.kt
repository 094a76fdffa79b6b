/*
 * Gets the ViewModelStore from a lazily supplied owner.
 */
package midanix.ridemeter.riding

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreFromOwner(private val ownerDelegate: Lazy<ViewModelStoreOwner>) : Function0<ViewModelStore> {
    /**
     * Reading value resolves the owner on first call.
     */
    override fun invoke(): ViewModelStore = ownerDelegate.value.viewModelStore
}
