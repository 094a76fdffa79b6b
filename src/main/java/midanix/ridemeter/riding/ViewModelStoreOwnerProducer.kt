/*
 * Adapts an untyped producer into a ViewModelStoreOwner producer.
 */
package midanix.ridemeter.riding

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreOwnerProducer(private val ownerProducer: () -> Any?) : Function0<ViewModelStoreOwner> {
    /**
     * The cast throws if the result is null or not a ViewModelStoreOwner.
     */
    override fun invoke(): ViewModelStoreOwner = ownerProducer.invoke() as ViewModelStoreOwner
}
