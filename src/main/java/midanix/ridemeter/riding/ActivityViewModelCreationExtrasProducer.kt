/*
 * Supplies ViewModel creation extras scoped to the fragment's host activity, preferring any
 * caller-supplied extras.
 */
package midanix.ridemeter.riding

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityViewModelCreationExtrasProducer(private val extrasProducer: (() -> CreationExtras?)?, private val fragment: Fragment) : Function0<CreationExtras> {
    /**
     * Falls back only when the producer is absent or returns null; requireActivity throws if the
     * fragment is detached.
     */
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?:
            fragment.requireActivity().defaultViewModelCreationExtras
}
