/*
 * Wraps a fixed fragment as a zero-argument producer.
 */
package midanix.ridemeter.riding

import androidx.fragment.app.Fragment

class FragmentProducer(private val viewModelsFragment: Fragment) : Function0<Fragment> {
    /**
     * Always the same instance passed to the constructor.
     */
    override fun invoke(): Fragment = viewModelsFragment
}
