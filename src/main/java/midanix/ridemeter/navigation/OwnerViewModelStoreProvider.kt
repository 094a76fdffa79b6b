/*
 * Returns the lazy owner's ViewModelStore; the owner is only resolved when this is first invoked,
 * not at construction.
 */
package midanix.ridemeter.navigation

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Delegates to the Lazy<ViewModelStoreOwner>.
 */
class OwnerViewModelStoreProvider(private val ownerDelegate: Lazy<ViewModelStoreOwner>) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = ownerDelegate.value.viewModelStore
}
