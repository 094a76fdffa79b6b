/*
 * Shows a location-permission screen whose button asks for fine location when it is not yet
 * granted, choosing a helper by SDK level, and logs an analytics event each time the screen
 * resumes. Both helpers request ACCESS_FINE_LOCATION with request code 1 through the hosting
 * activity, so the grant result reaches that activity's permission callback rather than this
 * fragment.
 */
package midanix.ridemeter.permissions

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.app.ActivityCompat
import com.google.firebase.analytics.FirebaseAnalytics
import midanix.ridemeter.R
import midanix.ridemeter.base_fragment.MeterBaseFragment

class PermissionsFragment : MeterBaseFragment() {
    override fun getTagString(): String = "permissions_fragment_tag"

    override fun getToolBarTitle(): String = getString(R.string.location)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_permissions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireContext() throws if the click arrives after the fragment has detached.
        view.findViewById<Button>(R.id.fragment_permissions_button_turn_on).setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                requireContext().checkLocationPermissionAPI29(1)
            } else {
                requireContext().checkLocationPermissionAPI28(1)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Fires on every resume, not only the first display.
        FirebaseAnalytics.getInstance(requireContext()).logEvent("permissions_screen", null)
    }

    @TargetApi(28)
    fun Context.checkLocationPermissionAPI28(locationRequestCode: Int) {
        if (!checkSinglePermission(ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(ACCESS_FINE_LOCATION),
                locationRequestCode
            )
        }
    }

    private fun Context.checkLocationPermissionAPI29(locationRequestCode: Int) {
        if (!checkSinglePermission(ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(ACCESS_FINE_LOCATION),
                locationRequestCode
            )
        }
    }

    companion object
}
