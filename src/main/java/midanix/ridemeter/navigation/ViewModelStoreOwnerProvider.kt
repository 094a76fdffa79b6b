package midanix.ridemeter.navigation

import androidx.lifecycle.ViewModelStoreOwner

/**
 * Resolves the store owner from ownerProducer.
 */
class ViewModelStoreOwnerProvider(private val ownerProducer: () -> ViewModelStoreOwner) : () -> ViewModelStoreOwner {
    /**
     * ownerProducer runs on every invoke, and the result is not cached.
     */
    override fun invoke(): ViewModelStoreOwner = ownerProducer()
}
