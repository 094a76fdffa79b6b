/*
 * Base fragment that sets up the host activity's action bar on each resume. It applies the
 * subclass title, shows or hides the bar, toggles the up arrow, and requests an options menu when
 * up navigation or a custom menu is wanted. Subclasses override the open flags and the
 * BaseFragmentSetup getters. The up arrow is routed to the activity's back handling.
 */
package midanix.ridemeter.base_fragment

import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import midanix.ridemeter.MainActivity

abstract class MeterBaseFragment : Fragment(), BaseFragmentSetup {

    override fun onResume() {
        super.onResume()
        setActionBarTitle()
        setActionBarDisplayHomeAsUpEnabled()
        // Needed even when only the up arrow is on, so that onOptionsItemSelected receives
        // android.R.id.home.
        setHasOptionsMenu(isDisplayHomeAsUpEnabled() || isHasOptionsMenu())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            requireActivity().onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    protected fun setActionBarTitle() {
        // Throws if the fragment isn't attached to a MainActivity.
        val actionBar: ActionBar? = (activity as MainActivity).getSupportActionBar()
        actionBar?.let {
            // A null title keeps the current one.
            getToolBarTitle()?.let {
                actionBar.title = it
            }
            if (isActionBarEnabled()) {
                actionBar.show()
            } else {
                actionBar.hide()
            }
        }
    }

    private fun setActionBarDisplayHomeAsUpEnabled() {
        val actionBar: ActionBar? = (activity as MainActivity).getSupportActionBar()
        actionBar?.let {
            actionBar.setDisplayHomeAsUpEnabled(isDisplayHomeAsUpEnabled())
        }
    }

    open fun isDisplayHomeAsUpEnabled(): Boolean {
        return false;
    }

    /** A fragment with its own options menu asks for it here. */
    open fun isHasOptionsMenu(): Boolean = false

    open fun isActionBarEnabled(): Boolean {
        return true;
    }
}
