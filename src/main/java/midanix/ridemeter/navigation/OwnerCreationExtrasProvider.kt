package midanix.ridemeter.navigation

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Returns extras from extrasProducer if set, otherwise the owner's default creation extras,
 * or empty extras if the owner has no default factory.
 */
class OwnerCreationExtrasProvider(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        val fromProducer = extrasProducer?.invoke()
        // A non-null producer result wins without touching the owner, so the lazy owner stays
        // unresolved.
        if (fromProducer != null) return fromProducer
        val owner = ownerDelegate.value
        // Owners without a default factory get CreationExtras.Empty rather than null.
        return (owner as? HasDefaultViewModelProviderFactory)
            ?.defaultViewModelCreationExtras ?: CreationExtras.Empty
    }
}
