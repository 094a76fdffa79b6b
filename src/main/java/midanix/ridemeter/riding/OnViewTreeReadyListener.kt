/*
 * Runs a one-shot callback on the riding fragment's ViewModel just before the view's first draw.
 */
package midanix.ridemeter.riding

import android.view.View
import android.view.ViewTreeObserver

class OnViewTreeReadyListener (private val fragment: RidingFragment, private val view: View) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        fragment.viewModel.onViewTreeReady()
        // Unregisters itself so later draws do not notify again.
        view.viewTreeObserver.removeOnPreDrawListener(this)
        // True lets the pending draw proceed.
        return true
    }
}
