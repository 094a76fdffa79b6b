/*
 * Chooses creation extras for a ViewModel from an explicit producer or else a lazily resolved
 * owner.
 */
package midanix.ridemeter.riding

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelCreationExtrasFromOwner(private val extrasProducer: (() -> CreationExtras?)?, private val ownerDelegate: Lazy<ViewModelStoreOwner>) : Function0<CreationExtras> {
    /**
     * Order: caller extras, then the owner's defaults if it implements
     * HasDefaultViewModelProviderFactory, else Empty; the lazy owner is resolved only past the
     * first step.
     */
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?:
            (ownerDelegate.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?:
            CreationExtras.Empty
}
